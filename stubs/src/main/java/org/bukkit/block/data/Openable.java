// Stand-in for Paper's org.bukkit.block.data.Openable: only what RPP calls (see README).
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
