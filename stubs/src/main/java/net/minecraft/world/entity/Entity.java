// Stand-in for Minecraft's Entity: id, UUID, type, position, rotation and tracked data; entities here do not move by themselves.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.bukkit.craftbukkit.entity.CraftEntity;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid;
    private final EntityType<?> type;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean onGround;
    private boolean removed;
    private CraftEntity bukkitEntity;

    public Entity(EntityType<?> type, Level level) {
        this(type, level, UUID.randomUUID());
    }

    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
        // Only data 0 is defined here, while Minecraft's Entity defines several more tracked
        // values.
        entityData.define(0, (byte) 0);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * Returns the body yaw in this stub, unlike Minecraft, where living entities keep a separate
     * head rotation.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public Vec3 getDeltaMovement() {
        // Always zero in this stub, unlike Minecraft, which returns the entity's current velocity.
        return Vec3.ZERO;
    }

    /**
     * Moves the entity, into another level when one is given; it stands on the ground when the
     * block just below its feet is not air.
     */
    public void teleport(Level level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.onGround = !level.getBlockState(BlockPos.containing(x, y - 0.01D, z)).isAir();
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        this.removed = true;
    }

    /**
     * This stub has no riding, so there are no passengers, no vehicle, and isPassenger is false.
     */
    public List<Entity> getPassengers() {
        return List.of();
    }

    public boolean isPassenger() {
        return false;
    }

    public Entity getVehicle() {
        return null;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) {
            bukkitEntity = CraftEntity.create(this);
        }
        return bukkitEntity;
    }
}
