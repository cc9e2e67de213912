/*
 * Maps a block to an echo material, where each material carries an RGB tint, a response factor and
 * an ore flag. classify first checks the block's registry path for ores. Otherwise it tests
 * keywords against the path of the block's step sound, returning GENERIC when no keyword matches.
 */
package com.obletro.echoblind.client.echo;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public enum EchoMaterial {
    /**
     * Constructor arguments are red, green, blue and response; entries with a fifth argument set
     * to true are ores.
     */
    STONE(0.70F, 0.90F, 1.00F, 1.00F),
    WOOD(1.00F, 0.70F, 0.34F, 0.82F),
    METAL(0.82F, 0.96F, 1.00F, 1.15F),
    GLASS(0.55F, 0.92F, 1.00F, 1.05F),
    SOFT(0.72F, 0.48F, 0.82F, 0.42F),
    EARTH(0.58F, 0.82F, 0.48F, 0.68F),
    SAND(0.98F, 0.82F, 0.46F, 0.58F),
    PLANT(0.42F, 0.90F, 0.55F, 0.52F),
    GENERIC(0.78F, 0.94F, 1.00F, 0.85F),
    COAL_ORE(0.38F, 0.40F, 0.44F, 1.00F, true),
    IRON_ORE(0.90F, 0.72F, 0.52F, 1.05F, true),
    COPPER_ORE(1.00F, 0.44F, 0.18F, 1.08F, true),
    GOLD_ORE(1.00F, 0.78F, 0.12F, 1.12F, true),
    REDSTONE_ORE(1.00F, 0.10F, 0.08F, 1.10F, true),
    LAPIS_ORE(0.18F, 0.42F, 1.00F, 1.08F, true),
    EMERALD_ORE(0.10F, 1.00F, 0.38F, 1.12F, true),
    DIAMOND_ORE(0.18F, 1.00F, 1.00F, 1.15F, true),
    QUARTZ_ORE(1.00F, 0.90F, 0.78F, 1.08F, true),
    ANCIENT_DEBRIS(0.68F, 0.34F, 0.22F, 1.12F, true),
    GENERIC_ORE(0.92F, 0.38F, 1.00F, 1.05F, true);

    private final float red;
    private final float green;
    private final float blue;
    /**
     * Per-material response multiplier; STONE and COAL_ORE sit at 1.00, softer materials go below
     * it and metals and rich ores go above it.
     */
    private final float response;
    private final boolean ore;

    /**
     * Non-ore constructor; it delegates to the full constructor with the ore flag set to false.
     */
    EchoMaterial(float red, float green, float blue, float response) {
        this(red, green, blue, response, false);
    }

    EchoMaterial(float red, float green, float blue, float response, boolean ore) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.response = response;
        this.ore = ore;
    }

    public float red() {
        return this.red;
    }

    public float green() {
        return this.green;
    }

    public float blue() {
        return this.blue;
    }

    public float response() {
        return this.response;
    }

    public boolean isOre() {
        return this.ore;
    }

    public static EchoMaterial classify(BlockState state, LevelReader level, BlockPos pos) {
        // Registry path without its namespace, for example deepslate_iron_ore, so ore detection
        // works on the name alone.
        String blockPath = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT);
        EchoMaterial oreMaterial = classifyOrePath(blockPath);
        if (oreMaterial != null) return oreMaterial;

        // The sound type is looked up with a null entity, and the path of its step-sound location
        // supplies the keywords tested below.
        String path = state.getSoundType(level, pos, null).getStepSound().getLocation().getPath().toLowerCase(Locale.ROOT);
        // Order matters: the first matching group wins, so a path containing both "copper" and
        // "stone" becomes METAL, and one containing "amethyst" becomes GLASS before the STONE test
        // is ever reached.
        if (containsAny(path, "metal", "copper", "anvil", "chain", "lantern", "netherite", "vault")) return METAL;
        if (containsAny(path, "glass", "amethyst", "crystal")) return GLASS;
        if (containsAny(path, "wood", "bamboo", "ladder", "scaffolding", "cherry")) return WOOD;
        if (containsAny(path, "wool", "moss", "sponge", "snow", "slime", "honey")) return SOFT;
        if (containsAny(path, "sand", "soul_sand", "powder")) return SAND;
        if (containsAny(path, "grass", "gravel", "mud", "dirt", "root", "nylium")) return EARTH;
        if (containsAny(path, "crop", "vine", "leaves", "azalea", "fungus", "wart", "petal")) return PLANT;
        if (containsAny(path, "stone", "deepslate", "brick", "basalt", "tuff", "calcite", "netherrack")) return STONE;
        return GENERIC;
    }

    /**
     * Returns null for a path that is not an ore; the path is lower-cased again so direct callers
     * may pass any case.
     */
    static EchoMaterial classifyOrePath(String blockPath) {
        String path = blockPath.toLowerCase(Locale.ROOT);
        // Ancient debris is the only block without the _ore suffix that is treated as an ore.
        if (path.equals("ancient_debris")) return ANCIENT_DEBRIS;
        // Checks run in the order below, so nether_gold_ore becomes GOLD_ORE,
        // deepslate_diamond_ore becomes DIAMOND_ORE, and an unlisted _ore block falls through to
        // GENERIC_ORE.
        if (!path.endsWith("_ore")) return null;
        if (path.contains("coal")) return COAL_ORE;
        if (path.contains("iron")) return IRON_ORE;
        if (path.contains("copper")) return COPPER_ORE;
        if (path.contains("gold")) return GOLD_ORE;
        if (path.contains("redstone")) return REDSTONE_ORE;
        if (path.contains("lapis")) return LAPIS_ORE;
        if (path.contains("emerald")) return EMERALD_ORE;
        if (path.contains("diamond")) return DIAMOND_ORE;
        if (path.contains("quartz")) return QUARTZ_ORE;
        return GENERIC_ORE;
    }

    private static boolean containsAny(String value, String... fragments) {
        for (String fragment : fragments) {
            if (value.contains(fragment)) return true;
        }
        return false;
    }
}
