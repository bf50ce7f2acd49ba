/*
 * Pure JUnit checks of the clock rules. They cover every reason Sntp.parse refuses an answer and
 * how it builds a sample, and how TrustedClockCore restores state, smooths corrections, confirms
 * large jumps and spaces attempts. They also cover the order in which ClockDiagRules.outcome
 * classifies failures.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import org.junit.Test;
import stubs.SntpServer;

public class ClockRulesTest {
  /**
   * Stands for the request's own stamp; parse accepts only an answer that echoes it in bytes 24 to
   * 31.
   */
  private static final byte[] NONCE = {1, 2, 3, 4, 5, 6, 7, 8};
  private static final long UTC = 1_800_000_000_000L;

  /** A server answer received at UTC and sent 20 ms later. */
  private static byte[] answer(long utc) {
    // A standard NTP header: 0x24 is leap 0, version 4, mode 4, byte 1 is stratum 2, the receive
    // time goes at 32 and the transmit time at 40.
    byte[] packet = new byte[Sntp.PACKET];
    packet[0] = 0x24;
    packet[1] = 2;
    System.arraycopy(NONCE, 0, packet, 24, 8);
    SntpServer.stamp(packet, 32, utc);
    SntpServer.stamp(packet, 40, utc + 20);
    return packet;
  }

  /**
   * Passes only when parse throws Sntp.Invalid with exactly this message.
   */
  private static void rejected(String reason, byte[] packet, int length, long sent, long received) {
    try {
      Sntp.parse(packet, length, NONCE, sent, received);
      fail("accepted: " + reason);
    } catch (Sntp.Invalid e) {
      assertEquals(reason, e.getMessage());
    }
  }

  private static void rejected(String reason, byte[] packet) {
    rejected(reason, packet, Sntp.PACKET, 0, 100);
  }

  @Test
  public void sntpParseRejectsEachFaultAndReadsAValidAnswer() throws Exception {
    rejected("short packet", answer(UTC), Sntp.PACKET - 1, 0, 100);
    byte[] packet = answer(UTC);
    // Each edit of byte 0 changes one header field: mode 3, then version 2, then leap indicator 3.
    packet[0] = 0x23;
    rejected("mode 3", packet);
    packet[0] = 0x14;
    rejected("version 2", packet);
    packet[0] = (byte) 0xE4;
    rejected("server not synchronized", packet);
    packet = answer(UTC);
    packet[1] = 0;
    rejected("stratum 0", packet);
    packet[1] = 16;
    rejected("stratum 16", packet);
    packet = answer(UTC);
    // Flipping one bit of the echoed stamp makes it no longer match NONCE.
    packet[31] ^= 1;
    rejected("not an answer to this request", packet);
    packet = answer(UTC);
    Arrays.fill(packet, 32, 40, (byte) 0);
    rejected("empty timestamp", packet);
    packet = answer(UTC);
    // Bytes 8 to 11 hold the root dispersion as 16.16 fixed-point seconds.
    packet[9] = 1; // root dispersion just over a second
    packet[10] = 1;
    rejected("server too uncertain", packet);
    packet = answer(UTC);
    // The transmit stamp may neither precede the receive stamp nor follow it by more than 5000 ms.
    SntpServer.stamp(packet, 40, UTC - 1);
    rejected("server timestamps out of order", packet);
    SntpServer.stamp(packet, 40, UTC + 5001);
    rejected("server timestamps out of order", packet);
    // The round trip is elapsed local time minus the 20 ms hold: 3021 − 0 − 20 = 3001 is refused,
    // and an answer received before it was sent reports 0.
    rejected("round trip 3001", answer(UTC), Sntp.PACKET, 0, 3021);
    rejected("round trip 0", answer(UTC), Sntp.PACKET, 100, 99);
    rejected("implausible time", answer(Sntp.MIN_UTC_MS - 1000));

    // Sent at 100, back at 160, held 20 ms: a 40 ms round trip, half of it added.
    Sntp.Sample sample = Sntp.parse(answer(UTC), Sntp.PACKET, NONCE, 100, 160);
    // Transmit at UTC+20 plus half of 40 gives UTC+40; atMono is the local receive time.
    assertEquals(UTC + 40, sample.utcMs);
    assertEquals(40, sample.roundTripMs);
    assertEquals(160, sample.atMono);
  }

  @Test
  public void coreRestoresOnlyTheSameBootAndNeverGoesBack() {
    TrustedClockCore core = new TrustedClockCore();
    // State saved on boot-1 is refused on boot-2, and also on boot-1 when the counter (500) is
    // behind the saved one (1000). Only a same-boot counter that is ahead restores, and the time
    // advances by 5000 − 1000 = 4000 ms.
    core.restore(UTC, 1000, "boot-1", UTC, "boot-2", 5000);
    assertFalse(core.trusted());
    assertEquals(-1, core.now(5000));
    core.restore(UTC, 1000, "boot-1", UTC, "boot-1", 500);
    assertFalse(core.trusted());
    core.restore(UTC, 1000, "boot-1", UTC, "boot-1", 5000);
    assertEquals(UTC + 4000, core.now(5000));

    // A small correction backwards holds the last value until the clock catches up.
    assertEquals(TrustedClockCore.Result.APPLIED, core.accept(UTC + 2000, 5000));
    assertEquals(UTC + 4000, core.now(6000));
    assertEquals(UTC + 5000, core.now(8000));
    assertEquals(1, core.revision());
  }

  @Test
  public void coreAppliesALargeJumpOnlyAfterASecondAgreeingAnswer() {
    TrustedClockCore core = new TrustedClockCore();
    // At 1000 the clock expects UTC+1000, so UTC−120000 is a 121 s jump and only starts
    // confirming. The next answer implies UTC−112000 at counter 0 against the earlier UTC−121000;
    // they are 9 s apart, so confirming restarts. The third implies UTC−111500, within 2 s, and is
    // applied.
    assertEquals(TrustedClockCore.Result.APPLIED, core.accept(UTC, 0));
    assertEquals(TrustedClockCore.Result.CONFIRMING, core.accept(UTC - 120_000, 1000));
    assertEquals(UTC + 1000, core.now(1000));
    // Disagrees with the first by more than two seconds: it starts a new confirmation.
    assertEquals(TrustedClockCore.Result.CONFIRMING, core.accept(UTC - 110_000, 2000));
    assertEquals(TrustedClockCore.Result.APPLIED, core.accept(UTC - 108_500, 3000));
    assertEquals(UTC - 108_000, core.now(3500));
    assertEquals(UTC - 108_500, core.lastSyncUtc());
  }

  @Test
  public void coreSpacesAttemptsAndAllowsOneInFlight() {
    TrustedClockCore core = new TrustedClockCore();
    // One attempt at a time, and a new one only 5000 ms after the last one began: 6000 is refused
    // while the first is open, and 4999 is refused after it ends.
    assertTrue(core.tryBegin(0));
    assertFalse(core.tryBegin(6000));
    core.end();
    assertFalse(core.tryBegin(4999));
    assertTrue(core.tryBegin(5000));
  }

  @Test
  public void diagnosticOutcomesFollowTheirOrder() {
    Exception dns = new UnknownHostException(), io = new IOException();
    // Offline beats everything. An exception in the first position is judged before the second,
    // and with no exceptions the outcome is success.
    assertEquals("offline", ClockDiagRules.outcome(false, dns, io));
    assertEquals("dns_failure", ClockDiagRules.outcome(true, dns, io));
    assertEquals("network_error", ClockDiagRules.outcome(true, io, null));
    assertEquals("invalid_response", ClockDiagRules.outcome(true, null, new Sntp.Invalid("x")));
    assertEquals("timeout", ClockDiagRules.outcome(true, null, new SocketTimeoutException()));
    assertEquals("dns_failure", ClockDiagRules.outcome(true, null, dns));
    assertEquals("network_error", ClockDiagRules.outcome(true, null, io));
    assertEquals("success", ClockDiagRules.outcome(true, null, null));
  }
}
