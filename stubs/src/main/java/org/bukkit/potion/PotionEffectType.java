// Stand-in for Paper's org.bukkit.potion.PotionEffectType: only what RPP calls (see README).
package org.bukkit.potion;

public enum PotionEffectType {
    REGENERATION,
    ABSORPTION,
    RESISTANCE,
    FIRE_RESISTANCE
}
