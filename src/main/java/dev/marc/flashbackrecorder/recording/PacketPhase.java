/*
 * Chooses whether a packet is encoded as a configuration packet or as a game packet.
 */
package dev.marc.flashbackrecorder.recording;

public enum PacketPhase {
    CONFIGURATION,
    PLAY
}
