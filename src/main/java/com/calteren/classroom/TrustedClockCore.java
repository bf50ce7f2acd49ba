/*
 * Models a trusted wall clock as an anchor pair, a UTC value and the monotonic elapsed time it was
 * taken at, and projects it forward by elapsed time. restore loads a persisted anchor, accept
 * folds in new samples, and now reads the projected time. A sample far from the projection is held
 * as pending until a second agreeing sample arrives. tryBegin and end gate sync attempts, and
 * every method locks the instance so several threads can share one clock.
 */
package com.calteren.classroom;

/** Pure wall-clock model; owns no Android or system clock access. */
final class TrustedClockCore {
  private long anchorUtc, anchorElapsed, lastSyncUtc, lastReturned, pendingOffset;
  private boolean valid, pending, inFlight;
  private int revision;
  /**
   * The start value sits far in the past, so the first tryBegin always passes the spacing check;
   * halving MIN_VALUE keeps elapsed - lastBegin from overflowing.
   */
  private long lastBegin = Long.MIN_VALUE / 2;

  static final long MIN_SPACING_MS = 5000, NOTICEABLE_MS = 1000;
  static final long CONFIRM_OVER_MS = 60 * 1000L, AGREE_MS = 2000, REPLAY_TOLERANCE_MS = 2000;

  enum Result { APPLIED, CONFIRMING }

  synchronized void restore(long utc, long elapsed, String savedBoot, long last,
                            String currentBoot, long nowElapsed) {
    lastSyncUtc = last;
    // The anchor counts only if a sync happened, the saved boot id is non-empty and matches this
    // boot, and elapsed has not gone backwards since it was saved.
    valid = last > 0 && savedBoot != null && !savedBoot.isEmpty()
        && savedBoot.equals(currentBoot) && nowElapsed >= elapsed;
    anchorUtc = utc; anchorElapsed = elapsed;
  }

  synchronized long now(long elapsed) {
    if (!valid || elapsed < anchorElapsed) return -1;
    long candidate = anchorUtc + (elapsed - anchorElapsed);
    // Readings never go backwards: if lastReturned is 1000 and the projection is 900, 1000 is
    // returned until the projection passes it.
    if (candidate < lastReturned) return lastReturned;
    lastReturned = candidate;
    return candidate;
  }

  synchronized Result accept(long utc, long elapsed) {
    boolean suspicious, changed;
    if (valid) {
      // The gap between the sample and the projection; anchor 10000 at elapsed 500, sample 11500
      // at elapsed 1500 gives delta 500, so it is neither suspicious nor changed.
      long delta = utc - (anchorUtc + (elapsed - anchorElapsed));
      suspicious = Math.abs(delta) > CONFIRM_OVER_MS;
      changed = Math.abs(delta) >= NOTICEABLE_MS;
    } else {
      // With no usable anchor, only a sample more than 2 s older than the last sync is held back.
      suspicious = lastSyncUtc > 0 && utc < lastSyncUtc - REPLAY_TOLERANCE_MS;
      changed = true;
    }
    if (suspicious) {
      // utc - elapsed stays constant for samples of the same true clock, so two answers taken at
      // different moments can be compared directly.
      long offset = utc - elapsed;
      if (!pending || Math.abs(offset - pendingOffset) > AGREE_MS) {
        pending = true; pendingOffset = offset; return Result.CONFIRMING;
      }
      // A second answer agrees: take the jump, even a backwards one.
      lastReturned = 0;
    }
    // Clearing pending means any later suspicious sample has to be confirmed afresh.
    pending = false;
    anchorUtc = utc; anchorElapsed = elapsed; lastSyncUtc = utc; valid = true;
    // revision moves only on a change of at least 1 s, so readers can spot jumps.
    if (changed) ++revision;
    return Result.APPLIED;
  }

  synchronized boolean tryBegin(long elapsed) {
    // lastBegin is not reset by end(), so the 5 s spacing counts from each start.
    if (inFlight || elapsed - lastBegin < MIN_SPACING_MS) return false;
    inFlight = true; lastBegin = elapsed; return true;
  }

  synchronized void end() { inFlight = false; }

  synchronized boolean trusted() { return valid; }
  synchronized long lastSyncUtc() { return lastSyncUtc; }
  synchronized long anchorUtc() { return anchorUtc; }
  synchronized long anchorElapsed() { return anchorElapsed; }
  synchronized int revision() { return revision; }
}
