/*
 * Runs the terms agreement flow under Robolectric against an ApiServer on port 18080. While the
 * member has not agreed, MainActivity hands its intent to AgreementActivity, which loads the terms
 * page into its WebView and fills the consent checklist from the API. On agree it either registers
 * a new account and moves to StoreFollowActivity, or only records the agreement and returns to
 * MainActivity. Forced agreement to a newer terms version, network and API errors, and the WebView
 * file chooser with its permission steps are covered too. Each step that starts an API call is
 * followed by settle().
 */
package net.velnebex.passport.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import apistub.ApiServer;
import app.common.core.base.util.PageTracker;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.us.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    ApiServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server. Tests that stop it produce the network failure path.
        server = ApiServer.start(18080);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 18080 for the next test's server.
        server.stop();
    }

    /** Runs the main looper until no API call is left running. */
    static void settle() throws InterruptedException {
        // A single idle can post a callback that starts another call, so the count must read zero
        // both before and after a second idle. After 1000 rounds of 10 ms (about 10 s) the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (RequestExecutor.runningCalls() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (RequestExecutor.runningCalls() == 0) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("API calls still running");
    }

    /** The launcher, not yet agreed, hands its intent on to the agreement screen. */
    AgreementActivity open(Intent launch) throws Exception {
        // create() is enough for MainActivity to hand off. The next started activity must be
        // AgreementActivity, which is then fully set up with that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
        settle();
        return a;
    }

    AgreementActivity open() throws Exception {
        return open(new Intent());
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void opensTermsPageAndChecklist() throws Exception {
        AgreementActivity a = open();
        // The terms page comes from the server's base URL, and the two consent rows come from the
        // checklist answer.
        assertEquals("http://localhost:18080/terms", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(2, a.consentRecycler.getAdapter().getItemCount());
        // RecyclerView creates row views only during layout, so it is measured and laid out at 480
        // by 400 before row 1 is read.
        a.consentRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        a.consentRecycler.layout(0, 0, 480, 400);
        View row = a.consentRecycler.getChildAt(1);
        assertEquals("I agree to the handling of my personal information",
                ((TextView) row.findViewById(R.id.consent_check)).getText().toString());
        // The row's link opens its help page in the same WebView.
        row.findViewById(R.id.consent_link).performClick();
        assertEquals("http://localhost:18080/help/privacy", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.agreeButton.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void withoutChecklistTheFooterShrinks() throws Exception {
        // With terms 3.0 on the server there is no checklist. The adapter stays null, agree is
        // enabled from the start, and the footer shrinks by exactly the header height.
        server.terms.add(new ApiServer.Terms("3.0", "2025-01-01", "Terms of use 3.0"));
        AgreementActivity a = open();
        assertNull(a.consentRecycler.getAdapter());
        assertTrue(a.agreeButton.isEnabled());
        Resources r = a.getResources();
        assertEquals(r.getDimensionPixelSize(R.dimen.agreement_footer_height) - r.getDimensionPixelSize(R.dimen.header_height),
                a.bottomArea.getLayoutParams().height);
    }

    @Test
    public void networkFailureOffersReloadOfPageAndChecklist() throws Exception {
        // With the server down before opening, the first load fails: the network error dialog
        // shows and the spinner is hidden.
        server.stop();
        AgreementActivity a = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.network_error_description), dialogMessage());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());

        // The server comes back and the WebView is blanked. The load of termsUrl after the
        // positive button is therefore a fresh one, and the checklist returns with it.
        server = ApiServer.start(18080);
        a.webView.loadUrl("about:blank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(a.termsUrl, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(2, a.consentRecycler.getAdapter().getItemCount());
    }

    @Test
    public void newUserRegistersFollowsAndGoesOn() throws Exception {
        AgreementActivity a = open();
        // With no barcodeNo stored, agree registers a new account. Its barcode number and auth
        // salt go into preferences together with the agreed version 2.0 and its apply date, and
        // PageTracker takes the barcode number as the user id.
        a.agreeButton.performClick();
        settle();
        assertEquals(1, server.accounts.size());
        ApiServer.Account account = server.accounts.values().iterator().next();
        assertEquals(account.barcodeNo, prefs.getString("barcodeNo", ""));
        assertEquals(account.authSalt, prefs.getString("app_auth_key", ""));
        assertTrue(prefs.getBoolean("isAgree", false));
        assertEquals("2.0", prefs.getString("mujiPassportTermOfUseVersion", ""));
        assertEquals("2024-04-01", prefs.getString("mujiPassportTermOfUseApplyDate", ""));
        assertEquals(account.barcodeNo, PageTracker.userId);
        Intent next = shadowOf(a).getNextStartedActivity();
        // A new member goes on to StoreFollowActivity, whose next-step button opens MainActivity.
        assertEquals(StoreFollowActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        StoreFollowActivity follow = Robolectric.buildActivity(StoreFollowActivity.class, next).setup().get();
        follow.findViewById(R.id.next_step_button).performClick();
        assertEquals(MainActivity.class.getName(), started(follow));
    }

    @Test
    public void registeredUserOnlyAgrees() throws Exception {
        // A barcodeNo from an account registered directly on the server makes agree skip
        // registration: the server still has one account and MainActivity follows.
        prefs.edit().putString("barcodeNo", server.register("").barcodeNo).commit();
        AgreementActivity a = open();
        a.agreeButton.performClick();
        settle();
        assertEquals(1, server.accounts.size());
        assertTrue(prefs.getBoolean("isAgree", false));
        assertEquals("2.0", prefs.getString("mujiPassportTermOfUseVersion", ""));
        assertEquals(MainActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }

    /**
     * Builds a launch intent with both forced-agreement flags and one extra to be carried through.
     * With withList, a generalList holding one 3.0 item is attached.
     */
    Intent forced(boolean withList, String extra, String value) throws Exception {
        Intent intent = new Intent().putExtra("forcedAgreement", true).putExtra("needsShowForcedAgreementDialog", true)
                .putExtra(extra, value);
        if (withList) {
            intent.putExtra("generalList", new GeneralList(new JSONObject(
                    "{\"items\":[{\"version\":\"3.0\",\"applyDate\":\"2025-01-01\",\"description\":\"Changed terms\"}]}")));
        }
        return intent;
    }

    /** From the app's start: an agreed member whose terms have a newer version in force. */
    @Test
    public void newerTermsVersionForcesTheAgreementOnce() throws Exception {
        // An agreed member on version 2.0 while the server has 3.0 in force.
        prefs.edit().putBoolean("isAgree", true).putString("mujiPassportTermOfUseVersion", "2.0").commit();
        server.terms.add(new ApiServer.Terms("3.0", "2025-01-01", "Changed terms"));
        Intent launch = new Intent().putExtra("target", "coupon");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        // Once settled, MainActivity finishes and starts AgreementActivity with the original
        // launch extras.
        assertTrue(main.isFinishing());
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        // The dialog shows the new terms' description, and its title is formatted with 3.
        assertEquals("Changed terms", dialogMessage());
        assertEquals(a.getString(R.string.forced_agreement_dialog_title, 3),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Back does not leave a forced agreement.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // Agreeing stores 3.0 and its apply date without registering, since the server gets no
        // account, and passes the original target extra on.
        a.agreeButton.performClick();
        assertEquals("3.0", prefs.getString("mujiPassportTermOfUseVersion", ""));
        assertEquals("2025-01-01", prefs.getString("mujiPassportTermOfUseApplyDate", ""));
        assertEquals("coupon", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
        assertTrue(a.isFinishing());
        assertTrue(server.accounts.isEmpty());
        // A second launch with the same intent no longer finishes, so the agreement is asked for
        // only once.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedAgreementBranches() throws Exception {
        // With a generalList present, agree carries scheme_shop_code and countryCode into the next
        // MainActivity intent.
        Intent launch = forced(true, "scheme_shop_code", "0101").putExtra("countryCode", "US");
        AgreementActivity a = open(launch);
        a.agreeButton.performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals("0101", main.getStringExtra("scheme_shop_code"));
        assertEquals("US", main.getStringExtra("countryCode"));
        assertNull(shadowOf(a).getNextStartedActivity()); // started once

        // Without generalList the flag alone does not force: no dialog, and agree registers.
        ShadowAlertDialog.reset();
        a = open(forced(false, "target", "coupon"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.agreeButton.performClick();
        settle();
        // A new account and the move to StoreFollowActivity show that the normal registering path
        // ran.
        assertEquals(1, server.accounts.size());
        assertEquals(StoreFollowActivity.class.getName(), started(a));
    }

    @Test
    public void apiErrorOnAgreeShowsDialogAndEnablesButton() throws Exception {
        AgreementActivity a = open();
        // Stopping the server after the page has loaded makes the agree call fail.
        server.stop();
        a.agreeButton.performClick();
        // The button stays disabled while the request runs.
        assertFalse(a.agreeButton.isEnabled());
        a.registerCallback.onSuccess(new JSONObject("{}")); // a registration answer without its fields
        // Even such an answer re-enables the button at once. After the failed call settles, the
        // button is still enabled, the spinner is hidden, the failure dialog shows and the
        // activity does not finish.
        assertTrue(a.agreeButton.isEnabled());
        settle();
        assertTrue(a.agreeButton.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(a.getString(R.string.api_error_message_failed), dialogMessage());
        assertFalse(a.isFinishing());
    }

    @Test
    public void fileRequestAsksPermissionsAndAnswersThePage() throws Exception {
        AgreementActivity a = open();
        ShadowActivity shadow = shadowOf(a);
        // The WebChromeClient that the activity installed, called directly as the page would call
        // it.
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> page = value -> answer[0] = value;
        // MODE_OPEN with images only and no capture, so the chooser must ask for a single image.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        String[] camera = {Manifest.permission.CAMERA}, storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // Camera refused: the page gets null.
        answer[0] = new Uri[0];
        // answer was set non-null just before, so the null below proves the page was answered with
        // null. A file request first asks for the camera with code 1002.
        chrome.onShowFileChooser(a.webView, page, params);
        assertEquals(1002, shadow.getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1002, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(answer[0]);
        // The error dialog is posted, so the looper has to run before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_camera_permission), dialogMessage());

        // Camera, then storage granted: the chooser, and the picked file goes to the page.
        chrome.onShowFileChooser(a.webView, page, params);
        // Granting the camera leads to a storage request with code 1003. Granting storage then
        // starts the chooser for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        a.onRequestPermissionsResult(1002, camera, granted);
        assertEquals(1003, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        a.onRequestPermissionsResult(1003, storage, granted);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The chooser wraps a content intent that carries the page's accept types and allows only
        // one pick.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[]{"image/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        Uri picked = Uri.parse("content://documents/picked.pdf");
        // A result with data gives the page a one-element array.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
        Intent several = new Intent();
        // A result that carries ClipData instead of data gives the same single URI.
        several.setClipData(ClipData.newRawUri(null, picked));
        chrome.onShowFileChooser(a.webView, page, params);
        shadow.receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{picked}, answer[0]);

        // With a camera app: a captured photo lands in the entry made for it.
        ResolveInfo cameraApp = new ResolveInfo();
        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser offer a capture intent
        // among its initial intents, with EXTRA_OUTPUT pointing at a URI created beforehand.
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        chrome.onShowFileChooser(a.webView, page, params);
        chooser = shadow.getNextStartedActivityForResult().intent;
        Intent capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // RESULT_OK with no data counts as a photo taken into that URI, and the page receives it.
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer[0]);

        // Cancel: the page gets null.
        chrome.onShowFileChooser(a.webView, page, params);
        chooser = shadow.getNextStartedActivityForResult().intent;
        // Cancelling answers the page with null.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }
}
