/*
 * Checks the update rules without Android: parse turns a manifest header and one release entry
 * into a Release for a channel, decide weighs it against what is installed, and checkApk accepts a
 * downloaded file only when every check passes. Each refusal is an UpdateRules.Bad carrying a
 * code, and each case changes one value of an otherwise valid manifest or Apk.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class UpdateRulesTest {
  /**
   * Sixty-four lowercase hex digits each, the length of a SHA-256 hex digest; they differ so a
   * swapped field is caught.
   */
  private static final String HASH = "ab".repeat(32), CERT = "cd".repeat(32);

  /**
   * A missing or wrongly typed value reads as "" or -1, and integers pass through
   * Number.longValue, so map values need no exact numeric type.
   */
  private static UpdateRules.Fields fields(Map<String, Object> values) {
    return new UpdateRules.Fields() {
      public String text(String name) {
        Object value = values.get(name);
        return value instanceof String ? (String) value : "";
      }

      public long number(String name) {
        Object value = values.get(name);
        return value instanceof Number ? ((Number) value).longValue() : -1;
      }
    };
  }

  private static Map<String, Object> header() {
    Map<String, Object> header = new HashMap<>();
    header.put("schema", 1);
    header.put("packageId", UpdateRules.PACKAGE);
    return header;
  }

  private static Map<String, Object> entry() {
    Map<String, Object> entry = new HashMap<>();
    entry.put("versionCode", 5);
    entry.put("versionName", "2.0");
    entry.put("sizeBytes", 1000);
    entry.put("minSdk", 23);
    entry.put("targetSdk", 34);
    entry.put("url", "https://updates.example/app-2.0.apk");
    entry.put("sha256", HASH);
    entry.put("certSha256", CERT);
    return entry;
  }

  private interface Check { void run() throws UpdateRules.Bad; }

  /**
   * fail throws an AssertionError, which the catch of Bad lets through, so an accepted check fails
   * the test.
   */
  private static void refused(String code, Check check) {
    try {
      check.run();
      fail("accepted, expected " + code);
    } catch (UpdateRules.Bad e) {
      assertEquals(code, e.code);
    }
  }

  /**
   * schema and packageId belong to the header, other keys to the entry; the channel is always
   * modern.
   */
  private static void parseRefuses(String key, Object value) {
    Map<String, Object> header = header(), entry = entry();
    (key.equals("schema") || key.equals("packageId") ? header : entry).put(key, value);
    refused("manifest", () -> UpdateRules.parse(fields(header), fields(entry), "modern"));
  }

  @Test
  public void parseRefusesEveryBadFieldAndAReleaseOfTheOtherChannel() throws Exception {
    parseRefuses("schema", 2);
    parseRefuses("packageId", "com.other");
    refused("manifest", () -> UpdateRules.parse(fields(header()), null, "modern"));
    parseRefuses("versionCode", 0);
    parseRefuses("versionName", "");
    parseRefuses("minSdk", 0);
    parseRefuses("targetSdk", 22);
    parseRefuses("sizeBytes", 0);
    parseRefuses("sizeBytes", UpdateRules.MAX_BYTES + 1);
    parseRefuses("url", "http://updates.example/app.apk");
    parseRefuses("url", "https://updates.example/app?x.apk");
    parseRefuses("url", "https://user@updates.example/app.apk");
    parseRefuses("sha256", HASH.toUpperCase());
    parseRefuses("certSha256", "cd");
    parseRefuses("notes", "n".repeat(2001));
    // The -api23 suffix marks the android6 channel, so a modern parse refuses it and an android6
    // parse needs it.
    parseRefuses("versionName", "2.0-api23");

    Map<String, Object> old = entry();
    old.put("versionName", "2.0-api23");
    assertEquals("2.0-api23", UpdateRules.parse(fields(header()), fields(old), "android6").versionName);
    refused("manifest", () -> UpdateRules.parse(fields(header()), fields(entry()), "android6"));
    assertEquals("android6", UpdateRules.channel("1.0-api23"));
    assertEquals("modern", UpdateRules.channel(null));
  }

  @Test
  public void decideComparesTheVersionBeforeTheSdk() throws Exception {
    UpdateRules.Release release = UpdateRules.parse(fields(header()), fields(entry()), "modern");
    // Release fields stay writable after parse; raising minSdk to 30 pulls the SDK check apart
    // from the version check. Installed 5 against release 5 is CURRENT even on SDK 23, so the
    // version is compared first.
    release.minSdk = 30;
    assertEquals(UpdateRules.Decision.CURRENT, UpdateRules.decide(5, release, 23));
    assertEquals(UpdateRules.Decision.INCOMPATIBLE, UpdateRules.decide(4, release, 29));
    assertEquals(UpdateRules.Decision.UPDATE, UpdateRules.decide(4, release, 30));
    assertEquals("file", UpdateRules.installScheme(23));
    assertEquals("content", UpdateRules.installScheme(24));
    assertTrue(UpdateRules.needsInstallPermission(26, false));
    assertFalse(UpdateRules.needsInstallPermission(25, false));
  }

  @Test
  public void checkApkChecksInItsOrder() throws Exception {
    // Each refusal is followed by setting right the value it tripped on, so the checks run in
    // order: size (999 against 1000), hash, a null Apk, package, version, channel, SDK,
    // certificates.
    UpdateRules.Release release = UpdateRules.parse(fields(header()), fields(entry()), "modern");
    Set<String> certs = Collections.singleton(CERT);
    refused("size", () -> UpdateRules.checkApk(release, null, "00", 999, 4, certs, 30));
    refused("sha256", () -> UpdateRules.checkApk(release, null, "00", 1000, 4, certs, 30));
    refused("apk", () -> UpdateRules.checkApk(release, null, HASH, 1000, 4, certs, 30));
    UpdateRules.Apk apk = new UpdateRules.Apk();
    apk.packageName = "com.other";
    refused("package", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.packageName = UpdateRules.PACKAGE;
    apk.versionCode = 6;
    // The Apk must carry exactly the release's versionCode 5, and the fifth argument must be below
    // it: 6 is refused, and so is 5 in that place.
    refused("version", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.versionCode = 5;
    refused("version", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 5, certs, 30));
    apk.versionName = "2.0-api23";
    refused("channel", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.versionName = "2.0";
    apk.targetSdk = 34;
    // SDK 22 is refused first; then the Apk's minSdk and targetSdk must equal the release's 23 and
    // 34, as 24 and 33 are each refused on SDK 30.
    refused("sdk", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 22));
    apk.minSdk = 24;
    refused("sdk", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.minSdk = 23;
    apk.targetSdk = 33;
    refused("sdk", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.targetSdk = 34;
    refused("cert", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30));
    apk.certs = new HashSet<>(certs);
    // The Apk's certificates must equal the sixth argument's set, not just overlap it, and match
    // the release's certSha256: HASH alone on both sides is still refused.
    refused("cert", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4,
        new HashSet<>(Arrays.asList(CERT, HASH)), 30));
    apk.certs = Collections.singleton(HASH);
    refused("cert", () -> UpdateRules.checkApk(release, apk, HASH, 1000, 4, apk.certs, 30));
    apk.certs = certs;
    UpdateRules.checkApk(release, apk, HASH, 1000, 4, certs, 30);
  }
}
