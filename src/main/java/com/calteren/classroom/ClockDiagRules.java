/*
 * Maps the connectivity flag, the DNS error and the last NTP error to one outcome string, checking
 * offline first, then DNS, then NTP.
 */
package com.calteren.classroom;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class ClockDiagRules {
  static final String SUCCESS = "success";
  static final String OFFLINE = "offline";
  static final String DNS = "dns_failure";
  static final String TIMEOUT = "timeout";
  static final String INVALID = "invalid_response";
  static final String NETWORK = "network_error";

  private ClockDiagRules() {}

  static String outcome(boolean online, Throwable dns, Throwable ntp) {
    if (!online) return OFFLINE;
    // A DNS failure other than UnknownHostException is reported as a general network error.
    if (dns != null) return dns instanceof UnknownHostException ? DNS : NETWORK;
    return ofNtp(ntp);
  }

  static String ofNtp(Throwable error) {
    if (error == null) return SUCCESS;
    if (error instanceof Sntp.Invalid) return INVALID;
    if (error instanceof SocketTimeoutException) return TIMEOUT;
    if (error instanceof UnknownHostException) return DNS;
    return NETWORK;
  }
}
