/*
 * Schedules and posts activity reminders from a tab-separated queue kept in private shared
 * preferences. sync stores the queue with its trust flag, boot id and clock offset, and keeps
 * fired tokens through AlertQueue.kept. For an empty queue it clears the alarm and notifications;
 * otherwise it runs fire. fire posts each due item, records passed tokens, then arm sets one alarm
 * for the earliest unfired item. That alarm reaches AlertReceiver, which calls fire again, so the
 * chain continues until arm finds nothing left. The fired set in preferences is the shared state
 * that sync rewrites and fire and arm read.
 */
package com.calteren.classroom;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ActivityAlerts {
    private static final String PREFS = "calteren-alerts";
    private static final String QUEUE = "queue";
    private static final String FIRED = "fired";
    private static final String CHANNEL = "calteren-activity-alerts";
    /**
     * Read only in alert, where true makes an "open" item skip both the app launch and its
     * notification.
     */
    static volatile boolean foreground = false;
    private static final String TAG = "TkAlerts";
    /**
     * The trust flag, boot id and offset are written together by sync and read by usesCounter and
     * queueNow to choose the timeline.
     */
    private static final String Q_TRUSTED = "queueTrusted";
    private static final String Q_BOOT = "queueBoot";
    private static final String Q_DELTA = "queueDelta";
    private ActivityAlerts() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // "none" | "elapsed" | "rtc"
    static String alarmMode(Context c) {
        // Only a blank or whitespace-only queue reports "none"; a non-blank queue with no valid
        // rows still reports "elapsed" or "rtc".
        if (prefs(c).getString(QUEUE, "").trim().isEmpty()) return "none";
        return usesCounter(c) ? "elapsed" : "rtc";
    }

    /**
     * Fired tokens are matched by id alone only when allowDrop is set and either this queue or the
     * previously stored one was trusted. A null queue parses empty and is stored as "".
     */
    static void sync(Context c, String queue, boolean trusted, boolean allowDrop) {
        List<AlertQueue.Item> parsed = AlertQueue.parse(queue);
        // One reading of now serves both kept and the stored offset, so they agree. Example: wall
        // clock 1,000,000,000 and counter 40,000 store an offset of 999,960,000.
        long now = System.currentTimeMillis();
        Set<String> fired = AlertQueue.kept(parsed,
            prefs(c).getStringSet(FIRED, new HashSet<>()),
            allowDrop && (trusted || prefs(c).getBoolean(Q_TRUSTED, false)),
            now);
        // Store the queue together with the boot id and the wall-clock offset
        // of the elapsed counter it was built against.
        prefs(c).edit()
            .putString(QUEUE, queue == null ? "" : queue)
            .putStringSet(FIRED, fired)
            .putBoolean(Q_TRUSTED, trusted)
            .putString(Q_BOOT, TrustedTime.bootId(c))
            .putLong(Q_DELTA, now - SystemClock.elapsedRealtime())
            .commit();
        // An empty queue cancels the pending alarm and every notification this app has posted, not
        // only alert ones.
        if (parsed.isEmpty()) {
            cancelAlarm(c);
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
            return;
        }
        // Created before fire so a notification posted on Android 8+ has its channel.
        channel(c);
        Log.i(TAG, "queue " + parsed.size() + " alerts");
        fire(c);
    }

    private static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
            c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left as it is, keeping any settings the user changed.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تنبيهات الأنشطة",
                NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }
    }

    // Arms the single next alarm. The queue's timeline is counter-based when
    // the anchor is trusted and from the same boot, wall-clock otherwise.
    // Exact when allowed, inexact-but-allowed-while-idle otherwise.
    private static void arm(Context c) {
        boolean counter = usesCounter(c);
        long timeline = queueNow(c, counter);
        List<AlertQueue.Item> parsed =
            AlertQueue.parse(prefs(c).getString(QUEUE, ""));
        Set<String> fired = prefs(c).getStringSet(FIRED, new HashSet<>());
        long next = AlertQueue.next(parsed, fired, timeline);
        // Cancelling here clears an alarm left from an older queue when nothing unfired remains
        // ahead.
        if (next < 0) { cancelAlarm(c); Log.i(TAG, "no next alarm"); return; }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(c);
        int type = counter ? AlarmManager.ELAPSED_REALTIME_WAKEUP
            : AlarmManager.RTC_WAKEUP;
        // A counter alarm is set as a distance from the current counter. Example: next
        // 1,000,300,000 with timeline 1,000,000,000 gives elapsedRealtime() + 300,000, five
        // minutes ahead. A wall-clock alarm uses next directly.
        long at = counter
            ? SystemClock.elapsedRealtime() + (next - timeline) : next;
        try {
            // Before Android 12, exact alarms need no special access.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || am.canScheduleExactAlarms();
            if (exact) am.setExactAndAllowWhileIdle(type, at, pi);
            else am.setAndAllowWhileIdle(type, at, pi);
            Log.i(TAG, "alarm in " + ((next - timeline) / 1000) + " s, exact="
                + exact + ", counter=" + counter);
        } catch (SecurityException e) {
            Log.w(TAG, "exact alarm refused", e);
            am.setAndAllowWhileIdle(type, at, pi);
        }
    }

    private static boolean usesCounter(Context c) {
        // The flag alone is not enough: the elapsed counter restarts at boot, so an offset stored
        // under another boot would place alerts at wrong times.
        return prefs(c).getBoolean(Q_TRUSTED, false)
            && TrustedTime.bootId(c).equals(prefs(c).getString(Q_BOOT, ""));
    }

    private static long queueNow(Context c, boolean counter) {
        return counter
            ? SystemClock.elapsedRealtime() + prefs(c).getLong(Q_DELTA, 0)
            : System.currentTimeMillis();
    }

    public static final class AlertReceiver extends BroadcastReceiver {
        /**
         * Each alarm delivery posts what is due and then re-arms through fire.
         */
        @Override public void onReceive(Context c, Intent i) {
            fire(c);
        }
    }

    private static PendingIntent alarmIntent(Context c) {
        Intent i = new Intent(c, AlertReceiver.class);
        // The component and request code are the same on every call, so arm replaces the previous
        // alarm and cancelAlarm matches it.
        return PendingIntent.getBroadcast(c, 7201, i, PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarmIntent(c));
    }

    // Fires everything due, records passed items as fired, then arms the
    // next alarm.
    static void fire(Context c) {
        long timeline = queueNow(c, usesCounter(c));
        List<AlertQueue.Item> parsed =
            AlertQueue.parse(prefs(c).getString(QUEUE, ""));
        // A copy is taken because the set returned by getStringSet must not be modified in place.
        Set<String> fired = new HashSet<>(
            prefs(c).getStringSet(FIRED, new HashSet<>()));
        // due must run before passed tokens are added, since every due item is also passed and
        // would otherwise be filtered out.
        List<AlertQueue.Item> due = AlertQueue.due(parsed, fired, timeline);
        // Mark every passed item as fired before alerting, including ones
        // that slipped past their start.
        fired.addAll(AlertQueue.passed(parsed, timeline));
        // commit writes synchronously, so the tokens are stored before any alert is shown and a
        // repeated fire does not post them again.
        prefs(c).edit().putStringSet(FIRED, fired).commit();
        for (AlertQueue.Item it : due) alert(c, it, timeline);
        arm(c);
    }

    private static void alert(Context c, AlertQueue.Item it, long timeline) {
        // An "open" alert is skipped entirely while the app is in the
        // foreground. Otherwise opening the app is best-effort; the
        // notification is always posted.
        if (it.opens() && foreground) return;
        // opened records only that startActivity did not throw, not that the app came to the
        // front.
        boolean opened = false;
        if (it.opens()) {
            try {
                c.startActivity(openIntent(c));
                opened = true;
            } catch (Exception e) {
                Log.w(TAG, "could not open the app", e);
            }
        }
        Log.i(TAG, "alert " + it.kind + " " + it.id + (opened ? " (open attempted)" : ""));
        notifyTeacher(c, it, timeline);
    }

    private static Intent openIntent(Context c) {
        Intent i = Intent.makeMainActivity(
            new ComponentName(c, MainActivity.class));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private static void notifyTeacher(Context c, AlertQueue.Item it, long timeline) {
        NotificationManager nm = (NotificationManager)
            c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel(c);
            // The timeout is the time to start plus two minutes, at least one minute. Example:
            // start 300,000 ms away gives 420,000; start 90,000 ms past gives 30,000, raised to
            // 60,000.
            b = new Notification.Builder(c, CHANNEL).setTimeoutAfter(Math.max(60000,
                it.start - timeline + 120000));
        } else {
            b = new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND);
        }
        // The same value serves as the PendingIntent request code, so each activity gets its own
        // content intent.
        int id = it.activityKey().hashCode();
        PendingIntent pi = PendingIntent.getActivity(c, id, openIntent(c),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(it.name + " — " + it.clock)
            .setContentText(it.opens() ? "يبدأ بعد دقيقتين — اضغط لفتح الشاشة"
                : "يبدأ بعد ٥ دقائق")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(false);
        try {
            // One id per activity so its alerts replace each other instead
            // of stacking.
            nm.notify(id, b.build());
            Log.i(TAG, "notification posted");
        } catch (SecurityException e) { Log.w(TAG, "notifications refused", e); }
    }

    // Permission snapshot as JSON: {"notifications":bool,"exact":bool,
    // "opens":bool}.
    static String status(Context c) {
        boolean notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // The runtime permission (Android 13+) and the app-level enabled state must both allow
        // posting.
        notif = notificationStateEnabled(c) && notif;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || (am != null && am.canScheduleExactAlarms());
        boolean opens = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q; // BAL denied on 29+
        return "{\"notifications\":" + notif + ",\"exact\":" + exact
            + ",\"opens\":" + opens + "}";
    }

    private static boolean notificationStateEnabled(Context c) {
        NotificationManager nm = (NotificationManager)
            c.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager to ask, notifications are assumed enabled.
        if (nm == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return nm.areNotificationsEnabled();
        }

        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            // Before Android 7 there is no public enabled query, so the app-ops constant and check
            // method are looked up by reflection.
            int opNotification = AppOpsManager.class
                .getField("OP_POST_NOTIFICATION").getInt(null);
            Object raw = AppOpsManager.class
                .getMethod("checkOpNoThrow", int.class, int.class, String.class)
                .invoke(ops, opNotification, c.getApplicationInfo().uid,
                    c.getPackageName());
            // Any mode other than MODE_ALLOWED counts as disabled.
            return (Integer) raw == AppOpsManager.MODE_ALLOWED;
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "notification state unavailable", e);
            // A failed lookup counts as enabled.
            return true;
        }
    }

    static void askPermission(Activity a) {
        // Only asks on Android 13+ and only while not yet granted; the answer comes back later
        // through the activity's permission result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7202);
        }
    }
}
