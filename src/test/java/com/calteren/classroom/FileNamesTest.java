package com.calteren.classroom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileNamesTest {
  @Test
  public void safeKeepsTheLastSegmentWithoutReservedOrControlCharacters() {
    assertEquals("c.txt", FileNames.safe("a/b/c.txt"));
    assertEquals("c.txt", FileNames.safe("a\\b\\c.txt"));
    assertEquals("abcd.json", FileNames.safe("a<b>c:d\"|?*\u0001\u007f.json"));
    assertEquals("env", FileNames.safe(" ..env "));
    assertEquals("calteren-export", FileNames.safe(null));
    assertEquals("calteren-export", FileNames.safe("dir/..."));
  }

  @Test
  public void aLongNameKeepsItsLast120Characters() {
    String name = "x".repeat(200) + ".json";
    assertEquals("x".repeat(115) + ".json", FileNames.safe(name));
  }
}
