// Stand-in for Paper's org.bukkit.Sound: only what RPP calls (see README).
package org.bukkit;

public enum Sound {
    ITEM_ARMOR_EQUIP_GENERIC,
    UI_BUTTON_CLICK,
    ITEM_SHIELD_BLOCK,
    ENTITY_ITEM_PICKUP,
    ENTITY_ENDERMAN_TELEPORT,
    BLOCK_FENCE_GATE_OPEN,
    BLOCK_WOODEN_TRAPDOOR_OPEN,
    BLOCK_WOODEN_DOOR_OPEN
}
