// Stand-in for CraftBukkit's CraftServer: loads the plugin from plugin.yml, ticks the worlds, sends packets through the ProtocolLib stand-in and runs the console verbs that stand in for game clients.
package org.bukkit.craftbukkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLib;
import com.mojang.authlib.GameProfile;

import io.papermc.paper.event.block.BlockBreakProgressUpdateEvent;
import io.papermc.paper.event.player.PlayerArmSwingEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class CraftServer implements Server {
    public static final long TICK_NANOS = 50_000_000L;
    /**
     * getViewDistance and getSimulationDistance both return this fixed 4, while CraftBukkit
     * reports the distances set in server.properties.
     */
    private static final int VIEW_DISTANCE = 4;
    private static final int KEEP_ALIVE_INTERVAL_TICKS = 300;
    private static final int DEATH_ANIMATION_TICKS = 20;

    private final Path root;
    private final PrintStream out;
    private final boolean withProtocolLib;
    private final MinecraftServer server = new MinecraftServer();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(scheduler);
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final CommandSender console = new ConsoleSender();
    private ProtocolLib protocolLib;
    private int currentTick;
    private int chatIndex;
    private int containerStateId;
    private boolean stopped;

    /**
     * Without ProtocolLib the server runs as if that plugin were not installed.
     */
    public CraftServer(Path root, PrintStream out, boolean withProtocolLib) {
        this.root = root;
        this.out = out;
        this.withProtocolLib = withProtocolLib;
    }

    /**
     * Enables the ProtocolLib stand-in, then the plugin whose plugin.yml is on the class path.
     */
    public void start() throws IOException {
        Bukkit.setServer(this);
        if (withProtocolLib) {
            protocolLib = new ProtocolLib();
            load(protocolLib, new PluginDescriptionFile(Map.of("name", "ProtocolLib", "version", "5.4.0-stand-in", "main", ProtocolLib.class.getName())));
        }
        // Only one plugin is loaded here, the one described by the plugin.yml found on the class
        // path, while CraftBukkit loads every plugin jar in the plugins folder.
        URL pluginYml = getClass().getClassLoader().getResource("plugin.yml");
        if (pluginYml == null) {
            print("No plugin.yml on the class path");
            return;
        }
        PluginDescriptionFile description;
        try (InputStream input = pluginYml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(input));
        }
        try {
            load((JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance(), description);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            print("Could not load " + description.getName() + ": " + exception);
        }
        print("Done. Console verbs: join, quit, op, perm, as, tab, tp, respawn, swing, dig, abort, break, spawn, damage, chat, give, wait, stop");
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, root.resolve("plugins").resolve(description.getName()).toFile(), logger);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        pluginManager.enablePlugin(plugin);
    }

    /**
     * Disables the plugins in reverse load order.
     */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        print("Stopping the server");
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int index = plugins.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(plugins.get(index));
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void print(String line) {
        out.println(line);
    }

    /**
     * One server tick: world time, plugin tasks, dead mobs vanishing after their death animation
     * and the keep-alive every 300 ticks.
     */
    public void tick() {
        currentTick++;
        server.getAllLevels().forEach(ServerLevel::tick);
        scheduler.tick();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && !(entity instanceof ServerPlayer) && living.isDeadOrDying() && ++living.deathTime >= DEATH_ANIMATION_TICKS) {
                    sendToViewers(entity, new ClientboundEntityEventPacket(entity, (byte) 60));
                    sendToViewers(entity, new ClientboundRemoveEntitiesPacket(entity.getId()));
                    level.removeEntity(entity);
                    entity.setRemoved();
                }
            }
        }
        // Sends a keep-alive every 300 ticks, which is 15 seconds at 20 ticks a second, and uses
        // the tick count as its id. Vanilla uses the wall-clock time in milliseconds as the id and
        // disconnects a player who does not answer. Here no answer is awaited.
        if (currentTick % KEEP_ALIVE_INTERVAL_TICKS == 0) {
            players.values().forEach(player -> player.connection.send(new ClientboundKeepAlivePacket(currentTick)));
        }
    }

    /**
     * Runs one console line: a verb of the stand-in, or else a plugin command as the console.
     * Errors are printed, not thrown.
     */
    public void runCommand(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> shutdown();
                case "wait" -> waitTicks(Integer.parseInt(words[1]));
                case "as" -> dispatchCommand(player(words[1]).getBukkitEntity(), rest(line, 2).trim());
                case "tab" -> tabComplete(words[1].equals("console") ? console : player(words[1]).getBukkitEntity(), rest(line, 2));
                case "join" -> join(words[1]);
                case "quit" -> quit(player(words[1]));
                case "op" -> ops.add(words[1]);
                case "perm" -> permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
                case "tp" -> teleport(entity(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        words.length > 5 ? level(words[5]) : null);
                case "respawn" -> respawn(player(words[1]));
                case "swing" -> swing(player(words[1]), words.length > 2 && words[2].equals("offhand"));
                case "dig" -> dig(player(words[1]), blockPos(words), Float.parseFloat(words[5]));
                case "abort" -> abort(player(words[1]), blockPos(words));
                case "break" -> breakBlock(player(words[1]), blockPos(words));
                case "spawn" -> spawn(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        words.length > 5 ? level(words[5]) : level("world"));
                case "damage" -> damage(entity(words[1]), Float.parseFloat(words[2]), words.length > 4 && words[3].equals("by") ? player(words[4]) : null);
                case "chat" -> chat(player(words[1]), rest(line, 2).trim());
                case "give" -> give(player(words[1]), Integer.parseInt(words[2]), words[3]);
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException exception) {
            print("Cannot run '" + line.trim() + "': " + exception);
        }
    }

    /**
     * A plugin command line run as the given sender.
     */
    private boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only commands registered by enabled plugins are found. Vanilla and Bukkit built-in
        // commands answer "Unknown command" here, while CraftBukkit would run them.
        String[] words = commandLine.split(" +");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tabComplete(CommandSender sender, String partialLine) {
        String[] words = partialLine.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        List<String> completions = command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("Completions: " + String.join(", ", completions));
    }

    private PluginCommand findCommand(String label) {
        return pluginManager.getPlugins().stream()
                .filter(Plugin::isEnabled)
                .map(plugin -> plugin.getCommand(label))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Ticks at the server's pace, 20 times a second.
     */
    private void waitTicks(int ticks) {
        for (int tick = 0; tick < ticks && !stopped; tick++) {
            long nextTick = System.nanoTime() + TICK_NANOS;
            tick();
            try {
                TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Configuration, then the login, the world around the spawn and the other players; the
     * join event comes last.
     */
    private void join(String name) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = level("world");
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(uuid, name), new ClientInformation("en_us", 0x7F, true));
        player.teleport(level, 0.5D, 64.0D, 0.5D);
        player.connection = new ServerGamePacketListenerImpl(packet -> sendPacket(player, packet, PacketType.Protocol.PLAY));
        sendPacket(player, new ClientboundUpdateEnabledFeaturesPacket(FeatureFlags.REGISTRY.toNames(server.enabledFeatures())), PacketType.Protocol.CONFIGURATION);
        RegistrySynchronization.packRegistries(server.registryAccess(),
                (registry, entries) -> sendPacket(player, new ClientboundRegistryDataPacket(registry, entries), PacketType.Protocol.CONFIGURATION));
        sendPacket(player, new ClientboundUpdateTagsPacket(TagNetworkSerialization.serializeTagsToNetwork(server.registryAccess())), PacketType.Protocol.CONFIGURATION);
        sendPacket(player, new ClientboundFinishConfigurationPacket(), PacketType.Protocol.CONFIGURATION);
        players.put(uuid, player);
        level.addFreshEntity(player);
        sendWorld(player, new ClientboundLoginPacket(player.getId(), server.isHardcore(), server.levelKeys(), server.getMaxPlayers(), VIEW_DISTANCE,
                VIEW_DISTANCE, false, true, false, player.createCommonSpawnInfo(level), false));
        ClientboundPlayerInfoUpdatePacket tabListEntry = tabList(List.of(player));
        players.values().stream().filter(other -> other != player).forEach(other -> other.connection.send(tabListEntry));
        viewers(player).forEach(viewer -> viewer.connection.send(spawnBundle(player)));
        ClientboundSystemChatPacket joinMessage = new ClientboundSystemChatPacket(Component.literal(name + " joined the game"), false);
        players.values().forEach(other -> other.connection.send(joinMessage));
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player.getBukkitEntity()));
    }

    private void quit(ServerPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player.getBukkitEntity()));
        players.remove(player.getUUID());
        sendToViewers(player, new ClientboundRemoveEntitiesPacket(player.getId()));
        player.level().removeEntity(player);
        player.setRemoved();
        print(player.getGameProfile().name() + " left the game");
    }

    /**
     * After a login or respawn packet: the tab list, the position, the chunks in view and the
     * entities in view.
     */
    private void sendWorld(ServerPlayer player, Packet<?> spawnPacket) {
        ServerLevel level = player.level();
        player.connection.send(spawnPacket);
        player.connection.send(tabList(players.values()));
        player.connection.send(new ClientboundPlayerPositionPacket(player.getId(), new Vec3(player.getX(), player.getY(), player.getZ()), player.getYRot(), player.getXRot()));
        for (int x = chunk(player.getX()) - VIEW_DISTANCE; x <= chunk(player.getX()) + VIEW_DISTANCE; x++) {
            for (int z = chunk(player.getZ()) - VIEW_DISTANCE; z <= chunk(player.getZ()) + VIEW_DISTANCE; z++) {
                player.connection.send(new ClientboundLevelChunkWithLightPacket(level.getChunk(x, z), level.getLightEngine(), null, null));
            }
        }
        for (Entity entity : level.getAllEntities()) {
            if (entity != player && inView(player, entity)) {
                player.connection.send(spawnBundle(entity));
            }
        }
    }

    private ClientboundPlayerInfoUpdatePacket tabList(Collection<ServerPlayer> entries) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(ClientboundPlayerInfoUpdatePacket.Action.class), entries.stream()
                .map(player -> new ClientboundPlayerInfoUpdatePacket.Entry(player.getUUID(), player.getGameProfile(), player.allowsListing(),
                        player.connection.latency(), player.gameMode(), player.getTabListDisplayName(), player.isModelPartShown(PlayerModelPart.HAT),
                        player.getTabListOrder(), null))
                .toList());
    }

    private void teleport(Entity entity, double x, double y, double z, ServerLevel level) {
        if (level != null && level != entity.level()) {
            relocate(entity, level, x, y, z);
            if (entity instanceof ServerPlayer player) {
                sendWorld(player, new ClientboundRespawnPacket(player.createCommonSpawnInfo(level), (byte) 0));
            }
            return;
        }
        entity.teleport(entity.level(), x, y, z);
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundPlayerPositionPacket(player.getId(), new Vec3(x, y, z), player.getYRot(), player.getXRot()));
        }
        sendToViewers(entity, new ClientboundTeleportEntityPacket(entity.getId(), new Vec3(x, y, z), entity.getYRot(), entity.getXRot(), entity.onGround()));
    }

    /**
     * Moves an entity to another place as its old viewers lose it and its new ones get it.
     */
    private void relocate(Entity entity, ServerLevel level, double x, double y, double z) {
        sendToViewers(entity, new ClientboundRemoveEntitiesPacket(entity.getId()));
        ((ServerLevel) entity.level()).removeEntity(entity);
        entity.teleport(level, x, y, z);
        level.addFreshEntity(entity);
        viewers(entity).forEach(viewer -> viewer.connection.send(spawnBundle(entity)));
    }

    private void respawn(ServerPlayer player) {
        if (!player.isDeadOrDying()) {
            throw new IllegalArgumentException(player.getGameProfile().name() + " is not dead");
        }
        player.setHealth(player.getMaxHealth());
        ServerLevel level = level("world");
        relocate(player, level, 0.5D, 64.0D, 0.5D);
        sendWorld(player, new ClientboundRespawnPacket(player.createCommonSpawnInfo(level), (byte) 0));
        player.connection.send(new ClientboundSetHealthPacket(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));
    }

    private void swing(ServerPlayer player, boolean offhand) {
        PlayerArmSwingEvent event = new PlayerArmSwingEvent(player.getBukkitEntity(), offhand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            sendToViewers(player, new ClientboundAnimatePacket(player, offhand ? 3 : 0));
        }
    }

    /**
     * The player turns to look at the block, damages it and reaches the given break progress.
     */
    private void dig(ServerPlayer player, BlockPos pos, float progress) {
        double dx = pos.getX() + 0.5D - player.getX();
        double dy = pos.getY() + 0.5D - (player.getY() + CraftPlayer.EYE_HEIGHT);
        double dz = pos.getZ() + 0.5D - player.getZ();
        player.setRot((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        CraftBlock block = player.level().getWorld().getBlockAt(pos.getX(), pos.getY(), pos.getZ());
        BlockDamageEvent event = new BlockDamageEvent(block, player.getBukkitEntity());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        pluginManager.callEvent(new BlockBreakProgressUpdateEvent(block, progress, player.getBukkitEntity()));
        sendToViewers(player, new ClientboundBlockDestructionPacket(player.getId(), pos, Math.min(9, (int) (progress * 10.0F))));
    }

    private void abort(ServerPlayer player, BlockPos pos) {
        pluginManager.callEvent(new BlockDamageAbortEvent(player.level().getWorld().getBlockAt(pos.getX(), pos.getY(), pos.getZ()), player.getBukkitEntity()));
        sendToViewers(player, new ClientboundBlockDestructionPacket(player.getId(), pos, -1));
    }

    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockBreakEvent event = new BlockBreakEvent(level.getWorld().getBlockAt(pos.getX(), pos.getY(), pos.getZ()), player.getBukkitEntity());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        BlockState broken = level.getBlockState(pos);
        level.setBlock(pos, Blocks.AIR);
        ClientboundBlockUpdatePacket update = new ClientboundBlockUpdatePacket(pos, Blocks.AIR);
        player.connection.send(update);
        sendToViewers(player, update);
        sendToViewers(player, new ClientboundLevelEventPacket(2001, pos, Block.getId(broken), false));
    }

    private void spawn(String typeName, double x, double y, double z, ServerLevel level) {
        EntityType<?> type = EntityType.byString(typeName).orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + typeName));
        Entity entity = type.create(level);
        entity.teleport(level, x, y, z);
        level.addFreshEntity(entity);
        viewers(entity).forEach(viewer -> viewer.connection.send(spawnBundle(entity)));
        print("Spawned " + type + " as entity " + entity.getId());
    }

    /**
     * Fires the damage event; a lethal hit then fires the death event. A dead mob is removed after
     * its death animation, a dead player stays until it respawns.
     */
    private void damage(Entity entity, float amount, ServerPlayer attacker) {
        if (!(entity instanceof LivingEntity living) || living.isDeadOrDying()) {
            throw new IllegalArgumentException("Entity " + entity.getId() + " cannot be damaged");
        }
        EntityDamageEvent event = new EntityDamageEvent(living.getBukkitEntity(), amount);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (attacker != null) {
            living.lastHurtByPlayer = attacker;
        }
        living.setHealth(living.getHealth() - (float) event.getFinalDamage());
        sendToViewers(living, new ClientboundHurtAnimationPacket(living));
        if (living instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetHealthPacket(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));
        }
        print("Entity " + living.getId() + " has " + living.getHealth() + " health");
        if (living.isDeadOrDying()) {
            pluginManager.callEvent(new EntityDeathEvent(living.getBukkitEntity()));
            ClientboundEntityEventPacket death = new ClientboundEntityEventPacket(living, (byte) 3);
            sendToViewers(living, death);
            if (living instanceof ServerPlayer player) {
                player.connection.send(death);
            }
        }
    }

    private void chat(ServerPlayer sender, String text) {
        String name = sender.getGameProfile().name();
        ClientboundPlayerChatPacket packet = new ClientboundPlayerChatPacket(sender.getUUID(), chatIndex++, new SignedMessageBody.Packed(text, Instant.now(), 0L),
                null, new ChatType.Bound(Component.literal(name)));
        players.values().forEach(player -> player.connection.send(packet));
        print("<" + name + "> " + text);
    }

    /**
     * Fills a slot of the player's inventory menu: 36-44 hotbar, 9-35 main, 5-8 armor, 45 offhand.
     */
    private void give(ServerPlayer player, int menuSlot, String item) {
        int slot = menuSlot >= 36 && menuSlot <= 44 ? menuSlot - 36
                : menuSlot == 45 ? 40
                : menuSlot >= 9 && menuSlot <= 35 ? menuSlot
                : menuSlot >= 5 && menuSlot <= 8 ? 44 - menuSlot : -1;
        if (slot < 0) {
            throw new IllegalArgumentException("Menu slot " + menuSlot + " holds no inventory item");
        }
        ItemStack stack = new ItemStack(Identifier.parse(item), 1);
        player.getInventory().setItem(slot, stack);
        player.connection.send(new ClientboundContainerSetSlotPacket(0, ++containerStateId, menuSlot, stack));
    }

    private void sendPacket(ServerPlayer player, Packet<?> packet, PacketType.Protocol protocol) {
        if (protocolLib != null) {
            protocolLib.protocolManager().onServerPacket(player.getBukkitEntity(), packet, protocol);
        }
    }

    private ClientboundBundlePacket spawnBundle(Entity entity) {
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
        new ServerEntity((ServerLevel) entity.level(), entity, entity.getType().updateInterval(), entity.getType().trackDeltas(), null, Set.of())
                .sendPairingData(null, packets::add);
        return new ClientboundBundlePacket(packets);
    }

    /**
     * The other players that track the entity: in its level and within both the view distance and
     * its type's tracking range, in chunks.
     */
    private List<ServerPlayer> viewers(Entity entity) {
        return players.values().stream().filter(player -> player != entity && inView(player, entity)).toList();
    }

    private boolean inView(ServerPlayer player, Entity entity) {
        int range = Math.min(VIEW_DISTANCE, entity.getType().clientTrackingRange());
        return player.level() == entity.level()
                && Math.abs(chunk(player.getX()) - chunk(entity.getX())) <= range
                && Math.abs(chunk(player.getZ()) - chunk(entity.getZ())) <= range
                && range > 0;
    }

    private void sendToViewers(Entity entity, Packet<?> packet) {
        viewers(entity).forEach(viewer -> viewer.connection.send(packet));
    }

    private static int chunk(double coordinate) {
        return (int) Math.floor(coordinate) >> 4;
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    /**
     * What follows the first words of the line, spacing kept.
     */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private ServerPlayer player(String name) {
        CraftPlayer player = (CraftPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player.getHandle();
    }

    /**
     * A player by name, or any entity by its id.
     */
    private Entity entity(String target) {
        if (!target.chars().allMatch(Character::isDigit)) {
            return player(target);
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(Integer.parseInt(target));
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalArgumentException("No entity with id " + target);
    }

    private ServerLevel level(String name) {
        CraftWorld world = (CraftWorld) getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + name);
        }
        return world.getHandle();
    }

    public boolean isOnline(ServerPlayer player) {
        return players.get(player.getUUID()) == player;
    }

    /**
     * A node given with "perm" is held; otherwise the plugin.yml default decides, and a node no
     * plugin declares is held by operators only.
     */
    public boolean hasPermission(String playerName, String node) {
        if (permissions.getOrDefault(playerName, Set.of()).contains(node)) {
            return true;
        }
        boolean op = ops.contains(playerName);
        String permissionDefault = pluginManager.getPlugins().stream()
                .map(plugin -> plugin.getDescription().getPermissionDefault(node))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("op");
        return switch (permissionDefault) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return getMinecraftVersion() + "-stand-in";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.11";
    }

    @Override
    public World getWorld(String name) {
        return getWorlds().stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        List<World> worlds = new ArrayList<>();
        server.getAllLevels().forEach(level -> worlds.add(level.getWorld()));
        return worlds;
    }

    /**
     * @a every player, @p the player nearest to the sender (or to the spawn), @s the sender itself
     * and @e every entity.
     */
    @Override
    public List<org.bukkit.entity.Entity> selectEntities(CommandSender sender, String selector) {
        // Only these four bare selectors work here, and any argument list such as @e[type=pig]
        // throws. CraftBukkit parses the full vanilla selector syntax. For @p, this stub ranks
        // players by horizontal distance alone, while vanilla measures the nearest player in three
        // dimensions.
        return switch (selector) {
            case "@a" -> new ArrayList<>(getOnlinePlayers());
            case "@s" -> sender instanceof org.bukkit.entity.Entity entity ? List.of(entity) : List.of();
            case "@e" -> getWorlds().stream().flatMap(world -> world.getEntities().stream()).toList();
            case "@p" -> {
                Entity origin = sender instanceof org.bukkit.craftbukkit.entity.CraftEntity entity ? entity.getHandle() : null;
                ServerLevel level = origin != null ? (ServerLevel) origin.level() : level("world");
                double x = origin != null ? origin.getX() : 0.5D;
                double z = origin != null ? origin.getZ() : 0.5D;
                yield players.values().stream()
                        .filter(player -> player.level() == level)
                        .min(Comparator.comparingDouble(player -> Math.pow(player.getX() - x, 2) + Math.pow(player.getZ() - z, 2)))
                        .<List<org.bukkit.entity.Entity>>map(player -> List.of(player.getBukkitEntity()))
                        .orElse(List.of());
            }
            default -> throw new IllegalArgumentException("Unsupported selector " + selector);
        };
    }

    @Override
    public CraftPlayer getPlayerExact(String name) {
        return players.values().stream()
                .filter(player -> player.getGameProfile().name().equalsIgnoreCase(name))
                .map(ServerPlayer::getBukkitEntity)
                .findFirst()
                .orElse(null);
    }

    @Override
    public CraftPlayer getPlayer(UUID id) {
        ServerPlayer player = players.get(id);
        return player == null ? null : player.getBukkitEntity();
    }

    @Override
    public List<CraftPlayer> getOnlinePlayers() {
        return players.values().stream().map(ServerPlayer::getBukkitEntity).toList();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public int getSimulationDistance() {
        return VIEW_DISTANCE;
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every node is held here. Bukkit's console counts as an operator, so it lacks any
            // node whose default is false or not op.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
