// Stand-in for Paper's org.bukkit.inventory.Inventory: only what RPP calls (see README).
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();

    List<HumanEntity> getViewers();
}
