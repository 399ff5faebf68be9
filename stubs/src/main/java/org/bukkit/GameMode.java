// Stand-in for Paper's org.bukkit.GameMode: only what RPP calls (see README).
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
