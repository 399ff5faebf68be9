// Stand-in for Paper's org.bukkit.SoundCategory: only what RPP calls (see README).
package org.bukkit;

public enum SoundCategory {
    MASTER,
    BLOCKS,
    HOSTILE,
    PLAYERS
}
