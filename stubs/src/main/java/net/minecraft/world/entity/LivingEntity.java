// Stand-in for Minecraft's LivingEntity: health (tracked data 9), equipment, the last player attacker and the death timer.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.entity.CraftLivingEntity;

public class LivingEntity extends Entity {
    private static final int DATA_HEALTH_ID = 9;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public net.minecraft.world.entity.player.Player lastHurtByPlayer;
    public int deathTime;

    public LivingEntity(EntityType<?> type, Level level) {
        this(type, level, UUID.randomUUID());
    }

    protected LivingEntity(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
        entityData.define(DATA_HEALTH_ID, 1.0F);
        setHealth(getMaxHealth());
    }

    /**
     * Fixed at 20 in this stub, unlike Minecraft, which reads the max-health attribute of each
     * entity.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return (Float) entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health)));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public CraftLivingEntity getBukkitEntity() {
        return (CraftLivingEntity) super.getBukkitEntity();
    }
}
