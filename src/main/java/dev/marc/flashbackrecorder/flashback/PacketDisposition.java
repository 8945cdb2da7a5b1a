/*
 * Five outcomes for a packet, from writing it to failing the recording.
 */
package dev.marc.flashbackrecorder.flashback;

public enum PacketDisposition {
    WRITE,
    UNWRAP,
    SKIP,
    TRANSLATE,
    FAIL_RECORDING
}
