// Stand-in for Paper's org.bukkit.entity.EntityType: only what RPP calls (see README).
package org.bukkit.entity;

public enum EntityType {
    MANNEQUIN,
    PLAYER,
    ITEM,
    EXPERIENCE_ORB
}
