// Stand-in for Paper's BlockBreakProgressUpdateEvent.
package io.papermc.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Extends Event here, where Paper's version extends BlockEvent.
 */
public class BlockBreakProgressUpdateEvent extends Event {
    private final Block block;
    private final float progress;
    private final Entity entity;

    public BlockBreakProgressUpdateEvent(Block block, float progress, Entity entity) {
        this.block = block;
        this.progress = progress;
        this.entity = entity;
    }

    public Block getBlock() {
        return block;
    }

    public float getProgress() {
        return progress;
    }

    public Entity getEntity() {
        return entity;
    }
}
