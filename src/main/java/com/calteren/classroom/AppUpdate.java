/*
 * Runs an in-app update in three background steps that share static state. check() reads a JSON
 * manifest whose URL comes from app metadata and picks the entry for the installed build's
 * channel. UpdateRules decides whether to offer it, and the result is kept in release. download()
 * fetches that release and checks its SHA-256, its signing certificates and its version against
 * the installed app. install() verifies the file again and hands it to the system installer. Each
 * step reports progress by replacing the state snapshot that info() returns, so check must succeed
 * before download, and download before install.
 */
package com.calteren.classroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdate {
  /**
   * 1 << 16 is 65536 bytes, the most manifest text UpdateNet.text is allowed to read.
   */
  private static final int MAX_MANIFEST = 1 << 16;
  static final String MIME = "application/vnd.android.package-archive";
  /**
   * Always replaced with a whole new object by set(), never edited in place, so a reader gets
   * either the old snapshot or the new one.
   */
  private static volatile JSONObject state = new JSONObject();
  /**
   * Non-null only after a check decided UPDATE; download and install copy it into a local first,
   * so a later check clearing it does not disturb a running task.
   */
  private static volatile UpdateRules.Release release;
  private static volatile boolean busy;

  private AppUpdate() {}

  /**
   * Fields are read as key/value pairs, and a trailing odd element is ignored. For example,
   * set("error", "error", "sha256") gives {"step":"error","error":"sha256"}, plus the release
   * fields when a release is pending. A non-String key throws inside the try, and state then keeps
   * its previous value.
   */
  private static void set(String step, Object... fields) {
    try {
      JSONObject next = new JSONObject().put("step", step);
      UpdateRules.Release pending = release;
      if (pending != null) {
        next.put("versionName", pending.versionName).put("versionCode", pending.versionCode)
            .put("notes", pending.notes).put("size", pending.size);
      }
      for (int index = 0; index + 1 < fields.length; index += 2) {
        next.put((String) fields[index], fields[index + 1]);
      }
      state = next;
    } catch (Exception ignored) {}
  }

  static File dir(Context context) {
    return new File(context.getFilesDir(), "updates");
  }

  static File apk(Context context) {
    return new File(dir(context), "update.apk");
  }

  /**
   * Deletes every entry in the updates folder, including partial and finished downloads; the
   * result is null when the folder does not exist.
   */
  private static void clean(Context context) {
    File[] files = dir(context).listFiles();
    if (files == null) return;
    for (File file : files) file.delete();
  }

  /**
   * Returns "" when the metadata bundle or key is missing, because the NPE is caught; callers
   * treat "" as not configured.
   */
  private static String address(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      String value = info.metaData.getString("calteren.updateManifest");
      return value == null ? "" : value.trim();
    } catch (Exception ignored) {
      return "";
    }
  }

  private static long code(PackageInfo info) {
    // getLongVersionCode exists from API 28 and also carries the major version bits; older levels
    // only have the int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Hashes each signing certificate with SHA-256 into a hex set, so certificate order and
   * duplicates do not affect comparisons; null gives an empty set.
   */
  private static Set<String> certs(Signature[] signatures) throws Exception {
    Set<String> result = new HashSet<>();
    if (signatures == null) return result;
    for (Signature signature : signatures) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      result.add(UpdateNet.hex(digest.digest(signature.toByteArray())));
    }
    return result;
  }

  private static PackageInfo installed(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_SIGNATURES);
  }

  private static boolean fromPlay(Context context) {
    try {
      String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      return "com.android.vending".equals(source);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Works on a copy of state and fills in a default step when no task has run yet. It then adds
   * the installed version, channel and installer flag, and any failure returns a fixed storage
   * error.
   */
  static String info(Context context) {
    try {
      JSONObject value = new JSONObject(state.toString());
      if (!value.has("step")) {
        value.put("step", address(context).isEmpty() ? "not_configured" : "idle");
      }
      PackageInfo info = installed(context);
      return value.put("code", code(info)).put("name", info.versionName)
          .put("channel", UpdateRules.channel(info.versionName))
          .put("play", fromPlay(context)).toString();
    } catch (Exception ignored) {
      return "{\"step\":\"error\",\"error\":\"storage\"}";
    }
  }

  // Older Android releases may lack ISRG Root X1, so it is loaded from resources and trusted explicitly.
  private static void prepareTrust(Context context) throws Exception {
    // Once built, the factory trusts only this one root, because the key store holds no other
    // certificate.
    if (Build.VERSION.SDK_INT > 25 || UpdateNet.socketFactory != null) return;
    Certificate certificate;
    try (InputStream input = context.getResources().openRawResource(R.raw.isrg_root_x1)) {
      certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
    }
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    store.setCertificateEntry("isrg-root-x1", certificate);
    TrustManagerFactory factory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, factory.getTrustManagers(), null);
    UpdateNet.socketFactory = tls.getSocketFactory();
  }

  /**
   * busy is checked and set on the caller's thread and cleared only in each task's finally, so a
   * task that skips that reset would block every later step.
   */
  private static void work(Runnable task) {
    if (busy) return;
    busy = true;
    Thread thread = new Thread(task, "calteren-update");
    thread.setDaemon(true);
    thread.start();
  }

  private static boolean online(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
    return active != null && active.isConnected();
  }

  /**
   * Missing text fields read as "" and missing numbers as -1; a null object yields null, which
   * parse receives as is.
   */
  private static UpdateRules.Fields fields(final JSONObject object) {
    if (object == null) return null;
    return new UpdateRules.Fields() {
      public String text(String name) {
        return object.optString(name, "");
      }

      public long number(String name) {
        return object.optLong(name, -1);
      }
    };
  }

  static void check(Context context) {
    final Context appContext = context.getApplicationContext();
    work(new Runnable() {
      public void run() {
        try {
          // Cleared first so that a check that fails or finds nothing leaves nothing for download
          // or install to use.
          release = null;
          String location = address(appContext);
          if (location.isEmpty()) { set("not_configured"); return; }
          if (!online(appContext)) { set("offline"); return; }
          set("checking");
          prepareTrust(appContext);
          // Removes files from an earlier download before a new release can be chosen.
          clean(appContext);
          PackageInfo info = installed(appContext);
          String channel = UpdateRules.channel(info.versionName);
          JSONObject manifest;
          try {
            // A reply that is not JSON becomes the manifest error; network exceptions fall through
            // to the generic storage error.
            manifest = new JSONObject(UpdateNet.text(location, MAX_MANIFEST));
          } catch (JSONException ignored) {
            throw new UpdateRules.Bad("manifest");
          }
          JSONObject channels = manifest.optJSONObject("channels");
          // A missing channels object or channel entry both pass null to parse.
          JSONObject selected = channels == null ? null : channels.optJSONObject(channel);
          UpdateRules.Release parsed = UpdateRules.parse(fields(manifest), fields(selected), channel);
          UpdateRules.Decision decision = UpdateRules.decide(code(info), parsed, Build.VERSION.SDK_INT);
          if (decision == UpdateRules.Decision.UPDATE) {
            release = parsed;
            set("available");
          } else {
            set(decision == UpdateRules.Decision.CURRENT ? "current" : "incompatible");
          }
        } catch (UpdateRules.Bad error) {
          set("error", "error", error.code);
        } catch (Exception ignored) {
          set("error", "error", "storage");
        } finally {
          busy = false;
        }
      }
    });
  }

  /**
   * Returns null when the platform cannot parse the archive. minSdk is only read on API 24 and
   * later, where the field exists; otherwise it keeps its default.
   */
  private static UpdateRules.Apk read(Context context, File file) throws Exception {
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
        file.getPath(), PackageManager.GET_SIGNATURES);
    if (info == null) return null;
    UpdateRules.Apk output = new UpdateRules.Apk();
    output.packageName = info.packageName;
    output.versionName = info.versionName;
    output.versionCode = code(info);
    if (info.applicationInfo != null) {
      output.targetSdk = info.applicationInfo.targetSdkVersion;
      if (Build.VERSION.SDK_INT >= 24) output.minSdk = info.applicationInfo.minSdkVersion;
    }
    output.certs = certs(info.signatures);
    return output;
  }

  private static void verify(Context context, File file, UpdateRules.Release release)
      throws Exception {
    // Compares the archive against the installed app's version code and signing certificates, not
    // just against the manifest.
    PackageInfo current = installed(context);
    UpdateRules.checkApk(release, read(context, file), UpdateNet.sha256(file), file.length(),
        code(current), certs(current.signatures), Build.VERSION.SDK_INT);
  }

  static void download(Context context) {
    final Context appContext = context.getApplicationContext();
    final UpdateRules.Release target = release;
    if (target == null) return;
    work(new Runnable() {
      public void run() {
        File partial = null;
        try {
          if (!online(appContext)) { set("offline"); return; }
          prepareTrust(appContext);
          File folder = dir(appContext);
          if (!folder.isDirectory() && !folder.mkdirs()) throw new UpdateRules.Bad("storage");
          // Needs twice the declared size free; for example, a 40 MB release requires 80 MB
          // usable.
          if (folder.getUsableSpace() < target.size * 2) throw new UpdateRules.Bad("space");
          partial = new File(folder, "update.part");
          set("downloading", "done", 0);
          // A one-element array, because the anonymous callback cannot assign a captured local.
          // Progress is published every 1 << 18 = 262144 bytes: at 300000 bytes done it reports,
          // then waits until 562144.
          final long[] shown = {0};
          String digest = UpdateNet.download(target.url, partial, apk(appContext), target.size,
              new UpdateNet.Progress() {
                public void at(long done) {
                  if (done - shown[0] >= 1 << 18) {
                    shown[0] = done;
                    set("downloading", "done", done);
                  }
                }
              });
          set("verifying");
          // The hash returned by the download is checked before any package parsing.
          if (!target.sha256.equals(digest)) throw new UpdateRules.Bad("sha256");
          verify(appContext, apk(appContext), target);
          set("ready");
        } catch (UpdateRules.Bad error) {
          // Any failure deletes both the partial and the finished file, so install cannot pick up
          // an unverified APK.
          clean(appContext);
          set("error", "error", error.code);
        } catch (Exception ignored) {
          clean(appContext);
          set("error", "error", "storage");
        } finally {
          busy = false;
        }
      }
    });
  }

  static void install(final Activity activity) {
    final UpdateRules.Release target = release;
    // Returns silently when nothing is pending or another step is running.
    if (target == null || busy) return;
    // Before API 26 there is no per-app install permission, and canRequestPackageInstalls does not
    // exist there.
    boolean allowed = Build.VERSION.SDK_INT < 26
        || activity.getPackageManager().canRequestPackageInstalls();
    if (UpdateRules.needsInstallPermission(Build.VERSION.SDK_INT, allowed)) {
      set("permission");
      // Only opens the settings screen; install has to be called again after the user grants
      // access.
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
      return;
    }
    work(new Runnable() {
      public void run() {
        try {
          File file = apk(activity);
          // The file on disk is verified again because it may have changed since the download
          // finished.
          verify(activity, file, target);
          Uri uri;
          // The content URI points at the provider registered under the package name plus
          // ".update". File URIs only work if the folder is executable and the file readable by
          // other apps.
          if ("content".equals(UpdateRules.installScheme(Build.VERSION.SDK_INT))) {
            uri = Uri.parse("content://" + activity.getPackageName() + ".update/update.apk");
          } else if (dir(activity).setExecutable(true, false) && file.setReadable(true, false)) {
            uri = Uri.fromFile(file);
          } else {
            throw new UpdateRules.Bad("storage");
          }
          final Intent intent = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, MIME)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The installer is started on the UI thread, and "installing" is set only if
          // startActivity did not throw.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              try {
                activity.startActivity(intent);
                set("installing");
              } catch (Exception ignored) {
                set("error", "error", "installer");
              }
            }
          });
        } catch (UpdateRules.Bad error) {
          set("error", "error", error.code);
        } catch (Exception ignored) {
          set("error", "error", "storage");
        } finally {
          // Cleared as soon as the installer has been started; the system install may still be
          // running.
          busy = false;
        }
      }
    });
  }
}
