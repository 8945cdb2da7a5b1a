// Stand-in for Minecraft's ServerEntity: builds the packets that introduce an entity to a player.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ServerEntity {
    private final Entity entity;

    /**
     * This stub keeps only the entity and ignores the level, update interval, delta tracking,
     * synchronizer and tracked players, which Minecraft uses to send movement and data updates.
     */
    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Synchronizer synchronizer, Set<?> trackedPlayers) {
        this.entity = entity;
    }

    /**
     * The spawn packet, then the non-default tracked data and the worn equipment when there are
     * any.
     */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> consumer) {
        // This stub always builds a generic spawn packet here, where Minecraft asks the entity for
        // its own add-entity packet.
        consumer.accept(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(),
                entity.getXRot(), entity.getYRot(), entity.getType(), 0, entity.getDeltaMovement(), entity.getYHeadRot()));
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
        if (data != null) {
            consumer.accept(new ClientboundSetEntityDataPacket(entity.getId(), data));
        }
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!living.getItemBySlot(slot).isEmpty()) {
                    equipment.add(Pair.of(slot, living.getItemBySlot(slot).copy()));
                }
            }
            if (!equipment.isEmpty()) {
                consumer.accept(new ClientboundSetEquipmentPacket(entity.getId(), equipment));
            }
        }
    }

    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> filter);
    }
}
