/*
 * Robolectric tests of UserSettingsFragment as reached through MainActivity's drawer, with an
 * ApiServer on port 18080 started and stopped around each test. Each test first writes a profile
 * into the server account, then opens the screen, edits it and checks what the server account
 * holds or what AccountApi reads back. Native graphics mode and the PlatformGetBitmap shadow make
 * images decode to real pixels, so icon sizes and colours can be asserted. open sets the shared
 * fields `account`, `activity` and `screen`. chooseIcon, started, answer and answerPermissions act
 * out the icon dialog, the camera, the gallery and permission prompts, while settle and waitFor
 * poll the main looper until API calls are finished.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import apistub.ApiServer;
import app.shared.base.core.util.RequestExecutor;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.api.AccountApi;
import net.velnebex.passport.android.us.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The user settings screen, opened from MainActivity's drawer, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UserSettingsFragmentTest.PlatformGetBitmap.class)
public class UserSettingsFragmentTest {
    /** getBitmap as the platform has it (Robolectric's answers a blank bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }


    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * The account registered by the latest open; each open replaces it.
     */
    private ApiServer.Account account;
    private MainActivity activity;
    private UserSettingsFragment screen;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsProfile() throws IOException {
        // Gender "2" checks the female button and 19850307 shows as 03/07/1985; the 40x20 icon
        // loads asynchronously, hence the wait for width 40.
        open("2", "19850307", "Taro", jpeg(0));
        assertEquals(R.id.user_gender_female, screen.genderGroup.getCheckedRadioButtonId());
        assertEquals("03/07/1985", screen.birthdayText.getText().toString());
        assertEquals("Taro", screen.nicknameEdit.getText().toString());
        waitFor(() -> icon().getWidth() == 40);
        // Nothing has changed yet, so sending is disabled.
        assertFalse(screen.submitButton.isEnabled());
        // With a birthday already on the account, tapping it shows account_linked_error instead of
        // the picker.
        screen.birthdayText.performClick();
        idle();
        assertDialog(R.string.account_linked_error);
    }

    @Test
    public void editsAndSends() {
        open("", "", "", null);
        screen.genderGroup.check(R.id.user_gender_male);
        // A 16-character nickname is rejected with nickname_edit_error, and the button stays
        // enabled so the user can correct it.
        screen.nicknameEdit.setText("SixteenCharsLong");
        screen.submitButton.performClick();
        assertEquals(app.getString(R.string.nickname_edit_error), screen.nicknameLayout.getError().toString());
        assertTrue(screen.submitButton.isEnabled());

        screen.nicknameEdit.setText("Hanako");
        screen.submitButton.performClick();
        settle();
        // Male is sent as "1"; the empty birthday and the missing icon are sent unchanged.
        assertEquals("1", account.gender);
        assertEquals("", account.birthday);
        assertNull(account.icon);
        assertEquals("Hanako", new AccountApi(app).getUserInfo().nickName);
        assertDialog(R.string.update_account_finish);
        // Pressing OK on the finish dialog leaves the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.getNavHost().getChildFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof UserSettingsFragment);
    }

    @Test
    public void serverErrorShowsErrorDialog() {
        open("1", "", "Taro", null);
        screen.nicknameEdit.setText("Jiro");
        // With the server's accounts cleared the update fails, so the error dialog shows and the
        // loading view is hidden again.
        server.accounts.clear();
        screen.submitButton.performClick();
        settle();
        assertDialog(R.string.api_error_message_failed);
        assertEquals(View.GONE, screen.rootView.findViewById(R.id.loading).getVisibility());
        assertTrue(screen.submitButton.isEnabled()); // to send again
    }

    @Test
    public void iconFromCameraGalleryAndDelete() throws IOException {
        // Declares a camera on the device, so the icon dialog offers the camera entry (index 0).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        open("", "", "", jpeg(0));
        waitFor(() -> icon().getWidth() == 40);

        chooseIcon(0);
        answerPermissions(Manifest.permission.CAMERA, false);
        assertDialog(R.string.error_camera_permission);
        chooseIcon(0);
        answerPermissions(Manifest.permission.CAMERA, true);
        answerPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Orientation 6 turns the 40x20 photo to 20x40, so the shown width is 20, and the
        // temporary output uri is deleted once read.
        Uri photo = takePhoto(jpeg(6));
        assertEquals(20, icon().getWidth());
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(photo));
        chooseIcon(0);
        screen.iconUri = null; // as when the screen is made anew while the camera runs
        // No image bytes are registered for the uri this time, and the icon stays the 20-wide one
        // from the last photo.
        answer(started(MediaStore.ACTION_IMAGE_CAPTURE), photo, null, new Intent());
        assertEquals(20, icon().getWidth());

        // Index 1 picks from the gallery with ACTION_PICK; the returned uri's 40x20 image is
        // shown.
        chooseIcon(1);
        Uri picked = Uri.parse("content://media/external/images/media/77");
        answer(started(Intent.ACTION_PICK), picked, jpeg(0), new Intent().setData(picked));
        assertEquals(40, icon().getWidth());
        screen.submitButton.performClick();
        settle();
        // The uploaded icon decodes back to the 40-wide image that was shown.
        assertEquals(40, BitmapFactory.decodeByteArray(account.icon, 0, account.icon.length).getWidth());

        open("", "", "", jpeg(0));
        // Index 2 exists only while the account has its own icon; it deletes the icon, leaving the
        // dialog with 2 entries.
        chooseIcon(2);
        assertEquals(2, screen.dialogMenuItems.length);
        screen.submitButton.performClick();
        settle();
        // Sending after the delete clears the server's icon, and the read-back iconUrl is empty.
        assertNull(account.icon);
        assertEquals("", new AccountApi(app).getUserInfo().iconUrl);
    }

    @Test
    public void birthdayPickerSetsDate() {
        open("", "", "", null);
        // The hint stays visible while no birthday is set.
        assertEquals(View.VISIBLE, screen.birthdayHint.getVisibility());
        screen.birthdayText.performClick();
        assertTrue(screen.birthdayPicker.isShowing());
        // The month is zero-based: 4 is May, so the screen shows 05/20/1990 and sends 19900520.
        screen.birthdayPicker.updateDate(1990, 4, 20);
        screen.birthdayPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/20/1990", screen.birthdayText.getText().toString());
        assertEquals(View.GONE, screen.birthdayHint.getVisibility());
        screen.submitButton.performClick();
        settle();
        assertEquals("19900520", account.birthday);
    }

    @Test
    public void submitEnabledOnlyWhenSomethingChanged() {
        // Gender "1" is male; the button tracks whether the fields differ from the loaded values,
        // so changing a field and changing it back disables it again.
        open("1", "", "Taro", null);
        assertFalse(screen.submitButton.isEnabled());
        screen.genderGroup.check(R.id.user_gender_female);
        assertTrue(screen.submitButton.isEnabled());
        screen.genderGroup.check(R.id.user_gender_male);
        assertFalse(screen.submitButton.isEnabled());
        screen.nicknameEdit.setText(""); // an emptied nickname is no change
        assertFalse(screen.submitButton.isEnabled());
        screen.nicknameEdit.setText("Jiro");
        assertTrue(screen.submitButton.isEnabled());
        screen.nicknameEdit.setText("Taro");
        assertFalse(screen.submitButton.isEnabled());
        // no icon of one's own: no delete entry
        screen.userIconView.performClick();
        idle();
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void rotatesCapturedPhotoByExif() throws IOException {
        // Granting both permissions up front makes choosing the camera go straight to the capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        open("", "", "", null);
        // orientation, then the shown size and a pixel of the photo's red (left) half
        int[][] cases = {{3, 40, 20, 35, 10}, {6, 20, 40, 10, 5}, {8, 20, 40, 10, 35}, {0, 40, 20, 5, 10}};
        for (int[] c : cases) {
            chooseIcon(0);
            takePhoto(jpeg(c[0]));
            Bitmap shown = icon();
            int pixel = shown.getPixel(c[3], c[4]);
            // The colour test is loose (red above 180, blue below 80) to allow for JPEG colour
            // drift.
            assertArrayEquals("orientation " + c[0], new int[]{c[1], c[2], 1},
                    new int[]{shown.getWidth(), shown.getHeight(), Color.red(pixel) > 180 && Color.blue(pixel) < 80 ? 1 : 0});
        }
    }

    /** A member with this profile starts the app (the card fetches the account) and opens the screen from the drawer. */
    private void open(String gender, String birthday, String nickName, byte[] icon) {
        account = server.register("device");
        account.gender = gender;
        account.birthday = birthday;
        account.nickName = nickName;
        account.icon = icon;
        // Agreed terms plus this account's barcodeNo make the card screen fetch this account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAgree", true)
                .putString("mujiPassportTermOfUseVersion", "2.0").putString("barcodeNo", account.barcodeNo).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        if (shadowOf(activity).getLastRequestedPermission() != null) { // the card screen's prompt (location)
            // A null expected name accepts whatever permission is asked.
            answerPermissions(null, false);
            settle();
        }
        activity.findViewById(R.id.drawer_user_settings).performClick();
        settle();
        screen = (UserSettingsFragment) activity.getNavHost().getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private void chooseIcon(int index) {
        screen.userIconView.performClick();
        idle();
        // Index 0 is the camera, 1 the gallery and 2 the delete entry, as the tests use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** The camera app answers with this photo in its output uri. */
    private Uri takePhoto(byte[] photo) {
        ShadowActivity.IntentForResult capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the EXTRA_OUTPUT uri that the screen supplied; the photo's bytes
        // are registered there and the result intent is null.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        answer(capture, output, photo, null);
        return output;
    }

    /** The next activity started for a result with this action (permission requests too). */
    private ShadowActivity.IntentForResult started(String action) {
        // Each poll takes the next request off the started-for-result queue, so non-matching ones
        // are dropped; when the queue runs out null is returned, and the caller then fails on it.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    private void answer(ShadowActivity.IntentForResult request, Uri uri, byte[] image, Intent result) {
        // The supplier makes a new stream over the same bytes each time the uri is opened.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The user answers the pending permission request. */
    private void answerPermissions(String expected, boolean grant) {
        ShadowActivity.IntentForResult ask = started(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the first requested name is checked; every name receives the same answer.
        assertTrue(expected == null || expected.equals(names[0]));
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the application shadow as well makes later permission checks agree with
            // the answer.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void assertDialog(int message) {
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private Bitmap icon() {
        return ((BitmapDrawable) screen.userIconView.getDrawable()).getBitmap();
    }

    /** A 40x20 JPEG, left half red and right half blue, with this Exif orientation (0: none). */
    private static byte[] jpeg(int orientation) throws IOException {
        // A blue 40x20 bitmap; the rectangle from x 0 to 20 paints the left half red.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 20, 20, red);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // ExifInterface writes tags through a file path, hence the temporary file; orientation 0
        // writes no tag.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /** Runs the main looper (with its delayed tasks) until no API call is on its way. */
    private void settle() {
        waitFor(() -> {
            // Each poll advances the looper clock by 200 ms, so delayed tasks run too; the wait
            // ends once RequestExecutor reports no running call.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return RequestExecutor.runningCalls() == 0;
        });
    }

    private void waitFor(BooleanSupplier done) {
        // The condition is checked before any wait, so a condition that already holds returns at
        // once; otherwise it polls every 10 ms, idling the looper each time, and fails after 500
        // polls (about 5 s).
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            LockSupport.parkNanos(10_000_000);
            idle();
        }
    }
}
