// Stand-in for Minecraft's PlayerModelPart: the hat layer bit of the skin customisation.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    HAT(6);

    private final int mask;

    PlayerModelPart(int bit) {
        this.mask = 1 << bit;
    }

    public int getMask() {
        return mask;
    }
}
