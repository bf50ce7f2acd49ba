/*
 * A foreground service that start() launches and stop() ends; callers use it around the file
 * picker. Each onStartCommand builds an ongoing low-importance notification and promotes the
 * service with it. On API 34 and later it uses the short-service type, whose time limit ends in
 * onTimeout. If promotion is refused, or the time runs out, the service stops itself, and it is
 * never restarted after the process dies.
 */
package com.calteren.classroom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * A foreground service held only while the system file picker is open, so
 * the process is kept while the picker covers the Activity.
 */
public class PickerKeepAlive extends Service {
    private static final String TAG = "Calteren";
    private static final String CHANNEL = "calteren-picker";
    private static final int ID = 7101;

    static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, PickerKeepAlive.class);
            // On API 26 and later, a service started this way must go foreground soon after
            // starting, which onStartCommand does each time it runs. A failure to start is only
            // logged.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception e) {
            Log.w(TAG, "keep-alive not started", e);
        }
    }

    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, PickerKeepAlive.class)); }
        catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only when it is missing, so later starts reuse it.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                        "\u0627\u062e\u062a\u064a\u0627\u0631 \u0645\u0644\u0641",
                        NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification n = b
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Calteren")
                .setContentText("\u062c\u0627\u0631\u064d \u0627\u062e\u062a\u064a\u0627\u0631 \u0645\u0644\u0641\u2026")
                .setOngoing(true)
                .build();
        try {
            // The short-service type needs no special use declaration, but the system limits how
            // long it may stay foreground; onTimeout handles the end of that limit.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            else
                startForeground(ID, n);
            Log.i(TAG, "keep-alive on while the file picker is open");
        } catch (Exception e) {
            // Going foreground can be refused; stop instead of crashing.
            Log.w(TAG, "keep-alive could not go foreground", e);
            stopSelf();
        }
        // Not restarted if the process is killed.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Stopping here ends the foreground state when the system reports that the short-service limit
     * has passed, and onDestroy follows.
     */
    @Override public void onTimeout(int startId) {
        // The short-service time limit ran out.
        Log.i(TAG, "keep-alive timed out");
        stopSelf();
    }

    @Override public void onDestroy() {
        Log.i(TAG, "keep-alive off");
        super.onDestroy();
    }
}
