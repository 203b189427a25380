/*
 * LocationHelper calls only onLocationReceived: on the main looper for a live update, or on the
 * thread that called start for a last known fix. The permission methods carry the request code the
 * caller used.
 */
package f.a.a.a.x;

import android.location.Location;

/**
 * Receives a LocationHelper's position, and the answer to a request for the location permission
 * (by the request code it was asked with).
 */
public interface LocationPermissionListener {
    void onLocationReceived(Location location);

    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
