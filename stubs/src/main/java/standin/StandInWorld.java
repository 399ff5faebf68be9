// Part of the stand-in for Paper's server (not Paper): a flat world with its chunks, blocks and entities.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Flat: grass at y 63, stone below down to -64, air above up to 320; changed blocks are kept apart.
 * A chunk loads when first reached (a player's view, an entity spawned or teleported into it, getChunkAt).
 */
public class StandInWorld implements World {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int GROUND_Y = 63;

    private record Pos(int x, int y, int z) {
    }

    private record ChunkView(StandInWorld world, int x, int z) implements Chunk {
        @Override
        public boolean isLoaded() {
            return world.isChunkLoaded(x, z);
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return world;
        }
    }

    private final StandInServer server;
    private final String name;
    private final ServerLevel handle = new ServerLevel(this);
    private final Map<Pos, StandInBlockData> changed = new HashMap<>();
    private final Set<ChunkView> loadedChunks = new HashSet<>();
    private final WorldBorder border = new WorldBorder() {
        @Override
        public double getSize() {
            return 59999968;
        }

        @Override
        public Location getCenter() {
            return location(0, 0, 0);
        }
    };

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** The world's one ServerLevel (the plug-in reaches it by reflection). */
    public ServerLevel getHandle() {
        return handle;
    }

    public Location getSpawnLocation() {
        return location(0.5, 64, 0.5);
    }

    public void setType(int x, int y, int z, Material type) {
        getBlockAt(x, y, z).setType(type);
    }

    /** An item on the ground (pickup delay 10 ticks). */
    public Item dropItem(Location location, ItemStack stack) {
        StandInItem item = new StandInItem(server, at(location), stack);
        add(item);
        return item;
    }

    /** Unloads a chunk: its entities are not found until it loads again. */
    public void unloadChunk(int chunkX, int chunkZ) {
        loadedChunks.remove(new ChunkView(this, chunkX, chunkZ));
    }

    // ---- World ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return switch (type) {
            // Only these two types spawn in this stub, and any other type throws, unlike Paper,
            // which spawns any spawnable entity type.
            case MANNEQUIN -> spawn(location, Mannequin.class, null);
            case EXPERIENCE_ORB -> spawn(location, ExperienceOrb.class, null);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity entity;
        // Only the Mannequin and ExperienceOrb classes can be spawned here, while Paper spawns any
        // spawnable entity class.
        if (type == Mannequin.class) {
            entity = new StandInMannequin(server, at(location));
        } else if (type == ExperienceOrb.class) {
            entity = new StandInOrb(server, at(location));
        } else {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        }
        T spawned = type.cast(entity);
        if (function != null) {
            function.accept(spawned);
        }
        add(entity);
        return spawned;
    }

    @Override
    public Collection<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : server.entities()) {
            if (entity.getWorld() == this && entity.isLoaded()) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * The body is empty, so no sound is played, unlike Paper, which plays it to players near the
     * location.
     */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    /**
     * The body is empty, so no particles are shown, unlike Paper, which sends them to players in
     * range.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public int getMinHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxHeight() {
        return MAX_Y;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockView(x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new ChunkView(this, x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(new ChunkView(this, x, z));
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    // ---- for the other stand-in classes ----

    Location location(double x, double y, double z) {
        return new Location(this, x, y, z);
    }

    void add(StandInEntity entity) {
        server.track(entity);
        Location at = entity.getLocation();
        loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }

    void loadChunk(int x, int z) {
        ChunkView chunk = new ChunkView(this, x, z);
        if (loadedChunks.add(chunk)) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
    }

    boolean isSolid(int x, int y, int z) {
        return data(x, y, z).isSolid();
    }

    private StandInBlockData data(int x, int y, int z) {
        StandInBlockData data = changed.get(new Pos(x, y, z));
        if (data != null) {
            return data;
        }
        boolean inside = y >= MIN_Y && y < MAX_Y;
        return StandInBlockData.of(!inside || y > GROUND_Y ? Material.AIR : y == GROUND_Y ? Material.GRASS_BLOCK : Material.STONE);
    }

    private Location at(Location location) {
        return new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /** A view of the block at one position; its data is read and written as copies. */
    private final class BlockView implements Block {
        private final int x;
        private final int y;
        private final int z;

        BlockView(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return data(x, y, z).getMaterial();
        }

        /** A door placed on the bottom half of the same door becomes its top half. */
        @Override
        public void setType(Material type) {
            StandInBlockData data = StandInBlockData.of(type);
            // Unlike this stub, Paper's setType does not switch to the top half: it places the
            // type's default data, which for a door is the lower half.
            if (data instanceof Door && data(x, y - 1, z) instanceof StandInBlockData.DoorData below
                    && below.getHalf() == Bisected.Half.BOTTOM && below.getMaterial() == type) {
                data = new StandInBlockData.DoorData(type, Bisected.Half.TOP);
            }
            changed.put(new Pos(x, y, z), data);
        }

        @Override
        public BlockData getBlockData() {
            return data(x, y, z).copy();
        }

        @Override
        public void setBlockData(BlockData data) {
            changed.put(new Pos(x, y, z), ((StandInBlockData) data).copy());
        }

        @Override
        public Block getRelative(BlockFace face) {
            return switch (face) {
                case UP -> new BlockView(x, y + 1, z);
                case DOWN -> new BlockView(x, y - 1, z);
                case NORTH -> new BlockView(x, y, z - 1);
                case SOUTH -> new BlockView(x, y, z + 1);
                case EAST -> new BlockView(x + 1, y, z);
                case WEST -> new BlockView(x - 1, y, z);
            };
        }

        @Override
        public Location getLocation() {
            return location(x, y, z);
        }

        @Override
        public boolean isEmpty() {
            // Only AIR counts as empty here, while in Paper CAVE_AIR and VOID_AIR are empty too.
            return getType() == Material.AIR;
        }
    }
}
