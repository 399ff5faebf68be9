// Stand-in for Paper's org.bukkit.block.data.Bisected: only what RPP calls (see README).
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();

    enum Half {
        TOP,
        BOTTOM
    }
}
