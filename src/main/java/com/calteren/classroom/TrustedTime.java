/*
 * Runs one process-wide trusted clock on top of TrustedClockCore and Sntp. init must come first:
 * it stores the application context that prefs(), connectivity() and bootId use, and restores the
 * persisted anchor. start posts a repeating tick on the main looper and registers a network
 * callback; both lead to attempt, which starts a worker thread that queries the server and passes
 * the sample to the core. Applied samples are persisted, and status reports the shared state as a
 * JSON string.
 */
package com.calteren.classroom;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;

/**
 * Trusted wall clock: SNTP over UDP unicast to time.google.com, every minute and on
 * reconnect. This is NOT authenticated time: whoever answers the request can supply a
 * value. Sntp rejects malformed or mismatched answers; TrustedClockCore keeps the clock
 * monotonic and requires two agreeing answers before a large jump.
 */
final class TrustedTime {
  private static final String TAG = "TkTime";
  private static final String PREFS = "calteren-trusted-time";
  private static final String HOST = "time.google.com";
  private static final int PORT = 123, TIMEOUT_MS = 2000;
  private static final long PERIOD_MS = 60 * 1000L;
  /**
   * Shared by the main-thread ticks and the worker threads; its methods lock the instance.
   */
  private static final TrustedClockCore core = new TrustedClockCore();
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static Context app;
  /**
   * Volatile because the network callback and the worker threads write or read these fields off
   * the main thread.
   */
  private static volatile boolean running;
  private static volatile String net = "checking", lastError = "";
  /**
   * nextAt of 0 means no tick is scheduled; status then reports nextIn as -1.
   */
  private static volatile long lastErrorAt, nextAt;
  private static ConnectivityManager.NetworkCallback callback;

  private TrustedTime() {}

  static synchronized void init(Context ctx) {
    // Later calls do nothing, so the anchor is restored once per process.
    if (app != null) return;
    app = ctx.getApplicationContext();
    SharedPreferences sp = prefs();
    // The current boot id and elapsed time let the core reject an anchor saved before a reboot.
    core.restore(sp.getLong("utc", 0), sp.getLong("elapsed", 0), sp.getString("boot", ""),
        sp.getLong("last", 0), bootId(app), SystemClock.elapsedRealtime());
    sp.edit().putString("confidence", core.trusted() ? "trusted" : "low").apply();
  }

