// Stand-in for CraftBukkit's CraftEntity: the Bukkit view of a stand-in Minecraft entity.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * getName gives the type's text rather than CraftBukkit's custom or translated name, and
 * hasPermission refuses every node, even one declared true by default.
 */
public class CraftEntity implements org.bukkit.entity.Entity {
    protected final Entity entity;

    protected CraftEntity(Entity entity) {
        this.entity = entity;
    }

    public static CraftEntity create(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return new CraftPlayer(player);
        }
        return entity instanceof LivingEntity living ? new CraftLivingEntity(living) : new CraftEntity(entity);
    }

    public Entity getHandle() {
        return entity;
    }

    @Override
    public UUID getUniqueId() {
        return entity.getUUID();
    }

    @Override
    public World getWorld() {
        return ((ServerLevel) entity.level()).getWorld();
    }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
    }

    @Override
    public String getName() {
        return entity.getType().toString();
    }

    /**
     * Entities other than players read no messages.
     */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }
}
