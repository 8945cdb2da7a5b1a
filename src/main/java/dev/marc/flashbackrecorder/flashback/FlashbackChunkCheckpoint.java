/*
 * Names one chunk file, together with its length in ticks and its force-play-snapshot flag.
 */
package dev.marc.flashbackrecorder.flashback;

public record FlashbackChunkCheckpoint(String fileName, int durationTicks, boolean forcePlaySnapshot) {
}
