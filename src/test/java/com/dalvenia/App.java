package com.dalvenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standins.NativeSide;

// The app joined as on a device: the launcher starts the activity, the system starts the service
// that the activity asks for, and the native stand-in records what reaches native code.
class App {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ActivityController<LlaveVirtualServiceActivity> launch() {
    // Calls from earlier tests are cleared, so each launch starts with an empty record.
    NativeSide.calls.clear();
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    return Robolectric.buildActivity(LlaveVirtualServiceActivity.class, launch).setup();
  }

  @SuppressWarnings("unchecked")
  static ServiceController<LlaveVirtualService> startService() throws Exception {
    // The activity asks for the service; the intent it sent is then used to build the service, as
    // the system would.
    LlaveVirtualServiceActivity.requestStartBackgroundService();
    Intent sent = shadowOf(app()).getNextStartedService();
    Class<? extends Service> service = (Class<? extends Service>) Class.forName(sent.getComponent().getClassName());
    // Start flags 0, start id 1.
    return (ServiceController<LlaveVirtualService>) Robolectric.buildService(service, sent).create().startCommand(0, 1);
  }

  static BluetoothAdapter adapter() {
    return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  static LocationManager locationManager() {
    return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
  }

  // a fix from the provider, delivered to what listens to it
  static void deliverFix(String provider, double latitude, double longitude) {
    Location fix = new Location(provider);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    shadowOf(locationManager()).simulateLocation(fix);
    // The main looper is run so listener callbacks finish before this returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // Only the low 8 bits are kept, so 0xff becomes the byte -1.
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  // an advertisement of 31 bytes, the AD structures given then zeros, from a named device
  static void advertise(String name, String address, int... structures) {
    BluetoothDevice device = adapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
      // Zeros after the structures read as padding; -60 is the RSSI.
      callback.onLeScan(device, -60, Arrays.copyOf(bytes(structures), 31));
    }
  }

  // the calls to the native methods whose names start so, in order
  static List<String> calls(String method) {
    List<String> calls = new ArrayList<String>();
    // Calls stay in the order native code got them.
    for (String call : NativeSide.calls) {
      if (call.startsWith(method)) {
        calls.add(call);
      }
    }
    return calls;
  }
}
