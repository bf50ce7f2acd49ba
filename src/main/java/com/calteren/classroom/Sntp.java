package com.calteren.classroom;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

/** Bare-bones SNTP client: one UDP round trip, no background daemon. */
final class Sntp {
  private Sntp() {}

  /**
   * An SNTP packet without extensions is 48 bytes: a header followed by four 8-byte timestamps.
   */
  static final int PACKET = 48;
  /** Longest round trip accepted; earliest plausible UTC answer. */
  static final long MAX_ROUND_TRIP_MS = 3000, MIN_UTC_MS = 1767225600000L;
  /** Largest root distance (half the root delay plus the root dispersion) that is trusted. */
  private static final long MAX_SYNC_DISTANCE_MS = 1000;
  /** Bound on the time between the server's receive and transmit stamps. */
  private static final long MAX_SERVER_HOLD_MS = 5000;
  /**
   * Seconds between the NTP and Unix epochs; ERA_S is 2^32 s, the span of one NTP era.
   */
  private static final long NTP_TO_UNIX_S = 2208988800L, ERA_S = 0x100000000L;

  static final class Invalid extends Exception { Invalid(String m) { super(m); } }

  /** Mode 3, version 4: a client request. The nonce rides in the transmit-stamp field,
   *  which servers echo back as the origin stamp. */
  static byte[] request(byte[] nonce) {
    byte[] pkt = new byte[PACKET];
    // LI 0 in bits 7-6, version 4 in bits 5-3, mode 3 in bits 2-0: (4 << 3) | 3 = 0x23.
    pkt[0] = (4 << 3) | 3;
    // The nonce must hold at least 8 bytes; they fill the transmit stamp at offset 40.
    System.arraycopy(nonce, 0, pkt, 40, 8);
    return pkt;
  }

  /**
   * Big-endian unsigned read, widened to long so a set top bit is not sign-extended.
   */
  private static long u32(byte[] b, int o) {
    return ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xffL) << 16)
         | ((b[o + 2] & 0xffL) << 8) | (b[o + 3] & 0xffL);
  }

  /**
   * An all-zero timestamp means the server never filled the field.
   */
  private static boolean zero(byte[] b, int o) {
    for (int i = 0; i < 8; i++) if (b[o + i] != 0) return false;
    return true;
  }

  /** NTP timestamp to epoch ms; seconds below 2^31 are taken as the next era. */
  private static long millis(byte[] b, int o) {
    long seconds = u32(b, o);
    // Example: 0x00000010 is read as 2^32 + 16 seconds, in the following era.
    if (seconds < 0x80000000L) seconds += ERA_S;
    // The fraction is in units of 2^-32 s: 0x80000000 * 1000 >> 32 = 500 ms.
    return (seconds - NTP_TO_UNIX_S) * 1000L + (u32(b, o + 4) * 1000L >> 32);
  }

  static final class Sample {
    final long utcMs, atMono, roundTripMs;
    Sample(long utcMs, long atMono, long roundTripMs) {
      this.utcMs = utcMs;
      this.atMono = atMono;
      this.roundTripMs = roundTripMs;
    }
  }

  /** Validate an answer and estimate the UTC moment at receipt. Pure: the monotonic
   *  send and arrival times are arguments. */
  static Sample parse(byte[] p, int len, byte[] nonce, long sentMono, long recvMono) throws Invalid {
    if (len < PACKET) throw new Invalid("short packet");
    // Fields of the first byte: LI in bits 7-6, version in bits 5-3, mode in bits 2-0.
    int li = (p[0] >> 6) & 3, version = (p[0] >> 3) & 7, mode = p[0] & 7, stratum = p[1] & 0xff;
    // Only mode 4 (server) answers are accepted.
    if (mode != 4) throw new Invalid("mode " + mode);
    if (version != 3 && version != 4) throw new Invalid("version " + version);
    if (li == 3) throw new Invalid("server not synchronized");
    // Stratum 0 is a kiss-o'-death or unspecified answer; 16 and above means unsynchronized.
    if (stratum < 1 || stratum > 15) throw new Invalid("stratum " + stratum);
    // The origin stamp at offset 24 must echo the nonce sent in the request.
    for (int i = 0; i < 8; i++)
      if (p[24 + i] != nonce[i]) throw new Invalid("not an answer to this request");
    if (zero(p, 32) || zero(p, 40)) throw new Invalid("empty timestamp");
    // Root delay and dispersion are 16.16 fixed-point seconds: 0x00010000 gives 1000 ms.
    long rootDelay = (u32(p, 4) * 1000L) >> 16;
    long rootDisp = (u32(p, 8) * 1000L) >> 16;
    // Example: a delay of 400 ms and a dispersion of 850 ms give 1050 ms, which is rejected.
    if (rootDelay / 2 + rootDisp > MAX_SYNC_DISTANCE_MS)
      throw new Invalid("server too uncertain");
    long t2 = millis(p, 32), t3 = millis(p, 40), hold = t3 - t2;
    if (hold < 0 || hold > MAX_SERVER_HOLD_MS) throw new Invalid("server timestamps out of order");
    // The server's hold time is taken out: sent 0, received 120, hold 20 gives a round trip of
    // 100.
    long roundTrip = Math.max(0, recvMono - sentMono - hold);
    if (recvMono < sentMono || roundTrip > MAX_ROUND_TRIP_MS)
      throw new Invalid("round trip " + roundTrip);
    // Assumes a symmetric path, so the answer is half the round trip old on arrival.
    long utcAtReceipt = t3 + roundTrip / 2;
    if (utcAtReceipt < MIN_UTC_MS) throw new Invalid("implausible time");
    return new Sample(utcAtReceipt, recvMono, roundTrip);
  }

  /** Monotonic clock source (injected so parse() stays pure). */
  interface Mono { long now(); }

  /** One UDP round trip against host:port; timeoutMs bounds the wait for the answer. */
  static Sample query(InetAddress host, int port, int timeoutMs, Mono mono)
      throws IOException, Invalid {
    byte[] nonce = new byte[8];
    // A fresh nonce for every query, so an answer to an earlier request fails the origin check.
    new SecureRandom().nextBytes(nonce);
    try (DatagramSocket s = new DatagramSocket()) {
      // connect() keeps unrelated junk (and injected packets) out of the reply path:
      // anything from another source is never delivered to this socket.
      s.setSoTimeout(timeoutMs);
      s.connect(host, port);
      byte[] req = request(nonce);
      byte[] buf = new byte[128]; // room for an extension field / longer MAC
      DatagramPacket rp = new DatagramPacket(buf, buf.length);
      // The clock is read just before send and just after receive, so socket setup stays out of
      // the round trip.
      long sent = mono.now();
      s.send(new DatagramPacket(req, req.length));
      s.receive(rp);
      long recv = mono.now();
      return parse(buf, rp.getLength(), nonce, sent, recv);
    }
  }
}
