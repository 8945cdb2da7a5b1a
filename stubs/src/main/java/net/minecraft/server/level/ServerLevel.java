// Stand-in for Minecraft's ServerLevel: a flat world with its chunks, its entities (players included) and its time.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.bukkit.craftbukkit.CraftWorld;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final CraftWorld world;
    private long gameTime;

    public ServerLevel(MinecraftServer server, String name, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        this.world = new CraftWorld(this, name);
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public FeatureFlagSet enabledFeatures() {
        return server.enabledFeatures();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, true);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /**
     * Stores the entity with no check or spawn event, unlike Minecraft, which can refuse it and
     * returns whether it was added.
     */
    public void addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * This stub only advances the game time, while Minecraft's tick also runs entities, chunks,
     * weather and more.
     */
    public void tick() {
        gameTime++;
    }

    public CraftWorld getWorld() {
        return world;
    }
}
