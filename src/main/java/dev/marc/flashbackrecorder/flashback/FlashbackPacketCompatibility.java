/*
 * Decides, for each clientbound packet, whether to write it unchanged, skip it with a reason,
 * replace it with translated packets, or unwrap a bundle into its sub-packets. decide checks the
 * special cases in a fixed order: bundles, container slot updates, player chat, fabric
 * screen-handler payloads, then a fixed type list, and writes anything left. Every decision
 * carries the key built by packetKey. The class holds no per-call state; the only shared data is
 * the immutable type list.
 */
package dev.marc.flashbackrecorder.flashback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundCustomReportDetailsPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ClientboundServerLinksPacket;
import net.minecraft.network.protocol.common.ClientboundStoreCookiePacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.cookie.ClientboundCookieRequestPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundCustomChatCompletionsPacket;
import net.minecraft.network.protocol.game.ClientboundDebugSamplePacket;
import net.minecraft.network.protocol.game.ClientboundDeleteChatPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundMountScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundMoveMinecartPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatEndPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatEnterPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookSettingsPacket;
import net.minecraft.network.protocol.game.ClientboundSelectAdvancementsTabPacket;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundStartConfigurationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTagQueryPacket;
import net.minecraft.network.protocol.game.ClientboundTestInstanceBlockStatus;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStepPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

public final class FlashbackPacketCompatibility {
    /**
     * Types that decide skips outright; matching uses isInstance, so subclasses of any listed type
     * are skipped too.
     */
    private static final List<Class<?>> UNSUPPORTED_PACKET_TYPES = List.of(
            ClientboundFinishConfigurationPacket.class,
            ClientboundKeepAlivePacket.class,
            ClientboundPingPacket.class,
            ClientboundDisconnectPacket.class,
            ClientboundStoreCookiePacket.class,
            ClientboundTransferPacket.class,
            ClientboundCustomReportDetailsPacket.class,
            ClientboundServerLinksPacket.class,
            ClientboundCookieRequestPacket.class,
            ClientboundAwardStatsPacket.class,
            ClientboundRecipeBookAddPacket.class,
            ClientboundRecipeBookRemovePacket.class,
            ClientboundRecipeBookSettingsPacket.class,
            ClientboundOpenSignEditorPacket.class,
            ClientboundDeleteChatPacket.class,
            ClientboundMoveMinecartPacket.class,
            ClientboundContainerClosePacket.class,
            ClientboundContainerSetContentPacket.class,
            ClientboundMountScreenOpenPacket.class,
            ClientboundContainerSetDataPacket.class,
            ClientboundForgetLevelChunkPacket.class,
            ClientboundMoveEntityPacket.class,
            ClientboundPlayerPositionPacket.class,
            ClientboundPlayerAbilitiesPacket.class,
            ClientboundTickingStatePacket.class,
            ClientboundTickingStepPacket.class,
            ClientboundPlayerCombatEndPacket.class,
            ClientboundPlayerCombatEnterPacket.class,
            ClientboundPlayerCombatKillPacket.class,
            ClientboundSetCameraPacket.class,
            ClientboundSetCursorItemPacket.class,
            ClientboundCooldownPacket.class,
            ClientboundUpdateAdvancementsPacket.class,
            ClientboundSelectAdvancementsTabPacket.class,
            ClientboundPlaceGhostRecipePacket.class,
            ClientboundCommandsPacket.class,
            ClientboundCommandSuggestionsPacket.class,
            ClientboundUpdateRecipesPacket.class,
            ClientboundTagQueryPacket.class,
            ClientboundOpenBookPacket.class,
            ClientboundOpenScreenPacket.class,
            ClientboundMerchantOffersPacket.class,
            ClientboundSetChunkCacheRadiusPacket.class,
            ClientboundSetSimulationDistancePacket.class,
            ClientboundSetChunkCacheCenterPacket.class,
            ClientboundBlockChangedAckPacket.class,
            ClientboundCustomChatCompletionsPacket.class,
            ClientboundStartConfigurationPacket.class,
            ClientboundChunkBatchStartPacket.class,
            ClientboundChunkBatchFinishedPacket.class,
            ClientboundDebugSamplePacket.class,
            ClientboundPongResponsePacket.class,
            ClientboundTestInstanceBlockStatus.class
    );

