/*
 * Runs a one-shot clock and network diagnostic on a daemon thread and publishes the JSON report
 * through result(). collect() records connectivity, times a DNS lookup of the NTP host and makes
 * up to three SNTP queries to its first address. It then compares the NTP time with the device
 * clock and adds timezone, trusted-time, alarm and build details. While a run is active, result
 * reads running; afterwards it holds the report or a failed state.
 */
package com.calteren.classroom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import java.net.InetAddress;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ClockDiag {
  private static final String HOST = "time.google.com";
  private static final int PORT = 123;
  private static final int TIMEOUT_MS = 3000;
  private static final int TRIES = 3;
  private static final AtomicBoolean running = new AtomicBoolean();
  private static volatile String result = "{\"state\":\"idle\"}";

  private ClockDiag() {}

  static String result() {
    return result;
  }

  static void run(Context context, String webView) {
    // Only one run at a time: a call made while a run is active returns without changing result.
    if (!running.compareAndSet(false, true)) return;
    result = "{\"state\":\"running\"}";
    Thread thread =
        new Thread(
            new Runnable() {
              public void run() {
                try {
                  result = collect(context.getApplicationContext(), webView).toString();
                } catch (Exception ignored) {
                  result = "{\"state\":\"failed\"}";
                } finally {
                  running.set(false);
                }
              }
            },
            "calteren-clock-check");
    thread.setDaemon(true);
    thread.start();
  }

  private static String transport(NetworkInfo network) {
    if (network == null) return "none";
    switch (network.getType()) {
      case ConnectivityManager.TYPE_WIFI:
        return "wifi";
      case ConnectivityManager.TYPE_MOBILE:
        return "mobile";
      case ConnectivityManager.TYPE_ETHERNET:
        return "ethernet";
      default:
        return "other";
    }
  }

  private static JSONObject collect(Context context, String webView) throws Exception {
    JSONObject out = new JSONObject();
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
    boolean online = network != null && network.isConnected();
    // A network that exists but is not connected reports transport "none".
    out.put("online", online).put("transport", transport(online ? network : null));

    InetAddress[] addresses = null;
    Throwable dns = null;
    if (online) {
      long started = SystemClock.elapsedRealtime();
      try {
        addresses = InetAddress.getAllByName(HOST);
      } catch (Exception ex) {
        dns = ex;
      }
      out.put("dnsMs", SystemClock.elapsedRealtime() - started)
          .put("dnsCount", addresses == null ? 0 : addresses.length);
    }

    Sntp.Sample sample = null;
    Throwable last = null;
    int tries = 0;
    // Addresses stay null when offline or when DNS failed, and then no NTP query is made.
    if (addresses != null) {
      Sntp.Mono mono =
          new Sntp.Mono() {
            public long now() {
              return SystemClock.elapsedRealtime();
            }
          };
      // Ordinary errors are retried up to TRIES times, while an invalid packet stops at once. last
      // is reset on success, so only a final failure reaches the outcome.
      while (sample == null && tries < TRIES) {
        tries++;
        try {
          sample = Sntp.query(addresses[0], PORT, TIMEOUT_MS, mono);
          last = null;
        } catch (Sntp.Invalid ex) {
          last = ex;
          break;
        } catch (Exception ex) {
          last = ex;
        }
      }
    }
    out.put("outcome", ClockDiagRules.outcome(online, dns, last))
        .put("tries", tries)
        .put("packetValid", sample != null);
    if (last instanceof Sntp.Invalid) out.put("invalidReason", last.getMessage());

    long deviceNow = System.currentTimeMillis();
    if (sample != null) {
      // Moves the sample forward by the monotonic time elapsed since it was taken. For example,
      // utcMs 1000000 at mono 5000, read at mono 5200, gives 1000200; a device clock of 1000500
      // then yields deviceDiffMs 300.
      long ntpNow = sample.utcMs + (SystemClock.elapsedRealtime() - sample.atMono);
      out.put("latencyMs", sample.roundTripMs)
          .put("ntpUtc", ntpNow)
          .put("deviceDiffMs", deviceNow - ntpNow);
    }
    TimeZone timezone = TimeZone.getDefault();
    out.put("deviceUtc", deviceNow)
        .put("tz", timezone.getID())
        .put("offsetMin", timezone.getOffset(deviceNow) / 60_000)
        .put("dst", timezone.inDaylightTime(new Date(deviceNow)));
    out.put("trust", new JSONObject(TrustedTime.status())).put("trustedNow", TrustedTime.nowUtc());
    out.put("alarm", ActivityAlerts.alarmMode(context))
        .put("exact", new JSONObject(ActivityAlerts.status(context)).optBoolean("exact"));
    PackageInfo installed =
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    return out.put("app", installed.versionName)
        .put("code", installed.versionCode)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("webView", webView)
        .put("state", "done");
  }
}
