/*
 * Turns a quick tap of the attack binding on a block into an echolocation pulse, while a longer
 * hold still mines normally. Key and mouse events pass presses and releases to a
 * TapHoldStateMachine that holds the block targeted at press time. Vanilla attack triggers are
 * cancelled while that press is still within the tap threshold. On a quick release, if the
 * crosshair is still on the same block and the cooldown allows, the handler plays a sound and asks
 * the pulse manager for a player pulse. The pulse is focused along the look direction when the
 * focus key is held.
 */
package com.obletro.echoblind.client.input;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

public final class EchoInputHandler {
  private final EchoPulseManager pulseManager;
  private final TapHoldStateMachine<PendingBlockHit> state = new TapHoldStateMachine<>();
  private final NanoCooldownGate cooldown = new NanoCooldownGate();

  public EchoInputHandler(EchoPulseManager pulseManager) {
    this.pulseManager = pulseManager;
  }

  @SubscribeEvent
  public void onMouseButton(InputEvent.MouseButton.Post event) {
    // Both listeners match against the attack mapping, so the feature works whether attack is
    // bound to a mouse button or a key. Actions other than press and release are ignored.
    if (!Minecraft.getInstance().options.keyAttack.isActiveAndMatches(InputConstants.Type.MOUSE.getOrCreate(event.getButton()))) return;
    handleAttackBinding(event.getAction());
  }

  @SubscribeEvent
  public void onKey(InputEvent.Key event) {
    if (!Minecraft.getInstance().options.keyAttack.isActiveAndMatches(InputConstants.getKey(event.getKey(), event.getScanCode()))) return;
    handleAttackBinding(event.getAction());
  }

  private void handleAttackBinding(int action) {
    long now = System.nanoTime();
    if (action == GLFW.GLFW_PRESS) onPress(now);
    else if (action == GLFW.GLFW_RELEASE) onRelease(now);
  }

  @SubscribeEvent
  public void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isAttack()) return;
    Minecraft minecraft = Minecraft.getInstance();
    var pending = state.target();
    // When the crosshair has left the pending block, the state machine drops the press and lets
    // the attack through.
    boolean sameTarget = pending != null && isSameTarget(minecraft, pending);
    var decision = state.onAttack(System.nanoTime(),
        millisecondsToNanos(EchoBlindConfig.QUICK_TAP_THRESHOLD_MS.getAsInt()), sameTarget);
    // Cancelling the event and the swing stops both the vanilla attack and the arm animation while
    // a tap may still be in progress.
    if (decision == TapHoldStateMachine.AttackDecision.CANCEL) {
      event.setSwingHand(false);
      event.setCanceled(true);
    }
  }

  public void reset() {
    state.reset();
    cooldown.reset();
  }

  public boolean hasActivePress() {
    return state.phase() != TapHoldStateMachine.Phase.IDLE;
  }

  public void cancelPendingPress() {
    state.reset();
  }

  private void onPress(long now) {
    Minecraft minecraft = Minecraft.getInstance();
    // A press made while a screen or overlay is open, or without a level, player or game mode,
    // abandons any pending press.
    if (minecraft.screen != null || minecraft.getOverlay() != null
        || minecraft.level == null || minecraft.player == null || minecraft.gameMode == null) {
      state.reset();
      return;
    }
    // Misses and air blocks leave the state unchanged, so a press on nothing never becomes a
    // pulse.
    if (!(minecraft.hitResult instanceof BlockHitResult hit)
        || hit.getType() != HitResult.Type.BLOCK) {
      return;
    }
    BlockState blockState = minecraft.level.getBlockState(hit.getBlockPos());
    if (blockState.isAir()) return;
    // immutable() stores a fixed position that later changes to the hit object cannot affect.
    state.press(new PendingBlockHit(minecraft.level, hit.getLocation(),
        hit.getBlockPos().immutable(), hit.getDirection()), now);
  }

  private void onRelease(long now) {
    Optional<PendingBlockHit> quickTap = state.release(now,
        millisecondsToNanos(EchoBlindConfig.QUICK_TAP_THRESHOLD_MS.getAsInt()));
    if (quickTap.isEmpty()) return;
    Minecraft minecraft = Minecraft.getInstance();
    var hit = quickTap.get();
    // The crosshair must still be on the pressed block at release, so dragging off the block
    // produces no pulse.
    if (!isSameTarget(minecraft, hit)) return;
    // The cooldown is used up only after the target check passes, so a tap that fails that check
    // does not delay the next one.
    if (!cooldown.tryAcquire(now,
        millisecondsToNanos(EchoBlindConfig.PULSE_COOLDOWN_MS.getAsInt()))) return;
    Vec3 origin = hit.location();
    hit.level().playLocalSound(origin.x, origin.y, origin.z, SoundEvents.AMETHYST_BLOCK_HIT,
        SoundSource.PLAYERS, 0.65F, 1.55F, false);
    boolean focused = EchoBlindConfig.FOCUSED_LISTENING_ENABLED.getAsBoolean()
        && EchoKeyMappings.FOCUS.isDown();
    // The look direction is captured only for focused pulses; unfocused pulses pass null.
    Vec3 focusDirection = focused && minecraft.player != null
        ? minecraft.player.getLookAngle()
        : null;
    pulseManager.createPlayerPulse(hit, now, focused, focusDirection);
    EchoBlind.LOGGER.debug("Quick echolocation tap at {}", origin);
  }

  private static boolean isSameTarget(Minecraft minecraft, PendingBlockHit pending) {
    return minecraft.screen == null
        && minecraft.level == pending.level()
        && minecraft.hitResult instanceof BlockHitResult current
        && current.getType() == HitResult.Type.BLOCK
        && current.getBlockPos().equals(pending.blockPos());
  }

  /**
   * The multiplication is done in long, so large millisecond values cannot overflow int.
   */
  private static long millisecondsToNanos(int milliseconds) {
    return milliseconds * 1_000_000L;
  }

  public record PendingBlockHit(ClientLevel level, Vec3 location, BlockPos blockPos,
      Direction face) {
  }
}
