/*
 * Keeps the latest accepted location from the GPS and network providers, together with the
 * elapsed-realtime moment it was accepted, and hands each accepted fix with the previous one to an
 * optional listener. start registers this object with every provider of the two that the device
 * lists, and stop removes it. Each fix then goes through onLocationChanged, which records GPS
 * fixes always and drops network fixes that arrive less than GPS_STALE_MS after the last GPS fix.
 * Until a fix has been accepted, getPossiblyStaleLocation falls back to the newer of the
 * providers' last known locations.
 */
package com.dalvenia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.PermissionChecker;

//Listens to the GPS and the network provider; a network fix is taken only while no fresh GPS fix stands
public class FallbackLocationTracker implements LocationTracker, LocationListener {
    // a GPS fix older than this gives way to network fixes
    public static final long GPS_STALE_MS = 60 * 1000;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Stays null unless start(listener) was used; fixes are still recorded without it.
     */
    private LocationUpdateListener listener;
    private Location lastLocation;
    /**
     * Elapsed-realtime of acceptance, not the fix's own time; 0 until the first fix, and passed as
     * the previous time with that first fix.
     */
    private long lastTime;
    private long lastGpsTime;
    /**
     * Once set it stays true, even across stop, so the staleness check keeps using lastGpsTime.
     */
    private boolean hasGpsFix = false;

    public FallbackLocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start() {
        // without the permission nothing is started
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A provider absent from getAllProviders is skipped, so a device without GPS gets network
        // fixes only.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // Zero minimum time and distance: every update the provider produces is delivered.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    @Override
    public void start(LocationUpdateListener listener) {
        this.listener = listener;
        start();
    }

    @Override
    public void stop() {
        // Only the registrations go; lastLocation is kept, so getLocation still answers after
        // stopping.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean hasLocation() {
        return lastLocation != null;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return getPossiblyStaleLocation() != null;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public Location getPossiblyStaleLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Newest by fix time wins: gps at 1000 and network at 2000 gives network; network null
        // gives gps; both null gives null.
        if (gps == null || (network != null && network.getTime() > gps.getTime())) {
            return network;
        }
        return gps;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Elapsed realtime does not jump with wall-clock changes, so the GPS age measured below
        // stays correct.
        long now = SystemClock.elapsedRealtime();
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            hasGpsFix = true;
            lastGpsTime = now;
        } else if (hasGpsFix && now - lastGpsTime < GPS_STALE_MS) {
            return;
        }
        // The old values are read before overwriting so the listener receives the previous fix and
        // its time.
        Location oldLocation = lastLocation;
        long oldTime = lastTime;
        lastLocation = location;
        lastTime = now;
        if (listener != null) {
            listener.onLocationUpdate(oldLocation, oldTime, location, now);
        }
    }

    /**
     * Status and provider enable or disable events change nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
