/*
 * Plain JUnit checks of AlertQueue's pure helpers. They cover parsing rows, the activity key,
 * choosing what is due, the next alarm time, the passed tokens, and which fired tokens survive a
 * new queue. Tokens have the form id@start, as the output of passed shows.
 */
package com.calteren.classroom;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class AlertQueueTest {
  /**
   * Kind "notify", the name equal to the id, and an empty clock.
   */
  private static AlertQueue.Item item(long at, long start, String id) {
    return new AlertQueue.Item(at, start, "notify", id, id, "");
  }

  private static Set<String> set(String... tokens) {
    return new HashSet<>(Arrays.asList(tokens));
  }

  @Test
  public void parseSkipsBadRowsAndKeepsAnEmptyClock() {
    List<AlertQueue.Item> items = AlertQueue.parse(
        "10\t20\topen\tmath|1\tMath\t\n"     // empty clock: still six fields
        + "x\t20\topen\tbad\tBad\t09:00\n"     // unparseable time
        + "10\t20\topen\tshort\n"              // too few fields
        + "\n30\t40\tnotify\tart|1\tArt\t09:30");
    assertEquals(2, items.size());
    assertEquals("math|1", items.get(0).id);
    assertEquals("", items.get(0).clock);
    assertEquals(30, items.get(1).at);
    assertEquals(0, AlertQueue.parse(null).size());
  }

  @Test
  public void activityKeyDropsOnlyTheLastPart() {
    assertEquals("math", item(0, 0, "math|5").activityKey());
    assertEquals("a|b", item(0, 0, "a|b|c").activityKey());
    assertEquals("|x", item(0, 0, "|x").activityKey());
  }

  @Test
  public void dueKeepsTheLatestPerActivityAndSkipsFiredAndStarted() {
    AlertQueue.Item early = item(10, 100, "math|1"), late = item(20, 100, "math|2");
    AlertQueue.Item started = item(10, 50, "art|1"), fired = item(10, 100, "gym|1");
    // At now 50, math has two rows and only the later at survives. Art has already started (start
    // 50), gym is fired and pe is not due until 70, so only late remains.
    List<AlertQueue.Item> due = AlertQueue.due(
        Arrays.asList(early, late, started, fired, item(70, 100, "pe|1")), set(fired.token()), 50);
    assertEquals(Collections.singletonList(late), due);
  }

  @Test
  public void nextIsTheEarliestUnfiredAfterNow() {
    List<AlertQueue.Item> items = Arrays.asList(
        item(50, 90, "a|1"), item(60, 90, "b|1"), item(80, 90, "c|1"), item(70, 90, "d|1"));
    // b at 60 is fired, so after 50 the earliest is d at 70. From 80 nothing lies strictly ahead,
    // which gives -1. passed at 60 returns a and b, whose at values are 50 and 60.
    assertEquals(70, AlertQueue.next(items, set(items.get(1).token()), 50));
    assertEquals(-1, AlertQueue.next(items, set(), 80));
    assertEquals(Arrays.asList("a|1@90", "b|1@90"), AlertQueue.passed(items, 60));
  }

  @Test
  public void keptCarriesFiredStateByIdOnlyWithTrustAndWithinTheCarry() {
    AlertQueue.Item moved = item(1_000, 5_000, "math|1"), far = item(200_000, 300_000, "art|1");
    AlertQueue.Item same = item(10, 20, "gym|1"), prefix = item(1_000, 5_000, "a");
    Set<String> fired = set("math|1@4000", "art|1@1", same.token(), "ab@5000");
    List<AlertQueue.Item> items = Arrays.asList(moved, far, same, prefix);
    // Without trust only the exact token survives. With trust, "math|1@4000" carries over to moved
    // by its id although the start differs. "art|1@1" does not reach far, and "ab@5000" is not
    // taken for id "a" despite the shared prefix.
    assertEquals(set(same.token()), AlertQueue.kept(items, fired, false, 0));
    assertEquals(set(same.token(), moved.token()), AlertQueue.kept(items, fired, true, 0));
  }
}