    /**
     * The first matching branch wins, so the bundle, slot and chat cases take precedence over the
     * type list, and custom payloads other than the fabric screen-handler namespace fall through
     * to a plain write.
     */
    public CompatibilityDecision decide(Packet<?> packet) {
        // Computed before any branching so every decision, including skips and unwraps, carries
        // the same key.
        String key = packetKey(packet);
        // A bundle is not judged as a whole; its sub-packets are copied into a new list in their
        // original order and returned unfiltered, so this method applies none of the later rules
        // to them.
        if (packet instanceof ClientboundBundlePacket bundlePacket) {
            List<Packet<?>> unwrapped = new ArrayList<>();
            for (Packet<? super ClientGamePacketListener> subPacket : bundlePacket.subPackets()) {
                unwrapped.add(subPacket);
            }
            return CompatibilityDecision.unwrap(key, unwrapped);
        }

        // Container slot updates are only kept for container id 0, the player inventory menu, and
        // are rewritten as player inventory updates keyed by inventory index instead of menu slot.
        if (packet instanceof ClientboundContainerSetSlotPacket slotPacket) {
            if (slotPacket.getContainerId() != 0) {
                return CompatibilityDecision.skip(key, "unsupported container slot update for container " + slotPacket.getContainerId());
            }

            // Translation can fail even for container 0, for example for crafting grid slots,
            // which yield -1.
            int inventorySlot = translatePlayerInventorySlot(slotPacket.getSlot());
            if (inventorySlot < 0) {
                return CompatibilityDecision.skip(key, "unsupported player inventory menu slot " + slotPacket.getSlot());
            }

            // The item stack is copied so the new packet does not share the stack held by the
            // original packet.
            return CompatibilityDecision.translate(
                    key,
                    "translated player inventory menu slot " + slotPacket.getSlot() + " to safe player inventory slot " + inventorySlot,
                    List.of(new ClientboundSetPlayerInventoryPacket(inventorySlot, slotPacket.getItem().copy()))
            );
        }

        // Player chat becomes system chat: the unsigned content is preferred, otherwise the plain
        // body text is wrapped as a literal component, and the chat type then decorates it with
        // its formatting.
        if (packet instanceof ClientboundPlayerChatPacket chatPacket) {
            try {
                var content = chatPacket.unsignedContent() != null
                        ? chatPacket.unsignedContent()
                        : Component.literal(chatPacket.body().content());
                var decorated = chatPacket.chatType().decorate(content);
                return CompatibilityDecision.translate(
                        key,
                        "translated player chat to system chat",
                        List.of(new ClientboundSystemChatPacket(decorated, false))
                );
            } catch (Exception exception) {
                // Any exception while building or decorating the content, such as a chat type that
                // cannot decorate, drops the message instead of failing the whole decision.
                return CompatibilityDecision.skip(key, "player chat translation failed");
            }
        }

        // Only the namespace prefix of the payload id is compared, so every payload whose
        // namespace begins with this text is skipped whatever its path.
        if (packet instanceof ClientboundCustomPayloadPacket payloadPacket
                && payloadPacket.type().id().getNamespace().startsWith("fabric-screen-handler-api")) {
            return CompatibilityDecision.skip(key, "unsupported fabric screen handler payload");
        }

        // Checked last, after the translating branches, so the packet types handled above are
        // never reached by this list.
        if (isUnsupported(packet)) {
            return CompatibilityDecision.skip(key, "unsupported by Flashback playback");
        }

        // Fallthrough for every packet not matched above; the original packet object is passed on
        // unchanged.
        return CompatibilityDecision.write(packet, key);
    }

    /**
     * Builds a label for logging or grouping decisions from the packet type id, prefixed with the
     * flow direction.
     */
    public String packetKey(Packet<?> packet) {
        try {
            return "clientbound/" + packet.type().id();
        } catch (Throwable throwable) {
            // If resolving the type id throws anything, even an Error, the fully qualified class
            // name is used so a key is always produced.
            return packet.getClass().getName();
        }
    }

    /**
     * Linear scan over the list; the first type the packet is an instance of returns true.
     */
    private boolean isUnsupported(Packet<?> packet) {
        for (Class<?> type : UNSUPPORTED_PACKET_TYPES) {
            if (type.isInstance(packet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a player inventory menu slot to the index used by the player inventory update packet,
     * or -1 when there is none.
     */
    private static int translatePlayerInventorySlot(int menuSlot) {
        // Player inventory menu layout:
        //   5..8   = armor (head, chest, legs, feet)
        //   9..35  = main inventory
        //   36..44 = hotbar
        //   45     = offhand
        //
        // Player inventory indices used by SetPlayerInventory:
        //   0..35  = inventory contents
        //   36..39 = armor
        //   40     = offhand
        //
        // Slots without a counterpart, such as the crafting slots, return -1 and are skipped.
        if (menuSlot >= 36 && menuSlot <= 44) {
            // Hotbar: menu slot 36 gives inventory 0 and 44 gives 8, so the hotbar occupies the
            // first nine inventory indices.
            return menuSlot - 36;
        }
        if (menuSlot == 45) {
            // Offhand has a single fixed index.
            return 40;
        }
        if (menuSlot >= 9 && menuSlot <= 35) {
            // Main inventory indices are the same in both layouts, so the value passes through; 9
            // stays 9 and 35 stays 35.
            return menuSlot;
        }
        if (menuSlot >= 5 && menuSlot <= 8) {
            // Armor order is reversed: head at menu 5 gives 39, chest 6 gives 38, legs 7 gives 37,
            // feet 8 gives 36.
            return 44 - menuSlot;
        }
        // Reached for menu slots 0 to 4, for 46 and above, and for negative values.
        return -1;
    }
}
