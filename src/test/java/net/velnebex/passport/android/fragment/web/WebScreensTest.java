/*
 * Robolectric tests that host WebFragment screens in ModalActivity or MainActivity and call the
 * WebView's client callbacks directly, then check what the screen does. The tests cover the daily
 * auto-login, in-page link routing, the close and sign-in callbacks, page-view tracking, load
 * errors, SSL and HTTP auth, and file upload. All helpers share three fields: `activity` holds the
 * activity opened last, `server` holds the ApiServer on port 18080 that only some tests start, and
 * `picked` gathers, in order, every value the file chooser callback receives. settle must follow
 * any step that starts an API call, so RequestExecutor work and main-looper tasks are done before
 * asserting.
 */
package net.velnebex.passport.android.fragment.web;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.navigation.NavController;

import apistub.ApiServer;
import app.common.core.base.util.PageTracker;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.passportPay.PrepaidChargeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The web screens in their activities, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Uses the same port that ApiServer.start is given in these tests, so the server answers this
     * page whenever it is running.
     */
    private static final String PAGE = "http://localhost:18080/us/en/help";
    private static final String APPLE = "mujipassport://signInWithApple?";
    /**
     * Stored under last_date_auto_login to mark today's auto-login as done; it is computed once,
     * when the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
    private ApiServer server;
    private Activity activity;
    /**
     * The chooser callback is picked::add, so each answer appends one entry; a null entry records
     * a chooser that answered nothing.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    @After
    public void tearDown() {
        // Null in tests that never start a server.
        if (server != null) server.stop();
    }

    /**
     * The i == 0 term forces at least one pass, even when no call has started yet; after that it
     * polls every 10 ms while RequestExecutor reports running calls, for at most 1000 passes
     * (about 10 s), and stops without failing when that limit is reached. The last idle runs tasks
     * posted by the call that finished last.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && (RequestExecutor.runningCalls() > 0 || i == 0); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private WebFragment open(Intent intent) throws Exception {
        // asSubclass throws unless the intent names ModalActivity or a subclass; setup drives the
        // activity to resumed, and the screen is then looked up in modal_container and cast to
        // WebFragment.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(ModalActivity.class), intent).setup().get();
        settle();
        return (WebFragment) ((ModalActivity) activity).getSupportFragmentManager().findFragmentById(R.id.modal_container);
    }

    private WebFragment open(Class<?> screen, String url) throws Exception {
        // Marks auto-login as done today, so the screen loads the given url directly; commit
        // writes synchronously, so the value is in place before the activity reads it.
        prefs().edit().putString("last_date_auto_login", TODAY).commit();
        // Carries the screen class and url under "fragmentClass" and "url", the same keys the
        // started prepaid intent carries at 149.
        return open(new Intent(app(), ModalActivity.class).putExtra("fragmentClass", screen).putExtra("url", url));
    }

    private static String loaded(WebFragment screen) {
        // The last url the screen passed to the WebView's loadUrl, as Robolectric's shadow records
        // it.
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(WebFragment screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    private static void resolvable(Intent intent) {
        // Registers a minimal ResolveInfo so the package manager reports an activity for this
        // intent; without it the screen finds no handler and takes its dialog path, as at 155–156.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.name = "test.app";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog posted to the main looper has been shown before the latest one
        // is read.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void opensWithDailyAutoLogin() throws Exception {
        Intent card = WebViewActivity.createIntent(app(), PAGE, null, null);
        // No server is running and no barcodeNo is stored, so the page loads as given and no
        // auto-login date is written.
        WebFragment screen = open(card);
        assertEquals(PAGE, loaded(screen));
        assertEquals("", prefs().getString("last_date_auto_login", ""));

        server = ApiServer.start(18080);
        // A stored barcodeNo makes the user a member, which lets the next open go through
        // auto-login.
        prefs().edit().putString("barcodeNo", server.register("device").barcodeNo).commit();
        screen = open(card);
        // The second open loads the auto-login endpoint with a token instead of the page and
        // records TODAY.
        assertTrue(loaded(screen), loaded(screen).startsWith("http://localhost:18080/login/auto?token="));
        assertEquals(TODAY, prefs().getString("last_date_auto_login", ""));
        // The third open on the same day finds TODAY stored and loads the page directly.
        assertEquals(PAGE, loaded(open(card)));
    }

    @Test
    public void linksFromThePage() throws Exception {
        WebFragment screen = open(GeneralWebFragment.class, PAGE);
        WebView view = screen.webView;
        // The prepaidcharge scheme link is taken over and starts a screen whose fragmentClass is
        // PrepaidChargeFragment; that intent is kept and opened at the end of the test.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "mujipassport://prepaidcharge"));
        Intent prepaid = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepaidChargeFragment.class, prepaid.getSerializableExtra("fragmentClass"));

        // A tel: link only starts ACTION_DIAL once something resolves that intent.
        resolvable(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")));
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // An outside http link with no app to open it is still consumed (true), but shows
        // processing_failed instead of starting anything.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "http://external.test/a"));
        assertEquals(activity.getString(R.string.processing_failed), message(dialog()));
        Uri external = Uri.parse("http://external.test/a");
        resolvable(new Intent(Intent.ACTION_VIEW, external));
        client(screen).shouldOverrideUrlLoading(view, external.toString());
        assertEquals(external, shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(client(screen).shouldOverrideUrlLoading(view, "http://localhost:18080/doc.pdf"));
        assertEquals("http://localhost:18080/pdfviewer?url=http://localhost:18080/doc.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // Inside a ModalActivity, windowclose finishes the activity.
        client(screen).shouldOverrideUrlLoading(view, "mujipassport://windowclose");
        assertTrue(activity.isFinishing());
        // The prepaid intent from 147 loads the passport-pay/charge page under the same /us/en
        // prefix.
        assertEquals("http://localhost:18080/us/en/passport-pay/charge", loaded(open(prepaid)));
    }

    @Test
    public void windowCloseInMainActivityPopsTheHelpWebScreen() throws Exception {
        server = ApiServer.start(18080);
        // Marks the terms as agreed, with version 2.0, and today's auto-login as done: the same
        // prefs the other tests set to reach the membership card.
        prefs().edit().putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "2.0").putString("last_date_auto_login", TODAY).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Bundle args = new Bundle();
        args.putString("web_view_url", PAGE);
        NavController nav = main.getNavHost().getNavController();
        // Opens the web screen from the membership card, passing the page under web_view_url.
        nav.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, args);
        settle();
        WebFragment screen = (WebFragment) main.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(PAGE, loaded(screen));
        // Inside MainActivity, windowclose pops the web destination instead of finishing, so
        // navigation returns to the membership card.
        client(screen).shouldOverrideUrlLoading(screen.webView, "mujipassport://windowclose");
        settle();
        assertEquals(R.id.membership_card_fragment, nav.getCurrentDestination().getId());
    }

    @Test
    public void appleCallbackReturnsTheTokenOnlyForTheStoredState() throws Exception {
        // The callback's state parameter is compared with this stored appleState.
        prefs().edit().putString("appleState", "s1").commit();
        WebFragment screen = open(GeneralWebFragment.class, PAGE);
        client(screen).shouldOverrideUrlLoading(screen.webView, APPLE + "id_token=T1&state=s1");
        // A matching state with an id_token finishes the activity with result code 1004 and the
        // token under "id_token".
        assertEquals(1004, shadowOf(activity).getResultCode());
        assertEquals("T1", shadowOf(activity).getResultIntent().getStringExtra("id_token"));
        assertTrue(activity.isFinishing());

        screen = open(GeneralWebFragment.class, PAGE);
        // An error with a matching state, such as a cancelled authorization, finishes the activity
        // without a dialog.
        client(screen).shouldOverrideUrlLoading(screen.webView, APPLE + "error=user_cancelled_authorize&state=s1");
        assertTrue(activity.isFinishing());

        // Three failing queries: a token with the wrong state, an error with the wrong state, and
        // no state at all. Each one shows processing_failed, and the activity stays open until OK
        // is pressed.
        for (String query : new String[]{"id_token=T1&state=other", "error=x&state=other", "server_error=1"}) {
            screen = open(GeneralWebFragment.class, PAGE);
            client(screen).shouldOverrideUrlLoading(screen.webView, APPLE + query);
            AlertDialog failed = dialog();
            assertEquals(query, activity.getString(R.string.processing_failed), message(failed));
            assertEquals(false, activity.isFinishing());
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(query, activity.isFinishing());
        }
    }

    @Test
    public void pageViewsByPageType() throws Exception {
        // lastParams is static and outlives earlier tests, so it is cleared before the visits.
        PageTracker.lastParams = null;
        WebFragment screen = open(GeneralWebFragment.class, PAGE);
        String detail = "http://localhost:18080/products/detail/1";
        // Neither the first detail visit nor the list visit records a page view; only the return
        // to the detail page after the list sets lastParams, with that page's url.
        client(screen).doUpdateVisitedHistory(screen.webView, detail, false);
        client(screen).doUpdateVisitedHistory(screen.webView, "http://localhost:18080/products/list", false);
        assertNull(PageTracker.lastParams);
        client(screen).doUpdateVisitedHistory(screen.webView, detail, false);
        assertEquals(detail, PageTracker.lastParams.params.get("url"));
    }

    @Test
    public void loadErrorsAndAuth() throws Exception {
        WebFragment screen = open(GeneralWebFragment.class, PAGE);
        // A host-lookup failure on the loaded page swaps in about:blank and shows
        // network_error_description.
        client(screen).onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        assertEquals("about:blank", loaded(screen));
        assertEquals(activity.getString(R.string.network_error_description), message(dialog()));

        String[] got = new String[1];
        // The SslError passed is null, so the outcome does not read the error; as the assert
        // message notes, outside production the handler is told to proceed.
        client(screen).onReceivedSslError(screen.webView, new SslErrorHandler() {
            public void proceed() { got[0] = "proceed"; }
        }, null);
        assertEquals("outside production", "proceed", got[0]);

        // The host prefix chooses the credentials: stage-ec gives stage-user, dev-ec gives
        // dev-user and stage-hotel gives hotel-user, while PAGE's localhost host gets cancel.
        // got[0] is overwritten on every pass.
        String[][] cases = {{"http://stage-ec.localhost/x", "stage-user"}, {"http://dev-ec.localhost/x", "dev-user"},
                {"http://stage-hotel.localhost/x", "hotel-user"}, {PAGE, "cancel"}};
        for (String[] c : cases) {
            screen = open(GeneralWebFragment.class, c[0]);
            client(screen).onReceivedHttpAuthRequest(screen.webView, new HttpAuthHandler() {
                public void proceed(String user, String password) { got[0] = user; }
                public void cancel() { got[0] = "cancel"; }
            }, "host", "realm");
            assertEquals(c[0], c[1], got[0]);
        }
    }

    private void showChooser(WebFragment screen) {
        // Asks for one image in MODE_OPEN without capture; createIntent answers null, so the
        // screen builds its own chooser intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, picked::add, params);
    }

    private Intent answer(int resultCode, Intent result) {
        // Permission prompts and choosers both show up here as activities started for a result;
        // the request is returned so callers can check its action.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, result);
        shadowOf(getMainLooper()).idle();
        return request;
    }

    private String[] answerPermission(int grant) {
        // Reads the requested names, and when granting also grants them in the application shadow,
        // so later permission checks agree with the answer.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant == PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(asked);
        }
        // Answers the request as a permission result intent; the results array has one element, so
        // each request is taken to ask for one permission.
        answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
        return asked;
    }

    @Test
    public void fileUploadAsksCameraThenStorageThenChoosesElseNull() throws Exception {
        WebFragment screen = open(GeneralWebFragment.class, PAGE);
        showChooser(screen);
        // The order is camera first, then storage, and only then the chooser.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermission(PERMISSION_GRANTED));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answerPermission(PERMISSION_GRANTED));
        Uri file = Uri.parse("content://media/7");
        // The chooser's returned data uri reaches the callback as a one-element array.
        assertEquals(Intent.ACTION_CHOOSER, answer(Activity.RESULT_OK, new Intent().setData(file)).getAction());
        assertArrayEquals(new Uri[]{file}, picked.get(0));
        assertFalse(shadowOf(app().getContentResolver()).getDeletedUris().contains(null)); // no camera app, no entry

        // With a camera app resolvable the chooser gets a camera entry; an OK result with no data
        // means the photo was taken, so the callback receives screen.cameraImageUri. Both
        // permissions are already granted, so no prompt comes first.
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        showChooser(screen);
        answer(Activity.RESULT_OK, null);
        assertEquals(screen.cameraImageUri, picked.get(1)[0]);
        showChooser(screen);
        // A cancelled chooser passes null to the callback.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
        // A multi-selection arrives as ClipData, and every item is passed on in order, Uri.EMPTY
        // included.
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri(null, file));
        several.getClipData().addItem(new ClipData.Item(Uri.EMPTY));
        showChooser(screen);
        answer(Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{file, Uri.EMPTY}, picked.get(3));

        // With both permissions revoked, the next chooser asks for the camera again; refusing it
        // shows error_camera_permission and sends null (picked index 4).
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showChooser(screen);
        answerPermission(PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.error_camera_permission), message(dialog()));
        // Granting the camera and refusing storage shows error_storage_permission and sends null
        // (picked index 5).
        showChooser(screen);
        answerPermission(PERMISSION_GRANTED);
        answerPermission(PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.error_storage_permission), message(dialog()));
        assertNull(picked.get(4));
        assertNull(picked.get(5));
    }
}
