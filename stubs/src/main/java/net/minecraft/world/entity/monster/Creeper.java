// Stand-in for the game's creeper: it swells before it explodes.
package net.minecraft.world.entity.monster;

import java.util.UUID;

public class Creeper extends Monster {
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(UUID uuid) {
        super(uuid);
    }

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public boolean isIgnited() {
        return ignited;
    }
}
