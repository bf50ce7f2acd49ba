/*
 * Runs a small HTTP listener that takes one POST to /sync per connection. It hands the body to
 * JavaScript in the WebView under a fresh id, and blocks that connection's thread until reply()
 * supplies the status and body for the id or 15 seconds pass. The replies and waits maps are the
 * state shared between connection threads and whichever thread calls reply(); seq hands out the
 * ids under the object lock. send() is the outbound half: on its own thread it posts to another
 * host's /sync and passes the status and body back to the page. start() must run before any
 * request can arrive, and stop() closes the socket, which ends the accept loop.
 */
package com.calteren.classroom;

import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Phone-to-phone sync on the local network.
 *
 * A tiny HTTP server accepts "POST /sync" and hands the body to the page,
 * which answers through reply(); send() posts a body to another phone's
 * server and reports the result back to the page.
 */
final class LocalSync {
    private static final String TAG = "TkSync";
    /**
     * Upper bound on an accepted Content-Length: 32 × 1024 × 1024 = 33,554,432 bytes. The whole
     * body is allocated as one array, so this caps the memory one connection can take.
     */
    private static final int MAX_BODY = 32 * 1024 * 1024;

    private final WebView web;
    private ServerSocket server;
    /**
     * Filled by reply() and drained by handle(); each value holds the status as decimal text at
     * index 0 and the body at index 1.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();   // id -> {status, body}
    /**
     * One single-count latch per request id that is still waiting; reply() checks whether a latch
     * is present to decide if anyone will collect the stored result.
     */
    private final Map<String, CountDownLatch> waits = new ConcurrentHashMap<>();
    /**
     * Counter behind the ids "s1", "s2" and so on; it is only incremented inside
     * synchronized(this), so concurrent connections never get the same id.
     */
    private int seq = 0;

    LocalSync(WebView web) {
        this.web = web;
    }

