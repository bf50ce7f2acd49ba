/*
 * Runs the clock sync against SntpServer on the NTP port and checks that the bridge reports the
 * clock as trusted and close to real time, then that an explicit clock check succeeds over Wi-Fi
 * and, with no active network, ends as offline without trying.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.time.Instant;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.SntpServer;

/** time.google.com resolves to 127.0.0.1 here (the hosts file that surefire names). */
@RunWith(RobolectricTestRunner.class)
public class TrustedClockTest {
  @Test
  public void clockBecomesTrustedAndTheCheckReportsItOrOffline() throws Exception {
    ShadowConnectivityManager network = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    // A connected Wi-Fi network is set before the activity starts, since the check's result is
    // expected to name "wifi" as its transport.
    network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    try (SntpServer server = new SntpServer("127.0.0.1", 123)) {
      MainActivity.Tk tk = Pages.tk(Pages.start().get());
      Pages.until(() -> tk.timeStatus().contains("\"trusted\":true"));
      assertEquals("ok", new JSONObject(tk.timeStatus()).getString("net"));
      // The 3000 ms delta allows for the time between the server's stamp and this line.
      assertEquals(Instant.now().toEpochMilli(), tk.trustedNow(), 3000);

      tk.clockCheck();
      Pages.until(() -> tk.clockResult().contains("\"state\":\"done\""));
      JSONObject result = new JSONObject(tk.clockResult());
      assertEquals("success", result.getString("outcome"));
      assertEquals("wifi", result.getString("transport"));
      assertEquals(Instant.now().toEpochMilli(), result.getLong("ntpUtc"), 3000);
      assertTrue(result.getJSONObject("trust").getBoolean("trusted"));
      assertEquals("none", result.getString("alarm"));
      assertTrue(result.has("exact"));

      // With no active network the check must report offline and zero tries, so it may not query
      // the server at all.
      network.setActiveNetworkInfo(null);
      tk.clockCheck();
      Pages.until(() -> tk.clockResult().contains("\"state\":\"done\""));
      result = new JSONObject(tk.clockResult());
      assertEquals("offline", result.getString("outcome"));
      assertEquals(0, result.getInt("tries"));
    }
  }
}
