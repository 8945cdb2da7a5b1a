/*
 * Separates per-player recordings from chunk-area recordings in status and manifest records.
 */
package dev.marc.flashbackrecorder.recording;

public enum RecordingType {
    PLAYER,
    CHUNK
}
