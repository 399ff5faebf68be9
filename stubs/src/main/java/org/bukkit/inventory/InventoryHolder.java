// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: only what RPP calls (see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
