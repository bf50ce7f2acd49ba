/*
 * Gives the updater its HTTPS transfers. open builds a connection, runs the request and checks
 * that the final URL is still https and the status is 200, handing the connection back to the
 * caller to read and disconnect. text reads a size-capped body into a string; download streams to
 * a partial file while hashing, then renames it onto the target only if the byte count matches
 * exactly. Failures are mapped to UpdateRules.Bad with a short reason code, and an optional shared
 * socketFactory applies to every connection.
 */
package com.calteren.classroom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/** The updater's HTTPS access: small text bodies and hashed file downloads. */
final class UpdateNet {
  private UpdateNet() {}

  /** Socket factory used for every connection when set; null uses the default. */
  static volatile SSLSocketFactory socketFactory;

  /**
   * Connect and per-read timeouts in ms; a slow but steady download is not cut off by READ_MS.
   */
  private static final int CONNECT_MS = 10000, READ_MS = 20000;

  /**
   * Called with the running total of bytes received so far, not the size of each chunk.
   */
  interface Progress { void at(long bytes); }

  private static HttpsURLConnection open(String url) throws UpdateRules.Bad, IOException {
    URL u = new URL(url);
    // Any other scheme is refused before a connection is opened.
    if (!"https".equals(u.getProtocol())) throw new UpdateRules.Bad("https");
    HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
    if (socketFactory != null) c.setSSLSocketFactory(socketFactory);
    c.setConnectTimeout(CONNECT_MS);
    c.setReadTimeout(READ_MS);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("Accept-Encoding", "identity"); // the byte counter must be the byte count
    c.setUseCaches(false);
    try {
      // getResponseCode sends the request and follows any redirects, so getURL afterwards gives
      // the final location.
      int code = c.getResponseCode();
      String finalScheme = c.getURL().getProtocol();
      if (!"https".equals(finalScheme)) {
        // A redirect that ended on plain http is refused.
        c.disconnect();
        throw new UpdateRules.Bad("https");
      }
      // Only 200 passes; any other status, partial content included, is refused.
      if (code != 200) { c.disconnect(); throw new UpdateRules.Bad("http"); }
    } catch (SSLException e) {
      c.disconnect();
      throw new UpdateRules.Bad("tls");
    }
    // The open connection belongs to the caller, who must disconnect it.
    return c;
  }

  /** A small text body, capped at maxBytes. */
  static String text(String url, int maxBytes) throws UpdateRules.Bad {
    HttpsURLConnection c = null;
    try {
      c = open(url);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
          // Checked before the write, so a body of exactly maxBytes passes: with a 10000 cap, 8192
          // bytes held and 2000 more read gives 10192 and throws.
          if (out.size() + n > maxBytes) throw new UpdateRules.Bad("manifest");
          out.write(buf, 0, n);
        }
      }
      // The body is decoded as UTF-8 whatever charset the server declares.
      return out.toString("UTF-8");
    } catch (SSLException e) {
      throw new UpdateRules.Bad("tls");
    } catch (IOException e) {
      throw new UpdateRules.Bad("network");
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Stream the file to {@code partial} (deleted on any failure) while hashing; rename onto
   *  {@code target} only after the byte count matches, returning the SHA-256 hex digest. */
  static String download(String url, File partial, File target, long expectedSize,
                         Progress progress) throws UpdateRules.Bad {
    HttpsURLConnection c = null;
    // Set only after the rename succeeds; the finally block uses it to decide whether to delete
    // partial.
    boolean ok = false;
    try {
      c = open(url);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try (InputStream in = c.getInputStream();
           OutputStream out = new FileOutputStream(partial)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0;) {
          total += n;
          // Stops as soon as the total passes the expected size, before that chunk is hashed or
          // written.
          if (total > expectedSize) throw new UpdateRules.Bad("size");
          digest.update(buf, 0, n);
          out.write(buf, 0, n);
          if (progress != null) progress.at(total);
        }
      }
      // A body shorter than expected leaves a partial file, which the finally block deletes.
      if (total != expectedSize) throw new UpdateRules.Bad("interrupted");
      // The old target is deleted first, so an existing file does not block renameTo.
      target.delete();
      if (!partial.renameTo(target)) throw new UpdateRules.Bad("storage");
      ok = true;
      // The digest covers exactly the bytes written to the file, for the caller to compare.
      return hex(digest.digest());
    } catch (SSLException e) {
      throw new UpdateRules.Bad("tls");
    } catch (IOException e) {
      throw new UpdateRules.Bad("interrupted");
    } catch (GeneralSecurityException e) {
      // Raised when no SHA-256 MessageDigest is available.
      throw new UpdateRules.Bad("storage");
    } finally {
      if (c != null) c.disconnect();
      if (!ok) partial.delete();
    }
  }

  /** SHA-256 of an existing file, hex-lowercase. */
  static String sha256(File f) throws IOException, GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      // Reads to end of file; unlike download, no size limit is applied.
      for (int n; (n = in.read(buf)) > 0;) digest.update(buf, 0, n);
    }
    return hex(digest.digest());
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // Masking with 0xff avoids the sign of negative bytes, and %02x pads, so 0x0a becomes "0a" and
    // each byte gives two characters.
    for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
