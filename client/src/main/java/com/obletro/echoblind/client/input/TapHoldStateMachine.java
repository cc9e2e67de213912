/*
 * Tracks a single press against a target to tell a quick tap from a hold. press enters PENDING.
 * onAttack is called for each attack the game fires; it cancels attacks inside the tap limit and
 * switches to MINING once the limit has passed. release reports the target as a tap if the press
 * is still PENDING within the limit. The expected call order is press, any number of onAttack
 * calls, then release.
 */
package com.obletro.echoblind.client.input;

import java.util.Optional;

public final class TapHoldStateMachine<T> {
  public enum Phase {
    IDLE,
    PENDING,
    MINING
  }

  public enum AttackDecision {
    ALLOW,
    CANCEL
  }

  private Phase phase = Phase.IDLE;
  private T target;
  private long pressedAtNanos;
  private boolean intercepted;
  /**
   * Set when a tap is released before any attack was intercepted. The next onAttack call is then
   * cancelled once, which covers an attack that arrives after the release.
   */
  private boolean suppressQueuedAttack;

  public void press(T newTarget, long nowNanos) {
    // A second press is ignored while one is pending or mining, and a null target is ignored.
    if (phase != Phase.IDLE || newTarget == null) return;
    phase = Phase.PENDING;
    target = newTarget;
    pressedAtNanos = nowNanos;
    intercepted = false;
  }

  public AttackDecision onAttack(long nowNanos, long tapLimitNanos, boolean targetStillMatches) {
    if (suppressQueuedAttack) {
      suppressQueuedAttack = false;
      return AttackDecision.CANCEL;
    }
    if (phase != Phase.PENDING) return AttackDecision.ALLOW;
    if (!targetStillMatches) {
      clearPress();
      return AttackDecision.ALLOW;
    }
    // With a 200 ms limit, an attack 120 ms after the press is cancelled. An attack at 250 ms
    // switches to MINING and is allowed, and the later release then reports no tap.
    if (elapsed(nowNanos) <= tapLimitNanos) {
      intercepted = true;
      return AttackDecision.CANCEL;
    }
    phase = Phase.MINING;
    return AttackDecision.ALLOW;
  }

  public Optional<T> release(long nowNanos, long tapLimitNanos) {
    Optional<T> quickTap = Optional.empty();
    if (phase == Phase.PENDING && elapsed(nowNanos) <= tapLimitNanos) {
      quickTap = Optional.of(target);
      suppressQueuedAttack = !intercepted;
    }
    clearPress();
    return quickTap;
  }

  public void reset() {
    clearPress();
    suppressQueuedAttack = false;
  }

  public Phase phase() {
    return phase;
  }

  public T target() {
    return target;
  }

  /**
   * Clamped to zero, so a timestamp earlier than the press counts as immediate.
   */
  private long elapsed(long nowNanos) {
    return Math.max(0L, nowNanos - pressedAtNanos);
  }

  private void clearPress() {
    phase = Phase.IDLE;
    target = null;
    pressedAtNanos = 0L;
    intercepted = false;
  }
}
