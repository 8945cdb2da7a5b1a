// Stand-in base of the Minecraft packets here: the id comes from the class name and the fields are written in a plain form.
package net.minecraft.network.protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.resources.Identifier;

public abstract class StandInPacket<T extends PacketListener> implements Packet<T> {
    /**
     * ClientboundSetHeldSlotPacket has the id minecraft:set_held_slot.
     */
    @Override
    public PacketType type() {
        String name = getClass().getSimpleName().replaceFirst("^Clientbound", "").replaceFirst("Packet$", "");
        return new PacketType(Identifier.withDefaultNamespace(name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT)));
    }

    /**
     * Writes the id, then every field from the topmost class down, in declaration order.
     */
    public void write(FriendlyByteBuf buffer) {
        // The id goes out as a length-prefixed UTF-8 string, where Minecraft's encoder writes a
        // VarInt id.
        buffer.writeUtf(type().id().toString());
        Deque<Class<?>> classes = new ArrayDeque<>();
        for (Class<?> type = getClass(); type != StandInPacket.class; type = type.getSuperclass()) {
            classes.push(type);
        }
        try {
            for (Class<?> type : classes) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        writeValue(buffer, field.get(this));
                    }
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void writeValue(FriendlyByteBuf buffer, Object value) {
        switch (value) {
            case Integer number -> buffer.writeVarInt(number);
            case Byte number -> buffer.writeByte(number);
            case Long number -> buffer.writeLong(number);
            case Float number -> buffer.writeFloat(number);
            case Double number -> buffer.writeDouble(number);
            case Boolean flag -> buffer.writeBoolean(flag);
            case UUID uuid -> buffer.writeUUID(uuid);
            case int[] numbers -> {
                buffer.writeVarInt(numbers.length);
                for (int number : numbers) {
                    buffer.writeVarInt(number);
                }
            }
            // A nested packet, such as a bundle entry, writes its own id string before its fields.
            case StandInPacket<?> packet -> packet.write(buffer);
            case Collection<?> values -> {
                buffer.writeVarInt(values.size());
                values.forEach(element -> writeValue(buffer, element));
            }
            case Map<?, ?> map -> {
                buffer.writeVarInt(map.size());
                map.forEach((key, element) -> {
                    writeValue(buffer, key);
                    writeValue(buffer, element);
                });
            }
            // Null and any type not matched above are written as their String.valueOf text, not in
            // Minecraft's binary form.
            case null, default -> buffer.writeUtf(String.valueOf(value));
        }
    }
}
