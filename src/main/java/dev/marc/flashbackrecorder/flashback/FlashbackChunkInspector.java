/*
 * Counts how many ticks a Flashback chunk covers by walking its binary layout without decoding any
 * payloads. The layout is a 4-byte big-endian magic, then a VarInt count of action identifiers
 * followed by that many length-prefixed UTF-8 strings, then a 4-byte snapshot length and the
 * snapshot bytes, then the remaining actions. Each action is a VarInt index into the identifier
 * table, a 4-byte payload length and the payload. Every action whose index matches next_tick adds
 * one tick, and any bounds problem surfaces as an IOException from Cursor.
 */
package dev.marc.flashbackrecorder.flashback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FlashbackChunkInspector {

    private FlashbackChunkInspector() {
    }

    public static int countTicks(Path file) throws IOException {
        return countTicks(Files.readAllBytes(file));
    }

    public static int countTicks(byte[] bytes) throws IOException {
        Cursor cursor = new Cursor(bytes);
        int magic = cursor.readInt();
        if (magic != FlashbackReplayWriter.MAGIC) {
            throw new IOException("Unrecognized Flashback chunk magic");
        }
        int identifierCount = cursor.readVarInt();
        List<String> identifiers = new ArrayList<>(identifierCount);
        for (int index = 0; index < identifierCount; index++) {
            identifiers.add(cursor.readUtf());
        }
        // The index is the identifier's position in this chunk's own table, so the same action can
        // have different indexes in different chunks. A chunk that lacks the identifier is
        // rejected rather than counted as zero ticks.
        int nextTickIndex = identifiers.indexOf(FlashbackActionType.NEXT_TICK.identifier());
        if (nextTickIndex < 0) {
            throw new IOException("Chunk does not contain next_tick action identifier");
        }
        int snapshotSize = cursor.readInt();
        // The snapshot length is checked before counting, so the range handed to countTicksInRange
        // never runs past the array.
        if (snapshotSize < 0 || cursor.position() + snapshotSize > bytes.length) {
            throw new IOException("Invalid Flashback snapshot size");
        }
        // Ticks are counted both inside the snapshot region and in the action stream after it. The
        // two counts are added together.
        int ticks = countTicksInRange(bytes, cursor.position(), cursor.position() + snapshotSize, nextTickIndex);
        cursor.skip(snapshotSize);
        ticks += countTicksInRange(bytes, cursor.position(), bytes.length, nextTickIndex);
        return ticks;
    }

    /**
     * Walks the actions in [start, end) one header at a time. A truncated header throws, and so
     * does a payload length that is negative or longer than what remains. For example, the bytes
     * 01 00 00 00 02 AA BB with nextTickIndex 1 read index 1 and length 2, count one tick, then
     * skip 2 bytes to reach the end, so the result is 1.
     */
    private static int countTicksInRange(byte[] bytes, int start, int end, int nextTickIndex) throws IOException {
        Cursor cursor = new Cursor(bytes, start, end);
        int ticks = 0;
        while (cursor.hasRemaining()) {
            int actionIndex = cursor.readVarInt();
            int payloadLength = cursor.readInt();
            if (payloadLength < 0 || payloadLength > cursor.remaining()) {
                throw new IOException("Invalid Flashback action payload length");
            }
            if (actionIndex == nextTickIndex) {
                ticks++;
            }
            cursor.skip(payloadLength);
        }
        return ticks;
    }

    /**
     * Reads forward within the range from position up to, but not including, limit. Every read or
     * skip goes through require first, so nothing is ever read past limit.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private final int limit;
        private int position;

        private Cursor(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        private Cursor(byte[] bytes, int position, int limit) {
            this.bytes = bytes;
            this.position = position;
            this.limit = limit;
        }

        private boolean hasRemaining() {
            return this.position < this.limit;
        }

        private int remaining() {
            return this.limit - this.position;
        }

        private int position() {
            return this.position;
        }

        private void skip(int length) throws IOException {
            require(length);
            this.position += length;
        }

        /**
         * Reads a big-endian value, so the bytes 00 00 01 02 give 258.
         */
        private int readInt() throws IOException {
            require(4);
            int value = ((this.bytes[this.position] & 0xFF) << 24)
                    | ((this.bytes[this.position + 1] & 0xFF) << 16)
                    | ((this.bytes[this.position + 2] & 0xFF) << 8)
                    | (this.bytes[this.position + 3] & 0xFF);
            this.position += 4;
            return value;
        }

        /**
         * Decodes 7 bits per byte, low group first, and a set high bit means another byte follows.
         * For example, AC 02 gives 0x2C | (0x02 << 7) = 44 + 256 = 300. At most five bytes are
         * read; if the fifth byte still has its continuation bit set, it throws.
         */
        private int readVarInt() throws IOException {
            int value = 0;
            int shift = 0;
            while (true) {
                require(1);
                int current = this.bytes[this.position++] & 0xFF;
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    return value;
                }
                shift += 7;
                if (shift >= 35) {
                    throw new IOException("Invalid VarInt in Flashback chunk");
                }
            }
        }

        /**
         * The length prefix counts UTF-8 bytes, not characters.
         */
        private String readUtf() throws IOException {
            int length = readVarInt();
            require(length);
            String value = new String(this.bytes, this.position, length, StandardCharsets.UTF_8);
            this.position += length;
            return value;
        }

        /**
         * A negative length is rejected as well as an overrun, which catches negative values
         * decoded from lengths and VarInts.
         */
        private void require(int length) throws IOException {
            if (length < 0 || this.position + length > this.limit) {
                throw new IOException("Unexpected end of Flashback chunk");
            }
        }
    }
}
