// Stand-in for Paper's org.bukkit.WorldBorder: only what RPP calls (see README).
package org.bukkit;

public interface WorldBorder {
    double getSize();

    Location getCenter();
}
