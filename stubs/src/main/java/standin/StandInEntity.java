// Part of the stand-in for Paper's server (not Paper): what every entity has, and its movement.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/**
 * An entity is a point with a height of 1.8 (its feet cell and head cell count, no hitbox).
 * Each tick it moves by its velocity axis by axis (Y, X, Z), a move into a solid block stopped on that axis;
 * then gravity and damping apply.
 */
public abstract class StandInEntity implements Entity {
    private static final double HEIGHT = 1.8;

    final StandInServer server;
    private final EntityType type;
    private final UUID id;
    private final int entityId;
    private StandInWorld world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean sneaking;
    private Pose pose = Pose.STANDING;
    EntityDamageEvent lastDamageCause;

    StandInEntity(StandInServer server, EntityType type, UUID id, Location at) {
        this.server = server;
        this.type = type;
        this.id = id;
        this.entityId = server.nextEntityId();
        place(at);
    }

    /** One tick of movement. */
    void tick() {
        double vx = velocity.getX();
        double vy = velocity.getY();
        double vz = velocity.getZ();
        double newY = y + vy;
        if (vy < 0) {
            for (int cellY = (int) Math.ceil(y) - 1; cellY >= (int) Math.floor(newY); cellY--) {
                if (world.isSolid(floor(x), cellY, floor(z))) {
                    newY = cellY + 1;
                    vy = 0;
                    break;
                }
            }
        } else if (vy > 0 && blocked(x, newY, z)) {
            newY = y;
            vy = 0;
        }
        y = newY;
        if (blocked(x + vx, y, z)) {
            vx = 0;
        } else {
            x += vx;
        }
        if (blocked(x, y, z + vz)) {
            vz = 0;
        } else {
            z += vz;
        }
        onGround = y == Math.floor(y) && world.isSolid(floor(x), (int) y - 1, floor(z));
        vy = onGround && vy <= 0 ? 0 : (vy - 0.08) * 0.98;
        double damping = onGround ? 0.546 : 0.91;
        velocity = new Vector(vx * damping, vy, vz * damping);
    }

    private boolean blocked(double atX, double atY, double atZ) {
        return world.isSolid(floor(atX), floor(atY), floor(atZ)) || world.isSolid(floor(atX), floor(atY + HEIGHT), floor(atZ));
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private void place(Location at) {
        world = (StandInWorld) at.getWorld();
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    boolean isRemoved() {
        return removed;
    }

    /** Whether its chunk is loaded (else it neither ticks nor is found). */
    boolean isLoaded() {
        return world.isChunkLoaded(floor(x) >> 4, floor(z) >> 4);
    }

    /** The name when it has no custom name. */
    abstract String defaultName();

    public Component customName() {
        return customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public Pose getPose() {
        return pose;
    }

    // ---- Entity ----

    @Override
    public String getName() {
        return customName == null ? defaultName() : StandInServer.plain(customName);
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead() && isLoaded();
    }

    @Override
    public void remove() {
        removed = true;
        server.forget(this);
    }

    /** May cross worlds; loads the chunk it arrives in. */
    @Override
    public boolean teleport(Location location) {
        if (isDead()) {
            return false;
        }
        place(location);
        onGround = false;
        world.loadChunk(floor(x) >> 4, floor(z) >> 4);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    /** The loaded entities of its world in the box of those half-sizes around it, itself left out. */
    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        for (StandInEntity other : server.entities()) {
            if (other != this && other.world == world && other.isLoaded() && Math.abs(other.x - x) <= dx
                    && Math.abs(other.y - y) <= dy && Math.abs(other.z - z) <= dz) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    /** Tasks run on the next tick; if the entity is gone by then, {@code retired} runs instead (if not null). */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.scheduler().runFor(this, plugin, task, retired);
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }
}
