// Stand-in for Paper's org.bukkit.inventory.Inventory: only what RPP calls (see README).
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
