// Stand-in for Paper's org.bukkit.entity.Item: only what RPP calls (see README).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();
}
