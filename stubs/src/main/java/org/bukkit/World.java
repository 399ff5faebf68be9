// Stand-in for Paper's org.bukkit.World: only what RPP calls (see README).
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    /**
     * A Collection here, while Bukkit's World.getEntities returns a List.
     */
    Collection<Entity> getEntities();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    WorldBorder getWorldBorder();
}
