// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: only what RPP calls (see README).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
