// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tab list entries and the fields they update.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket extends StandInPacket<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    /**
     * Takes entries ready-made, where Minecraft's public constructor builds them from server
     * players; no actions() or entries() accessors either.
     */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = EnumSet.copyOf(actions);
        this.entries = List.copyOf(entries);
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME,
        UPDATE_HAT,
        UPDATE_LIST_ORDER
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode, Component displayName, boolean showHat, int listOrder, RemoteChatSession.Data chatSession) {
    }
}
