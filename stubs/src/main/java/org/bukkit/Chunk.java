// Stand-in for Paper's org.bukkit.Chunk: only what RPP calls (see README).
package org.bukkit;

public interface Chunk {
    boolean isLoaded();

    int getX();

    int getZ();

    World getWorld();
}
