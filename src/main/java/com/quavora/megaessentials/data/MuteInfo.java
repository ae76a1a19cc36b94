/*
 * Holds a mute's end time in epoch milliseconds, its reason and its author, plus alias accessors
 * for the time and author.
 */
package com.quavora.megaessentials.data;

/**
 * Immutable mute record.
 */
public record MuteInfo(long untilEpochMillis, String reason, String by) {
    public long untilMillis() {
        return untilEpochMillis;
    }

    public String mutedBy() {
        return by;
    }
}
