package com.calteren.classroom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The alert queue: tab-separated rows; one alarm is armed for the next due
// item at a time.
final class AlertQueue {
    /**
     * Static helpers only.
     */
    private AlertQueue() {}

    // How far ahead kept() carries fired state across a queue rewrite.
    static final long CARRY_MS = 120_000L;

    /**
     * Items are identified by token(), so the same id moved to a new start counts as a new,
     * unfired alert.
     */
    static final class Item {
        final long at;       // alarm time on the queue's timeline
        final long start;    // the activity's scheduled start
        final String kind;   // "open" also opens the app
        final String id;
        final String name;
        final String clock;  // shown in the notification title
        Item(long at, long start, String kind, String id, String name, String clock) {
            this.at = at; this.start = start; this.kind = kind;
            this.id = id; this.name = name; this.clock = clock;
        }
        // The id up to its last '|', so all alerts of one activity share a
        // key and a single notification.
        String activityKey() {
            int bar = id.lastIndexOf('|');
            // Example: "math|5" gives "math". An id with no '|', or whose only '|' is first, is
            // used whole.
            return bar > 0 ? id.substring(0, bar) : id;
        }
        boolean opens() { return "open".equals(kind); }
        String token() { return id + "@" + start; }
    }

    // Earliest unfired alert time after `now`, or -1 when none is left.
    static long next(List<Item> items, Set<String> fired, long now) {
        long best = -1;
        for (Item it : items) {
            // An alert exactly at `now` counts as passed, matching passed(), so fire() records it
            // rather than re-arming it.
            if (it.at <= now || fired.contains(it.token())) continue;
            if (best < 0 || it.at < best) best = it.at;
        }
        return best;
    }

    // Rows with a wrong field count or unparseable numbers are skipped.
    static List<Item> parse(String blob) {
        List<Item> out = new ArrayList<>();
        if (blob == null) return out;
        for (String line : blob.split("\n")) {
            // The limit -1 keeps trailing empty fields, so a row with an empty clock still has 6
            // fields. An empty blob yields one empty row, which is skipped.
            String[] f = line.split("\t", -1);
            if (f.length != 6) continue;
            try {
                out.add(new Item(Long.parseLong(f[0]), Long.parseLong(f[1]),
                    f[2], f[3], f[4], f[5]));
            } catch (NumberFormatException e) { /* corrupted: skip, never half-arm */ }
        }
        return out;
    }

    // The alerts that fire AT `now` and are not yet recorded as fired: an
    // item is due when its time has passed but its start has not — anything
    // past its start slips silently and is marked fired by the caller.
    static List<Item> due(List<Item> items, Set<String> fired, long now) {
        List<Item> out = new ArrayList<>();
        for (Item it : items) {
            // Due requires at <= now < start and not fired.
            if (it.at > now || now >= it.start || fired.contains(it.token())) continue;
            // One activity, at most one alert: the latest due item wins.
            boolean replaced = false;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).activityKey().equals(it.activityKey())) {
                    // With >=, a later item wins, and on equal times the one later in the list
                    // wins.
                    if (it.at >= out.get(i).at) out.set(i, it);
                    replaced = true; break;
                }
            }
            if (!replaced) out.add(it);
        }
        return out;
    }

    // Tokens of every item whose alarm time has passed.
    static List<String> passed(List<Item> items, long now) {
        List<String> out = new ArrayList<>();
        for (Item it : items) if (it.at <= now) out.add(it.token());
        return out;
    }

    // Fired set to keep across a queue rewrite: stored tokens still in the
    // queue stay. When the anchor is trusted, an item due within CARRY_MS is
    // also kept as fired if its id already fired at another start.
    static Set<String> kept(List<Item> items, Set<String> fired,
                            boolean anchorTrusted, long now) {
        Set<String> out = new HashSet<>();
        for (Item it : items) {
            if (fired.contains(it.token())) { out.add(it.token()); continue; }
            // Without trust, only exact tokens carry over. With trust, items up to now + 120,000
            // ms can inherit fired state from the same id.
            if (!anchorTrusted || it.at > now + CARRY_MS) continue;
            for (String f : fired) {
                // Matching on id plus '@' keeps id "a" from matching a token of "ab".
                if (f.startsWith(it.id + "@")) { out.add(it.token()); break; }
            }
        }
        return out;
    }
}
