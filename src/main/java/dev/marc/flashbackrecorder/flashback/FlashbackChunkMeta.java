/*
 * Holds one chunk's entry in the replay metadata: its duration in ticks and its
 * force-play-snapshot flag, as stored under "chunks" in the metadata JSON.
 */
package dev.marc.flashbackrecorder.flashback;

public record FlashbackChunkMeta(int duration, boolean forcePlaySnapshot) {
}
