/*
 * Reduces any name to one file name: it keeps the part after the last slash or backslash, drops
 * control characters, DEL and <>:"|?*, then trims and strips leading dots.
 */
package com.calteren.classroom;

final class FileNames {
  static final int MAX_LENGTH = 120;

  private FileNames() {}

  static String safe(String name) {
    if (name == null) name = "";
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (slash >= 0) name = name.substring(slash + 1);
    StringBuilder cleaned = new StringBuilder();
    for (int index = 0; index < name.length(); index++) {
      char value = name.charAt(index);
      if (value >= 32 && value != 127 && "<>:\"|?*".indexOf(value) < 0) {
        cleaned.append(value);
      }
    }
    String result = cleaned.toString().trim();
    while (result.startsWith(".")) result = result.substring(1);
    // Keeps the last 120 characters, so the extension survives; an empty result falls back to the
    // default name.
    if (result.length() > MAX_LENGTH) result = result.substring(result.length() - MAX_LENGTH);
    return result.isEmpty() ? "calteren-export" : result;
  }
}
