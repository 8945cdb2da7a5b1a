// Stand-in for CraftBukkit's CraftPlayer: permissions, messages and line of sight of a stand-in player.
package org.bukkit.craftbukkit.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftPlayer extends CraftLivingEntity implements Player {
    public static final double EYE_HEIGHT = 1.62D;

    public CraftPlayer(ServerPlayer entity) {
        super(entity);
    }

    @Override
    public ServerPlayer getHandle() {
        return (ServerPlayer) entity;
    }

    @Override
    public String getName() {
        return getHandle().getGameProfile().name();
    }

    @Override
    public boolean isOnline() {
        return server().isOnline(getHandle());
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.values()[getHandle().gameMode().getId()];
    }

    @Override
    public boolean hasPermission(String permission) {
        return server().hasPermission(getName(), permission);
    }

    @Override
    public void sendMessage(String message) {
        // Printed by the server with the name in front, rather than sent to the player's client.
        server().print("[" + getName() + "] " + message);
    }

    /**
     * Nothing on the stand-in server hides players from the tab list.
     */
    @Override
    public boolean isListed(Player other) {
        return true;
    }

    /**
     * Walks the line of sight in steps of 0.01 blocks; the face is the side of the hit block the
     * line entered through.
     */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        // fluidCollisionMode is ignored, the eyes sit a fixed 1.62 up even when sneaking, and any
        // non-air cell counts as a full cube, whereas Bukkit honours the mode and real block
        // shapes.
        ServerPlayer handle = getHandle();
        double yaw = Math.toRadians(handle.getYRot());
        double pitch = Math.toRadians(handle.getXRot());
        double directionX = -Math.sin(yaw) * Math.cos(pitch);
        double directionY = -Math.sin(pitch);
        double directionZ = Math.cos(yaw) * Math.cos(pitch);
        BlockPos previous = BlockPos.containing(handle.getX(), handle.getY() + EYE_HEIGHT, handle.getZ());
        for (double distance = 0.0D; distance <= maxDistance; distance += 0.01D) {
            double x = handle.getX() + directionX * distance;
            double y = handle.getY() + EYE_HEIGHT + directionY * distance;
            double z = handle.getZ() + directionZ * distance;
            BlockPos pos = BlockPos.containing(x, y, z);
            if (pos.equals(previous)) {
                continue;
            }
            if (!handle.level().getBlockState(pos).isAir()) {
                BlockFace face = previous.getY() > pos.getY() ? BlockFace.UP
                        : previous.getY() < pos.getY() ? BlockFace.DOWN
                        : previous.getX() > pos.getX() ? BlockFace.EAST
                        : previous.getX() < pos.getX() ? BlockFace.WEST
                        : previous.getZ() > pos.getZ() ? BlockFace.SOUTH : BlockFace.NORTH;
                return new RayTraceResult(new Vector(x, y, z), getWorld().getBlockAt(pos.getX(), pos.getY(), pos.getZ()), face);
            }
            previous = pos;
        }
        return null;
    }

    private static CraftServer server() {
        return (CraftServer) Bukkit.getServer();
    }
}
