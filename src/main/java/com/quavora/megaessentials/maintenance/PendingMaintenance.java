/*
 * Immutable description of a maintenance scope that is scheduled to start later. It carries the
 * start time, an optional duration, the reason, and who scheduled it and when. The constructor
 * applies the same defaults as MaintenanceState and clamps all times to zero or more. Helpers
 * report whether the start is due and how long remains, in milliseconds or whole seconds.
 */
package com.quavora.megaessentials.maintenance;

import java.util.Locale;

public final class PendingMaintenance {
  private final String scopeKey;
  private final String type;
  private final String target;
  private final long startsAtMs;
  private final long durationMs;
  private final String reason;
  private final String scheduledBy;
  private final long scheduledMs;

  public PendingMaintenance(String scopeKey, String type, String target, long startsAtMs, long durationMs, String reason, String scheduledBy, long scheduledMs) {
    this.scopeKey = scopeKey == null ? "" : scopeKey;
    this.type = type == null ? "WORLD" : type.toUpperCase(Locale.ROOT);
    this.target = target == null ? "" : target;
    this.startsAtMs = Math.max(0L, startsAtMs);
    // A duration of 0, including any negative input clamped to 0, makes hasDuration false.
    this.durationMs = Math.max(0L, durationMs);
    this.reason = reason == null ? "" : reason;
    this.scheduledBy = scheduledBy == null ? "Console" : scheduledBy;
    this.scheduledMs = Math.max(0L, scheduledMs);
  }

  public String scopeKey() {
    return scopeKey;
  }

  public String type() {
    return type;
  }

  public String target() {
    return target;
  }

  public long startsAtMs() {
    return startsAtMs;
  }

  public long durationMs() {
    return durationMs;
  }

  public String reason() {
    return reason;
  }

  public String scheduledBy() {
    return scheduledBy;
  }

  public long scheduledMs() {
    return scheduledMs;
  }

  public boolean isServer() {
    return "SERVER".equalsIgnoreCase(type);
  }

  public boolean isWorld() {
    return "WORLD".equalsIgnoreCase(type);
  }

  public boolean hasDuration() {
    return durationMs > 0L;
  }

  /**
   * There is no timer check here, so a startsAtMs of 0 is due immediately.
   */
  public boolean isDue(long now) {
    return now >= startsAtMs;
  }

  public long millisUntilStart(long now) {
    return Math.max(0L, startsAtMs - now);
  }

  public long secondsUntilStart(long now) {
    // Integer division truncates: 2999 ms remaining reports 2 seconds.
    return Math.max(0L, millisUntilStart(now) / 1000L);
  }

  public long initialLeadSeconds() {
    // The lead time from scheduling to start. For example, startsAtMs 70000 and scheduledMs 10000
    // give 60 seconds. A start before the scheduling time clamps to 0.
    return Math.max(0L, (startsAtMs - scheduledMs) / 1000L);
  }
}
