// Stand-in for Minecraft's EntityType: the types the stand-in server spawns, with their tracking settings.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player", null, 32, 2, false);
    public static final EntityType<Mob> ZOMBIE = new EntityType<>("zombie", Mob::new, 8, 3, true);
    public static final EntityType<Mob> PIG = new EntityType<>("pig", Mob::new, 10, 3, true);
    public static final EntityType<Mob> COW = new EntityType<>("cow", Mob::new, 10, 3, true);
    public static final EntityType<LivingEntity> ARMOR_STAND = new EntityType<>("armor_stand", LivingEntity::new, 10, 3, true);
    public static final EntityType<Entity> MARKER = new EntityType<>("marker", Entity::new, 0, Integer.MAX_VALUE, false);
    /**
     * Only these six types exist in this stub, while Minecraft registers every entity type.
     */
    private static final List<EntityType<?>> TYPES = List.of(PLAYER, ZOMBIE, PIG, COW, ARMOR_STAND, MARKER);

    private final Identifier id;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean trackDeltas;

    private EntityType(String name, BiFunction<EntityType<T>, Level, T> factory, int clientTrackingRange, int updateInterval, boolean trackDeltas) {
        this.id = Identifier.withDefaultNamespace(name);
        this.factory = factory;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.trackDeltas = trackDeltas;
    }

    /**
     * Player entities are only made by the server on join, so the player type is not found here.
     */
    public static Optional<EntityType<?>> byString(String name) {
        return TYPES.stream().filter(type -> type.factory != null && (type.id.toString().equals(name) || type.id.getPath().equals(name))).findFirst();
    }

    /**
     * On PLAYER this throws NullPointerException here because its factory is null, while
     * Minecraft's player factory gives null.
     */
    public T create(Level level) {
        return factory.apply(this, level);
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public boolean trackDeltas() {
        return trackDeltas;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
