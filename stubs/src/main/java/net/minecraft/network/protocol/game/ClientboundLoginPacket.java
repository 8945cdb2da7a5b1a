// Stand-in for Minecraft's ClientboundLoginPacket.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Minecraft's record has an accessor per field; this stub exposes only commonPlayerSpawnInfo().
 */
public class ClientboundLoginPacket extends StandInPacket<ClientGamePacketListener> {
    private final int playerId;
    private final boolean hardcore;
    private final Set<ResourceKey<Level>> levels;
    private final int maxPlayers;
    private final int chunkRadius;
    private final int simulationDistance;
    private final boolean reducedDebugInfo;
    private final boolean showDeathScreen;
    private final boolean doLimitedCrafting;
    private final CommonPlayerSpawnInfo commonPlayerSpawnInfo;
    private final boolean enforcesSecureChat;

    public ClientboundLoginPacket(int playerId, boolean hardcore, Set<ResourceKey<Level>> levels, int maxPlayers, int chunkRadius, int simulationDistance, boolean reducedDebugInfo, boolean showDeathScreen, boolean doLimitedCrafting, CommonPlayerSpawnInfo commonPlayerSpawnInfo, boolean enforcesSecureChat) {
        this.playerId = playerId;
        this.hardcore = hardcore;
        this.levels = Set.copyOf(levels);
        this.maxPlayers = maxPlayers;
        this.chunkRadius = chunkRadius;
        this.simulationDistance = simulationDistance;
        this.reducedDebugInfo = reducedDebugInfo;
        this.showDeathScreen = showDeathScreen;
        this.doLimitedCrafting = doLimitedCrafting;
        this.commonPlayerSpawnInfo = commonPlayerSpawnInfo;
        this.enforcesSecureChat = enforcesSecureChat;
    }

    public CommonPlayerSpawnInfo commonPlayerSpawnInfo() {
        return commonPlayerSpawnInfo;
    }
}
