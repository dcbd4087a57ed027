/*
 * Runs the app's Qt-backed Android service and reports its lifecycle to native code. onCreate
 * stores the object in a static field so the static helpers can reach it, then posts a
 * notification whose text comes from native calls and whose tap reopens
 * LlaveVirtualServiceActivity. onStartCommand and onDestroy pass the running state to native code
 * through setRunningState, and onDestroy also clears the notification.
 */
package com.dalvenia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtService;

public class LlaveVirtualService extends QtService {

  private static final String TAG = "LOCKSMITH_SERVICE";
  /**
   * Set in onCreate; stopService and getAppVersion dereference it, so they need a service that has
   * already been created.
   */
  private static LlaveVirtualService _instance;

  private IBleIntentListener _bleIntentListener;

  public static LlaveVirtualService instance() {
    return _instance;
  }

  public void setBleIntentListener(IBleIntentListener _bleIntentListener) {
    this._bleIntentListener =_bleIntentListener;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    _instance = this;
    Log.w(TAG, "Creating LlaveVirtualService");
    createServiceNotification();
  }

  protected void createServiceNotification() {
    try {
      ComponentName myService = new ComponentName(this, this.getClass());
      // GET_META_DATA makes si.metaData hold the manifest meta-data, from which the small icon's
      // resource id is read.
      ServiceInfo si = this.getPackageManager().getServiceInfo(myService, PackageManager.GET_META_DATA);

      final Notification note = new Notification.Builder (this)
              .setContentTitle(notificationTitle())
              .setContentText(notificationDescription())
              .setSmallIcon(si.metaData.getInt("android.app.notificon"))
              .build();

      final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      final Intent notificationIntent = new Intent(this, LlaveVirtualServiceActivity.class);
      // SINGLE_TOP with CLEAR_TOP brings an existing activity instance to the front instead of
      // stacking a new one on top of it.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      note.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
      // Fixed id 1; onDestroy removes it with cancelAll, together with any other notification the
      // app has posted.
      nm.notify(1, note);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to create notification");
      e.printStackTrace();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.w(TAG, "onStartCommand - STARTED");
    // The superclass result is returned unchanged, so the restart behaviour that QtService chooses
    // is kept.
    int result = super.onStartCommand(intent, flags, startId);
    setRunningState(true);
    return result;
  }

  @Override
  public void onDestroy() {
    Log.w(TAG, "onDestroy - DESTROYED");

    final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.cancelAll();

    setRunningState(false);
    super.onDestroy();
  }

  public static void stopService() {
    instance().stopSelf();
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

  public static native void setRunningState(boolean isRunning);
  public static native String notificationTitle();
  public static native String notificationDescription();

}
