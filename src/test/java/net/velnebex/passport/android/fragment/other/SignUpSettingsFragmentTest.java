/*
 * Tests the link information screen shown in ModalActivity through its "fragmentClass" extra,
 * against a local ApiServer. The account is linked to Facebook only, so the Facebook button starts
 * in its unlink state and the Google and Apple buttons in their settings state. The tests drive
 * the unlink confirmation dialog (yes, no, and a failing request), linking through LoginFragment,
 * which replaces the screen and then returns to it, and the help page reached from the "already
 * linked" dialog. settle() waits until RequestExecutor reports no running calls, so each click is
 * followed by its API answers and any reload they start.
 */
package net.velnebex.passport.android.fragment.other;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apistub.ApiServer;
import app.common.core.base.ui.codes.RequestCode;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;
import net.velnebex.passport.android.us.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The link information screen in ModalActivity (as MainActivity's drawer opens it), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpSettingsFragmentTest {
    /**
     * The server and account are recreated for every test, and the tests change them directly to
     * provoke failures.
     */
    private ApiServer server;
    private ApiServer.Account account;
    private ModalActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18080);
        // The account is registered under "device"; helpOpensHelpPage registers a second one under
        // "other".
        account = server.register("device");
        account.links.put("facebook", "fb-1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("barcodeNo", account.barcodeNo).commit();
        // ModalActivity picks its screen from this class extra, the same way the drawer's link
        // information entry starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                .putExtra("fragmentClass", SignUpSettingsFragment.class);
        activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        // The screen loads the account's link states through the API on start, so the asserts wait
        // for that answer.
        settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until no API call is running. */
    private static void settle() throws InterruptedException {
        // Up to 1000 rounds of 10 ms. After a zero count the looper is idled and the count is
        // checked again, because delivering one answer can start another call, such as the reload
        // after an unlink. After the last round it returns without failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (RequestExecutor.runningCalls() == 0) {
                shadowOf(getMainLooper()).idle();
                if (RequestExecutor.runningCalls() == 0) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    private Fragment screen() {
        // The modal container holds whichever screen is current: the settings, the login form, or
        // the help page.
        return activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private void clickDialog(int which) throws InterruptedException {
        // Clicks a button of the most recently shown alert dialog; `which` is one of
        // DialogInterface's BUTTON_* constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    @Test
    public void showsPassportIdAndLinkStates() {
        // The passport ID shown is the barcode number saved in preferences.
        assertEquals(account.barcodeNo, ((TextView) activity.findViewById(R.id.mujiPassportId)).getText().toString());
        assertEquals(activity.getString(R.string.unlink_button), button(R.id.face_book_login_button).getText().toString());
        // A linked button changes its content description for accessibility as well as its label.
        assertEquals(activity.getString(R.string.accessibility_unlink_button), button(R.id.face_book_login_button).getContentDescription());
        assertEquals(activity.getString(R.string.settings_button), button(R.id.google_login_button).getText().toString());
        assertEquals(activity.getString(R.string.settings_button), button(R.id.apple_login_button).getText().toString());
    }

    @Test
    public void unlinkAsksThenUnlinksAndShowsFreshState() throws Exception {
        button(R.id.face_book_login_button).performClick();
        // Idles so the confirmation dialog is showing before its button is looked up.
        shadowOf(getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Advances the clock 100 ms so delayed main-thread work after the unlink runs before the
        // success dialog is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The unlink request itself removed the link from the server's account object.
        assertNull(account.links.get("facebook"));
        assertEquals(activity.getString(R.string.recovery_settings_unlink_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the reload, Facebook is back to the settings label used for unlinked services.
        assertEquals(activity.getString(R.string.settings_button), button(R.id.face_book_login_button).getText().toString());
    }

    @Test
    public void unlinkNoKeepsTheLinkAndAnErrorShowsTheMessage() throws Exception {
        button(R.id.face_book_login_button).performClick();
        shadowOf(getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves the link on the server.
        assertEquals("fb-1", account.links.get("facebook"));

        button(R.id.face_book_login_button).performClick();
        shadowOf(getMainLooper()).idle();
        // With the account gone the unlink request fails; the screen then shows the generic
        // failure message and keeps the unlink label.
        server.accounts.remove(account.barcodeNo);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.api_error_message_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(activity.getString(R.string.unlink_button), button(R.id.face_book_login_button).getText().toString());
    }

    /**
     * Clicking an unlinked service's button replaces the screen with LoginFragment. The helper
     * then types the service ID, signs in and settles. It returns the login fragment so its
     * arguments can still be read after it has been replaced.
     */
    private LoginFragment signIn(int buttonId, String snsId) throws InterruptedException {
        button(buttonId).performClick();
        shadowOf(getMainLooper()).idle();
        LoginFragment login = (LoginFragment) screen();
        ((EditText) activity.findViewById(R.id.login_account_id)).setText(snsId);
        activity.findViewById(R.id.login_sign_in).performClick();
        settle();
        return login;
    }

    @Test
    public void notLinkedButtonLinksThroughLoginAndReloads() throws Exception {
        LoginFragment login = signIn(R.id.google_login_button, "g-1");
        // The login type argument for Google is 7, the same number SnsUnlinkCallback maps to
        // Google below.
        assertEquals(7, login.requireArguments().getInt("login_type"));
        assertEquals("g-1", account.links.get("google"));
        // After a successful link the settings screen is back, reloaded, and shows Google as
        // linked.
        assertTrue(screen() instanceof SignUpSettingsFragment);
        assertEquals(activity.getString(R.string.unlink_button), button(R.id.google_login_button).getText().toString());
    }

    @Test
    public void loginResultTwoClosesTheScreen() throws Exception {
        // With the account removed, the sign-in ends in the case that finishes ModalActivity
        // instead of returning to settings.
        server.accounts.remove(account.barcodeNo);
        signIn(R.id.apple_login_button, "a-1");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpFromAlreadyLinkedDialogOpensHelpPage() throws Exception {
        // Another account already holds "g-taken", so linking it here is refused and this account
        // stays without a Google link.
        server.register("other").links.put("google", "g-taken");
        signIn(R.id.google_login_button, "g-taken");
        assertTrue(screen() instanceof SignUpSettingsFragment);
        assertFalse(account.links.containsKey("google"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sns_connect_already_message), shadowOf(dialog).getMessage().toString());
        // The neutral button of the "already linked" dialog opens help inside the same modal
        // container.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Fragment help = screen();
        assertTrue(help instanceof GeneralWebFragment);
        // The help URL is built on the local server's base address, and the page is opened without
        // a title.
        assertEquals("http://localhost:18080/help/link", help.requireArguments().getString("url"));
        assertTrue(help.requireArguments().getBoolean("noTitle"));
    }

    @Test
    public void requestNameOfEachLoginType() {
        SignUpSettingsFragment settings = (SignUpSettingsFragment) screen();
        // SnsUnlinkCallback is an inner class, so it needs the settings instance; types 4, 7 and 8
        // map to the Facebook, Google and Apple request codes, and any other type gives "".
        assertEquals(RequestCode.UNLINK_DIALOG_FACE_BOOK.getRequestName(), settings.new SnsUnlinkCallback(4).getRequestName());
        assertEquals(RequestCode.UNLINK_DIALOG_GOOGLE.getRequestName(), settings.new SnsUnlinkCallback(7).getRequestName());
        assertEquals(RequestCode.UNLINK_DIALOG_APPLE.getRequestName(), settings.new SnsUnlinkCallback(8).getRequestName());
        assertEquals("", settings.new SnsUnlinkCallback(1).getRequestName());
    }
}
