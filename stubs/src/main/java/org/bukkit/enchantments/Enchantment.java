// Stand-in for Paper's org.bukkit.enchantments.Enchantment: only what RPP calls (see README).
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS,
    UNBREAKING
}
