/*
 * Robolectric end-to-end run of the update flow as the page drives it. A local HTTPS stub serves
 * update.json and the apk. The package manager is primed so the installed app and the downloaded
 * archive share one signer, and the archive reports the manifest's version and SDK levels. The
 * bridge then walks idle, available, ready, permission and installing, and the file is read back
 * through UpdateProvider. A final download whose hash disagrees with the manifest is refused.
 */
package com.calteren.classroom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.HttpsFileServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Encoded with UpdateNet.hex, as the manifest's sha256 and certSha256 fields must be for the
   * checks to pass.
   */
  private static String sha256(byte[] bytes) throws Exception {
    return UpdateNet.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /**
   * Polls until the step is the expected one or "error", so a failure ends the wait early;
   * returning the actual step lets the caller's assertion show which it was.
   */
  private static String step(MainActivity.Tk tk, String expected) throws Exception {
    Pages.until(() -> tk.updateInfo().matches(".*\"step\":\"(" + expected + "|error)\".*"));
    return new JSONObject(tk.updateInfo()).getString("step");
  }

  private static void manifest(Path served, String release) throws Exception {
    // A schema 1 manifest for this package, with the release under the "modern" channel.
    Files.write(served.resolve("update.json"), ("{\"schema\":1,\"packageId\":\"com.calteren.classroom\","
        + "\"channels\":{\"modern\":{" + release + "}}}").getBytes(UTF_8));
  }

  @Test
  public void checkDownloadVerifyAndInstallFromThePage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    Signature signer = new Signature(new byte[] {1, 2, 3, 4});
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    PackageInfo installed = packages.getInternalMutablePackageInfo(app.getPackageName());
    // The installed app and the archive carry the same signature, whose SHA-256 is the manifest's
    // certSha256.
    installed.signatures = new Signature[] {signer};
    PackageInfo archive = new PackageInfo();
    archive.packageName = app.getPackageName();
    archive.versionName = "1.1";
    archive.setLongVersionCode(2);
    archive.applicationInfo = new ApplicationInfo();
    archive.applicationInfo.minSdkVersion = 23;
    archive.applicationInfo.targetSdkVersion = 34;
    archive.signatures = new Signature[] {signer};
    // Archive info is registered for the path the download is written to, so the downloaded file
    // reads as version 2 ("1.1") with min and target SDK 23 and 34, matching the manifest.
    packages.setPackageArchiveInfo(AppUpdate.apk(app).getPath(), archive);

    Path served = folder.newFolder("served").toPath();
    byte[] apk = "the next release".getBytes(UTF_8);
    Files.write(served.resolve("calteren-1.1.apk"), apk);
    try (HttpsFileServer server = new HttpsFileServer(served)) {
      // Update traffic accepts the stub server's certificate.
      UpdateNet.socketFactory = server.trustingFactory();
      // The manifest location comes from the app's meta-data.
      installed.applicationInfo.metaData.putString("calteren.updateManifest", server.url("update.json"));
      // The release object is left open at "sha256" so each round can append its own hash.
      String release = "\"versionCode\":2,\"versionName\":\"1.1\",\"sizeBytes\":" + apk.length
          + ",\"certSha256\":\"" + sha256(signer.toByteArray()) + "\",\"minSdk\":23,\"targetSdk\":34"
          + ",\"url\":\"" + server.url("calteren-1.1.apk") + "\",\"notes\":\"fixes\",\"sha256\":";
      manifest(served, release + "\"" + sha256(apk) + "\"");

      MainActivity activity = Pages.start().get();
      MainActivity.Tk tk = Pages.tk(activity);
      assertEquals("idle", new JSONObject(tk.updateInfo()).getString("step"));
      tk.updateCheck();
      assertEquals("available", step(tk, "available"));
      JSONObject info = new JSONObject(tk.updateInfo());
      assertEquals(2, info.getLong("versionCode"));
      assertEquals("1.1", info.getString("versionName"));
      assertEquals("fixes", info.getString("notes"));
      assertEquals(apk.length, info.getLong("size"));
      assertEquals(1, info.getLong("code"));

      tk.updateDownload();
      assertEquals("ready", step(tk, "ready"));
      assertArrayEquals(apk, Files.readAllBytes(AppUpdate.apk(app).toPath()));

      tk.updateInstall();
      // Without install permission the step stops at permission and the unknown-sources settings
      // for this package open; once that is allowed, a second install proceeds.
      assertEquals("permission", step(tk, "permission"));
      Intent settings = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:com.calteren.classroom", settings.getDataString());
      packages.setCanRequestPackageInstalls(true);
      tk.updateInstall();
      assertEquals("installing", step(tk, "installing"));
      // The installer is offered the provider's content uri with a read grant, not a file path;
      // type and bytes are then checked through the resolver.
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("content://com.calteren.classroom.update/update.apk", view.getDataString());
      assertEquals(AppUpdate.MIME, view.getType());
      assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      assertEquals(AppUpdate.MIME, activity.getContentResolver().getType(view.getData()));
      try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
        assertArrayEquals(apk, in.readAllBytes());
      }

      // A served file that differs from the manifest's hash is refused and removed.
      manifest(served, release + "\"" + sha256(new byte[1]) + "\"");
      tk.updateCheck();
      assertEquals("available", step(tk, "available"));
      tk.updateDownload();
      Pages.until(() -> tk.updateInfo().contains("\"step\":\"error\""));
      assertEquals("sha256", new JSONObject(tk.updateInfo()).getString("error"));
      assertEquals(0, AppUpdate.dir(app).list().length);
    }
  }
}
