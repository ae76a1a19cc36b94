/*
 * Immutable snapshot of one active maintenance scope. The constructor normalizes its input: null
 * strings become empty, updatedBy defaults to "Console", and type is upper-cased and defaults to
 * "WORLD". Negative times are clamped to zero, so an untilMs of 0 means the state has no timer and
 * never expires.
 */
package com.quavora.megaessentials.maintenance;

import java.util.Locale;

public final class MaintenanceState {
  private final String scopeKey;
  private final String type;
  private final String target;
  private final long untilMs;
  private final String reason;
  private final String updatedBy;
  private final long updatedMs;

  public MaintenanceState(String scopeKey, String type, String target, long untilMs, String reason, String updatedBy, long updatedMs) {
    this.scopeKey = scopeKey == null ? "" : scopeKey;
    this.type = type == null ? "WORLD" : type.toUpperCase(Locale.ROOT);
    this.target = target == null ? "" : target;
    // Clamping turns a negative end time into 0, which hasTimer reads as "no timer".
    this.untilMs = Math.max(0L, untilMs);
    this.reason = reason == null ? "" : reason;
    this.updatedBy = updatedBy == null ? "Console" : updatedBy;
    this.updatedMs = Math.max(0L, updatedMs);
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

  public long untilMs() {
    return untilMs;
  }

  public String reason() {
    return reason;
  }

  public String updatedBy() {
    return updatedBy;
  }

  public long updatedMs() {
    return updatedMs;
  }

  public boolean isServer() {
    return "SERVER".equalsIgnoreCase(type);
  }

  public boolean isWorld() {
    return "WORLD".equalsIgnoreCase(type);
  }

  public boolean hasTimer() {
    return untilMs > 0L;
  }

  /**
   * For example, with untilMs 5000 the state is expired at now 5000 and later. With untilMs 0 it
   * is never expired.
   */
  public boolean isExpired(long now) {
    return hasTimer() && now >= untilMs;
  }
}
