/*
 * Launches MainActivity through Pages and checks that its WebView loaded the bundled index.html
 * with JavaScript enabled and a MainActivity.Tk object bound as "Tk", then that back on this first
 * page finishes the activity.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsThePageWithTheBridgeAndLeavesOnBack() {
    MainActivity activity = Pages.start().get();
    assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
    assertTrue(shadowOf(activity.web).getJavascriptInterface("Tk") instanceof MainActivity.Tk);
    assertTrue(activity.web.getSettings().getJavaScriptEnabled());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
