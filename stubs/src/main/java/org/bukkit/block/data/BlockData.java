// Stand-in for Paper's org.bukkit.block.data.BlockData: only what RPP calls (see README).
package org.bukkit.block.data;

public interface BlockData {
}
