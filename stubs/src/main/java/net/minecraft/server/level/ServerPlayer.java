// Stand-in for Minecraft's ServerPlayer: game mode, client settings, tab list fields and the connection (null for a player nobody plays).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.GameType;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, gameProfile);
        this.clientInformation = clientInformation;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean allowsListing() {
        return clientInformation.allowsListing();
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (clientInformation.modelCustomisation() & part.getMask()) != 0;
    }

    /**
     * Null, so the client shows the profile name.
     */
    public Component getTabListDisplayName() {
        return null;
    }

    public int getTabListOrder() {
        return 0;
    }

    /**
     * Null: clients here sign no chat.
     */
    public RemoteChatSession getChatSession() {
        return null;
    }

    public CommonPlayerSpawnInfo createCommonSpawnInfo(ServerLevel level) {
        // Minecraft builds this from the level and the player's game modes, while the stub takes
        // only the dimension and current game mode and fixes the rest.
        return new CommonPlayerSpawnInfo(level.dimension(), gameMode, true, 63);
    }

    @Override
    public CraftPlayer getBukkitEntity() {
        return (CraftPlayer) super.getBukkitEntity();
    }
}
