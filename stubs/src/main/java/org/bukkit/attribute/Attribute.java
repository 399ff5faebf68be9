// Stand-in for Paper's org.bukkit.attribute.Attribute: only what RPP calls (see README).
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH,
    KNOCKBACK_RESISTANCE
}
