/*
 * Lets the page pick audio, video or image documents through the system document picker, takes a
 * persistable read grant on the pick, and later serves those content uris to the WebView.
 * pickIntent builds the picker request; onPicked handles the result, takes the grant and describes
 * the file as JSON. status and serve refuse any uri without a persisted read grant, so only uris
 * whose grant was kept can be checked or read. For a single byte range, serve opens a stream
 * placed at the start offset and wraps it in Limited, so exactly the promised length is delivered.
 */
package com.calteren.classroom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Picks media files through the system picker, keeps read access to them
 * and serves them to the WebView, with byte-range support.
 */
final class MealMedia {

    private MealMedia() {}

    /** An ACTION_OPEN_DOCUMENT intent for one category of pick. */
    static Intent pickIntent(String kind) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if ("media".equals(kind)) {
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "audio/*", "video/*" });
        } else {
            String mime = "video".equals(kind) ? "video/*"
                    : "image".equals(kind) ? "image/*" : "audio/*";
            i.setType(mime);
        }
        // Read it now and keep the grant for as long as we keep the uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return i;
    }

    /**
     * Takes a persistable read grant on the picked uri and describes it for
     * JavaScript: uri, mime, name, size and persisted, or an error.
     */
    static JSONObject onPicked(Activity act, Intent data) {
        JSONObject out = new JSONObject();
        try {
            Uri uri = data != null ? data.getData() : null;
            // A cancelled pick, or a result without data, returns {"error":"cancelled"} at once
            // and takes no grant.
            if (uri == null) return out.put("error", "cancelled");

            // The result flags are masked down to the read bit; when the picker returned none,
            // read is asked for anyway.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (flags == 0) flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            try {
                act.getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (SecurityException e) {
                // A refused grant does not end the pick: the description is still built with
                // persisted false. status and serve will then answer denied, because granted()
                // finds no persisted permission.
                out.put("persisted", false);
            }

            out.put("uri", uri.toString());
            ContentResolver cr = act.getContentResolver();
            String mime = cr.getType(uri);
            out.put("mime", mime != null ? mime : "");
            // Either column can be null: a null name becomes "", and a null size is left out of
            // the JSON. When there is no cursor or row, the name falls back to the uri's last path
            // segment below.
            Cursor c = cr.query(uri, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        out.put("name", c.isNull(0) ? "" : c.getString(0));
                        if (!c.isNull(1)) out.put("size", c.getLong(1));
                    }
                } finally {
                    c.close();
                }
            }
            if (!out.has("name"))
                out.put("name", uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "");
            // persisted is true only when the catch above did not already set it to false.
            if (!out.has("persisted")) out.put("persisted", true);
        } catch (Exception e) {
            // Any failure after the cancel check adds an error key, but keys that were already put
            // stay in the object.
            try { out.put("error", "unreadable"); } catch (Exception ignored) {}
        }
        return out;
    }

    private static boolean granted(Activity act, Uri uri) {
        // Linear scan of this app's persisted grants, looking for a read grant on this exact uri.
        for (UriPermission p : act.getContentResolver().getPersistedUriPermissions())
            if (p.isReadPermission() && p.getUri().equals(uri)) return true;
        return false;
    }

    /** "ok" | "denied" | "missing" | "error". */
    static String status(Activity act, String uri) {
        try {
            // No persisted grant gives denied without touching the file. A null descriptor or
            // FileNotFoundException gives missing; a SecurityException gives denied even when a
            // grant is recorded.
            Uri u = Uri.parse(uri);
            if (!granted(act, u)) return "denied";
            AssetFileDescriptor fd = act.getContentResolver().openAssetFileDescriptor(u, "r");
            if (fd == null) return "missing";
            fd.close();
            return "ok";
        } catch (SecurityException e) {
            return "denied";
        } catch (FileNotFoundException e) {
            return "missing";
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Serve one of our uris to the WebView.
     *
     * A "Range: bytes=N-M" request gets a 206 with exactly that slice; an
     * unsatisfiable range gets a 416; anything else gets the whole file.
     */
    static WebResourceResponse serve(Activity act, String uri, Map<String, String> reqHeaders) {
        Map<String, String> h = new HashMap<>();
        // These two headers go on every response, errors included, so the page can read the
        // failure status as well.
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        InputStream in = null;
        try {
            Uri u = Uri.parse(uri);
            if (!granted(act, u)) return new WebResourceResponse("text/plain", "utf-8", 403, "Denied", h, null);
            ContentResolver cr = act.getContentResolver();
            String mime = cr.getType(u);
            if (mime == null) mime = "application/octet-stream";
            // QuickTime clips are served as MP4.
            if ("video/quicktime".equals(mime)) mime = "video/mp4";

            // Stays -1 when no descriptor comes back; AssetFileDescriptor.getLength also reports
            // -1 for an unknown length. With total ≤ 0, a range request gets the whole file.
            long total = -1;
            AssetFileDescriptor probe = cr.openAssetFileDescriptor(u, "r");
            if (probe != null) {
                total = probe.getLength();
                probe.close();
            }
            in = cr.openInputStream(u);
            if (in == null) return new WebResourceResponse("text/plain", "utf-8", 404, "Missing", h, null);

            h.put("Accept-Ranges", "bytes");
            String range = null;
            if (reqHeaders != null)
                for (Map.Entry<String, String> e : reqHeaders.entrySet())
                    if ("range".equalsIgnoreCase(e.getKey())) range = e.getValue();

            // Only the bytes= unit with a known, positive total is honoured; everything else goes
            // to the 200 branch.
            if (range != null && total > 0 && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", 2);
                // "bytes=-N" asks for the last N bytes.
                boolean suffix = parts[0].isEmpty() && parts.length > 1 && !parts[1].trim().isEmpty();
                // With total 1000: "bytes=200-" gives 200–999; "bytes=200-5000" clamps the end to
                // 999; "bytes=-300" gives 700–999; "bytes=-5000" starts at 0. A part that is not a
                // number throws and ends in the 500 branch.
                long start = suffix ? Math.max(0, total - Long.parseLong(parts[1].trim()))
                        : parts[0].isEmpty() ? 0 : Long.parseLong(parts[0].trim());
                long end = !suffix && parts.length > 1 && !parts[1].trim().isEmpty()
                        ? Math.min(Long.parseLong(parts[1].trim()), total - 1)
                        : total - 1;
                if (start >= total || start > end) {
                    in.close();
                    h.put("Content-Range", "bytes */" + total);
                    return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", h, null);
                }
                // Seeking the file channel avoids reading through the skipped bytes. When that
                // fails, the stream that is already open is skipped forward instead.
                InputStream seeked = positioned(cr, u, start);
                if (seeked != null) {
                    in.close();
                    in = seeked;
                } else {
                    skipFully(in, start);
                }
                h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                // Content-Length and Limited share the count end − start + 1; for 200–999 that is
                // 800, so the body matches the header.
                h.put("Content-Length", String.valueOf(end - start + 1));
                Log.i("TkMedia", "range " + range + " -> " + start + "-" + end + "/" + total + " " + mime);
                return new WebResourceResponse(mime, null, 206, "Partial Content", h, new Limited(in, end - start + 1));
            }

            Log.i("TkMedia", "full " + total + " " + mime
                    + (range != null ? " (range ignored: " + range + ")" : ""));
            // With no known length, Content-Length is left out and the stream is returned
            // unwrapped.
            if (total > 0) h.put("Content-Length", String.valueOf(total));
            return new WebResourceResponse(mime, null, 200, "OK", h, in);
        } catch (SecurityException e) {
            Log.w("TkMedia", "denied", e);
            return new WebResourceResponse("text/plain", "utf-8", 403, "Denied", h, null);
        } catch (FileNotFoundException e) {
            Log.w("TkMedia", "missing", e);
            return new WebResourceResponse("text/plain", "utf-8", 404, "Missing", h, null);
        } catch (Exception e) {
            Log.w("TkMedia", "serve failed", e);
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            return new WebResourceResponse("text/plain", "utf-8", 500, "Error", h, null);
        }
    }

    /**
     * Skip n bytes, reading a single byte whenever skip() makes no progress;
     * stops early at the end of the stream.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        // When skip() returns 0, one read() tells whether the stream has ended or can move on by
        // one byte. If n = 5 and skip keeps returning 0, five single-byte reads do the work.
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) return;
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Open the uri with its file channel moved to the given offset, or null if that fails. */
    private static InputStream positioned(ContentResolver cr, Uri u, long at) {
        AssetFileDescriptor fd = null;
        try {
            fd = cr.openAssetFileDescriptor(u, "r");
            if (fd == null) return null;
            FileInputStream f = fd.createInputStream();
            // The descriptor's start offset is added because it may describe a section inside a
            // larger file: start offset 4096 and at 200 place the channel at 4296. On failure the
            // descriptor is closed here before null is returned.
            f.getChannel().position(fd.getStartOffset() + at);
            return f;
        } catch (Exception e) {
            // The caller falls back to skipping.
            Log.w("TkMedia", "seek failed, skipping instead", e);
            if (fd != null) try { fd.close(); } catch (IOException ignored) {}
            return null;
        }
    }

    /** A 206 has to deliver what it promised and no more. */
    private static final class Limited extends FilterInputStream {
        /**
         * Bytes still allowed to pass; total keeps the starting count so close() can report how
         * many went out.
         */
        private long left;

        private final long total;

        Limited(InputStream in, long left) { super(in); this.left = left; this.total = left; }

        @Override public long skip(long n) throws IOException {
            // Skips are capped at left too, so the reader cannot skip past the end of the range,
            // and skipped bytes count against it.
            long done = super.skip(Math.min(n, left));
            if (done > 0) left -= done;
            Log.i("TkMedia", "WebView skipped " + done + " of " + n + " bytes");
            return done;
        }

        @Override public int read() throws IOException {
            if (left <= 0) return -1;                       // the base would read past the limit
            int b = super.read();
            if (b >= 0) left--;
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // Caps each read at what is left: len 8192 with 300 left asks for at most 300. The int
            // cast holds because the minimum never exceeds len.
            int cap = (int) Math.min(len, left);
            int n;
            try {
                n = super.read(b, off, cap);
            } catch (IOException e) {
                Log.w("TkMedia", "read failed with " + left + " bytes left", e);
                throw e;
            }
            // A file that ends early is only logged; the -1 is passed through, so the response
            // ends short of its Content-Length.
            if (n > 0) left -= n;
            else if (n < 0 && left > 0)
                Log.w("TkMedia", "file ended " + left + " bytes before the declared length");
            return n;
        }

        @Override public void close() throws IOException {
            // total − left counts the bytes read and skipped before closing.
            Log.i("TkMedia", "reply closed: sent " + (total - left) + " of " + total + " bytes");
            super.close();
        }
    }
}
