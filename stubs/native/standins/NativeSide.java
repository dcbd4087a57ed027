// Stand-in for the native Qt side of the app, which is not rebuilt here. Robolectric shadows
// implement every native method of the activity, the service and BleWrapper: each call is recorded
// in order with its arguments and printed; notificationTitle()/notificationDescription() answer
// with the texts that a run sets.
package standins;

import android.bluetooth.BluetoothGatt;

import com.dalvenia.BleService;
import com.dalvenia.BleServiceScanResult;
import com.dalvenia.BleWrapper;
import com.dalvenia.LlaveVirtualService;
import com.dalvenia.LlaveVirtualServiceActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

public class NativeSide {
  public static final List<String> calls = new ArrayList<String>();
  public static String title = "";
  public static String description = "";

  private static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i > 0 ? ", " : "").append(text(args[i]));
    }
    calls.add(call.append(')').toString());
    System.out.println("native: " + call);
  }

  // bytes as hex, a GATT by its device address, a discovery result by its device and UUIDs
  private static String text(Object arg) {
    if (arg instanceof byte[]) {
      StringBuilder hex = new StringBuilder();
      for (byte b : (byte[]) arg) {
        hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", b & 0xFF));
      }
      return hex.toString();
    }
    if (arg instanceof BluetoothGatt) {
      return ((BluetoothGatt) arg).getDevice().getAddress();
    }
    if (arg instanceof BleServiceScanResult) {
      StringBuilder result = new StringBuilder(((BleServiceScanResult) arg).deviceIdentifier);
      for (BleService service : ((BleServiceScanResult) arg).services) {
        result.append(' ').append(service.uuid).append(service.characteristics);
      }
      return result.toString();
    }
    return String.valueOf(arg);
  }

  @Implements(LlaveVirtualServiceActivity.class)
  public static class ActivityNatives extends ShadowActivity {
    @Implementation
    protected static void btEnabledResults(boolean enabled) {
      record("btEnabledResults", enabled);
    }

    @Implementation
    protected static void updateLocation(String location) {
      record("updateLocation", location);
    }

    @Implementation
    protected static void photoCaptured(String fileUri) {
      record("photoCaptured", fileUri);
    }
  }

  @Implements(LlaveVirtualService.class)
  public static class ServiceNatives extends ShadowService {
    @Implementation
    protected static void setRunningState(boolean isRunning) {
      record("setRunningState", isRunning);
    }

    @Implementation
    protected static String notificationTitle() {
      record("notificationTitle");
      // The shipped native method never runs here; this returns whatever a test last set.
      return title;
    }

    @Implementation
    protected static String notificationDescription() {
      record("notificationDescription");
      return description;
    }
  }

  @Implements(BleWrapper.class)
  public static class BleWrapperNatives {
    @Implementation
    protected static void scanResults(String deviceName, String deviceIdentifier, byte[] scanData, boolean isConnectable) {
      record("scanResults", deviceName, deviceIdentifier, scanData, isConnectable);
    }

    @Implementation
    protected static void scanError(int error) {
      record("scanError", error);
    }

    @Implementation
    protected static void connectionStateChanged(BluetoothGatt gatt, int status, int newState, boolean isConnectable) {
      record("connectionStateChanged", gatt, status, newState, isConnectable);
    }

    @Implementation
    protected static void serviceDiscoveryResult(BleServiceScanResult result) {
      record("serviceDiscoveryResult", result);
    }

    @Implementation
    protected static void characteristicDataAvailable(String device, String serviceUuid, String characteristicUuid, byte[] data) {
      record("characteristicDataAvailable", device, serviceUuid, characteristicUuid, data);
    }

    @Implementation
    protected static void characteristicFinishedWrite(String device, String serviceUuid, String characteristicUuid, int status) {
      record("characteristicFinishedWrite", device, serviceUuid, characteristicUuid, status);
    }

    @Implementation
    protected static void logMessage(String message, int logLevel) {
      record("logMessage", message, logLevel);
    }
  }
}
