// Stand-in for Paper's org.bukkit.entity.Entity: only what RPP calls (see README).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/**
 * Only CommandSender is extended here; Bukkit's Entity also extends Metadatable, Nameable and
 * PersistentDataHolder.
 */
public interface Entity extends CommandSender {
    EntityType getType();

    UUID getUniqueId();

    int getEntityId();

    /** A copy: callers mutate it. */
    Location getLocation();

    World getWorld();

    boolean isDead();

    boolean isValid();

    void remove();

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    List<Entity> getNearbyEntities(double x, double y, double z);

    void setRotation(float yaw, float pitch);

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void setPose(Pose pose);

    EntityScheduler getScheduler();

    EntityDamageEvent getLastDamageCause();
}
