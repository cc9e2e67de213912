/*
 * Grants at most one acquisition per cooldown window. Long.MIN_VALUE marks a gate that has never
 * been acquired.
 */
package com.obletro.echoblind.client.input;

public final class NanoCooldownGate {
  private long lastAcquiredNanos = Long.MIN_VALUE;

  public boolean tryAcquire(long nowNanos, long cooldownNanos) {
    // A current time earlier than the last acquisition counts as expired and succeeds, so a clock
    // value that moves backwards cannot lock the gate.
    if (lastAcquiredNanos != Long.MIN_VALUE
        && nowNanos >= lastAcquiredNanos
        && nowNanos - lastAcquiredNanos < cooldownNanos) {
      return false;
    }
    lastAcquiredNanos = nowNanos;
    return true;
  }

  public void reset() {
    lastAcquiredNanos = Long.MIN_VALUE;
  }
}
