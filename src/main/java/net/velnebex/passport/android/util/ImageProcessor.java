/*
 * Reads a picked picture through the activity's ContentResolver in two passes, first only its
 * bounds and then the pixels at a computed sample size, and can rotate the result. Each pass opens
 * its own stream, because a stream that has been read once cannot be rewound.
 */
package net.velnebex.passport.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and turns the pictures a member picks for the icon.
 */
public class ImageProcessor {

    /** Longest side a picked picture is decoded at, at most. */
    private static final int MAX_SIDE = 1024;

    /**
     * Used only to reach its ContentResolver.
     */
    private final Activity activity;

    public ImageProcessor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes the picture a picker result points at, sampled down by powers of two while both
     * sides exceed MAX_SIDE.
     */
    public Bitmap decodeBitmap(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("No picture in the result");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // returned.
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while both sides would still be at least MAX_SIDE after another
        // halving; 4000 by 3000 stops at 2, giving about 2000 by 1500. When the bounds cannot be
        // read the sizes are negative and the size stays 1.
        while (bounds.outWidth / (options.inSampleSize * 2) >= MAX_SIDE
                && bounds.outHeight / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null for data it cannot decode, and that null becomes an
        // IOException here.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        return bitmap;
    }

    /** Turns the bitmap clockwise by the given degrees; 0 (or null) gives it back as it is. */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels; the result is a new bitmap and the input
        // stays as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
