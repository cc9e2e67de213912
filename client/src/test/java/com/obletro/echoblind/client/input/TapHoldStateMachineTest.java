/*
 * Tells a quick tap from a held press. Within LIMIT of the press an attack is cancelled and a
 * release returns the pressed target. Past the limit the attack is allowed and the machine mines,
 * and a late release returns nothing.
 */
package com.obletro.echoblind.client.input;

import static com.obletro.echoblind.client.input.TapHoldStateMachine.AttackDecision.ALLOW;
import static com.obletro.echoblind.client.input.TapHoldStateMachine.AttackDecision.CANCEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class TapHoldStateMachineTest {
  /**
   * The limit is compared with the time since the press.
   */
  private static final long LIMIT = 220L;

  @Test
  void attacksWithinTheLimitAreSwallowedAndAQuickReleaseIsATap() {
    final TapHoldStateMachine<String> machine = new TapHoldStateMachine<>();
    machine.press("a", 1_000L);
    machine.press("b", 1_010L);
    assertEquals(CANCEL, machine.onAttack(1_100L, LIMIT, true));
    // A clock reading before the press counts as no time at all.
    assertEquals(CANCEL, machine.onAttack(900L, LIMIT, true));
    // The second press did not replace the first target, and a release exactly 220 after the press
    // still counts as a tap.
    assertEquals(Optional.of("a"), machine.release(1_220L, LIMIT));
    // The attack was already swallowed during the press, so the next one goes through.
    assertEquals(ALLOW, machine.onAttack(1_230L, LIMIT, true));
  }

  @Test
  void aTapReleasedBeforeItsAttackCancelsThatAttackOnce() {
    final TapHoldStateMachine<String> machine = new TapHoldStateMachine<>();
    machine.press("a", 0L);
    assertEquals(Optional.of("a"), machine.release(10L, LIMIT));
    assertEquals(CANCEL, machine.onAttack(20L, LIMIT, false));
    assertEquals(ALLOW, machine.onAttack(30L, LIMIT, true));
    machine.press("b", 40L);
    assertEquals(Optional.of("b"), machine.release(50L, LIMIT));
    machine.reset();
    // reset clears the cancel still pending from the last tap.
    assertEquals(ALLOW, machine.onAttack(60L, LIMIT, true));
  }

  @Test
  void aHeldPressMinesAndALostTargetOrLateReleaseIsNoTap() {
    final TapHoldStateMachine<String> machine = new TapHoldStateMachine<>();
    machine.press("a", 0L);
    // An attack 221 after the press is past the limit, so it goes through and mining starts.
    assertEquals(ALLOW, machine.onAttack(221L, LIMIT, true));
    assertEquals(TapHoldStateMachine.Phase.MINING, machine.phase());
    assertEquals(Optional.empty(), machine.release(230L, LIMIT));
    machine.press("b", 300L);
    // Without a target the attack is allowed and the machine falls back to idle, so the release
    // that follows is no tap.
    assertEquals(ALLOW, machine.onAttack(310L, LIMIT, false));
    assertEquals(TapHoldStateMachine.Phase.IDLE, machine.phase());
    assertEquals(Optional.empty(), machine.release(320L, LIMIT));
    machine.press("c", 400L);
    assertEquals(Optional.empty(), machine.release(621L, LIMIT));
    assertEquals(ALLOW, machine.onAttack(630L, LIMIT, true));
  }
}
