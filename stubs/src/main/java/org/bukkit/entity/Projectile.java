// Stand-in for Paper's org.bukkit.entity.Projectile: only what RPP calls (see README).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
