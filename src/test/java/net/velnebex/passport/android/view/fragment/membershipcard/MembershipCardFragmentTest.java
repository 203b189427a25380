/*
 * Robolectric tests that launch MainActivity for a registered member with 1800 miles and agreed
 * terms, against an ApiServer on port 18080, and check the MembershipCardFragment it shows first.
 * They cover the barcode and mile chart, stage-up messages, the retry dialog and cached card, the
 * nearby shop with follow and unfollow, coupons, push targets, help, and the visitor login. launch
 * sets `activity` and `controller`, which later tests use for lifecycle steps. settle waits out
 * RequestExecutor calls, and chartMiles drives the chart renderer by hand with the GL proxy.
 * reloadByLogin sends a login result to the application's listeners, so the card fetches again.
 */
package net.velnebex.passport.android.view.fragment.membershipcard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import apistub.ApiServer;
import app.shared.base.core.util.RequestExecutor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.InnerPieChartContentView;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The membership card as MainActivity starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardFragmentTest {
    /** The GL thread's part: frames drawn into nothing. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ApiServer server;
    ApiServer.Account account;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18080);
        // Registered with an empty device name; the first account's barcode shows as 2400 0000
        // 0000 1.
        account = server.register("");
        account.mile = 1800; // stage "030": 1500 to 3000 miles
        prefs.edit().putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "2.0").putString("barcodeNo", account.barcodeNo).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until no API call is left. */
    static void settle() throws InterruptedException {
        // n starts at 1, so at least one pass runs; n is read before each idle, so after calls
        // reach zero one last idle still runs their posted results. It stops after 1500 passes
        // (about 15 s) without failing.
        for (int i = 0, n = 1; i < 1500 && (n > 0 || RequestExecutor.runningCalls() > 0); i++) {
            Thread.sleep(10);
            n = RequestExecutor.runningCalls();
            shadowOf(getMainLooper()).idle();
        }
    }

    MembershipCardFragment launch(String target) throws InterruptedException {
        Intent intent = new Intent(app, MainActivity.class);
        // A target extra asks MainActivity to open the page for that push target.
        if (target != null) {
            intent.putExtra("target", target);
        }
        // The controller is kept so tests can stop, pause and resume the activity later.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return (MembershipCardFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    Fragment shown() {
        return activity.getNavHost().getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String latestDialog(boolean title) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // String.valueOf turns a missing title or message into "null".
        return String.valueOf(title ? dialog.getTitle() : dialog.getMessage());
    }

    /** Draws the chart's frames to its target and lets the screen's animation catch up. */
    static String chartMiles(MembershipCardFragment card) {
        // Each onDrawFrame moves currentMile toward targetMile, for at most 5000 frames; two
        // seconds of looper time then let the screen finish showing the inner content.
        for (int i = 0; i < 5000 && card.pieChartRenderer.currentMile < card.pieChartRenderer.targetMile; i++) {
            card.pieChartRenderer.onDrawFrame(GL);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        InnerPieChartContentView inner = card.getView().findViewById(R.id.inner_pie_chart_contents);
        assertEquals(View.VISIBLE, inner.getInnerContentArea().getVisibility());
        return ((TextView) ((ViewGroup) inner.getInnerContentArea()).getChildAt(0)).getText().toString();
    }

    void reloadByLogin() throws InterruptedException {
        // Passes LOGIN_MODE_RESULT with request 0 and RESULT_OK to every state listener, the card
        // among them; settle waits for the card's new fetch.
        MujiApplication.notifyLoginResult(MainActivity.LOGIN_MODE_RESULT, 0, Activity.RESULT_OK, null);
        settle();
    }

    @Test
    public void cardShowsBarcodeAndMilesAndOpensTheBarcodeDetail() throws Exception {
        MembershipCardFragment card = launch(null);
        View root = card.getView();
        assertEquals("2400 0000 0000 1", text(root, R.id.membership_card_barcode_number));
        assertNotNull(((BitmapDrawable) ((ImageView) root.findViewById(R.id.membership_card_barcode_image)).getDrawable()).getBitmap());
        // 1800 miles lies in stage 030 (1500 to 3000), so maxMile and baseMile are both 1500 and
        // the chart shows 1,800 with a thousands separator.
        assertEquals(1500, card.pieChartRenderer.maxMile);
        assertEquals(1500, card.pieChartRenderer.baseMile);
        assertEquals("1,800", chartMiles(card));
        // no followed shop: no coupons, no coupon button
        assertEquals(View.GONE, root.findViewById(R.id.membership_card_coupon_button).getVisibility());

        root.findViewById(R.id.membership_card_barcode_area).performClick();
        // The barcode detail dialog shows the unformatted barcode number as its title.
        assertEquals(account.barcodeNo, latestDialog(true));
    }

    @Test
    public void stageUpMessageShowsInItsDialog() throws Exception {
        launch(null);
        // With no stage stored, the first load counts as a stage-up: the stage-up message for
        // "Member", stage "030" and a stage-up flag of 1 are stored under the keys as spelled.
        assertEquals(app.getString(R.string.passport_stageup_message, "Member"), latestDialog(false));
        assertEquals("030", prefs.getString("satageCode", ""));
        assertEquals(1, prefs.getInt("satageUp", 0));
    }

    @Test
    public void stageUpRulesAndTheTopStageChart() throws Exception {
        prefs.edit().putString("satageCode", "030").putInt("satageUp", 1).commit();
        MembershipCardFragment card = launch(null);
        // A stored "030" with flag 1 matches this load, so no message is set.
        assertNull(card.stageUpMessage); // same stage
        int dialogs = ShadowDialog.getShownDialogs().size();

        account.mile = 3200; // the top stage "040": no stage range
        reloadByLogin();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.passport_stageup_message, "Member"), latestDialog(false));
        // At the top stage the chart spans the whole mile count: maxMile equals the 3200 miles,
        // baseMile is 0 and the previous-stage part is off.
        assertEquals(3200, card.pieChartRenderer.maxMile);
        assertEquals(0, card.pieChartRenderer.baseMile);
        assertFalse(card.pieChartRenderer.prestageEnabled);
        assertEquals("3,200", chartMiles(card));

        reloadByLogin(); // same stage "040" after a stage number 1: nothing new
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        prefs.edit().putInt("satageUp", 0).commit(); // same "040" after none
        reloadByLogin();
        // With the flag at 0, the same stage shows passport_message instead of the stage-up text.
        assertEquals(app.getString(R.string.passport_message, "Member"), latestDialog(false));
    }

    @Test
    public void loadErrorShowsTheCacheOrTheRetryDialog() throws Exception {
        // With the server down and nothing cached, the card shows the network_error retry dialog.
        server.stop();
        MembershipCardFragment card = launch(null);
        assertEquals(app.getString(R.string.network_error), latestDialog(true));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        server = ApiServer.start(18080);
        server.register("").mile = 1800; // the same barcode number in the fresh stand-in
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Retrying against the restarted server fills the card.
        assertEquals("2400 0000 0000 1", text(card.getView(), R.id.membership_card_barcode_number));

        server.stop();
        card = launch(null);
        // With the server down again, the new card shows the data cached by the load before: the
        // barcode and 1,800 miles.
        assertEquals("2400 0000 0000 1", text(card.getView(), R.id.membership_card_barcode_number));
        assertEquals("1,800", chartMiles(card));
    }

    @Test
    public void nearbyShopShowsAndFollowsAndUnfollows() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The position is set before launch; the shop area stays hidden until location permission
        // is granted.
        here.setLatitude(35.6812); // at "Central Station Shop"; "Riverside Shop" is 330 m away
        here.setLongitude(139.7671);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MembershipCardFragment card = launch(null);
        View area = card.getView().findViewById(R.id.membership_card_message_area);
        assertEquals(View.GONE, area.getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered straight to the activity; the grant is stored as
        // locationPermission and the nearest shop appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(prefs.getBoolean("locationPermission", false));
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals("Central Station Shop", text(card.getView(), R.id.membership_card_message_shop_name));

        ToggleButton follow = card.getView().findViewById(R.id.membership_card_message_follow_button);
        // The first tap follows shop "0101" on the server, and the second tap unfollows it.
        follow.performClick();
        settle();
        assertTrue(account.follows.contains("0101"));
        follow.performClick();
        settle();
        assertTrue(account.follows.isEmpty());

        server.shops.remove(0); // the shop is gone: the follow fails and the toggle goes back
        follow.performClick();
        settle();
        // When the follow fails the toggle returns to unchecked and regist_error shows.
        assertFalse(follow.isChecked());
        assertEquals(app.getString(R.string.regist_error), latestDialog(true));
    }

    @Test
    public void restartWaitsForThePositionOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no position known yet
        launch(null);
        controller.stop().start(); // back from another screen
        // Restarting while no position is known yet must not register a second location listener.
        assertEquals(1, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    @Test
    public void couponButtonOpensTheCoupons() throws Exception {
        account.follows.add("0101"); // a followed shop with two coupons
        // The coupon button shows only when a followed shop has coupons.
        View button = launch(null).getView().findViewById(R.id.membership_card_coupon_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        // The button opens a list holding the followed shop's two coupons.
        assertEquals(2, ((ListView) shown().getView().findViewById(R.id.coupon_list)).getAdapter().getCount());
    }

    @Test
    public void pushTargetsOpenTheirPages() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no permission request in between
        // Push targets 1-1, 1-3, 1-4, 6-1 and 6-2 each open WebViewActivity on their mypage path,
        // while 1-2 shows CouponFragment inside MainActivity.
        String[][] targets = {{"1-1", "/mypage/notification"}, {"1-3", "/mypage/mileage"}, {"1-4", "/mypage/point"},
                {"6-1", "/mypage/purchase"}, {"6-2", "/mypage/order"}};
        for (String[] target : targets) {
            launch(target[0]);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains(target[1]));
        }
        launch("1-2");
        assertTrue(shown() instanceof CouponFragment);
    }

    @Test
    public void helpOpensTheHelpPageByItsPageType() throws Exception {
        launch(null);
        // The action bar's right button opens the help contact page in the web destination, which
        // hides that button.
        activity.findViewById(R.id.actionbar_right_button).performClick();
        settle();
        NavController nav = activity.getNavHost().getNavController();
        assertEquals(R.id.other_list_web_view, nav.getCurrentDestination().getId());
        assertTrue(nav.getCurrentBackStackEntry().getArguments().getString("web_view_url").contains("/help/contact"));
        assertEquals(View.GONE, activity.findViewById(R.id.actionbar_right_button).getVisibility()); // the web screen's own header
    }

    @Test
    public void visitorHelpAsksToLogInAndTheLoginReloadsTheCard() throws Exception {
        prefs.edit().remove("barcodeNo").commit();
        MembershipCardFragment card = launch(null);
        // Without a barcodeNo the card has no card info.
        assertNull(card.membershipCardInfo);
        activity.findViewById(R.id.actionbar_right_button).performClick();
        settle();
        // For a visitor, help first asks to log in; OK starts the login activity.
        assertEquals(app.getString(R.string.login_prompt_title), latestDialog(true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent login = shadowOf(activity).getNextStartedActivity();
        prefs.edit().putString("barcodeNo", account.barcodeNo).commit(); // what the login stores
        List<Boolean> cardListening = new ArrayList<>();
        // Records, each time a login result is sent, whether the card is still a listener; with
        // the result arriving between pause and resume, exactly one notification must find the
        // card registered.
        MujiApplication.OnLoginStateListener probe = (mode, request, result, data) -> cardListening.add(MujiApplication.stateListeners.contains(card));
        MujiApplication.stateListeners.add(probe);
        controller.pause(); // a phone's order: pause, result, resume
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        controller.resume();
        settle();
        MujiApplication.stateListeners.remove(probe);
        assertEquals(List.of(true), cardListening);
        // After resuming, the card holds the logged-in member's 1800 miles.
        assertEquals(1800, card.membershipCardInfo.mile);
    }
}
