/*
 * Camera preview that finds retail barcodes. start opens the camera and sets up two self-posting
 * loops, one for autofocus and one that asks for a single preview frame. Each frame goes to
 * onPreviewFrame, which decodes it turned to the display's orientation and cropped to the scan
 * area. The preview waits until both the camera and the surface exist, so start and surfaceCreated
 * may come in either order. A found barcode stops the scan loop, and a new start restarts it.
 */
package app.common.core.base.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera preview that scans product barcodes: every SCAN_INTERVAL ms one preview frame is decoded
 * with zxing, limited to the part of the preview that the scan area view covers. The first barcode
 * found is reported to the listener and ends the scan; start() begins a new one.
 */
public class BarcodeScanner extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface BarcodeScanListener {
		void onBarcodeScanned(Result result);
	}

	private static final long SCAN_INTERVAL = 200L;
	private static final long FOCUS_INTERVAL = 2000L;

	public Camera camera;
	public MultiFormatReader decoder;
	public BarcodeScanListener scanBarcodeListener;
	public Runnable focusRunnable;
	public Runnable scanRunnable;

	private final View scanArea;
	private final int rotation;
	private final int cameraId;
	private int frameRotation;
	private boolean surfaceReady;

	public BarcodeScanner(Context context, View scanArea, int rotation, int cameraId) {
		super(context);
		this.scanArea = scanArea;
		this.rotation = rotation;
		this.cameraId = cameraId;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getHolder().addCallback(this);
	}

	/** The screen's listener, given back to the scan by each start() (the screen clears scanBarcodeListener on pause). */
	private BarcodeScanListener listener;

	/**
	 * Sets both the kept listener and the active one, so the current scan and later ones report to
	 * it.
	 */
	public void setScanBarcodeListener(BarcodeScanListener listener) {
		this.listener = listener;
		scanBarcodeListener = listener;
	}

	/** Opens the camera and starts the preview and the scan (the preview waits for the surface). */
	public void start() {
		scanBarcodeListener = listener;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		// The decoder only looks for EAN-13, EAN-8, UPC-A and UPC-E, which keeps each attempt
		// short.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		decoder = new MultiFormatReader();
		decoder.setHints(hints);
		focusRunnable = new Runnable() {
			@Override
			public void run() {
				if (camera != null) {
					// Each focus result, success or not, schedules the next focus after
					// FOCUS_INTERVAL, for as long as focusRunnable is set.
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera c) {
							if (focusRunnable != null) {
								postDelayed(focusRunnable, FOCUS_INTERVAL);
							}
						}
					});
				}
			}
		};
		// One-shot callbacks deliver a single frame, so a new frame is requested only when the
		// previous one failed to decode.
		scanRunnable = new Runnable() {
			@Override
			public void run() {
				if (camera != null) {
					camera.setOneShotPreviewCallback(BarcodeScanner.this);
				}
			}
		};
		// The camera is opened only once; a later start reuses it and only rebuilds the decoder
		// and the loops.
		if (camera == null) {
			camera = Camera.open(cameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// rotation counts quarter turns of the display. For a back camera with orientation 90:
			// display rotation 0 gives frameRotation 90, and rotation 1 gives (90 - 90 + 360) %
			// 360 = 0.
			int degrees = rotation * 90;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front cameras are mirrored, so the angles add and the display turn is the
				// opposite: orientation 270 at rotation 0 gives frameRotation 270 and display
				// orientation 90.
				frameRotation = (info.orientation + degrees) % 360;
				camera.setDisplayOrientation((360 - frameRotation) % 360);
			} else {
				frameRotation = (info.orientation - degrees + 360) % 360;
				camera.setDisplayOrientation(frameRotation);
			}
		}
		startPreview();
	}

	private void startPreview() {
		// Called from both start and surfaceCreated; whichever runs second starts the preview.
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			return;
		}
		camera.startPreview();
		// Posting both loops starts them on the view's thread after the preview has begun.
		post(focusRunnable);
		post(scanRunnable);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Covers a surfaceChanged that arrives without an earlier surfaceCreated.
		if (!surfaceReady) {
			surfaceCreated(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The camera stays open when the surface goes away; a later surfaceCreated restarts the
		// preview.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		if (decoder == null || camera == null) {
			return;
		}
		Camera.Size size = c.getParameters().getPreviewSize();
		Result result = decode(data, size.width, size.height);
		if (result == null) {
			// Only a failed frame asks for another one, after SCAN_INTERVAL; a found barcode ends
			// the loop even when no listener is set, and the result is then lost.
			postDelayed(scanRunnable, SCAN_INTERVAL);
		} else if (scanBarcodeListener != null) {
			scanBarcodeListener.onBarcodeScanned(result);
		}
	}

	/** Decodes the luminance (Y plane) of an NV21 frame, turned as the display shows it. */
	private Result decode(byte[] data, int width, int height) {
		// For a 90 or 270 degree turn the frame is rotated so the crop matches the screen; 0 and
		// 180 are used as captured.
		if (frameRotation % 180 != 0) {
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixel (x, y) goes to row x, column height-1-y, a quarter turn clockwise. In
					// a 4×2 frame the top-right pixel (3, 0) lands at index 3*2+1 = 7, the
					// bottom-right of the 2-wide result.
					turned[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = turned;
			int w = width;
			width = height;
			height = w;
		}
		int left = 0, top = 0, cropWidth = width, cropHeight = height;
		// Until this view and the scan area have been laid out, the whole frame is decoded.
		if (getWidth() > 0 && getHeight() > 0 && scanArea.getWidth() > 0 && scanArea.getHeight() > 0) {
			int[] own = new int[2];
			int[] area = new int[2];
			getLocationInWindow(own);
			scanArea.getLocationInWindow(area);
			// View pixels are scaled to frame pixels. With this view 1080 wide, a frame 480 wide,
			// and a scan area starting 270 px in and 540 wide: left = 270*480/1080 = 120 and
			// cropWidth = min(360, 240) = 240.
			left = Math.max(0, (area[0] - own[0]) * width / getWidth());
			top = Math.max(0, (area[1] - own[1]) * height / getHeight());
			cropWidth = Math.min(width - left, scanArea.getWidth() * width / getWidth());
			cropHeight = Math.min(height - top, scanArea.getHeight() * height / getHeight());
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
		try {
			return decoder.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reset after every attempt, found or not, so no state carries over to
			// the next frame.
			decoder.reset();
		}
	}
}
