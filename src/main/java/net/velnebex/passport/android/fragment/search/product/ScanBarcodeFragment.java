/*
 * Runs a camera barcode scanner and, after a successful scan, opens the product choice web page
 * for the scanned JAN code. onCreate picks the back camera before onCreateView builds the
 * BarcodeScanner with that camera id and the display rotation and adds it to the layout. onResume
 * records a page view and starts scanning. onPause releases the camera and clears the scanner's
 * decoder, listener and pending focus and scan runnables.
 */
package net.velnebex.passport.android.fragment.search.product;

import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

import app.common.core.base.ui.BarcodeScanner;
import app.common.core.base.util.PageTracker;
import app.common.core.base.model.tracking.ScreenTrackingParams;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;
import net.velnebex.passport.android.us.R;

public class ScanBarcodeFragment extends MujiBaseFragment {
    /**
     * Index of the camera to scan with; it stays 0 until onCreate finds the first back-facing
     * camera.
     */
    public int cameraId = 0;
    public BarcodeScanner barcodeScanner = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.scan_barcode, container, false);
		barcodeScanner = new BarcodeScanner(this.getActivity(), rootView.findViewById(R.id.barcode_scan_area), getActivity().getWindowManager().getDefaultDisplay().getRotation(), cameraId);
		barcodeScanner.setScanBarcodeListener(new BarcodeScanner.BarcodeScanListener() {
            @Override
            public void onBarcodeScanned(final Result result) {
                // A scan can arrive after the fragment is detached or its view is destroyed; in
                // both cases the result is dropped.
                if(getActivity() == null) return;
                if(getView() == null) return;
                // The frame animation starts at once, and navigation waits 500 ms after it.
                AnimationDrawable anim = (AnimationDrawable) getView().findViewById(R.id.barcode_frame).getBackground();
                anim.start();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // バーコードスキャン: JANコードで商品選択画面(WEB)へ遷移
                        Bundle args = new Bundle();
                        // Only the JAN code carries data; the category list is null and the
                        // product name and share URL are empty.
                        args.putString("jan_code", result.getText());

                        args.putStringArrayList("all_category_string", null);

                        args.putString("product_name", "");
                        args.putString("share_url", "");

						MultipleChoiceProductWebFragment fragment = new MultipleChoiceProductWebFragment();
						openProductPage(ScanBarcodeFragment.this, fragment, args);
                    }
                }, 500L);
            }
        });
		final ConstraintLayout layout = rootView.findViewById(R.id.barcode_layout);
		layout.addView(barcodeScanner);
		return rootView;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // 背面カメラの取得
        int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean cameraExists = false;
        // Stops at the first back-facing camera; if none is found, the hosting activity is
        // finished.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                cameraExists = true;
                break;
            }
        }

        if(!cameraExists) {
            getActivity().finish();
        }
    }

	@Override
	public void onSetupToolbar() {
		resetToolbar();
		setToolbarTitle(getString(R.string.page_title_scan_barcode), getString(R.string.accessibility_page_title_scan_barcode));
		showToolbar();
	}

    @Override
    public void onResume() {
        // The page view is recorded before the scanner starts, on every resume.
        final PageTracker tracker = new PageTracker(this.getContext());
        tracker.track(getActivity(), getString(R.string.page_name_search_barcode), new ScreenTrackingParams());

        super.onResume();
        barcodeScanner.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // カメラを解放し、スキャン処理を停止する
        Camera camera = barcodeScanner.camera;
        // The preview callback is cleared before release so no frame reaches the released camera,
        // and the field is set to null so later checks see no camera.
        if (camera != null) {
            camera.stopPreview();
            barcodeScanner.camera.setPreviewCallback(null);
            barcodeScanner.camera.release();
            barcodeScanner.camera = null;
        }
        barcodeScanner.decoder = null;
        barcodeScanner.scanBarcodeListener = null;
        // Each runnable is removed from the handler before its field is set to null, since
        // removeCallbacks needs the same instance that was posted.
        barcodeScanner.getHandler().removeCallbacks(barcodeScanner.focusRunnable);
        barcodeScanner.focusRunnable = null;
        barcodeScanner.getHandler().removeCallbacks(barcodeScanner.scanRunnable);
        barcodeScanner.scanRunnable = null;
    }

    public static void openProductPage(ScanBarcodeFragment self, Fragment fragment, Bundle args) {
    	// Opens the product page with no target fragment and no request code.
    	self.navigateTo(fragment, args, null, null);
	}
}
