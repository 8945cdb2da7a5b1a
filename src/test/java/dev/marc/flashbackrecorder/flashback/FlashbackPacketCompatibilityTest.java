/*
 * Checks the decisions FlashbackPacketCompatibility makes for outgoing packets: write as is,
 * unwrap a bundle into its children, skip with a reason, or translate into other packets. Each
 * decision carries a packet key. Translated packets are compared by their serialized bytes. The
 * cases cover bundles, player inventory menu slot mapping, and player chat turned into system
 * chat.
 */
package dev.marc.flashbackrecorder.flashback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.*;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.*;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FlashbackPacketCompatibilityTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own instance.
     */
    private final FlashbackPacketCompatibility compatibility = new FlashbackPacketCompatibility();

    @Test
    void packetsAreWrittenUnwrappedOrSkippedUnderTheirKey() {
        ClientboundSoundPacket sound = new ClientboundSoundPacket();
        ClientboundTabListPacket tabList = new ClientboundTabListPacket();
        // An ordinary packet is written unchanged under a key made of clientbound/ plus its
        // identifier.
        assertEquals(CompatibilityDecision.write(sound, "clientbound/minecraft:sound"), compatibility.decide(sound));
        // A bundle unwraps to its children in their original order, and an empty bundle unwraps to
        // an empty list rather than being skipped.
        assertEquals(CompatibilityDecision.unwrap("clientbound/minecraft:bundle", List.of(tabList, sound)),
                compatibility.decide(new ClientboundBundlePacket(List.of(tabList, sound))));
        assertEquals(CompatibilityDecision.unwrap("clientbound/minecraft:bundle", List.of()), compatibility.decide(new ClientboundBundlePacket(List.of())));
        // These are skipped, including an anonymous subclass of the move-entity packet, each under
        // the key packetKey derives for it.
        for (Packet<?> packet : List.<Packet<?>>of(new ClientboundKeepAlivePacket(1L), new ClientboundCommandsPacket(),
                new ClientboundMoveEntityPacket() { })) {
            assertEquals(CompatibilityDecision.skip(compatibility.packetKey(packet), "unsupported by Flashback playback"), compatibility.decide(packet));
        }
        // A packet whose only method throws still gets a decision, keyed by its runtime class
        // name.
        Packet<?> untyped = () -> {
            throw new IllegalStateException();
        };
        assertEquals(untyped.getClass().getName(), compatibility.decide(untyped).packetKey());
    }

    @Test
    void playerMenuSlotsAreTranslatedToInventorySlots() {
        ItemStack item = new ItemStack(Identifier.parse("minecraft:diamond"), 2);
        // Pairs of player menu slot and expected inventory slot: 36 and 44 become 0 and 8, 9 and
        // 35 keep their numbers, 5 becomes 39, 8 becomes 36 and 45 becomes 40.
        Map<Integer, Integer> slots = Map.of(36, 0, 44, 8, 9, 9, 35, 35, 5, 39, 8, 36, 45, 40);
        slots.forEach((menuSlot, inventorySlot) -> {
            // Container id 0 is the player's own menu; the update becomes a single
            // set-player-inventory packet with the same item.
            CompatibilityDecision decision = compatibility.decide(new ClientboundContainerSetSlotPacket(0, 1, menuSlot, item));
            assertEquals("translated player inventory menu slot " + menuSlot + " to safe player inventory slot " + inventorySlot, decision.reason());
            assertEquals(List.of(bytes(new ClientboundSetPlayerInventoryPacket(inventorySlot, item))), decision.packets().stream().map(this::bytes).toList());
        });
        // Slots 4 and 46 have no mapping and are skipped.
        for (int menuSlot : new int[] {4, 46}) {
            assertEquals(CompatibilityDecision.skip("clientbound/minecraft:container_set_slot", "unsupported player inventory menu slot " + menuSlot),
                    compatibility.decide(new ClientboundContainerSetSlotPacket(0, 1, menuSlot, item)));
        }
        // Any other container id is not translated.
        assertEquals("unsupported container slot update for container 2", compatibility.decide(new ClientboundContainerSetSlotPacket(2, 1, 36, item)).reason());
    }

    @Test
    void playerChatIsTranslatedToDecoratedSystemChat() {
        SignedMessageBody.Packed body = new SignedMessageBody.Packed("signed", Instant.now(), 0L);
        ChatType.Bound alex = new ChatType.Bound(Component.literal("Alex"));
        // With no unsigned content the signed body text is shown; when unsigned content is given,
        // that content replaces it.
        CompatibilityDecision signed = compatibility.decide(new ClientboundPlayerChatPacket(UUID.randomUUID(), 0, body, null, alex));
        CompatibilityDecision unsigned = compatibility.decide(new ClientboundPlayerChatPacket(UUID.randomUUID(), 0, body, Component.literal("shown"), alex));
        assertEquals(List.of("clientbound/minecraft:player_chat", "translated player chat to system chat"), List.of(signed.packetKey(), signed.reason()));
        // The result is a non-overlay system chat line formatted as <name> text, here <Alex>
        // signed.
        assertEquals(bytes(new ClientboundSystemChatPacket(Component.literal("<Alex> signed"), false)), bytes(signed.packets().getFirst()));
        assertEquals(bytes(new ClientboundSystemChatPacket(Component.literal("<Alex> shown"), false)), bytes(unsigned.packets().getFirst()));
        // A null chat type makes translation fail, and the packet is skipped.
        assertEquals(CompatibilityDecision.skip("clientbound/minecraft:player_chat", "player chat translation failed"),
                compatibility.decide(new ClientboundPlayerChatPacket(UUID.randomUUID(), 0, body, null, null)));
    }

    /**
     * Serializes a packet into a string using ISO-8859-1, so each byte maps to exactly one
     * character and distinct bytes stay distinct, letting packets be compared by content.
     */
    private String bytes(Packet<?> packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        ((StandInPacket<?>) packet).write(buffer);
        return buffer.toString(StandardCharsets.ISO_8859_1);
    }
}
