/*
 * Checks FallbackLocationTracker against fixes sent through the Robolectric location shadow. A
 * network fix is taken before any GPS fix, dropped while a GPS fix is fresh and taken again once
 * GPS_STALE_MS has passed. After stop nothing more is taken, and without the location permission
 * start registers nothing.
 */
package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackLocationTrackerTest {
  // each fix taken, as "previous latitude > latitude"
  private final List<String> taken = new ArrayList<String>();
  /**
   * Logs "none" as the previous latitude for the first fix taken.
   */
  private final LocationTracker.LocationUpdateListener listener = (oldLoc, oldTime, newLoc, newTime) ->
      taken.add((oldLoc == null ? "none" : String.valueOf(oldLoc.getLatitude())) + " > " + newLoc.getLatitude());

  @Test
  public void networkFixIsTakenOnlyWhileNoFreshGpsFixStands() {
    // Granted before start, which otherwise returns without registering.
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    FallbackLocationTracker tracker = new FallbackLocationTracker(App.app());
    tracker.start(listener);
    App.deliverFix(LocationManager.NETWORK_PROVIDER, 1, 0);
    App.deliverFix(LocationManager.GPS_PROVIDER, 2, 0);
    // Arrives while the GPS fix is fresh, so it is dropped.
    App.deliverFix(LocationManager.NETWORK_PROVIDER, 3, 0);
    // Advances the clock by exactly GPS_STALE_MS; the GPS age then equals the limit, which is not
    // below it, so the next network fix is taken.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FallbackLocationTracker.GPS_STALE_MS));
    App.deliverFix(LocationManager.NETWORK_PROVIDER, 4, 0);
    tracker.stop();
    // After stop this GPS fix is not delivered, so 4.0 stays the last location.
    App.deliverFix(LocationManager.GPS_PROVIDER, 5, 0);
    assertEquals(asList("none > 1.0", "1.0 > 2.0", "2.0 > 4.0"), taken);
    assertEquals(4.0, tracker.getLocation().getLatitude(), 0);
  }

  @Test
  public void withoutPermissionNothingIsStarted() {
    new FallbackLocationTracker(App.app()).start(listener);
    // No permission was granted in this test.
    assertTrue(shadowOf(App.locationManager()).getLocationUpdateListeners().isEmpty());
  }
}
