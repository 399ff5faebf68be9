// Stand-in for Paper's org.bukkit.entity.HumanEntity: only what RPP calls (see README).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends LivingEntity {
    void openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();
}
