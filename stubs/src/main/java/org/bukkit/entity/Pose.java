// Stand-in for Paper's org.bukkit.entity.Pose: only what RPP calls (see README).
package org.bukkit.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SNEAKING,
    DYING
}
