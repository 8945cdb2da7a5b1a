/*
 * Captures start-of-recording snapshots, either from a player with optional hotbar or for a named
 * chunk area.
 */
package dev.marc.flashbackrecorder.service;

import org.bukkit.entity.Player;

public interface WorldStateCaptureService {
	SnapshotBundle capturePlayerSnapshot(Player player, boolean recordHotbar);

	SnapshotBundle captureChunkSnapshot(ChunkArea area, String recordingName);
}
