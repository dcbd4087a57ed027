/*
 * Tests the background service under Robolectric in two ways: the notification it posts while it
 * runs, and how LlaveVirtualServiceActivity detects and stops it. Each test launches the app
 * through App and starts the service. It then reads Robolectric's shadow notification, activity
 * and application managers. Calls into native code are checked as the name(args) strings that
 * NativeSide records.
 */
package com.dalvenia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import ca.dalvenia.llavevirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standins.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class LlaveVirtualServiceTest {
  @Test
  public void serviceNotifiesWhileItRunsAndTellsNativeCode() throws Exception {
    // These fields are set before the service starts because NativeSide's notificationTitle and
    // notificationDescription shadows return them, and the texts asserted below must match.
    NativeSide.title = "Llave Virtual";
    NativeSide.description = "Looking for locks";
    App.launch();
    ServiceController<LlaveVirtualService> service = App.startService();
    ShadowNotificationManager notifications = shadowOf((NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE));
    Notification note = notifications.getNotification(1);
    assertEquals("Llave Virtual", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Looking for locks", note.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.notificon, note.getSmallIcon().getResId());
    assertEquals(asList("setRunningState(true)"), App.calls("setRunningState"));

    // Destroying the service reports the stopped state to native code and removes the
    // notification, which leaves the manager with zero notifications.
    service.destroy();
    assertEquals(asList("setRunningState(true)", "setRunningState(false)"), App.calls("setRunningState"));
    assertEquals(0, notifications.size());
  }

  @Test
  public void backgroundServiceRunsFromStartToStop() throws Exception {
    App.launch();
    // A stop request made before the service starts must not issue a stopService, so the
    // application shadow has no stopped service to return.
    LlaveVirtualServiceActivity.requestStopBackgroundService();
    assertNull(shadowOf(App.app()).getNextStoppedService());
    ServiceController<LlaveVirtualService> service = App.startService();
    ShadowActivityManager system = shadowOf((ActivityManager) App.app().getSystemService(Context.ACTIVITY_SERVICE));
    // The ActivityManager shadow lists only the services given to setServices, so serviceRunning
    // is false until the service's component is registered below.
    assertFalse(LlaveVirtualServiceActivity.serviceRunning());
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(App.app(), LlaveVirtualService.class);
    system.setServices(asList(running));
    assertTrue(LlaveVirtualServiceActivity.serviceRunning());

    LlaveVirtualServiceActivity.requestStopBackgroundService();
    // Once the service is listed as running, the same request reaches stopService for that
    // component.
    assertEquals(running.service, shadowOf(App.app()).getNextStoppedService().getComponent());
    LlaveVirtualService.stopService();
    // The static stopService must have made the running instance call stopSelf.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
