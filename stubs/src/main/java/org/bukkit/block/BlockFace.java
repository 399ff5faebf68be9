// Stand-in for Paper's org.bukkit.block.BlockFace: only what RPP calls (see README).
package org.bukkit.block;

public enum BlockFace {
    NORTH,
    EAST,
    SOUTH,
    WEST,
    UP,
    DOWN
}
