/*
 * Tests ScanBarcodeFragment in ModalActivity using Robolectric's camera. Cameras registered with
 * ShadowCamera decide which one the screen opens. surfaceReady() emits a surface change so the
 * scanner starts its preview, and frame() builds NV21 previews that are fed through
 * invokePreviewCallback. A decoded EAN-13 switches the screen to the product choice page with the
 * code as "jan_code". Pausing releases the camera, and resuming opens a new one. tearDown clears
 * the camera list that ShadowCamera keeps statically, so one test's cameras do not leak into the
 * next.
 */
package net.velnebex.passport.android.fragment.search.product;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;

import androidx.fragment.app.Fragment;

import app.common.core.base.ui.BarcodeScanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;
import net.velnebex.passport.android.us.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Arrays;

/** The barcode scan screen in ModalActivity; Robolectric's camera stands in for the device and is fed NV21 frames. */
@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeFragmentTest {
    /**
     * One size serves both the surface size and the NV21 layout, so the scanner reads frames with
     * the dimensions they were built with.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @After
    public void tearDown() {
        // Camera info is static shadow state; without clearing it, the next test would see this
        // test's cameras too.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Registers a camera under an id with only its facing set; the screen chooses among these ids.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static ActivityController<ModalActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                .putExtra("fragmentClass", ScanBarcodeFragment.class);
        // setup() runs the activity through resume, so the fragment has already tried to open a
        // camera when this returns.
        return Robolectric.buildActivity(ModalActivity.class, intent).setup();
    }

    /** An NV21 preview frame: white, with the EAN-13 of code drawn in its middle when code is not null. */
    private static byte[] frame(String code) throws Exception {
        // NV21 holds a full-size Y plane of WIDTH×HEIGHT bytes followed by interleaved V/U at
        // quarter resolution, half as many bytes again: 640×480×3/2 = 460800.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma 255 makes every pixel white.
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        if (code != null) {
            // The writer returns a 380 by 120 matrix with the bars set to true.
            BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 380, 120);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        // Offsets of 130 and 180 centre the code: (640−380)/2 = 130 and
                        // (480−120)/2 = 180. Only dark modules are written, as luma 0.
                        nv21[(180 + y) * WIDTH + 130 + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static void surfaceReady(BarcodeScanner scanner) {
        // Emitting a surface change of 640 by 480 runs the scanner's holder callback, which starts
        // the camera preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(scanner)).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(0, WIDTH, HEIGHT);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void scannedBarcodeOpensProductChoiceWithJanCode() throws Exception {
        // The front camera has id 0 and the back camera id 1; opening id 1 shows the screen
        // searches for the back-facing camera instead of taking the first.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        ModalActivity activity = open().get();
        ScanBarcodeFragment screen = (ScanBarcodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        surfaceReady(screen.barcodeScanner);
        ShadowCamera camera = shadowOf(screen.barcodeScanner.camera);
        assertTrue(camera.isPreviewing());

        // A blank frame decodes to nothing, so after 200 ms the scan screen is still in place.
        camera.invokePreviewCallback(frame(null));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.modal_container) instanceof ScanBarcodeFragment);

        camera.invokePreviewCallback(frame("4901234567894"));
        AnimationDrawable anim = (AnimationDrawable) activity.findViewById(R.id.barcode_frame).getBackground();
        // The frame animation starts as soon as the code is decoded, before the screen changes.
        assertTrue(anim.isRunning());
        // Half a second of looper time lets the delayed switch to the product choice page run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment product = activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
        assertTrue(product instanceof MultipleChoiceProductWebFragment);
        assertEquals("4901234567894", product.requireArguments().getString("jan_code"));
    }

    @Test
    public void noBackCameraClosesTheScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With only a front camera there is nothing to scan with, and the activity is already
        // finishing after setup.
        assertTrue(open().get().isFinishing());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsAgain() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<ModalActivity> controller = open();
        ScanBarcodeFragment screen = (ScanBarcodeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.modal_container);
        BarcodeScanner scanner = screen.barcodeScanner;
        surfaceReady(scanner);
        Camera first = scanner.camera;

        // Pausing stops the preview, releases the camera, and clears both the camera and
        // scanRunnable fields on the scanner.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(first).isPreviewing());
        assertNull(scanner.camera);
        assertNull(scanner.scanRunnable);

        // Resuming opens and previews a new camera without another surface change, and restores
        // the decoder and the scan listener.
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertNotNull(scanner.camera);
        assertTrue(shadowOf(scanner.camera).isPreviewing());
        assertNotNull(scanner.decoder);
        assertNotNull(scanner.scanBarcodeListener);
    }
}
