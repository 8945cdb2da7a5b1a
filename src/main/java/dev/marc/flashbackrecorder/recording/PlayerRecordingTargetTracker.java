/*
 * Tracks which players should be recorded, as two concurrent UUID sets: explicit targets and
 * reconnect targets for all-players mode, plus an arm flag. Disarming and clearAll both empty the
 * reconnect set. clearTarget removes a player from both sets. The concurrent key sets and the
 * volatile flag let callers on different threads use the tracker without extra locking.
 */
package dev.marc.flashbackrecorder.recording;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerRecordingTargetTracker {
    private final Set<UUID> explicitTargets = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allPlayersReconnectTargets = ConcurrentHashMap.newKeySet();
    private volatile boolean allPlayersModeArmed = false;

    void rememberExplicitTarget(UUID playerId) {
        explicitTargets.add(playerId);
    }

    boolean isExplicitTarget(UUID playerId) {
        return explicitTargets.contains(playerId);
    }

    void armAllPlayersMode() {
        this.allPlayersModeArmed = true;
    }

    /**
     * Empties the reconnect set along with the flag, so no reconnect target outlives the mode.
     */
    void disarmAllPlayersMode() {
        this.allPlayersModeArmed = false;
        allPlayersReconnectTargets.clear();
    }

    boolean isAllPlayersModeArmed() {
        return allPlayersModeArmed;
    }

    void rememberAllPlayersReconnectTarget(UUID playerId) {
        allPlayersReconnectTargets.add(playerId);
    }

    /**
     * Adding a reconnect target does not check the arm flag, so a target remembered while disarmed
     * still reports true.
     */
    boolean isAllPlayersReconnectTarget(UUID playerId) {
        return allPlayersReconnectTargets.contains(playerId);
    }

    void clearAllPlayersReconnectTarget(UUID playerId) {
        allPlayersReconnectTargets.remove(playerId);
    }

    void clearTarget(UUID playerId) {
        explicitTargets.remove(playerId);
        allPlayersReconnectTargets.remove(playerId);
    }

    /**
     * Resets everything, unlike disarmAllPlayersMode, which leaves explicit targets in place.
     */
    void clearAll() {
        explicitTargets.clear();
        allPlayersReconnectTargets.clear();
        allPlayersModeArmed = false;
    }
}
