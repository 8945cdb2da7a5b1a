package dev.marc.flashbackrecorder.flashback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Growing in-memory buffer for the Flashback file format. Multi-byte numbers are big-endian.
 */
public final class MinecraftByteArrayOutput {
    private final ByteArrayOutputStream buffer;

    public MinecraftByteArrayOutput() {
        this.buffer = new ByteArrayOutputStream();
    }

    public MinecraftByteArrayOutput(int initialCapacity) {
        this.buffer = new ByteArrayOutputStream(initialCapacity);
    }

    /**
     * Seven bits per byte, lowest group first, with the high bit set while more bytes follow. A
     * negative value always takes 5 bytes.
     */
    public void writeVarInt(int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            buffer.write((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        buffer.write(remaining);
    }

    public void writeInt(int value) {
        buffer.write(value >>> 24);
        buffer.write(value >>> 16);
        buffer.write(value >>> 8);
        buffer.write(value);
    }

    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) (bits >>> 32));
        writeInt((int) bits);
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * One byte, 1 for true and 0 for false.
     */
    public void writeBoolean(boolean value) {
        buffer.write(value ? 1 : 0);
    }

    public void writeBytes(byte[] bytes) {
        buffer.writeBytes(bytes);
    }

    /**
     * VarInt length in bytes (not characters), then the UTF-8 bytes.
     */
    public void writeIdentifier(String identifier) {
        byte[] bytes = identifier.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public int size() {
        return buffer.size();
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
