/*
 * Drives BleWrapper as native code would, on a launched app with its service started, against the
 * Robolectric Bluetooth shadows, and checks the calls that reach native code. Scanning waits for
 * Bluetooth to be on; advertisements are reported by name and manufacturer id, DFU targets only
 * once. Connections, service discovery with one CCCD write in flight at a time, reads, writes and
 * notifications are followed through the GATT callbacks, and unknown GATTs, services or
 * characteristics log at critical level 2. reset clears scan, connections and remembered devices.
 */
package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standins.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class BleWrapperTest {
  private static final String LOCK = "C0:FF:EE:00:00:01";
  private static final String DFU = "C0:FF:EE:00:00:05";
  private static final String SERVICE = "0000aaa0-0000-1000-8000-00805f9b34fb";
  private static final String NOTIFY_1 = "0000aaa1-0000-1000-8000-00805f9b34fb";
  private static final String NOTIFY_2 = "0000aaa2-0000-1000-8000-00805f9b34fb";
  private static final String PLAIN = "0000aaa3-0000-1000-8000-00805f9b34fb";
  /**
   * The standard client characteristic configuration descriptor, written to turn notifications on.
   */
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  // flags, a name, then our manufacturer id 0xa202 with data 10 20
  private static final int[] OURS = {2, 0x01, 0x06, 3, 0x09, 'L', 'K', 5, 0xff, 0x02, 0xa2, 0x10, 0x20};

  /**
   * Shadow of the launched activity, where intents started for a result can be read back.
   */
  private ShadowActivity activity;
  /**
   * JUnit makes a new test instance per test, so each test starts with a fresh wrapper.
   */
  private BleWrapper ble = new BleWrapper();

  @Before
  public void startApp() throws Exception {
    activity = shadowOf(App.launch().get());
    App.startService();
  }

  // as native code does: Bluetooth is on, init and scan
  private void scan() {
    // Turned on before init, so startScanning starts a scan at once instead of waiting.
    shadowOf(App.adapter()).setEnabled(true);
    ble.init();
    ble.startScanning();
  }

  // the lock accepts the connection
  private BluetoothGatt connect() {
    ble.connectPeripheral(LOCK);
    List<BluetoothGatt> gatts = shadowOf(App.adapter().getRemoteDevice(LOCK)).getBluetoothGatts();
    // The shadow device keeps every GATT made for it; the last one is the one this connect just
    // opened, which matters when a test connects twice.
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    // Runs the wrapper's callback into the connected state, reported as status 0, state 2.
    shadowOf(gatt).notifyConnection(LOCK);
    return gatt;
  }

  private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    // Each characteristic carries a CCCD so the wrapper has a descriptor to write when it enables
    // notifications.
    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    return characteristic;
  }

  // the lock's GATT server offers one service with these characteristics
  private static void offer(BluetoothGatt gatt, BluetoothGattCharacteristic... characteristics) {
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (BluetoothGattCharacteristic characteristic : characteristics) {
      service.addCharacteristic(characteristic);
      // Lets the shadow accept enabling notifications on this characteristic.
      shadowOf(gatt).allowCharacteristicNotification(characteristic);
    }
    // The shadow hands this service back when the wrapper starts discovery.
    shadowOf(gatt).addDiscoverableService(service);
  }

  // the lock's answers to CCCD writes are held back, so the test lets them through one by one
  private static BluetoothGattCallback holdDescriptorWrites(BluetoothGatt gatt, final List<BluetoothGattDescriptor> written) {
    // The wrapper's own callback; connection and discovery still reach it, but descriptor answers
    // go only to the list until the test passes them to this handler, and other events such as
    // notifications reach neither.
    final BluetoothGattCallback handler = shadowOf(gatt).getGattCallback();
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        handler.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        handler.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        written.add(descriptor);
      }
    });
    return handler;
  }

  private static List<String> criticals() {
    List<String> criticals = new ArrayList<String>();
    for (String call : App.calls("logMessage")) {
      // Level 2 is critical, the last argument of logMessage.
      if (call.endsWith(", 2)")) {
        criticals.add(call);
      }
    }
    return criticals;
  }

  // Bluetooth off at init: the scan waits, and the user is asked to turn it on
  private ShadowActivity.IntentForResult askForBluetooth() {
    ble.init();
    ble.startScanning();
    // The request goes out as ACTION_REQUEST_ENABLE for result BT_ENABLE.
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
    // The adapter is on before the result arrives, so the scan started after
    // btEnabledResults(true) can run.
    shadowOf(App.adapter()).setEnabled(true);
    activity.receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(asList("btEnabledResults(true)"), App.calls("btEnabledResults"));
    assertTrue(ble.isScanning());
  }

  @Test
  public void noScanWhenTheUserRefusesBluetooth() {
    ShadowActivity.IntentForResult request = askForBluetooth();
    // The adapter stays off, and native code is told false.
    activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertEquals(asList("btEnabledResults(false)"), App.calls("btEnabledResults"));
    assertFalse(ble.isScanning());
  }

  @Test
  public void ourAdvertisementReachesNativeCodeWithItsIdInFront() {
    scan();
    // Id bytes 0x02 0xa4 are little-endian 0xa402; native code gets them in front of the data, as
    // 02 a4 10 20. The second device's id 0x004c is not reported.
    App.advertise("LLAVE-0001", LOCK, 5, 0xff, 0x02, 0xa4, 0x10, 0x20);
    App.advertise("OTHER", "C0:FF:EE:00:00:02", 5, 0xff, 0x4c, 0x00, 0x10, 0x20);
    assertEquals(asList("scanResults(LLAVE-0001, " + LOCK + ", 02 a4 10 20, true)"), App.calls("scanResults"));
  }

  @Test
  public void scanReportsNamedDevicesOfOursEachTimeAndDfuTargetsOnce() {
    scan();
    // No name: not reported.
    App.advertise(null, "C0:FF:EE:00:00:03", OURS);
    // Named but without manufacturer data: not reported.
    App.advertise("LLAVE-0004", "C0:FF:EE:00:00:04", 2, 0x01, 0x06);
    // A 30-byte record, shorter than the usual 31, gives the one critical log below and no report.
    shadowOf(App.adapter()).getSingleLeScanCallback().onLeScan(App.adapter().getRemoteDevice("C0:FF:EE:00:00:04"), -60, new byte[30]);
    for (int i = 0; i < 2; i++) {
      // Length 3 holds only the id 0x0059, so the report carries just 59 00, and only for the
      // first of the two rounds.
      App.advertise("DfuTarg", DFU, 3, 0xff, 0x59, 0x00);
      App.advertise("LLAVE-0001", LOCK, OURS);
    }
    String ours = "scanResults(LLAVE-0001, " + LOCK + ", 02 a2 10 20, true)";
    assertEquals(asList("scanResults(DfuTarg, " + DFU + ", 59 00, true)", ours, ours), App.calls("scanResults"));
    assertEquals(1, criticals().size());
    assertTrue(criticals().get(0).startsWith("logMessage([J] Received smaller advertizement packet"));
  }

  @Test
  public void scanRecordIsReadUntilPaddingOrAStructureCutShort() {
    // Flags, then id 0xa402 with data 10, then id 0x004c with none; the zero length byte stops
    // reading, so id 0x0001 after it is never seen. The default data is the first manufacturer's:
    // 10.
    BleScanRecord record = BleScanRecord.parseFromBytes(App.bytes(2, 0x01, 0x06, 4, 0xff, 0x02, 0xa4, 0x10, 3, 0xff, 0x4c, 0x00, 0, 3, 0xff, 0x01, 0x00));
    assertArrayEquals(new int[] {0xa402, 0x004c}, record.getManufacturerIds());
    assertArrayEquals(App.bytes(0x10), record.getDefaultManufacturerData());
    // The second structure starts at index 4 with length 6; 4 + 6 = 10 reaches past the 9 bytes,
    // so it is dropped.
    record = BleScanRecord.parseFromBytes(App.bytes(3, 0xff, 0x02, 0xa4, 6, 0xff, 0x4c, 0x00, 0x01));
    assertArrayEquals(new int[] {0xa402}, record.getManufacturerIds());
    assertArrayEquals(new int[0], BleScanRecord.parseFromBytes(App.bytes(2, 0x01, 0x06)).getManufacturerIds());
  }

  @Test
  public void connectionStatesReachNativeCode() {
    ble.init();
    connect();
    ble.disconnectPeripheral(LOCK);
    // Connected (state 2) after connect, disconnected (state 0) after our own disconnect, both
    // with status 0.
    assertEquals(asList("connectionStateChanged(" + LOCK + ", 0, 2, true)", "connectionStateChanged(" + LOCK + ", 0, 0, true)"),
        App.calls("connectionStateChanged"));
    assertTrue(criticals().isEmpty());
  }

  @Test
  public void dropNotAskedForIsCriticalAndSilencesTheGatt() {
    ble.init();
    BluetoothGatt gatt = connect();
    // A drop not asked for is logged as critical and the GATT is closed.
    shadowOf(gatt).notifyDisconnection(LOCK);
    assertEquals(asList("logMessage([J] Device connection state change not by us:" + LOCK + ", 2)"), criticals());
    assertTrue(shadowOf(gatt).isClosed());

    NativeSide.calls.clear();
    // A notification on the closed GATT reaches no native method.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(PLAIN, 0));
    assertTrue(NativeSide.calls.isEmpty());
    ble.disconnectPeripheral(LOCK);
    ble.discoverServices(LOCK);
    // The GATT is forgotten: both later calls log that it cannot be found.
    assertEquals(asList("logMessage([J] Failed to find GATT, 2)", "logMessage([J] Failed to find GATT, 2)"), criticals());
  }

  @Test
  public void discoveryEnablesNotificationsOneWriteAtATimeThenReports() {
    ble.init();
    BluetoothGatt gatt = connect();
    BluetoothGattCharacteristic first = characteristic(NOTIFY_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    BluetoothGattCharacteristic second = characteristic(NOTIFY_2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    // A read-only characteristic sits between the two that notify; it gets no CCCD write but still
    // appears in the result.
    offer(gatt, first, characteristic(PLAIN, BluetoothGattCharacteristic.PROPERTY_READ), second);
    List<BluetoothGattDescriptor> written = new ArrayList<BluetoothGattDescriptor>();
    BluetoothGattCallback handler = holdDescriptorWrites(gatt, written);

    ble.discoverServices(LOCK);
    // Only the first write is started; the second waits for its answer.
    assertEquals(asList(first.getDescriptor(CCCD)), written);
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written.get(0).getValue());
    // Answering the first write starts the second.
    handler.onDescriptorWrite(gatt, written.get(0), BluetoothGatt.GATT_SUCCESS);
    assertEquals(asList(first.getDescriptor(CCCD), second.getDescriptor(CCCD)), written);
    // The result waits until every write is answered.
    assertTrue(App.calls("serviceDiscoveryResult").isEmpty());
    handler.onDescriptorWrite(gatt, written.get(1), BluetoothGatt.GATT_SUCCESS);
    // The service and every characteristic, in the order offered.
    assertEquals(asList("serviceDiscoveryResult(" + LOCK + " " + SERVICE + "[" + NOTIFY_1 + ", " + PLAIN + ", " + NOTIFY_2 + "])"),
        App.calls("serviceDiscoveryResult"));
  }

  @Test
  public void discoveryReportsAtOnceWithoutNotificationsAndDisconnectDropsPendingWrites() {
    ble.init();
    BluetoothGatt gatt = connect();
    offer(gatt, characteristic(NOTIFY_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    holdDescriptorWrites(gatt, new ArrayList<BluetoothGattDescriptor>());
    ble.discoverServices(LOCK);
    // The first discovery's write is never answered before the disconnect, so it never reports.
    ble.disconnectPeripheral(LOCK);

    // the lock again, now with nothing that notifies
    gatt = connect();
    offer(gatt, characteristic(PLAIN, BluetoothGattCharacteristic.PROPERTY_READ));
    List<BluetoothGattDescriptor> written = new ArrayList<BluetoothGattDescriptor>();
    holdDescriptorWrites(gatt, written);
    ble.discoverServices(LOCK);
    // Nothing left over from the first connection is written on the second.
    assertTrue(written.isEmpty());
    // Only one result: the second discovery's, sent at once since nothing needs a write.
    assertEquals(asList("serviceDiscoveryResult(" + LOCK + " " + SERVICE + "[" + PLAIN + "])"), App.calls("serviceDiscoveryResult"));
  }

  // a stack that is busy starts no descriptor write
  @Implements(BluetoothGatt.class)
  public static class BusyGatt extends ShadowBluetoothGatt {
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
      // Every CCCD write is refused, so none is left to wait for.
      return false;
    }
  }

  @Test
  @Config(shadows = BusyGatt.class)
  public void discoveryReportsWhenNoNotificationCanBeEnabled() {
    ble.init();
    BluetoothGatt gatt = connect();
    offer(gatt, characteristic(NOTIFY_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY), characteristic(NOTIFY_2, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    ble.discoverServices(LOCK);
    // With no write started, discovery reports at once and still lists both characteristics.
    assertEquals(asList("serviceDiscoveryResult(" + LOCK + " " + SERVICE + "[" + NOTIFY_1 + ", " + NOTIFY_2 + "])"), App.calls("serviceDiscoveryResult"));
  }

  @Test
  public void dataIsReadWrittenAndNotifiedOnlyForKnownCharacteristics() {
    ble.init();
    BluetoothGatt gatt = connect();
    BluetoothGattCharacteristic quick = characteristic(NOTIFY_1, BluetoothGattCharacteristic.PROPERTY_READ
        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    BluetoothGattCharacteristic acked = characteristic(PLAIN, BluetoothGattCharacteristic.PROPERTY_WRITE);
    offer(gatt, quick, acked);
    ble.discoverServices(LOCK);
    quick.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    // Write types set opposite to what the properties allow, so the asserts below show the wrapper
    // picking them: no-response where supported, default otherwise.
    acked.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    quick.setValue(App.bytes(0x01, 0x02));
    ble.readCharachteristic(LOCK, SERVICE, NOTIFY_1);
    // A write is reported as finished with status 0 whatever its write type.
    ble.writeCharachteristic(LOCK, SERVICE, NOTIFY_1, App.bytes(0x03));
    ble.writeCharachteristic(LOCK, SERVICE, PLAIN, App.bytes(0x04));
    quick.setValue(App.bytes(0x05));
    // A notification is reported like a read, with the new value 05.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, quick);
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, quick.getWriteType());
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, acked.getWriteType());
    assertArrayEquals(App.bytes(0x04), shadowOf(gatt).getLatestWrittenBytes());
    String lock = LOCK + ", " + SERVICE + ", ";
    assertEquals(asList("characteristicDataAvailable(" + lock + NOTIFY_1 + ", 01 02)", "characteristicFinishedWrite(" + lock + NOTIFY_1 + ", 0)",
        "characteristicFinishedWrite(" + lock + PLAIN + ", 0)", "characteristicDataAvailable(" + lock + NOTIFY_1 + ", 05)"),
        App.calls("characteristic"));

    NativeSide.calls.clear();
    // A wrong service uuid logs that service and then the characteristic as not found.
    ble.readCharachteristic(LOCK, PLAIN, NOTIFY_1);
    ble.writeCharachteristic(LOCK, SERVICE, NOTIFY_2, App.bytes(0x06));
    assertEquals(asList("logMessage([J] Failed to find service with uuid " + PLAIN + ", 2)",
        "logMessage([J] Failed to find characteristic " + NOTIFY_1 + ", 2)",
        "logMessage([J] Failed to find characteristic " + NOTIFY_2 + ", 2)"), criticals());
    // Failed lookups reach no characteristic callback in native code.
    assertTrue(App.calls("characteristic").isEmpty());
  }

  @Test
  public void resetStopsTheScanDisconnectsAndForgetsDevices() {
    scan();
    App.advertise("DfuTarg", DFU, 3, 0xff, 0x59, 0x00);
    BluetoothGatt gatt = connect();
    // reset stops the scan, removes its callback and disconnects the lock.
    ble.reset();
    assertFalse(ble.isScanning());
    assertTrue(shadowOf(App.adapter()).getLeScanCallbacks().isEmpty());
    assertFalse(shadowOf(gatt).isConnected());

    ble.startScanning();
    App.advertise("DfuTarg", DFU, 3, 0xff, 0x59, 0x00);
    // The DFU target is reported again after reset, so the one-time memory was cleared.
    assertEquals(2, App.calls("scanResults").size());
    NativeSide.calls.clear();
    ble.discoverServices(LOCK);
    // The lock's GATT is forgotten too.
    assertEquals(asList("logMessage([J] Failed to find GATT, 2)"), criticals());
  }

  @Test
  public void logLinesReachNativeCodeWithTheirLevel() {
    BleWrapper.log(BleWrapper.LogLevel.DEBUG, "one");
    BleWrapper.log(BleWrapper.LogLevel.WARNING, "two");
    BleWrapper.log(BleWrapper.LogLevel.CRITICAL, "three");
    // Levels map to 0, 1 and 2, and every line gets the [J] prefix.
    assertEquals(asList("logMessage([J] one, 0)", "logMessage([J] two, 1)", "logMessage([J] three, 2)"), App.calls("logMessage"));
  }
}
