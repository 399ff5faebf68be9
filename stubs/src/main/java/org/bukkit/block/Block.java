// Stand-in for Paper's org.bukkit.block.Block: only what RPP calls (see README).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Block getRelative(BlockFace face);

    Location getLocation();

    boolean isEmpty();
}
