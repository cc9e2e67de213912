package com.obletro.echoblind.client.sound;

/**
 * Identifies a repeated sound source without retaining a live sound instance.
 *
 * <p>The origin is snapped to a 2-block cell for repeated environmental events.
 * Entity-associated events also add that entity's network id, so a horde in
 * one location cannot suppress a different animal's call or footstep.</p>
 */
public record SoundDedupKey(String soundId, int cellX, int cellY, int cellZ, int entityId) {
    public static SoundDedupKey of(String soundId, double x, double y, double z, int entityId) {
        return new SoundDedupKey(soundId, cell(x), cell(y), cell(z), entityId);
    }

    private static int cell(double coordinate) {
        // Floor, not truncation, keeps negative coordinates in the correct cell. For example, -0.5
        // maps to cell -1 and 3.9 maps to cell 1.
        return (int) Math.floor(coordinate / 2.0);
    }
}
