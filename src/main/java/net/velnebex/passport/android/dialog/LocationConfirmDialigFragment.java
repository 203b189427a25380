/*
 * Declares the answer callbacks of the location-use confirmation; each one is given back the
 * request code the caller used.
 */
package net.velnebex.passport.android.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * The location-use confirmation. Its listener hears the answer by the request code it was asked with.
 */
public class LocationConfirmDialigFragment extends DialogFragment {
    public interface LocationConfirmListener {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);
    }
}
