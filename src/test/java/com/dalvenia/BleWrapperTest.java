package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BleWrapperTest {
  private static final String LOCK = "C0:FF:EE:00:00:01";

  private ShadowActivity activity;
  private BleWrapper ble = new BleWrapper();

  @Before
  public void startApp() throws Exception {
    activity = shadowOf(App.launch().get());
    App.startService();
  }

  // as native code does: Bluetooth is on, init and scan
  private void scan() {
    shadowOf(App.adapter()).setEnabled(true);
    ble.init();
    ble.startScanning();
  }

  // Bluetooth off at init: the scan waits, and the user is asked to turn it on
  private ShadowActivity.IntentForResult askForBluetooth() {
    ble.init();
    ble.startScanning();
    LlaveVirtualServiceActivity.enableBt();
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
    assertEquals(LlaveVirtualServiceActivity.BT_ENABLE, request.requestCode);
    assertFalse(ble.isScanning());
    return request;
  }

  @Test
  public void scanStartsOnceTheUserTurnsBluetoothOn() {
    ShadowActivity.IntentForResult request = askForBluetooth();
    shadowOf(App.adapter()).setEnabled(true);
    activity.receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(asList("btEnabledResults(true)"), App.calls("btEnabledResults"));
    assertTrue(ble.isScanning());
  }

  @Test
  public void noScanWhenTheUserRefusesBluetooth() {
    ShadowActivity.IntentForResult request = askForBluetooth();
    activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertEquals(asList("btEnabledResults(false)"), App.calls("btEnabledResults"));
    assertFalse(ble.isScanning());
  }

  @Test
  public void ourAdvertisementReachesNativeCodeWithItsIdInFront() {
    scan();
    App.advertise("LLAVE-0001", LOCK, 5, 0xff, 0x02, 0xa4, 0x10, 0x20);
    App.advertise("OTHER", "C0:FF:EE:00:00:02", 5, 0xff, 0x4c, 0x00, 0x10, 0x20);
    assertEquals(asList("scanResults(LLAVE-0001, " + LOCK + ", 02 a4 10 20, true)"), App.calls("scanResults"));
  }
}
