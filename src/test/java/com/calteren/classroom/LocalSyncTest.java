/*
 * Loopback round trip through LocalSync: the app posts a body to its own server, and the request
 * reaches the page as __tkSyncIn with id "s1". The page answers with syncReply, and the sender
 * then sees __tkSyncSent with its callback id, the status and the body. Any other path gets 404,
 * and destroying the activity closes the port.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalSyncTest {
  @Test
  public void sentBodyReachesThePageAndItsReplyComesBack() throws Exception {
    ActivityController<MainActivity> controller = Pages.start();
    MainActivity activity = controller.get();
    MainActivity.Tk tk = Pages.tk(activity);
    int port;
    // Binding port 0 finds a free port, which is then released for the sync server.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    assertTrue(tk.syncStart(port));
    tk.syncSend("127.0.0.1", port, "{\"lessons\":3}", "cb1");
    // The server and the sender run on other threads, so the script is awaited rather than read at
    // once.
    Pages.until(() -> String.valueOf(Pages.lastScript(activity)).contains("__tkSyncIn("));
    assertEquals("window.__tkSyncIn&&window.__tkSyncIn(\"s1\",\"{\\\"lessons\\\":3}\")",
        Pages.lastScript(activity));

    tk.syncReply("s1", 200, "{\"status\":\"ok\"}");
    Pages.until(() -> Pages.lastScript(activity).contains("__tkSyncSent("));
    assertEquals("window.__tkSyncSent&&window.__tkSyncSent(\"cb1\",200,\"{\\\"status\\\":\\\"ok\\\"}\")",
        Pages.lastScript(activity));

    HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/other").openConnection();
    assertEquals(404, other.getResponseCode());

    // Leaving the app closes its server.
    controller.pause().stop().destroy();
    // After destroy the port refuses connections.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
  }
}
