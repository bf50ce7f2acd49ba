/*
 * Each method only forwards to a platform API missing on older Android levels: channel-based
 * notification builders and channels (API 26), typed foreground start (API 29) and the
 * back-invoked dispatcher (API 33). Callers have to check the SDK level before calling any of
 * them.
 */
package com.calteren.classroom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

public final class ApiCompat {
  private ApiCompat() {}

  public static Notification.Builder newBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
    return new NotificationChannel(channelId, name, importance);
  }

  public static OnBackInvokedDispatcher backDispatcher(MainActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }

  public static void startForeground(
      PickerKeepAlive service, int notificationId, Notification notification, int foregroundType) {
    service.startForeground(notificationId, notification, foregroundType);
  }
}
