package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleWrapperTest {
  private static final String LOCK = "C0:FF:EE:00:00:01";

  private BleWrapper ble;

  // as native code does: the service runs, Bluetooth is on, init and scan
  @Before
  public void scan() throws Exception {
    App.launch();
    App.startService();
    shadowOf(App.adapter()).setEnabled(true);
    ble = new BleWrapper();
    ble.init();
    ble.startScanning();
  }

  @Test
  public void ourAdvertisementReachesNativeCodeWithItsIdInFront() {
    App.advertise("LLAVE-0001", LOCK, 5, 0xff, 0x02, 0xa4, 0x10, 0x20);
    App.advertise("OTHER", "C0:FF:EE:00:00:02", 5, 0xff, 0x4c, 0x00, 0x10, 0x20);
    assertEquals(asList("scanResults(LLAVE-0001, " + LOCK + ", 02 a4 10 20, true)"), App.calls("scanResults"));
  }
}
