/*
 * Robolectric test that feeds alert queues through the bridge. It checks the notifications posted,
 * the single AlarmManager alarm armed, and what sending that alarm's PendingIntent does with the
 * page in front or paused. It also checks that the permission answer reaches the page hook.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlertsTest {
  /**
   * One queue row: at, start, kind, id, name and a fixed clock, six tab-separated fields.
   */
  private static String row(long at, long start, String kind, String id, String name) {
    return at + "\t" + start + "\t" + kind + "\t" + id + "\t" + name + "\t09:00";
  }

  /**
   * Sends the next alarm's PendingIntent by hand, then drains the main looper so the work it posts
   * has run before the assertions.
   */
  private static void fire(ShadowAlarmManager alarms) throws Exception {
    alarms.peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void queueAlertsWhatIsDueArmsTheNextAndFiresItThroughTheReceiver() throws Exception {
    ActivityController<MainActivity> controller = Pages.start();
    MainActivity activity = controller.get();
    ShadowNotificationManager notifications =
        shadowOf(activity.getSystemService(NotificationManager.class));
    ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    // A trusted queue runs on the elapsed counter, which the test's clock moves.
    long now = System.currentTimeMillis();
    // Math is due now and is posted at once. Gym (+60 s) and Art (+120 s) lie ahead, and only the
    // earliest is armed, so one alarm sits about 60 s away.
    Pages.tk(activity).syncAlerts(row(now, now + 300_000, "notify", "math|1", "Math") + "\n"
        + row(now + 60_000, now + 180_000, "open", "gym|1", "Gym") + "\n"
        + row(now + 120_000, now + 180_000, "open", "art|1", "Art"), true, false);

    assertEquals(1, notifications.size());
    // Keyed by the id without its last |part, so "math|1" posts under "math".hashCode().
    Notification math = notifications.getNotification("math".hashCode());
    assertEquals("Math — 09:00", math.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(SystemClock.elapsedRealtime() + 60_000,
        alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    assertEquals("elapsed", Pages.tk(activity).alarmMode());

    // While the page is in front, an "open" alert is skipped.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    fire(alarms);
    assertEquals(1, notifications.size());
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

    // Paused and 121 s in, Art is due: it is posted and MainActivity is started. Gym was skipped,
    // which leaves two notifications, and nothing later remains to arm.
    controller.pause();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
    fire(alarms);
    assertEquals(2, notifications.size());
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    assertNull(alarms.peekNextScheduledAlarm());

    // A new queue replaces the old one: one future row arms one alarm, and an empty queue cancels
    // every notification and alarm.
    Pages.tk(activity).syncAlerts(row(now + 600_000, now + 900_000, "notify", "pe|1", "PE"), true, false);
    assertEquals(1, alarms.getScheduledAlarms().size());
    Pages.tk(activity).syncAlerts("", true, false);
    assertEquals(0, notifications.size());
    assertEquals(0, alarms.getScheduledAlarms().size());
    assertEquals("none", Pages.tk(activity).alarmMode());
  }

  @Test
  public void permissionAnswerReachesThePage() {
    MainActivity activity = Pages.start().get();
    Pages.tk(activity).askNotifications();
    assertEquals(7202, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Empty result arrays still trigger the hook, which carries the current status rather than
    // anything from these arrays.
    activity.onRequestPermissionsResult(7202, new String[0], new int[0]);
    assertEquals("window.__tkAlerts&&window.__tkAlerts(" + ActivityAlerts.status(activity) + ")",
        Pages.lastScript(activity));
  }
}
