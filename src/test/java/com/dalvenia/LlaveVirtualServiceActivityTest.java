/*
 * Exercises the activity's static entry points that native code calls, on an activity launched as
 * the launcher would. Location tracking runs while resumed with a single listener, and fixes reach
 * native code as fixed-format text. Permissions, location settings, the camera, dialer and mail
 * app are opened through intents checked by action and request code, and the camera's result
 * survives recreating the activity. Versions, device info, the keep-awake flag and minimizing are
 * read back from the shadows.
 */
package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import standins.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LlaveVirtualServiceActivityTest {
  @Test
  public void launcherStartsTheAppWhichTracksLocationWhileResumed() {
    // Granted before launch, so tracking starts when the activity resumes.
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<LlaveVirtualServiceActivity> launched = App.launch();
    assertEquals(1, shadowOf(App.locationManager()).getLocationUpdateListeners().size());
    // native code asks again while tracking runs: still one listener, and pause stops it
    LlaveVirtualServiceActivity.startMonitoringLocation();
    assertEquals(1, shadowOf(App.locationManager()).getLocationUpdateListeners().size());
    // Pausing the activity removes the listener.
    launched.pause();
    assertTrue(shadowOf(App.locationManager()).getLocationUpdateListeners().isEmpty());
  }

  // a Spanish device still sends '.' decimals
  @Test
  @Config(qualifiers = "es-rES")
  public void gpsFixReachesNativeCodeAsLatLon() {
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    App.launch();
    App.deliverFix(LocationManager.GPS_PROVIDER, 40.4167754, -3.7037902);
    // Five decimals, rounded: 40.4167754 gives 40.41678, and the two values are joined by a comma
    // without a space.
    assertEquals(asList("updateLocation(40.41678,-3.70379)"), App.calls("updateLocation"));
  }

  @Test
  public void permissionsAreGrantedOrAskedOneByOne() {
    ShadowActivity activity = shadowOf(App.launch().get());
    // Nothing is granted at launch in this test.
    assertFalse(LlaveVirtualServiceActivity.hasLocationPermission());
    assertFalse(LlaveVirtualServiceActivity.hasCameraPermission());
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    assertTrue(LlaveVirtualServiceActivity.hasLocationPermission());
    assertTrue(LlaveVirtualServiceActivity.hasCameraPermission());

    LlaveVirtualServiceActivity.requestLocationPermission();
    // Location is asked with request code 3 and camera with 4, each alone.
    assertEquals(3, activity.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, activity.getLastRequestedPermission().requestedPermissions);
    LlaveVirtualServiceActivity.requestCameraPermission();
    assertEquals(4, activity.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, activity.getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void locationSettingsFollowTheLocationMode() {
    ShadowActivity activity = shadowOf(App.launch().get());
    // The reported state follows the location mode.
    shadowOf(App.locationManager()).setLocationEnabled(false);
    assertFalse(LlaveVirtualServiceActivity.getLocationServiceEnabledState());
    shadowOf(App.locationManager()).setLocationEnabled(true);
    assertTrue(LlaveVirtualServiceActivity.getLocationServiceEnabledState());
    LlaveVirtualServiceActivity.requestLocationServices();
    // Location services are requested by opening the system location settings.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.getNextStartedActivity().getAction());
  }

  @Test
  public void photoTakenReachesNativeCodeAsItsFileUri() {
    // A provider for the media authority is registered before launch.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ActivityController<LlaveVirtualServiceActivity> launched = App.launch();
    LlaveVirtualServiceActivity app = launched.get();
    LlaveVirtualServiceActivity.invokeCameraApp();
    ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    assertEquals(LlaveVirtualServiceActivity.CAPTURE_PHOTO, camera.requestCode);
    // A cancelled capture reports nothing.
    shadowOf(app).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
    assertTrue(App.calls("photoCaptured").isEmpty());
    // the activity is recreated while the camera is in front
    app = launched.recreate().get();
    // The result reaches the recreated instance, which still knows where the photo was to be
    // saved.
    shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
    // the camera's output: a new .jpg in the external cache
    Uri photo = Uri.parse(App.calls("photoCaptured").get(0).replaceAll("photoCaptured\\((.*)\\)", "$1"));
    assertEquals("file", photo.getScheme());
    assertEquals(app.getExternalCacheDir(), new File(photo.getPath()).getParentFile());
    assertTrue(photo.getPath().endsWith(".jpg"));
    // Only the successful capture was reported.
    assertEquals(1, App.calls("photoCaptured").size());
  }

  @Test
  public void dialerOpensWithTheNumber() {
    ShadowActivity activity = shadowOf(App.launch().get());
    LlaveVirtualServiceActivity.placePhoneCall("+34600111222");
    Intent dial = activity.getNextStartedActivity();
    // The dialer opens with the number; no call is placed.
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+34600111222", dial.getDataString());
  }

  @Test
  public void mailIsComposedToTheAddress() {
    ShadowActivity activity = shadowOf(App.launch().get());
    LlaveVirtualServiceActivity.composeEmail("soporte@dalvenia.ca");
    ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
    // A chooser is started for the result SEND_EMAIL, with the send intent in its EXTRA_INTENT.
    assertEquals(LlaveVirtualServiceActivity.SEND_EMAIL, chooser.requestCode);
    Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertArrayEquals(new String[] {"soporte@dalvenia.ca"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }

  @Test
  public void versionsComeFromTheManifestAndTheDevice() throws Exception {
    // Release, manufacturer and model are set before launch so the activity reads these values.
    ShadowBuild.setVersionRelease("15.1");
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("L1");
    App.launch();
    App.startService();
    // The app version comes from the manifest, the same for activity and service.
    assertEquals("1.0", LlaveVirtualServiceActivity.getAppVersion());
    assertEquals("1.0", LlaveVirtualService.getAppVersion());
    assertEquals("15.1", LlaveVirtualServiceActivity.getVersion());
    // Manufacturer and model joined by a space.
    assertEquals("Acme L1", LlaveVirtualServiceActivity.getDeviceInfo());
  }

  @Test
  public void windowKeepsTheScreenOnAndMinimizes() {
    LlaveVirtualServiceActivity app = App.launch().get();
    LlaveVirtualServiceActivity.toggleScreenKeepAwake(true);
    // Only the keep-screen-on bit is checked; other window flags may be set.
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LlaveVirtualServiceActivity.toggleScreenKeepAwake(false);
    assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LlaveVirtualServiceActivity.minimizeApp();
    // Minimizing moves the task to the back.
    assertTrue(shadowOf(app).isTaskMovedToBack());
  }
}
