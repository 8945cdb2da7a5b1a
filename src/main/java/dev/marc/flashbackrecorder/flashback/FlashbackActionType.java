/*
 * Lists the kinds of actions found in a Flashback replay chunk. Each kind is tied to the
 * namespaced identifier string stored in the chunk's identifier table. FlashbackChunkInspector
 * looks up the NEXT_TICK identifier to count ticks.
 */
package dev.marc.flashbackrecorder.flashback;

public enum FlashbackActionType {
    NEXT_TICK("flashback:action/next_tick"),
    GAME_PACKET("flashback:action/game_packet"),
    CONFIGURATION_PACKET("flashback:action/configuration_packet"),
    CREATE_LOCAL_PLAYER("flashback:action/create_local_player"),
    MOVE_ENTITIES("flashback:action/move_entities"),
    LEVEL_CHUNK_CACHED("flashback:action/level_chunk_cached");

    private final String identifier;

    FlashbackActionType(String identifier) {
        this.identifier = identifier;
    }

    public String identifier() {
        return this.identifier;
    }
}
