package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LlaveVirtualServiceActivityTest {
  @Before
  public void grantLocation() {
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @Test
  public void launcherStartsTheAppWhichTracksLocationWhileResumed() {
    ActivityController<LlaveVirtualServiceActivity> launched = App.launch();
    assertEquals(1, shadowOf(App.locationManager()).getLocationUpdateListeners().size());
    launched.pause();
    assertTrue(shadowOf(App.locationManager()).getLocationUpdateListeners().isEmpty());
  }

  // a Spanish device still sends '.' decimals
  @Test
  @Config(qualifiers = "es-rES")
  public void gpsFixReachesNativeCodeAsLatLon() {
    App.launch();
    App.deliverFix(LocationManager.GPS_PROVIDER, 40.4167754, -3.7037902);
    assertEquals(asList("updateLocation(40.41678,-3.70379)"), App.calls("updateLocation"));
  }
}
