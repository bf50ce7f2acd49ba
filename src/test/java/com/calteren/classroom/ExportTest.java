/*
 * Robolectric test of the export path. saveFile opens the create-document picker with a sanitised
 * title and starts PickerKeepAlive. The answer is then fed back, and the __tkSaved script is
 * parsed to check the uri or the error. The written bytes are read through the stub Documents
 * provider.
 */
package com.calteren.classroom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import stubs.Documents;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  /**
   * Answers the pending picker request with the given result and intent, then cuts the JSON
   * argument out of the last script run on the page.
   */
  private static JSONObject saved(MainActivity activity, Intent answer, int result) throws Exception {
    ShadowActivity screen = shadowOf(activity);
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, result, answer);
    String script = Pages.lastScript(activity);
    assertTrue(script.startsWith("window.__tkSaved&&window.__tkSaved({"));
    return new JSONObject(script.substring(script.indexOf("({") + 1, script.length() - 1));
  }

  @Test
  public void textIsSavedUnderASafeNameOrReportedCancelledOrUnwritable() throws Exception {
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    MainActivity activity = Pages.start().get();
    MainActivity.Tk tk = Pages.tk(activity);
    // Non-ASCII text checks that the bytes are written as UTF-8.
    String text = "{\"grade\":\"ب+\"}";
    // Separators and reserved characters are dropped, leaving "ab.json".
    tk.saveFile("..\\notes/a<b>.json", text);
    ShadowApplication app = shadowOf(activity.getApplication());
    assertEquals(PickerKeepAlive.class.getName(), app.getNextStartedService().getComponent().getClassName());
    Intent create = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertTrue(create.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("application/octet-stream", create.getType());
    assertEquals("ab.json", create.getStringExtra(Intent.EXTRA_TITLE));

    Uri chosen = Documents.uri("ab.json");
    assertEquals(chosen.toString(), saved(activity, new Intent().setData(chosen), Activity.RESULT_OK).getString("uri"));
    // The keep-alive service stops once the answer arrives.
    assertEquals(PickerKeepAlive.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    assertEquals(text, new String(Files.readAllBytes(Documents.file(activity, chosen).toPath()), UTF_8));

    tk.saveFile("b.json", text);
    // A null answer intent reports cancelled.
    assertEquals("cancelled", saved(activity, null, Activity.RESULT_CANCELED).getString("error"));
    tk.saveFile("c.json", text);
    // No provider is registered for this authority, so opening it fails and the save reports
    // unwritable.
    Intent nobody = new Intent().setData(Uri.parse("content://nobody/c.json"));
    assertEquals("unwritable", saved(activity, nobody, Activity.RESULT_OK).getString("error"));
  }
}
