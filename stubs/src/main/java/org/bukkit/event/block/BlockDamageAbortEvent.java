// Stand-in for Bukkit's BlockDamageAbortEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Lacks Bukkit's item in hand.
 */
public class BlockDamageAbortEvent extends BlockEvent {
    private final Player player;

    public BlockDamageAbortEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
