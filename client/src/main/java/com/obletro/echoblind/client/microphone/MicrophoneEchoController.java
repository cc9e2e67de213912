/*
 * Runs once per client tick to turn microphone or voice-chat audio into echo pulses through
 * EchoPulseManager. Each tick decays the voice-chat meter, drains voice-chat frames, speech events
 * and completed capture results, then handles the setup key and decides whether a preview capture,
 * a continuous monitor capture or neither should be running. When voice chat is connected it stops
 * local capture and runs a VoiceChatPhraseDetector per speaking player instead. Every capture
 * start increments captureToken, so queued events and results from older captures are dropped. The
 * setup screen drives preview through beginPreview and endPreview, which only set flags that the
 * next tick acts on.
 */
package com.obletro.echoblind.client.microphone;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.client.input.EchoKeyMappings;
import com.obletro.echoblind.client.voicechat.VoiceChatEchoBridge;
import com.obletro.echoblind.common.voicechat.VoiceChatPhraseDetector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class MicrophoneEchoController {
    /**
     * Two seconds, the time a TRIGGERED or ERROR status is held.
     */
    private static final long STATUS_DURATION_NANOS = 2_000_000_000L;
    /**
     * Five-second back-off before a monitor capture is retried after it failed to start or ended
     * with an error.
     */
    private static final long MONITOR_RETRY_NANOS = 5_000_000_000L;

    private final EchoPulseManager pulseManager;
    private final MicrophoneCapture capture = new MicrophoneCapture();
    /**
     * One phrase detector per speaking player, rebuilt whenever the threshold or minimum length in
     * the config changes.
     */
    private final Map<UUID, VoiceChatPhraseDetector> voiceChatDetectors = new HashMap<>();
    /**
     * These two sets make each player's first remote pulse and first unresolved-speaker warning
     * log only once until reset.
     */
    private final Set<UUID> loggedRemotePulses = new HashSet<>();
    private final Set<UUID> loggedUnresolvedRemoteSpeakers = new HashSet<>();

    /**
     * Incremented on every capture start and on reset; only events and results carrying the
     * current value are acted on.
     */
    private long captureToken;
    private long monitorRetryAfterNanos;
    private CapturePurpose capturePurpose = CapturePurpose.NONE;
    private boolean previewRequested;
    private String previewDevice = "";
    private String previewError;

    private Status status = Status.IDLE;
    private long statusUntilNanos;
    private float lastPeak;
    private float voiceChatLevel;
    /**
     * NaN and -1 differ from any non-NaN threshold, so the first drainVoiceChatFrames call adopts
     * the config values.
     */
    private double voiceChatDetectorThreshold = Double.NaN;
    private int voiceChatDetectorMinimumMillis = -1;

    public MicrophoneEchoController(EchoPulseManager pulseManager) {
        this.pulseManager = pulseManager;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        // The meter falls to 82% per tick unless a new frame raises it; about 20 ticks take 1.0
        // down to roughly 0.02.
        voiceChatLevel *= 0.82f;
        drainVoiceChatFrames(minecraft, now);
        drainSpeechEvents(minecraft, now);
        drainCompleted(now);

        boolean overlayOpen = minecraft.getOverlay() != null;
        boolean ordinaryGameplay = minecraft.level != null
                && minecraft.player != null
                && !overlayOpen;
        boolean noApplicationScreenOpen = ordinaryGameplay && minecraft.screen == null;
        boolean openSetup = false;
        // All queued presses are consumed so none carry over into a later tick, but the screen
        // opens only if no screen or overlay was open.
        while (EchoKeyMappings.MICROPHONE.consumeClick()) {
            openSetup = noApplicationScreenOpen;
        }
        if (openSetup) {
            if (VoiceChatEchoBridge.isConnected()) {
                minecraft.player.displayClientMessage(
                        Component.translatable("hud.echoblind.voicechat.configure"), true
                );
            } else {
                minecraft.setScreen(new MicrophoneSetupScreen(this));
                // Marking the screen as open makes this tick skip starting monitor capture.
                noApplicationScreenOpen = false;
            }
        }
        if (VoiceChatEchoBridge.isConnected()) {
            // Voice chat supplies the audio, so any local capture is stopped and a pending preview
            // is cancelled.
            previewRequested = false;
            if (capture.isRunning()) {
                capture.requestStop();
            }
        } else if (previewRequested && !capture.isRunning()) {
            captureToken++;
            capturePurpose = CapturePurpose.PREVIEW;
            boolean started = capture.start(
                    captureToken,
                    previewDevice,
                    EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.getAsDouble(),
                    EchoBlindConfig.MICROPHONE_MINIMUM_SHOUT_MS.getAsInt()
            );
            // start returns false only when a capture is already running, which this branch ruled
            // out just above, so this is a defensive path.
            if (!started) {
                capturePurpose = CapturePurpose.NONE;
                previewError = "The input device is busy.";
                previewRequested = false;
            }
        } else if (!previewRequested && capturePurpose == CapturePurpose.PREVIEW && capture.isRunning()) {
            capture.requestStop();
        }

        // Monitoring runs only in normal gameplay with no screen open, no preview pending, voice
        // chat disconnected and the microphone enabled in the config.
        boolean shouldMonitor = noApplicationScreenOpen
                && !previewRequested
                && !VoiceChatEchoBridge.isConnected()
                && EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean();
        if (shouldMonitor) {
            // While a retry deadline is pending, capture stays off even though monitoring is
            // wanted.
            if (!capture.isRunning() && now >= monitorRetryAfterNanos) {
                captureToken++;
                capturePurpose = CapturePurpose.MONITOR;
                boolean started = capture.startContinuous(
                        captureToken,
                        EchoBlindConfig.MICROPHONE_DEVICE.get(),
                        EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.getAsDouble(),
                        EchoBlindConfig.MICROPHONE_MINIMUM_SHOUT_MS.getAsInt()
                );
                if (!started) {
                    capturePurpose = CapturePurpose.NONE;
                    monitorRetryAfterNanos = now + MONITOR_RETRY_NANOS;
                    setStatus(Status.ERROR, now + STATUS_DURATION_NANOS);
                }
            }
        } else if (capturePurpose == CapturePurpose.MONITOR && capture.isRunning()) {
            capture.requestStop();
        }
        updateStatus(now);
    }

    /**
     * TRIGGERED is held until its 2 s deadline. While capturing, status is renewed each tick, and
     * it turns idle on the first tick after capture ends.
     */
    private void updateStatus(long nowNanos) {
        if (status == Status.TRIGGERED && nowNanos < statusUntilNanos) {
            return;
        }
        if (isUsingVoiceChat()) {
            status = Status.LISTENING;
            statusUntilNanos = nowNanos;
        } else if (capture.isRunning()) {
            status = capture.calibrated() ? Status.LISTENING : Status.CALIBRATING;
            statusUntilNanos = nowNanos;
        } else if (nowNanos >= statusUntilNanos) {
            status = Status.IDLE;
        }
    }

    /**
     * Frames are drained even when not ready so the bridge queue does not grow and the meter still
     * moves.
     */
    private void drainVoiceChatFrames(Minecraft minecraft, long now) {
        double threshold = EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.getAsDouble();
        int minimumShoutMilliseconds = EchoBlindConfig.MICROPHONE_MINIMUM_SHOUT_MS.getAsInt();
        if (Double.compare(threshold, voiceChatDetectorThreshold) != 0
                || minimumShoutMilliseconds != voiceChatDetectorMinimumMillis) {
            voiceChatDetectors.clear();
            voiceChatDetectorThreshold = threshold;
            voiceChatDetectorMinimumMillis = minimumShoutMilliseconds;
        }
        boolean ready = EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean()
                && minecraft.level != null
                && minecraft.player != null;
        VoiceChatEchoBridge.AudioFrame frame;
        while ((frame = VoiceChatEchoBridge.pollFrame()) != null) {
            voiceChatLevel = Math.max(voiceChatLevel, frame.rms());
            // Local frames are ignored while a screen is open, matching how local microphone
            // capture pauses.
            if (!ready || (frame.local() && minecraft.screen != null)) {
                continue;
            }
            UUID localId = minecraft.player.getUUID();
            UUID player = frame.local() ? localId : frame.speakerId();
            // A remote frame that names the local player is dropped so the local voice never
            // creates two pulses.
            if (player == null || (!frame.local() && player.equals(localId))) {
                continue;
            }
            Player speaker = frame.local() ? minecraft.player : minecraft.level.getPlayerByUUID(player);
            if (speaker == null || speaker.isRemoved()) {
                if (!frame.local() && loggedUnresolvedRemoteSpeakers.add(player)) {
                    EchoBlind.LOGGER.warn("EchoBlind received voice for remote player {}, but that player is not in the client world", player);
                }
                continue;
            }
            boolean localFrame = frame.local();
            // The detector's local flag comes from the first frame seen for that player.
            VoiceChatPhraseDetector voiceChatPhraseDetector =
                    voiceChatDetectors.computeIfAbsent(
                            player,
                            ignored -> VoiceChatPhraseDetector.forVoiceChatFrame(
                                    threshold,
                                    minimumShoutMilliseconds,
                                    localFrame
                            ));
            VoiceChatPhraseDetector.Detection detection = voiceChatPhraseDetector.accept(
                    frame.rms(), frame.capturedAtNanos(), frame.durationNanos()
            );
            if (detection == null) {
                continue;
            }
            lastPeak = detection.peakRms();
            // Loudness is floored at 0.12 so even a faint detection gives a visible pulse.
            float loudness = Math.max(0.12f, detection.loudness());
            if (createPulse(minecraft.level, speaker.getEyePosition(), radiusForLoudness(loudness), loudness, now, localFrame)) {
                setStatus(Status.TRIGGERED, now + STATUS_DURATION_NANOS);
                if (!localFrame && loggedRemotePulses.add(player)) {
                    EchoBlind.LOGGER.info("EchoBlind created a remote voice echo for player {} at {}", player, speaker.getEyePosition());
                }
            }
        }
        // Detectors for players who stopped speaking are dropped after the frames are handled.
        voiceChatDetectors.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    private void drainSpeechEvents(Minecraft minecraft, long now) {
        MicrophoneCapture.SpeechEvent event;
        while ((event = capture.pollSpeechEvent()) != null) {
            // Stale tokens, preview captures and ticks with a screen open or no world produce no
            // pulse.
            if (event.token() != captureToken
                    || capturePurpose != CapturePurpose.MONITOR
                    || minecraft.level == null
                    || minecraft.player == null
                    || minecraft.screen != null) {
                continue;
            }
            lastPeak = event.peakRms();
            float loudness = Math.max(0.12f, event.loudness());
            Vec3 origin = minecraft.player.getEyePosition();
            if (createPulse(minecraft.level, origin, radiusForLoudness(loudness), loudness, now, true)) {
                setStatus(Status.TRIGGERED, now + STATUS_DURATION_NANOS);
            }
        }
    }

    private void drainCompleted(long now) {
        MicrophoneCapture.CaptureResult result;
        while ((result = capture.pollCompleted()) != null) {
            // Results from a capture replaced by a newer start or by reset are dropped.
            if (result.token() != captureToken) {
                continue;
            }
            lastPeak = result.peakRms();
            // The finished capture's purpose is cleared so the next tick may start another
            // capture.
            CapturePurpose finished = capturePurpose;
            capturePurpose = CapturePurpose.NONE;

            if (result.error() != null) {
                if (finished == CapturePurpose.PREVIEW) {
                    previewError = result.error();
                    previewRequested = false;
                    EchoBlind.LOGGER.warn("Microphone preview unavailable: {}", result.error());
                } else if (finished == CapturePurpose.MONITOR) {
                    monitorRetryAfterNanos = now + MONITOR_RETRY_NANOS;
                    EchoBlind.LOGGER.warn("Continuous voice echolocation unavailable: {}", result.error());
                }
                setStatus(Status.ERROR, now + STATUS_DURATION_NANOS);
                continue;
            }
            // A preview that ended because it was no longer requested returns to IDLE at once; a
            // deadline of 0 is already past.
            if (finished == CapturePurpose.PREVIEW && !previewRequested) {
                setStatus(Status.IDLE, 0L);
            }
        }
    }

    public void beginPreview(String device) {
        previewDevice = device == null ? "" : device;
        previewError = null;
        previewRequested = true;
        // The chosen device is also written to the config, so later monitor captures use it.
        EchoBlindConfig.MICROPHONE_DEVICE.set(previewDevice);
        // Any running capture is stopped so the preview can start on the new device on a later
        // tick.
        if (capture.isRunning()) {
            capture.requestStop();
        }
    }

    public void endPreview() {
        previewRequested = false;
        if (capturePurpose == CapturePurpose.PREVIEW && capture.isRunning()) {
            capture.requestStop();
        }
    }

    public boolean emitTestPulse() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        // For example, with a level of 0.06, loudness is 0.06 / 0.30 = 0.2; with a level of 0.01
        // and a threshold of 0.02, it is 0.067, raised to the 0.15 floor.
        float threshold = Math.max(0.005f, currentThreshold());
        float loudness = Math.clamp(Math.max(currentLevel(), threshold) / 0.30f, 0.15f, 1.0f);
        long now = System.nanoTime();
        boolean created = createPulse(
                minecraft.level,
                minecraft.player.getEyePosition(),
                radiusForLoudness(loudness),
                loudness,
                now,
                true
        );
        if (created) {
            setStatus(Status.TRIGGERED, now + STATUS_DURATION_NANOS);
        }
        return created;
    }

    private boolean createPulse(
            ClientLevel level,
            Vec3 origin,
            double radius,
            float loudness,
            long now,
            boolean localIndicator
    ) {
        // The chime plays only when the manager accepted the pulse; a refused pulse returns false
        // with no sound.
        if (!pulseManager.createMicrophonePulse(level, origin, radius, loudness, now)) {
            return false;
        }
        if (localIndicator) {
            level.playLocalSound(
                    origin.x,
                    origin.y,
                    origin.z,
                    SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS,
                    0.45f,
                    1.85f,
                    false
            );
        }
        return true;
    }

    /**
     * The square-root curve makes quiet sounds grow the radius faster. For example, with radii 4
     * and 24, loudness 0.25 gives 4 + 20 × 0.5 = 14. A maximum below the minimum collapses both to
     * the minimum.
     */
    private static double radiusForLoudness(float loudness) {
        double minimum = EchoBlindConfig.MICROPHONE_MINIMUM_RADIUS.getAsDouble();
        double maximum = Math.max(minimum, EchoBlindConfig.MICROPHONE_MAXIMUM_RADIUS.getAsDouble());
        float clamped = Math.clamp(loudness, 0.0f, 1.0f);
        return minimum + (maximum - minimum) * Math.sqrt(clamped);
    }

    public Status status() {
        return status;
    }

    public float currentLevel() {
        if (isUsingVoiceChat()) {
            return voiceChatLevel;
        }
        // After capture ends, the last detected peak stands in for the live level.
        return capture.isRunning() ? capture.currentRms() : lastPeak;
    }

    public float currentThreshold() {
        if (isUsingVoiceChat()) {
            return EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.get().floatValue();
        }
        return capture.currentThreshold();
    }

    public boolean previewDetected() {
        return capturePurpose == CapturePurpose.PREVIEW && capture.detected();
    }

    public String previewError() {
        return previewError;
    }

    public boolean isPreviewing() {
        return previewRequested && capturePurpose == CapturePurpose.PREVIEW && capture.isRunning();
    }

    public boolean isCalibrated() {
        return isUsingVoiceChat() || capture.calibrated();
    }

    public boolean isCapturing() {
        return isUsingVoiceChat() || capture.isRunning();
    }

    /**
     * Voice chat counts only while the microphone option is enabled.
     */
    public boolean isUsingVoiceChat() {
        return VoiceChatEchoBridge.isConnected() && EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean();
    }

    public void reset() {
        // Bumping the token makes anything still queued from the stopped capture be ignored.
        captureToken++;
        capturePurpose = CapturePurpose.NONE;
        previewRequested = false;
        previewError = null;
        monitorRetryAfterNanos = 0L;
        capture.requestStop();
        VoiceChatEchoBridge.clearFrames();
        voiceChatDetectors.clear();
        loggedRemotePulses.clear();
        loggedUnresolvedRemoteSpeakers.clear();
        status = Status.IDLE;
        statusUntilNanos = 0L;
        lastPeak = 0.0f;
        voiceChatLevel = 0.0f;
    }

    private void setStatus(Status status, long untilNanos) {
        this.status = status;
        this.statusUntilNanos = untilNanos;
    }

    public enum Status {
        IDLE,
        CALIBRATING,
        LISTENING,
        TRIGGERED,
        TOO_QUIET,
        ERROR
    }

    private enum CapturePurpose {
        NONE,
        PREVIEW,
        MONITOR
    }
}
