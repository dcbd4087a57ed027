/*
 * Abstracts a location source that is started, optionally with a listener receiving old and new
 * fixes with their times, stopped, and polled for fresh or possibly stale locations.
 */
package com.dalvenia;

import android.location.Location;

//Wrapper around location apis
public interface LocationTracker {
    interface LocationUpdateListener {
        void onLocationUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
    }

    void start();
    void start(LocationUpdateListener listener);
    void stop();
    boolean hasLocation();
    boolean hasPossiblyStaleLocation();
    Location getLocation();
    Location getPossiblyStaleLocation();
}
