// Stand-in for Minecraft's FoodData with a fresh player's food level and saturation.
package net.minecraft.world.food;

public final class FoodData {
    private final int foodLevel = 20;
    private final float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }
}
