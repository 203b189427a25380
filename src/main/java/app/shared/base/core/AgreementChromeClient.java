/*
 * Saves the WebView's file request on AgreementActivity and starts its permission chain. Without
 * the camera permission it asks for it under request code 1002, whose answer the activity
 * receives; with it, it goes on to ensureStoragePermission.
 */
package app.shared.base.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import net.velnebex.passport.android.AgreementActivity;

/**
 * The terms page's chrome client: a page's file request is handed to the activity, which asks for
 * the camera permission (request 1002), then the storage one, then opens its chooser.
 */
public class AgreementChromeClient extends WebChromeClient {
    public final AgreementActivity activity;

    public AgreementChromeClient(AgreementActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Both are saved before asking, so the permission result can still answer this request.
        activity.filePathCallback = filePathCallback;
        activity.fileChooserParams = fileChooserParams;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1002);
        } else {
            activity.ensureStoragePermission();
        }
        // Returning true tells the WebView that the app will answer through filePathCallback.
        return true;
    }
}
