/*
 * Drives a media pick against the Documents provider: the bridge asks for audio, a keep-alive
 * service runs while the picker is open, the picked uri's details reach the page as a script call,
 * and the activity's WebViewClient then serves that uri's bytes, whole or by Range. A cancelled
 * pick ends the test.
 */
package com.calteren.classroom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import stubs.Documents;

@RunWith(RobolectricTestRunner.class)
public class MealMediaTest {
  /**
   * Hands the activity's own WebViewClient a hand-built GET request for uri, adding a Range header
   * only when range is given; the anonymous request answers only what interception can ask of it.
   */
  private static WebResourceResponse load(MainActivity activity, Uri uri, String range) {
    Map<String, String> headers =
        range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
    return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web,
        new WebResourceRequest() {
          public Uri getUrl() { return uri; }
          public boolean isForMainFrame() { return false; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return headers; }
        });
  }

  private static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  @Test
  public void pickedMediaIsKeptAndServedToThePageByRange() throws Exception {
    // Registers the provider under its authority before the activity starts, so content uris built
    // by Documents.uri resolve to it.
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    MainActivity activity = Pages.start().get();
    MainActivity.Tk tk = Pages.tk(activity);
    Uri clip = Documents.uri("clip.wav");
    File file = Documents.file(activity, clip);
    // The documents folder does not exist in a fresh app, and the stub's query answers null for a
    // missing file, so the ten bytes are written before picking; they give the size 10 checked
    // below.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "0123456789".getBytes(UTF_8));

    tk.pickMedia("audio");
    ShadowApplication app = shadowOf(activity.getApplication());
    assertEquals(PickerKeepAlive.class.getName(), app.getNextStartedService().getComponent().getClassName());
    ShadowActivity screen = shadowOf(activity);
    Intent pick = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    assertEquals("audio/*", pick.getType());
    screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(clip).addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    assertEquals(PickerKeepAlive.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    String script = Pages.lastScript(activity);
    // The script has the form window.__tkPicked&&window.__tkPicked({...}); cutting from the "{"
    // after "(" up to the last ")" leaves the JSON argument.
    JSONObject picked = new JSONObject(script.substring(script.indexOf("({") + 1, script.length() - 1));
    assertEquals(clip.toString(), picked.getString("uri"));
    assertEquals("clip.wav", picked.getString("name"));
    assertEquals(10, picked.getLong("size"));
    assertEquals("audio/x-wav", picked.getString("mime"));
    assertEquals(true, picked.getBoolean("persisted"));

    // Range bounds are inclusive: bytes=2-5 of the ten digits is the four bytes "2345", and
    // bytes=10- starts past the last index 9, so it gets 416.
    WebResourceResponse part = load(activity, clip, "bytes=2-5");
    assertEquals(206, part.getStatusCode());
    assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));
    assertEquals("2345", body(part));
    assertEquals(416, load(activity, clip, "bytes=10-").getStatusCode());
    WebResourceResponse whole = load(activity, clip, null);
    assertEquals(200, whole.getStatusCode());
    assertEquals("0123456789", body(whole));
    assertEquals("ok", tk.mediaStatus(clip.toString()));
    assertEquals("denied", tk.mediaStatus(Documents.uri("other.wav").toString()));

    tk.pickMedia("video");
    // A cancelled pick returns no data intent, so null is passed here.
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("window.__tkPicked&&window.__tkPicked({\"error\":\"cancelled\"})", Pages.lastScript(activity));
  }
}
