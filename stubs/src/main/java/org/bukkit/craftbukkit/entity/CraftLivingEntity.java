// Stand-in for CraftBukkit's CraftLivingEntity.
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.LivingEntity;

import org.bukkit.entity.Player;

/**
 * Health comes back unclamped, unlike CraftBukkit, which clamps it between zero and maximum
 * health.
 */
public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
    protected CraftLivingEntity(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getHandle() {
        return (LivingEntity) entity;
    }

    @Override
    public double getHealth() {
        return getHandle().getHealth();
    }

    @Override
    public Player getKiller() {
        return getHandle().lastHurtByPlayer == null ? null : (Player) getHandle().lastHurtByPlayer.getBukkitEntity();
    }
}
