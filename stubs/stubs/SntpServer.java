/*
 * Answers SNTP requests as a stratum 1 server would, except that root delay and root dispersion
 * stay zero and the reference stamp is each request's receive time, where a real server reports
 * its own values.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Instant;

/**
 * Stand-in for time.google.com: a small SNTP server on UDP. Each client request (mode 3) gets a
 * server reply (mode 4, stratum 1) whose origin stamp echoes the request's transmit stamp and whose
 * receive and transmit stamps come from this machine's real clock.
 */
public final class SntpServer implements Closeable {
  private static final long NTP_TO_UNIX_S = 2208988800L;
  private final DatagramSocket socket;

  public SntpServer(String host, int port) throws IOException {
    socket = new DatagramSocket(new InetSocketAddress(host, port));
    Thread thread = new Thread(this::serve, "sntp-stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve() {
    byte[] request = new byte[128];
    while (!socket.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(request, request.length);
        socket.receive(packet);
        long received = now();
        if (packet.getLength() < 48 || (request[0] & 7) != 3) continue;
        byte[] reply = new byte[48];
        reply[0] = (byte) ((request[0] & 0x38) | 4); // LI 0, the client's version, mode 4
        reply[1] = 1;
        reply[3] = (byte) -20; // precision about a microsecond
        System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
        stamp(reply, 16, received);
        System.arraycopy(request, 40, reply, 24, 8);
        stamp(reply, 32, received);
        stamp(reply, 40, now());
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      } catch (IOException e) {
        if (!socket.isClosed()) e.printStackTrace();
      }
    }
  }

  /** java.time reads the real clock, which Robolectric leaves alone. */
  private static long now() {
    return Instant.now().toEpochMilli();
  }

  /** Writes epoch milliseconds as an NTP timestamp; the fraction rounds up so it reads back exact. */
  public static void stamp(byte[] packet, int offset, long millis) {
    long seconds = (millis / 1000 + NTP_TO_UNIX_S) & 0xffffffffL;
    long fraction = (((millis % 1000) << 32) + 999) / 1000;
    for (int i = 0; i < 4; i++) {
      packet[offset + i] = (byte) (seconds >>> (24 - 8 * i));
      packet[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
    }
  }

  @Override public void close() {
    socket.close();
  }
}
