/*
 * Bridges native code to Android features from a Qt activity: the background service, location
 * tracking, permissions, Bluetooth enabling, photo capture, email and dialing. Most static methods
 * reach the activity through the static field that the constructor sets, so native callers need an
 * activity object to exist. Requests that finish later come back through onActivityResult or the
 * location listener, and the results go to the native methods btEnabledResults, photoCaptured and
 * updateLocation. Location tracking follows the foreground lifecycle: onResume starts a fresh
 * tracker and onPause stops it. The service class is recorded in onCreate before
 * startBakgroundService can use it.
 */
package com.dalvenia;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LlaveVirtualServiceActivity extends QtActivity  implements LocationTracker.LocationUpdateListener
{

  private static final String TAG = "LOCKSMITH";
  private static LlaveVirtualServiceActivity _instance;
  /**
   * Replaced on every startLocationTracker call; after stopLocationTracker the field still holds
   * the stopped tracker until the next start replaces it.
   */
  private FallbackLocationTracker _locationTracker;

  // request codes for activity results and permission requests
  public static final int SEND_EMAIL = 1;
  public static final int BT_ENABLE = 2;
  public static final int LOCATION_PERMISSION = 3;
  public static final int CAMERA_PERMISSION = 4;
  public static final int CAPTURE_PHOTO = 5;

  /**
   * Service class that startBakgroundService launches; onCreate sets it to LlaveVirtualService.
   */
  private Class _class;
  /**
   * Kept so stopBackgroundService stops the same component that was started; while it is null, a
   * stop request does nothing.
   */
  private Intent _serviceIntent;

  /**
   * File URI that the camera app writes the photo to; it is saved and restored with the instance
   * state.
   */
  private Uri _fileUri;

  /**
   * Receives the raw result code of the Bluetooth enable request, while native code gets only a
   * boolean.
   */
  private IBleIntentListener _bleIntentListener;

  public static LlaveVirtualServiceActivity instance() {
    return _instance;
  }

  public void setBleIntentListener(IBleIntentListener _bleIntentListener) {
    this._bleIntentListener =_bleIntentListener;
  }

  public LlaveVirtualServiceActivity()
  {
    Log.i(TAG, "Constructed LlaveVirtualServiceActivity");
    // Set at construction, before onCreate, so the static helpers always point at the most
    // recently constructed activity.
    _instance = this;
  }

  public void keepScreenAwake()
  {
    Log.i(TAG, "******************* TURNING ON SCREEN AWAKE ***********************");

    // Window flags are changed on the UI thread, so native code can call this from another thread.
    runOnUiThread(new Runnable() {
      public void run() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  public void dontKeepScreenAwake()
  {
    Log.i(TAG, "******************* TURNING OFF SCREEN AWAKE ***********************");
    runOnUiThread(new Runnable() {
      public void run() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.i(TAG, "Starting LlaveVirtualServiceActivity");
    // Recorded before the superclass setup runs, so _class is set before anything can start the
    // background service.
    setActivityClass(LlaveVirtualService.class);
    super.onCreate(savedInstanceState);
    // A recreated activity takes back the photo's URI, so a capture that ends after it still
    // reaches native code.
    if(savedInstanceState != null)
      _fileUri = savedInstanceState.getParcelable("fileUri");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored even when it is null; onCreate then restores null.
    outState.putParcelable("fileUri", _fileUri);
  }

  @Override
  public void onResume() {
    Log.i(TAG, "Resuming LlaveVirtualServiceActivity");
    super.onResume();
    // Tracking runs only while the activity is in the foreground; onPause stops it.
    startLocationTracker();
  }

  @Override
  public void onPause() {
    Log.i(TAG, "Pausing LlaveVirtualServiceActivity");
    super.onPause();
    stopLocationTracker();
  }

  public void setActivityClass(Class cl)
  {
    this._class = cl;
  }

  public void startBakgroundService()
  {
    Log.i(TAG, "startBakgroundService");

    _serviceIntent = new Intent(this, _class);
    ComponentName comp = startService(_serviceIntent);
    if(comp != null)
      Log.i(TAG, "Started component: "+comp.getClassName());
    else
      Log.w(TAG, "Component is null");
  }

  public void stopBackgroundService()
  {
    if(_serviceIntent != null)
      stopService(_serviceIntent);
  }

  public void startLocationTracker() {
    Log.v(TAG, "starting location tracker");
    // A fresh tracker each time. A previous one is stopped first, so it doesn't keep reporting to
    // this listener.
    stopLocationTracker();
    _locationTracker = new FallbackLocationTracker(getApplicationContext());
    // Updates arrive in onLocationUpdate, because this activity is passed as the listener.
    _locationTracker.start(this);
  }

  public void stopLocationTracker() {
    Log.v(TAG, "stopping location tracker");
    if(_locationTracker != null)
      _locationTracker.stop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.v(TAG, "onActivityResult : " + requestCode + " : " + resultCode);
    switch (requestCode) {
      case BT_ENABLE:
        // RESULT_OK becomes true for native code. Any other code, including a cancel, becomes
        // false.
        btEnabledResults(resultCode == RESULT_OK);
        if(_bleIntentListener != null)
          _bleIntentListener.btEnableResult(resultCode);
        break;
      // SEND_EMAIL and the permission codes have no case here, so their results are only logged.
      case CAPTURE_PHOTO:
        if(resultCode == RESULT_OK) {
          Log.i(TAG, "Image captured successfully");
          // _fileUri was set by startCameraApp just before launching the camera, or taken back in
          // onCreate when the activity was recreated meanwhile. The switch falls through with no
          // break; this is the last case.
          photoCaptured(_fileUri.toString());
        }
        else {
          Log.w(TAG, "Image was not captured");
        }
    }
  }

  @Override
  public void onLocationUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
    // Only the new fix is used. For example, latitude 40.4167754 and longitude -3.7037902 become
    // "40.41678,-3.70379".
    String location = formatDouble(newLoc.getLatitude()) + "," + formatDouble(newLoc.getLongitude());
    Log.i(TAG, "Service updated it's location: " + location);
    updateLocation(location);
  }

  public static String formatDouble(double d) {
    // Locale.US keeps a dot as the decimal separator, so the comma between latitude and longitude
    // stays unambiguous. In a locale that uses a decimal comma, 40.41678 would otherwise print as
    // "40,41678".
    return String.format(Locale.US, "%.5f", d);
  }

  public static boolean serviceRunning() {
    // Matches by fully qualified class name against the services that ActivityManager reports as
    // running.
    return instance().isServiceRunning(LlaveVirtualService.class);
  }

  public static boolean hasLocationPermission() {
    return PermissionChecker.checkSelfPermission(instance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasCameraPermission() {
    return PermissionChecker.checkSelfPermission(instance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  public static void requestLocationPermission() {
    // The answer is delivered to the activity under request code LOCATION_PERMISSION; this call
    // does not wait for it.
    ActivityCompat.requestPermissions(instance(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
  }

  public static void requestCameraPermission() {
    ActivityCompat.requestPermissions(instance(), new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
  }

  public static void requestLocationServices() {
    // Opens the system location settings screen; nothing reports back when the user returns.
    Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    instance().startActivity(viewIntent);
  }

  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service the system will list, so a match cannot be
    // cut off by a limit.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public boolean isLocationEnabled() {
    Context context = getApplicationContext();
    boolean enabled;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int locationMode = 0;
      try {
        // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
        // location is reported as disabled.
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }

      enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
    } else {
      String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      // Before KitKat, a null or empty list of allowed providers means location is off.
      enabled = !TextUtils.isEmpty(locationProviders);
    }
    if(!enabled)
      Log.v(TAG, "Location services are disabled");
    return enabled;
  }

  public void startCameraApp() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The name is the current time in milliseconds; a time of 1234 gives "1234.jpg" in the
    // external cache directory.
    File file = new File(getExternalCacheDir(), String.valueOf(System.currentTimeMillis()) + ".jpg");
    // Stored before the launch so that onActivityResult can hand this URI to native code once the
    // camera returns.
    _fileUri = Uri.fromFile(file);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, _fileUri);
    startActivityForResult(intent, CAPTURE_PHOTO);
  }

  public static void placePhoneCall(String phoneNumber) {
    // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
    // call.
    Intent callIntent = new Intent(Intent.ACTION_DIAL);
    callIntent.setData(Uri.parse("tel:"+phoneNumber));
    instance().startActivity(callIntent);
  }

  public static boolean isBtEnabled() {
    BluetoothManager bluetoothManager = (BluetoothManager) instance().getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

    // Checks if Bluetooth is supported on the device.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  public static void enableBt() {
    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // The result arrives in onActivityResult under BT_ENABLE and goes to both native code and the
    // BLE listener.
    instance().startActivityForResult(enableIntent, BT_ENABLE);
  }

  public static native void btEnabledResults(boolean enabled);

  public static void composeEmail(String to) {
    try {
      Intent email = new Intent(Intent.ACTION_SEND);
      email.setType("text/plain");
      // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in one.
      email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

      // A null title shows the chooser with the system default heading.
      Intent mailer = Intent.createChooser(email, null);

      if(mailer == null){
        Log.e(TAG, "Couldn't get Mail Intent");
        return;
      }

      _instance.startActivityForResult(mailer, SEND_EMAIL);

    }catch (ActivityNotFoundException ex) {
      Log.e(TAG, "caught android.content.ActivityNotFoundException while starting activity");
      ex.printStackTrace();
    }
  }

  public static String getAppVersion() {
    // Returned as is when the package lookup throws.
    String version = "N/A";
    try {
      PackageInfo pInfo = instance().getPackageManager().getPackageInfo(instance().getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  public static String getVersion() {
    // Android release string of the device, not the app version, which getAppVersion returns.
    return  Build.VERSION.RELEASE;
  }

  public static String getDeviceInfo() {
    // Manufacturer and model joined by one space.
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  public static void minimizeApp() {
    // true moves the whole task to the back even when this activity is not the task's root.
    instance().moveTaskToBack(true);
  }

  public static void startMonitoringLocation() {
    // Lets native code restart tracking outside the lifecycle; the next onPause still stops it.
    instance().startLocationTracker();
  }

  public static void stopMonitoringLocation() {
    instance().stopLocationTracker();
  }

  public static native void updateLocation(String location);
  public static native void photoCaptured(String fileUri);

  /*
  * Start the background service
  * */
  public static void requestStartBackgroundService() {
    _instance.startBakgroundService();
  }

    /*
  * Stop the background service
  * */
  public static void requestStopBackgroundService() {
    _instance.stopBackgroundService();
  }

  /*
  * Get the location service's enabled state
  * */
  public static boolean getLocationServiceEnabledState() {
    return _instance.isLocationEnabled();
  }

  public static void invokeCameraApp() {
    // The photo's URI reaches native code later through photoCaptured, and only when the capture
    // succeeds.
    _instance.startCameraApp();
  }

  public static void toggleScreenKeepAwake(boolean keep) {
    if ( keep ) {
      _instance.keepScreenAwake();
    } else {
      _instance.dontKeepScreenAwake();
    }
  }

}
