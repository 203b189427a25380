/*
 * start first checks each provider's last known fix, GPS before network, and answers at once with
 * the first one found. Otherwise it registers this object for updates from every enabled provider,
 * delivered on the main looper. The first update from any provider stops all updates and is passed
 * on. If no fix exists and no provider is enabled, the listener is never called, and the caller
 * can give up with stop.
 */
package f.a.a.a.x;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Gets the device's position once for a listener: the last known fix of the GPS or network
 * provider, else the first update either sends. The caller holds ACCESS_FINE_LOCATION.
 */
public class LocationHelper implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager locationManager;
    private final LocationPermissionListener listener;

    public LocationHelper(Context context, LocationPermissionListener listener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * The annotation only silences lint. Without the permission, these calls throw
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        for (String provider : PROVIDERS) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                listener.onLocationReceived(last);
                return;
            }
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Zero minimum time and distance ask for updates as often as the provider sends
                // them. Only the first one is used.
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stops updates before answering, so later fixes from the other provider do not produce
        // further answers.
        stop();
        listener.onLocationReceived(location);
    }
}
