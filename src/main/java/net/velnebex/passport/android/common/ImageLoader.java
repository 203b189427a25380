/*
 * Loads bitmaps into image views. loadImage hands the network fetch to a shared pool of daemon
 * threads and can scale the result. It then posts back to the main looper to set the view and run
 * the completion callback. loadIconBitmap instead decodes on the caller's thread, from a local
 * file or a bundled resource.
 */
package net.velnebex.passport.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into views: from the network in the background, or icons from a file with a
 * built-in fallback.
 */
public final class ImageLoader {

    /**
     * A cached pool creates threads as needed and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "image");
        t.setDaemon(true);
        return t;
    });

    private ImageLoader() {
    }

    /**
     * Shows the placeholder (when showPlaceholder), then, when load is set and the url is not
     * empty, fetches the picture in the background and shows it, scaled to width x height when
     * both are positive. On failure the error drawable is shown, or the view is left as it is when
     * that is null. onLoaded, when given, runs on the main thread once the fetch has ended.
     */
    public static void loadImage(Context context, String url, Drawable placeholder, ImageView view,
                                 Runnable onLoaded, int width, int height, Drawable error,
                                 boolean showPlaceholder, boolean load) {
        if (showPlaceholder) {
            view.setImageDrawable(placeholder);
        }
        // With load false or an empty or null url, only the placeholder step runs and onLoaded is
        // never called.
        if (!load || TextUtils.isEmpty(url)) {
            return;
        }
        // Created on the calling thread but bound to the main looper, so the result is always
        // applied on the UI thread, whichever thread called.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = fetch(url);
            // Scaling happens only when both sizes are positive; for example, width 100 and height
            // 0 keeps the decoded size.
            if (bitmap != null && width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            Bitmap result = bitmap;
            main.post(() -> {
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (error != null) {
                    view.setImageDrawable(error);
                }
                if (onLoaded != null) {
                    onLoaded.run();
                }
            });
        });
    }

    /**
     * Decodes the icon stored at path, or the fallback picture when there is none or it can't be
     * read; scaled to size x size when size is positive.
     */
    public static Bitmap loadIconBitmap(Context context, String path, int size, ImageUtils.IconDefaults fallback) {
        // A null or empty path skips the file. A path that decodes to null, because it is missing
        // or not an image, takes the fallback in the same way.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // When the fallback resource also decodes to null, null is returned.
            bitmap = BitmapFactory.decodeResource(context.getResources(), fallback.resId);
        }
        if (bitmap != null && size > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        return bitmap;
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // The body is read fully into memory and then decoded in one step; bytes that are
                // not an image decode to null.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            byte[] data = bytes.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