  private static SharedPreferences prefs() {
    return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void start() {
    // Removing a pending tick first stops repeated start calls from running two tick chains.
    main.removeCallbacks(tick);
    running = true;
    main.post(tick);
    final ConnectivityManager cm = connectivity();
    // The null check keeps a second start from registering a second callback.
    if (cm != null && callback == null) {
      callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) {
          attempt();
          // The immediate attempt returns early if no network is reported connected yet; the
          // delayed run tries again, still subject to the core's 5 s spacing.
          main.postDelayed(afterReconnect, 3000); // retry once the new network has settled
        }
        // Losing one network marks waiting only when no other network is still connected.
        @Override public void onLost(Network n) { if (!online()) net = "waiting"; }
      };
      try { cm.registerNetworkCallback(new NetworkRequest.Builder().build(), callback); }
      catch (RuntimeException e) {
        // Left null on failure, so a later start can try to register again.
        callback = null;
        Log.w(TAG, "no connectivity callback", e);
      }
    }
  }

  static void stop() {
    running = false; nextAt = 0;
    main.removeCallbacks(tick); main.removeCallbacks(afterReconnect);
    ConnectivityManager cm = connectivity();
    if (cm != null && callback != null) {
      try { cm.unregisterNetworkCallback(callback); }
      catch (RuntimeException e) { Log.w(TAG, "callback already gone", e); }
    }
    // Cleared even when unregistering threw, so the next start registers a fresh callback.
    callback = null;
  }

  private static ConnectivityManager connectivity() {
    return app == null ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  private static boolean online() {
    ConnectivityManager cm = connectivity();
    if (cm == null) return true; // unknown: let the attempt itself discover no route
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  }

  private static final Runnable tick = new Runnable() {
    @Override public void run() {
      // Stops the chain if stop ran after this run was already queued.
      if (!running) return;
      attempt();
      nextAt = SystemClock.elapsedRealtime() + PERIOD_MS;
      main.postDelayed(this, PERIOD_MS);
    }
  };

  private static final Runnable afterReconnect = new Runnable() {
    @Override public void run() { if (running) attempt(); }
  };

  /** At most one attempt in flight, and at most one start per 5 s. */
  private static void attempt() {
    if (!online()) { net = "waiting"; return; }
    // Being offline returns before tryBegin, so it uses up neither the in-flight slot nor the
    // spacing window.
    if (!core.tryBegin(SystemClock.elapsedRealtime())) return;
    Thread worker = new Thread(new Runnable() {
      @Override public void run() {
        // end runs in finally so a thrown error cannot leave the core marked in flight, which
        // would block every later attempt.
        try { sync(); } finally { core.end(); }
      }
    }, "calteren-ntp");
    // Daemon, so a query blocked on the socket does not keep the process alive.
    worker.setDaemon(true);
    worker.start();
  }

  private static void sync() {
    try {
      // The host name is resolved on every attempt, and the receive waits up to TIMEOUT_MS before
      // throwing.
      Sntp.Sample s = Sntp.query(InetAddress.getByName(HOST), PORT, TIMEOUT_MS,
          new Sntp.Mono() {
            // elapsedRealtime keeps counting through deep sleep, matching the elapsed values the
            // core stores.
            @Override public long now() { return SystemClock.elapsedRealtime(); }
          });
      // Only an applied sample is saved; CONFIRMING leaves the anchor and the saved values
      // untouched.
      if (core.accept(s.utcMs, s.atMono) == TrustedClockCore.Result.APPLIED) {
        save();
        net = "ok"; lastError = "";
        Log.i(TAG, "synced, round trip " + s.roundTripMs + " ms");
      } else {
        net = "failed"; lastError = "confirming"; lastErrorAt = errorTime();
        Log.w(TAG, "large difference: waiting for a second answer");
      }
    } catch (Sntp.Invalid e) {
      net = "failed"; noteError(e);
      Log.w(TAG, "invalid answer: " + e.getMessage());
    } catch (Exception e) {
      // Tells a lost network apart from a server that did not answer.
      net = online() ? "failed" : "waiting"; noteError(e);
      Log.w(TAG, "no answer: " + e);
    }
  }

  private static void noteError(Throwable e) {
    lastError = ClockDiagRules.ofNtp(e); lastErrorAt = errorTime();
  }

  /** Trusted time when available, otherwise the system clock. */
  private static long errorTime() {
    // core.now gives -1 while untrusted, hence the fallback.
    long u = core.now(SystemClock.elapsedRealtime());
    return u > 0 ? u : System.currentTimeMillis();
  }

  private static void save() {
    // The boot id goes with the anchor so a restore after a reboot rejects it.
    prefs().edit()
        .putLong("utc", core.anchorUtc())
        .putLong("elapsed", core.anchorElapsed())
        .putString("boot", bootId(app))
        .putLong("last", core.lastSyncUtc())
        .putString("confidence", "trusted")
        .apply();
  }

  /** Trusted UTC in epoch milliseconds, advancing on the monotonic clock; -1 while
   *  untrusted. */
  static double nowUtc() { return core.now(SystemClock.elapsedRealtime()); }

  static String status() {
    // net, rev, err and errAt come from the last attempt; nextIn is the time left until the next
    // tick, in ms.
    return "{\"trusted\":" + core.trusted()
        + ",\"lastSync\":" + core.lastSyncUtc() + ",\"net\":\"" + net + "\""
        + ",\"rev\":" + core.revision() + ",\"err\":\"" + lastError + "\""
        + ",\"errAt\":" + lastErrorAt
        + ",\"nextIn\":" + (nextAt > 0 ? Math.max(0, nextAt - SystemClock.elapsedRealtime()) : -1)
        + "}";
  }

  /** Identifies the current boot: the boot count where available, then the kernel
   *  boot_id, then the minute the device started. */
  static String bootId(Context ctx) {
    // The boot_count global setting is read only from API level 24; on failure the code falls
    // through to the kernel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        return "boot-" + Settings.Global.getInt(ctx.getContentResolver(), "boot_count");
      } catch (Exception ignored) {}
    }
    // The kernel's boot_id file gives a per-boot value where it can be read.
    try (BufferedReader r = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
      String line = r.readLine();
      if (line != null && line.trim().length() > 0) return "kboot-" + line.trim();
    } catch (Exception ignored) {}
    // Last resort: the minute the device booted.
    return "boot-start-" + ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000);
  }
}