    /** This phone's site-local IPv4 addresses, separated by spaces. */
    static String addresses() {
        StringBuilder out = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        if (out.length() > 0) out.append(' ');
                        out.append(a.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "addresses", e);
        }
        return out.toString();
    }

    /**
     * Returns true without binding again while a socket is already open, even if a different port
     * is asked for. Binding happens on the caller's thread, so a port already in use shows up here
     * as false; accepting runs on the "tk-sync" thread.
     */
    synchronized boolean start(int port) {
        if (server != null) return true;
        try {
            ServerSocket s = new ServerSocket(port);
            server = s;
            new Thread(new Runnable() {
                @Override public void run() { loop(s); }
            }, "tk-sync").start();
            Log.i(TAG, "listening on " + port);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "start failed", e);
            return false;
        }
    }

    /**
     * Closing the socket makes the blocked accept() in loop() throw; since isClosed() is then
     * true, the loop exits without logging. Connections already being handled keep running until
     * they answer or time out.
     */
    synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (Exception ignored) {}
        server = null;
        Log.i(TAG, "stopped");
    }

    /** The page called back with a result; wake the request that is waiting for it. */
    void reply(String id, int status, String body) {
        // The result is stored before the latch is counted down because the woken handler reads
        // replies as soon as await returns. If the id has no latch, because it is unknown or its
        // handler already timed out, the entry is removed again so nothing piles up.
        replies.put(id, new String[] { String.valueOf(status), body });
        CountDownLatch latch = waits.get(id);
        if (latch != null) latch.countDown();
        else replies.remove(id);    // too late: that request has already been answered
    }

    /**
     * Gives every accepted connection its own thread, so one connection waiting on the page never
     * holds up accepting others. An accept error while the socket is still open is logged and the
     * loop tries again.
     */
    private void loop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override public void run() { handle(client); }
                }, "tk-sync-c").start();
            } catch (Exception e) {
                if (!socket.isClosed()) Log.w(TAG, "accept", e);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            // Every blocking read on this connection, for the headers and the body alike, fails
            // after 20 seconds of silence; the exception ends the handler through the catch block.
            socket.setSoTimeout(20000);
            InputStream in = socket.getInputStream();

            // Request line and headers up to the blank line.
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String requestLine = head.split("\r\n", 2)[0];

            // The last Content-Length header wins. A missing header leaves 0, which the size check
            // answers with 413; a non-numeric value throws, and the connection is closed with no
            // reply.
            int length = 0;
            for (String h : lines) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("content-length"))
                    length = Integer.parseInt(h.substring(c + 1).trim());
            }

            // The trailing space in the prefix rejects paths such as /syncx or /sync?x. Anything
            // that is not this exact request line gets 404 once the headers have been read.
            if (!requestLine.startsWith("POST /sync ")) {
                respond(socket, 404, "{\"status\":\"blocked\",\"reason\":\"not found\"}");
                return;
            }
            // Checked before allocating, so a header of 40,000,000 gets a 413 rather than a 40 MB
            // array.
            if (length <= 0 || length > MAX_BODY) {
                respond(socket, 413, "{\"status\":\"blocked\",\"reason\":\"size\"}");
                return;
            }

            byte[] raw = new byte[length];
            int got = 0;
            // read() may return fewer bytes than asked, so this loops until length bytes are in or
            // the stream ends; a 100,000-byte body can arrive in several partial reads.
            while (got < length) {
                int n = in.read(raw, got, length - got);
                if (n < 0) break;
                got += n;
            }
            if (got < length) {
                respond(socket, 400, "{\"status\":\"blocked\",\"reason\":\"incomplete\"}");
                return;
            }
            String body = new String(raw, "UTF-8");

            // Hand it to the page and wait for its answer.
            String id;
            synchronized (this) { id = "s" + (++seq); }
            CountDownLatch latch = new CountDownLatch(1);
            // The latch is registered before the script is posted, so a reply that comes back at
            // once still finds it.
            waits.put(id, latch);

            // Both id and body are quoted as JSON string literals, so the body reaches JavaScript
            // as one string argument whatever it contains. The && guard makes the call a no-op
            // when the page has not defined __tkSyncIn.
            final String script = "window.__tkSyncIn&&window.__tkSyncIn("
                    + JSONObject.quote(id) + "," + JSONObject.quote(body) + ")";
            // evaluateJavascript has to run on the WebView's thread, so the call is posted there
            // while this connection thread goes on to wait.
            web.post(new Runnable() {
                @Override public void run() {
                    web.evaluateJavascript(script, null);
                }
            });

            // The 15-second wait fits inside the 20-second socket timeout. After either outcome
            // the latch and any stored result are removed, so a reply() that arrives late finds no
            // latch and discards its result.
            boolean replied = latch.await(15, TimeUnit.SECONDS);
            waits.remove(id);
            String[] result = replies.remove(id);
            if (!replied || result == null) {
                respond(socket, 503, "{\"status\":\"blocked\","
                        + "\"reason\":\"\u0627\u0644\u0634\u0627\u0634\u0629 \u0644\u0645 \u062a\u0641\u062a\u062d \u0644\u0648\u062d\u0629 \u0627\u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644\"}");
                return;
            }
            // The status the page gave is parsed back from text; a value that is not a number
            // throws, and the socket is closed with no response.
            respond(socket, Integer.parseInt(result[0]), result[1]);
        } catch (Exception e) {
            Log.w(TAG, "handle", e);
        } finally {
            // Each connection gets at most one response and is then closed, which matches the
            // Connection: close header that respond() sends.
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /** Read until the blank line that ends the headers. */
    private static String readHead(InputStream in) throws Exception {
        // Keeps the last four bytes in an int shift register; once "\r\n\r\n" has been read, its
        // value is 0x0D0A0D0A and reading stops, leaving the body unread in the stream. Reading
        // also stops past 16 KiB or at end of stream. ISO-8859-1 maps each byte to one char.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) >= 0) {
            out.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0D0A0D0A) break;
            if (out.size() > 16 * 1024) break;
        }
        return out.toString("ISO-8859-1");
    }

    private static void respond(Socket socket, int code, String body) throws Exception {
        // Content-Length is the UTF-8 byte count, not the string length, so non-ASCII reason text
        // is sized correctly.
        byte[] b = body.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        String head = "HTTP/1.1 " + code + " X\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(b);
        out.flush();
    }

    /**
     * Post a body to another phone's sync server. Runs off the UI thread and
     * reports back through the page.
     */
    void send(final String host, final int port, final String body, final String cb) {
        // Each call gets a new thread, so the network I/O stays off the caller's thread;
        // concurrent sends run independently.
        new Thread(new Runnable() {
            @Override public void run() {
                String out;
                int code = 0;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(
                            "http://" + host + ":" + port + "/sync").openConnection();
                    // The 30-second read timeout is longer than the 15 seconds the receiving side
                    // waits for its page, so a 503 from that wait arrives before this side gives
                    // up.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(30000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] b = body.getBytes("UTF-8");
                    c.setFixedLengthStreamingMode(b.length);
                    OutputStream o = c.getOutputStream();
                    o.write(b);
                    o.close();

                    code = c.getResponseCode();
                    // Codes of 400 and above are read from the error stream, which can be null; in
                    // that case the body stays empty.
                    InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    if (is != null) {
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                        is.close();
                    }
                    out = buf.toString("UTF-8");
                } catch (Exception e) {
                    Log.w(TAG, "send", e);
                    // After any exception, code stays 0 and out holds a fixed JSON "blocked"
                    // reason, so the page can tell a failure to connect (0) from an HTTP error
                    // status.
                    out = "{\"status\":\"blocked\",\"reason\":"
                            + "\"\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629"
                            + " \u0639\u0644\u0649 \u0627\u0644\u0634\u0628\u0643\u0629 \u0627\u0644\u0645\u062d\u0644\u064a\u0629\"}";
                }
                // cb goes back unchanged, so the page can match this result to the send() call
                // that started it.
                final String script = "window.__tkSyncSent&&window.__tkSyncSent("
                        + JSONObject.quote(cb) + "," + code + "," + JSONObject.quote(out) + ")";
                web.post(new Runnable() {
                    @Override public void run() {
                        web.evaluateJavascript(script, null);
                    }
                });
            }
        }, "tk-sync-send").start();
    }
}
