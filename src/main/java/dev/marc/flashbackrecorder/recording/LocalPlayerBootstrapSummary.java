/*
 * Holds the local-player bootstrap details of a recording, which are logged at debug time and when
 * the worker ends.
 */
package dev.marc.flashbackrecorder.recording;

import java.util.UUID;

public record LocalPlayerBootstrapSummary(
        UUID localPlayerUuid,
        String dimensionKey,
        double x,
        double y,
        double z,
        int gameModeId,
        boolean createLocalPlayerWritten,
        String precedingBootstrapBlock,
        int configurationPacketCount,
        int gamePacketCount
) {
    /**
     * Builds one comma-separated line, such as dimension=...plus position=(1.0, 64.0, 2.0), with
     * the fields in declaration order.
     */
    public String summary() {
        return "uuid=" + localPlayerUuid
                + ", dimension=" + dimensionKey
                + ", position=(" + x + ", " + y + ", " + z + ")"
                + ", gamemode=" + gameModeId
                + ", createLocalPlayerWritten=" + createLocalPlayerWritten
                + ", precededBy=" + precedingBootstrapBlock
                + ", configPackets=" + configurationPacketCount
                + ", gamePackets=" + gamePacketCount;
    }
}
