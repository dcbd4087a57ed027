package com.dalvenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.NativeSide;

// The start example (README): the launcher starts the app, then the native Qt side starts the
// service, scans with Bluetooth on and gets a lock's advertisement and a GPS fix. The native
// stand-in prints each call that reaches it.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    // Grant location before launch, so the fix delivered below reaches the app.
    shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    NativeSide.title = "Llave Virtual";
    NativeSide.description = "Looking for locks";
    App.launch();
    App.startService();

    // Bluetooth must be on before init and scanning.
    shadowOf(App.adapter()).setEnabled(true);
    BleWrapper ble = new BleWrapper();
    ble.init();
    ble.startScanning();
    // flags, then manufacturer 0xa402 (little-endian) with data 10 20
    App.advertise("LLAVE-0001", "C0:FF:EE:00:00:01", 2, 0x01, 0x06, 5, 0xff, 0x02, 0xa4, 0x10, 0x20);
    App.deliverFix(LocationManager.GPS_PROVIDER, 40.4167754, -3.7037902);
  }
}
