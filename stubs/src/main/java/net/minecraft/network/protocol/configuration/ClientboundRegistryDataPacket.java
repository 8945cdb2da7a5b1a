// Stand-in for Minecraft's ClientboundRegistryDataPacket.
package net.minecraft.network.protocol.configuration;

import java.util.List;

import net.minecraft.core.RegistrySynchronization;
import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.resources.ResourceKey;

/**
 * Unlike Minecraft's record, it has no registry() or entries() accessors.
 */
public class ClientboundRegistryDataPacket extends StandInPacket<ClientConfigurationPacketListener> {
    private final ResourceKey<?> registry;
    private final List<RegistrySynchronization.PackedRegistryEntry> entries;

    public ClientboundRegistryDataPacket(ResourceKey<?> registry, List<RegistrySynchronization.PackedRegistryEntry> entries) {
        this.registry = registry;
        this.entries = List.copyOf(entries);
    }
}
