// Stand-in for Paper's org.bukkit.Particle: only what RPP calls (see README).
package org.bukkit;

public enum Particle {
    PORTAL,
    CRIT,
    FLAME
}
