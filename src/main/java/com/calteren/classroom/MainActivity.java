/*
 * Runs the whole app as one page in a WebView and gives that page native services through the Tk
 * object, which scripts see as window.Tk. Bridge methods run on the WebView's own background
 * thread, so work that needs the UI thread is handed over: page() posts script evaluation to the
 * view, and pick() starts pickers through runOnUiThread. Answers that arrive later come from
 * pickers in onActivityResult or from the permission dialog. Each is passed to a window.__tk* hook
 * guarded with &&, so a page without that hook ignores it. Lifecycle callbacks start and stop
 * TrustedTime, set the ActivityAlerts foreground flag and close the LocalSync server.
 */
package com.calteren.classroom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.OutputStream;

import org.json.JSONObject;

/**
 * The app's one screen: the page in a WebView, driven through the "Tk" bridge. Answers that come
 * later reach the page through its window.__tk* hooks.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that tell the two picker answers apart in onActivityResult; an answer with any
     * other code is ignored there.
     */
    private static final int PICK_MEDIA = 7301, SAVE_FILE = 7302;

    WebView web;
    /**
     * Built around the WebView in onCreate and stopped in onDestroy; every sync* bridge method
     * forwards to this one instance.
     */
    private LocalSync sync;
    /** The text that waits for the create-document picker's answer. */
    private String saveText = "";

    /**
     * The client and the Tk interface are installed before loadUrl because an interface added to a
     * WebView becomes visible to scripts only from the next page load.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TrustedTime.init(this);
        web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request) {
                // The picked media's content:// uris are served from here, with byte ranges.
                if (!"content".equals(request.getUrl().getScheme())) return null;
                return MealMedia.serve(MainActivity.this, request.getUrl().toString(),
                        request.getRequestHeaders());
            }
        });
        web.addJavascriptInterface(new Tk(), "Tk");
        sync = new LocalSync(web);
        // From API 33 back can arrive through the dispatcher; this callback and onBackPressed both
        // call back(), so page history is walked the same way on either route.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiCompat.backDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                        @Override public void onBackInvoked() { back(); }
                    });
        }
        web.loadUrl("file:///android_asset/index.html");
    }

    /** Back within the page's history; leaves the app when there is none. */
    private void back() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    @Override public void onBackPressed() { back(); }

    /**
     * TrustedTime runs between onStart and onStop, so it is active only while the screen is
     * visible; init in onCreate always precedes the first start.
     */
    @Override protected void onStart() {
        super.onStart();
        TrustedTime.start();
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is true only between onResume and onPause; while it is set, an "open" alert
        // posts nothing and starts nothing, and once cleared the alert is posted and this activity
        // is started.
        ActivityAlerts.foreground = true;
    }

    @Override protected void onPause() {
        ActivityAlerts.foreground = false;
        super.onPause();
    }

    @Override protected void onStop() {
        TrustedTime.stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Closes the sync server's port; after destroy a connection to it is refused.
        sync.stop();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the code askNotifications asks with is handled. The granted results are not read;
        // the hook instead receives a fresh ActivityAlerts.status(), spliced into the script as
        // is.
        if (code == 7202) page("window.__tkAlerts&&window.__tkAlerts(" + ActivityAlerts.status(this) + ")");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // Both branches stop the keep-alive service that pick() started, whatever the result code.
        if (code == PICK_MEDIA) {
            PickerKeepAlive.stop(this);
            // The value from onPicked is written into the script unquoted, so it has to be a
            // JavaScript expression such as a JSON object.
            page("window.__tkPicked&&window.__tkPicked(" + MealMedia.onPicked(this, data) + ")");
        } else if (code == SAVE_FILE) {
            PickerKeepAlive.stop(this);
            page("window.__tkSaved&&window.__tkSaved(" + save(data) + ")");
        }
    }

    /** Writes the waiting text as UTF-8 to the chosen document: {"uri":...} or {"error":...}. */
    private String save(Intent data) {
        // A missing answer intent or uri counts as cancelled; the result code is not consulted.
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) return "{\"error\":\"cancelled\"}";
        // Any failure to open or write, including a uri whose provider does not exist, ends in
        // "unwritable"; try-with-resources closes the stream on both paths.
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            out.write(saveText.getBytes("UTF-8"));
        } catch (Exception e) {
            return "{\"error\":\"unwritable\"}";
        }
        // JSONObject.quote escapes the uri, so the reply stays valid JSON when pasted into the
        // script.
        return "{\"uri\":" + JSONObject.quote(uri.toString()) + "}";
    }

    /**
     * Callers run on the bridge thread or in lifecycle callbacks, while WebView calls belong on
     * its UI thread, so evaluation is posted; the script's return value is discarded.
     */
    private void page(final String script) {
        web.post(new Runnable() {
            @Override public void run() {
                web.evaluateJavascript(script, null);
            }
        });
    }

    /** Keeps the process while a system picker covers the page; its answer comes to onActivityResult. */
    private void pick(final Intent intent, final int code) {
        // Started before the picker opens and stopped in onActivityResult for either code, so each
        // pick() is paired with one stop.
        PickerKeepAlive.start(this);
        runOnUiThread(new Runnable() {
            @Override public void run() { startActivityForResult(intent, code); }
        });
    }

    /** The version of the WebView package, "" when unknown. */
    private static String webViewVersion() {
        // getCurrentWebViewPackage exists only from API 26; older systems, a null package or a
        // null versionName all give "".
        PackageInfo webView = Build.VERSION.SDK_INT >= 26 ? WebView.getCurrentWebViewPackage() : null;
        return webView == null || webView.versionName == null ? "" : webView.versionName;
    }

    /** The page's bridge. */
    final class Tk {
        /**
         * The queue is newline-separated rows of six tab-separated fields. With trusted true,
         * alarms run on the elapsed-time counter and alarmMode reports "elapsed". An empty queue
         * clears both notifications and alarms.
         */
        @JavascriptInterface public void syncAlerts(String queue, boolean trusted, boolean allowDrop) {
            ActivityAlerts.sync(MainActivity.this, queue, trusted, allowDrop);
        }

        @JavascriptInterface public String alertStatus() { return ActivityAlerts.status(MainActivity.this); }

        @JavascriptInterface public String alarmMode() { return ActivityAlerts.alarmMode(MainActivity.this); }

        @JavascriptInterface public void askNotifications() { ActivityAlerts.askPermission(MainActivity.this); }

        @JavascriptInterface public String timeStatus() { return TrustedTime.status(); }

        @JavascriptInterface public double trustedNow() { return TrustedTime.nowUtc(); }

        @JavascriptInterface public void clockCheck() { ClockDiag.run(MainActivity.this, webViewVersion()); }

        @JavascriptInterface public String clockResult() { return ClockDiag.result(); }

        @JavascriptInterface public String updateInfo() { return AppUpdate.info(MainActivity.this); }

        @JavascriptInterface public void updateCheck() { AppUpdate.check(MainActivity.this); }

        @JavascriptInterface public void updateDownload() { AppUpdate.download(MainActivity.this); }

        @JavascriptInterface public void updateInstall() { AppUpdate.install(MainActivity.this); }

        @JavascriptInterface public String syncAddresses() { return LocalSync.addresses(); }

        @JavascriptInterface public boolean syncStart(int port) { return sync.start(port); }

        @JavascriptInterface public void syncStop() { sync.stop(); }

        @JavascriptInterface public void syncReply(String id, int status, String body) {
            sync.reply(id, status, body);
        }

        /**
         * cb is handed back untouched, with the peer's status and body, to window.__tkSyncSent
         * once the peer answers.
         */
        @JavascriptInterface public void syncSend(String host, int port, String body, String cb) {
            sync.send(host, port, body, cb);
        }

        /**
         * The answer comes back in onActivityResult and reaches the page through
         * window.__tkPicked.
         */
        @JavascriptInterface public void pickMedia(String kind) { pick(MealMedia.pickIntent(kind), PICK_MEDIA); }

        @JavascriptInterface public String mediaStatus(String uri) { return MealMedia.status(MainActivity.this, uri); }

        /**
         * Only one save can wait: the text is stored before the picker opens, and a second call
         * before the answer replaces it. The title passes through FileNames.safe, so
         * "..\\notes/a<b>.json" is offered as "ab.json".
         */
        @JavascriptInterface public void saveFile(String name, String text) {
            saveText = text;
            pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, FileNames.safe(name)), SAVE_FILE);
        }
    }
}
