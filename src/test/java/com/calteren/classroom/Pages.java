/*
 * Each helper reads what Robolectric's WebView shadow recorded, so work the activity has posted
 * must run first: lastScript idles the main looper before reading the last evaluated script, and
 * until keeps idling between 20 ms sleeps for work that does not finish within one idle.
 */
package com.calteren.classroom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher would and reaches its page's bridge. */
final class Pages {
  private Pages() {}

  static ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static MainActivity.Tk tk(MainActivity activity) {
    return (MainActivity.Tk) shadowOf(activity.web).getJavascriptInterface("Tk");
  }

  static String lastScript(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.web).getLastEvaluatedJavascript();
  }

  /** Runs the main looper until the condition holds, for at most 20 seconds. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // The 1000 sleeps of 20 ms make the 20 seconds; time spent idling comes on top.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }
}
