/*
 * Builds player-info update packets that fully add players to a client's tab list. One method
 * builds them for many players as seen by a viewer; another builds them for one player with an
 * explicit listed flag. Each entry is read from the live player. A player with no connection gets
 * latency 0, and the Result reports that a fallback happened if any entry needed it.
 */
package dev.marc.flashbackrecorder.service;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.GameType;

public final class PlayerInfoPacketFactory {
    /**
     * All eight actions travel in one packet, so a single entry adds the player and sets chat
     * session, game mode, listing, latency, display name, hat and list order together.
     */
    private static final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> INITIALIZING_ACTIONS =
            EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.INITIALIZE_CHAT,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER
            );

    private PlayerInfoPacketFactory() {
    }

    public record Result(ClientboundPlayerInfoUpdatePacket packet, boolean latencyFallbackUsed) {
    }

    public static Result createInitializingPacket(Collection<ServerPlayer> players, ServerPlayer viewer) {
        // Entries follow the iteration order of the given collection.
        List<ClientboundPlayerInfoUpdatePacket.Entry> entries = new ArrayList<>(players.size());
        boolean latencyFallbackUsed = false;
        for (ServerPlayer player : players) {
            EntryWithFallback entry = createEntry(player, resolveListed(viewer, player));
            entries.add(entry.entry());
            // OR-ing keeps the flag true once any player lacked a connection.
            latencyFallbackUsed |= entry.latencyFallbackUsed();
        }
        return new Result(new ClientboundPlayerInfoUpdatePacket(INITIALIZING_ACTIONS, entries), latencyFallbackUsed);
    }

    public static Result createSinglePlayerInitializingPacket(ServerPlayer player, boolean listed) {
        EntryWithFallback entry = createEntry(player, listed);
        return new Result(new ClientboundPlayerInfoUpdatePacket(INITIALIZING_ACTIONS, List.of(entry.entry())), entry.latencyFallbackUsed());
    }

    private static EntryWithFallback createEntry(ServerPlayer player, boolean listed) {
        int latency = 0;
        boolean latencyFallbackUsed = false;
        // Without a connection the latency stays 0 and the fallback flag is set.
        if (player.connection != null) {
            latency = player.connection.latency();
        } else {
            latencyFallbackUsed = true;
        }
        UUID profileId = player.getUUID();
        GameProfile profile = player.getGameProfile();
        GameType gameMode = player.gameMode();
        Component displayName = player.getTabListDisplayName();
        boolean showHat = player.isModelPartShown(PlayerModelPart.HAT);
        int listOrder = player.getTabListOrder();
        // A player without a chat session gets null chat data in the entry.
        RemoteChatSession.Data chatSession = player.getChatSession() == null ? null : player.getChatSession().asData();
        return new EntryWithFallback(
                new ClientboundPlayerInfoUpdatePacket.Entry(
                        profileId,
                        profile,
                        listed,
                        latency,
                        gameMode,
                        displayName,
                        showHat,
                        listOrder,
                        chatSession
                ),
                latencyFallbackUsed
        );
    }

    private static boolean resolveListed(ServerPlayer viewer, ServerPlayer subject) {
        // Bukkit's per-viewer listing is preferred. Any Throwable falls back to the subject's own
        // allowsListing setting.
        try {
            return viewer.getBukkitEntity().isListed(subject.getBukkitEntity());
        } catch (Throwable ignored) {
            return subject.allowsListing();
        }
    }

    private record EntryWithFallback(ClientboundPlayerInfoUpdatePacket.Entry entry, boolean latencyFallbackUsed) {
    }
}
