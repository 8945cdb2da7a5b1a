/*
 * Health states a recording can report through RecordingStatus.
 */
package dev.marc.flashbackrecorder.recording;

public enum RecordingDegradationState {
    HEALTHY,
    DEGRADED_QUEUE_OVERFLOW,
    DEGRADED_PACKET_SERIALIZATION,
    FINALIZATION_FAILED
}
