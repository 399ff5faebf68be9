package com.albemex.plugin;
import com.albemex.plugin.fakejoin.FakeJoinManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {
    private static String MANNEQUIN_LABEL = "RPP Solos FPP";
    private static final String SKIN_NAME = "ExampleSkinUser";
    private static final String BOT_NAME_PREFIX = "RaccoonBot";
    private int nextBotNumber = 1;

    /**
     * Hands out a fresh number per call: the first call gives "RaccoonBot1", the next
     * "RaccoonBot2".
     */
    private String allocateBotName() {
        String name = BOT_NAME_PREFIX + nextBotNumber;
        nextBotNumber++;
        return name;
    }

    private static final List<String> SUBCOMMANDS = List.of(
        "spawn", "follow", "stop", "sneak", "stand", "remove", "attack",
        "roam", "settings", "waypoint", "patrol", "rename", "list",
        "jump", "save", "load", "formation"
    );
    /**
     * Subset of SUBCOMMANDS that take a bot argument.
     */
    private static final Set<String> BOT_TARGETABLE_SUBCOMMANDS = Set.of(
        "follow", "stop", "sneak", "stand", "remove",
        "attack", "roam", "patrol", "jump", "formation"
    );
    private static final List<String> WAYPOINT_ACTIONS = List.of(
        "create", "delete", "addpoint", "removepoint",
        "connect", "disconnect", "list", "rename"
    );

    // --- Movement constants ---
    private static final double PLAYER_WALK_SPEED = 0.3225;
    /**
     * Equals PLAYER_WALK_SPEED times 1.95, since 0.3225 * 1.95 = 0.628875.
     */
    private static final double SPRINT_SPEED = 0.628875;
    private static final double JUMP_VELOCITY = 0.42;
    private static final double OBSTACLE_CHECK_DISTANCE = 0.6;
    private static final double STOP_DISTANCE = 2.0;
    private static final double FORMATION_SPACING = 2.25;
    private static final double FORMATION_FRONT_GAP = 3.0;
    private static final double FORMATION_STOP_DISTANCE = 1.0;
    private static final double WAYPOINT_REACHED_DISTANCE = 0.6;
    private static final double STEERING_LOOKAHEAD_DISTANCE = 1.75;
    private static final double CATCHUP_DISTANCE_THRESHOLD = 10.0;
    private static final double CATCHUP_RAMP_DISTANCE = 20.0;
    private static final double CATCHUP_MAX_MULTIPLIER = 1.35;
    private static final double SNEAK_SPEED_MULTIPLIER = 0.3;
    private static final double SWIM_SPEED_MULTIPLIER = 0.3;
    private static final double FLOAT_RISE_SPEED = 0.04;
    private static final double MOVE_FRICTION = 0.78;
    /**
     * Works out to 0.22, so friction and acceleration always sum to 1.
     */
    private static final double MOVE_ACCELERATION = 1.0 - MOVE_FRICTION;
    private static final float TURN_RATE_DEGREES = 22.0f;
    private static final float COMBAT_TURN_RATE_DEGREES = 38.0f;
    private static final double LOOK_AT_RANGE = 12.0;
    private static final long LOOK_AT_SCAN_INTERVAL_TICKS = 4L;
    private static final double LOOK_AT_MAX_ANGLE_DEGREES = 10.0;
    private static final float LOOK_AT_TURN_RATE_DEGREES = 25.0f;

    // --- Pathfinding constants ---
    private static final double MAX_PATH_DISTANCE = 32.0;
    private static final int MAX_SEARCH_NODES = 3000;
    private static final long PATH_RECOMPUTE_INTERVAL_TICKS = 40L;
    private static final long PATH_RECOMPUTE_STAGGER_TICKS = 20L;
    private static final double TARGET_JUMP_RECOMPUTE_DISTANCE = 8.0;
    private static final int MAX_FALL_DISTANCE = 3;
    private static final double DROP_MOVE_COST_PER_BLOCK = 0.15;
    private static final double WATER_STEP_PENALTY = 4.0;
    private static final double LAVA_ADJACENCY_PENALTY = 4.0;
    private static final double LEAVES_UNDERFOOT_PENALTY = 2.0;
    private static final double CLOSED_DOOR_PENALTY = 0.5;
    private static final int[][] CARDINAL_OFFSETS = new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // --- Random hopping constants ---
    private static final double RANDOM_JUMP_CHANCE = 0.015;
    private static final long JUMP_SYNCED_INTERVAL_TICKS = 20L;
    private static final long JUMP_RANDOM_MIN_TICKS = 12L;
    private static final long JUMP_RANDOM_MAX_TICKS = 45L;

    // --- Waypoint traversal ---
    private static final double WAYPOINT_NODE_REACHED_DISTANCE = 1.25;

    // --- Hunger / food constants ---
    private static final Material AUTO_REFILL_FOOD = Material.BREAD;
    private static final int AUTO_REFILL_AMOUNT = 8;

    // --- Roaming constants ---
    private static final double DEFAULT_ROAM_RADIUS = 20.0;
    private static final double MAX_ROAM_RADIUS = 200.0;
    private static final long ROAM_MIN_PAUSE_TICKS = 40L;
    private static final long ROAM_MAX_PAUSE_TICKS = 140L;
    /**
     * Eight neighbours including diagonals, while CARDINAL_OFFSETS has only the four straight
     * ones.
     */
    private static final int[][] HORIZONTAL_OFFSETS = new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1},
            {-1, -1}};
    /**
     * Two-block straight hops, costed at JUMP_MOVE_COST against the single-block steps.
     */
    private static final int[][] JUMP_OFFSETS = new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
    private static final double JUMP_MOVE_COST = 1.8;

    // --- Healing / escape constants ---
    private static final double GOLDEN_APPLE_HEAL_TRIGGER_HEALTH = 14.0;
    private static final int GOLDEN_APPLE_REGEN_AMPLIFIER = 1;
    private static final int GOLDEN_APPLE_REGEN_DURATION_TICKS = 100;
    private static final int GOLDEN_APPLE_ABSORPTION_AMPLIFIER = 0;
    private static final int GOLDEN_APPLE_ABSORPTION_DURATION_TICKS = 2400;
    private static final int NOTCH_APPLE_REGEN_AMPLIFIER = 3;
    private static final int NOTCH_APPLE_REGEN_DURATION_TICKS = 400;
    private static final int NOTCH_APPLE_ABSORPTION_AMPLIFIER = 3;
    private static final int NOTCH_APPLE_ABSORPTION_DURATION_TICKS = 2400;
    private static final int NOTCH_APPLE_RESISTANCE_DURATION_TICKS = 6000;
    private static final double PEARL_ESCAPE_HEALTH = 10.0;
    private static final double PEARL_ESCAPE_DISTANCE = 10.0;
    private static final long PEARL_ESCAPE_COOLDOWN_TICKS = 200L;

    // --- Combat constants ---
    private static final double ATTACK_RANGE = 3.0;
    private static final double UNARMED_DAMAGE = 1.0;
    private static final long ATTACK_COOLDOWN_TICKS = 15L;
    private static final double BOT_MAX_HEALTH = 40.0;
    private static final double BOT_KNOCKBACK_RESISTANCE = 0.4;
    private static final double BOT_SEPARATION_DISTANCE = 0.7;
    private static final double BOT_SEPARATION_STRENGTH = 0.06;
    private static final double STRAFE_SPEED = 0.16;
    private static final long STRAFE_INTERVAL_MIN_TICKS = 6L;
    private static final long STRAFE_INTERVAL_MAX_TICKS = 26L;
    private static final double DODGE_HOP_CHANCE = 0.03;
    private static final double COMBAT_RETREAT_HEALTH_FRACTION = 0.25;
    private static final double RETREAT_SPEED = 0.2;
    private static final double RETREAT_WOBBLE = 0.35;
    private static final double CRITICAL_HIT_MULTIPLIER = 1.5;
    private static final double SHIELD_BLOCK_CHANCE = 0.35;
    private static final double SHIELD_BLOCK_DAMAGE_MULTIPLIER = 0.3;
    private static final double KNOCKBACK_BASE_STRENGTH = 0.4;
    private static final double KNOCKBACK_SPRINT_MULTIPLIER = 2.0;
    private static final double KNOCKBACK_MAX_HORIZONTAL_SPEED = 0.9;
    private static final long KNOCKBACK_LOCK_TICKS = 6L;
    /**
     * The array gives a fixed tier order, which the two Map.of tables below cannot, since Map.of
     * has no defined iteration order. Each tier here needs an entry in both tables.
     */
    private static final String[] TOOL_TIERS = new String[] {"WOODEN", "GOLDEN", "STONE", "IRON", "DIAMOND", "NETHERITE"};
    private static final Map<String, Double> TIER_DAMAGE_BONUS = Map.of(
        "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 1.0,
        "IRON", 2.0, "DIAMOND", 3.0, "NETHERITE", 4.0
    );
    private static final Map<String, Double> AXE_DAMAGE_BONUS = Map.of(
        "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 2.0,
        "IRON", 2.0, "DIAMOND", 2.0, "NETHERITE", 3.0
    );
    private static final double SHARPNESS_BONUS_PER_LEVEL = 0.5;
    private static final double SHARPNESS_FLAT_BONUS = 0.5;

    // --- Inventory GUI layout ---
    private static final int GUI_SIZE = 54;
    private static final int SLOT_MAIN_HAND = 0;
    private static final int SLOT_OFFHAND = 1;
    private static final int SLOT_HELMET = 3;
    private static final int SLOT_CHESTPLATE = 4;
    private static final int SLOT_LEGGINGS = 5;
    private static final int SLOT_BOOTS = 6;
    private static final int STORAGE_START = 9;
    private static final int STORAGE_SIZE = 45;
    /**
     * Must list the same values as the SLOT_* constants above; header slots 2, 7 and 8 are left
     * out.
     */
    private static final Set<Integer> HEADER_EDITABLE_SLOTS = Set.of(0, 1, 3, 4, 5, 6);

    // --- Toggleable behaviour settings ---
    private boolean autoPvpEnabled = true;
    private boolean randomHopEnabled = true;
    private boolean alwaysSprintEnabled = true;
    private boolean debugPathEnabled = false;
    private boolean autoEatEnabled = true;
    private boolean autoRefillEnabled = true;
    private boolean autoHealEnabled = true;
    private boolean autoPearlEnabled = true;
    private boolean autoPickupEnabled = true;

    // --- Hunger model ---
    private static final double MAX_HUNGER = 20.0;
    /**
     * This is 1/300 per tick, so a full bar of 20 lasts 6000 ticks, and falling from 20 to
     * EAT_THRESHOLD of 6 takes 4200 ticks.
     */
    private static final double HUNGER_DECAY_PER_TICK = 0.0033333333333333335;
    private static final double EAT_THRESHOLD = 6.0;
    private static final long EAT_DURATION_TICKS = 32L;
    private static final double GENERIC_FOOD_RESTORE = 3.0;
    private static final Map<Material, Double> FOOD_RESTORE_AMOUNTS = Map.ofEntries(
        Map.entry(Material.BREAD, 5.0), Map.entry(Material.COOKED_BEEF, 8.0),
        Map.entry(Material.COOKED_PORKCHOP, 8.0), Map.entry(Material.COOKED_CHICKEN, 6.0),
        Map.entry(Material.COOKED_MUTTON, 6.0), Map.entry(Material.COOKED_RABBIT, 5.0),
        Map.entry(Material.COOKED_COD, 5.0), Map.entry(Material.COOKED_SALMON, 6.0),
        Map.entry(Material.APPLE, 4.0), Map.entry(Material.GOLDEN_APPLE, 4.0),
        Map.entry(Material.GOLDEN_CARROT, 6.0), Map.entry(Material.CARROT, 3.0),
        Map.entry(Material.BAKED_POTATO, 5.0), Map.entry(Material.PUMPKIN_PIE, 8.0),
        Map.entry(Material.COOKIE, 2.0), Map.entry(Material.MUSHROOM_STEW, 6.0),
        Map.entry(Material.RABBIT_STEW, 10.0), Map.entry(Material.BEETROOT_SOUP, 6.0),
        Map.entry(Material.SWEET_BERRIES, 2.0), Map.entry(Material.HONEY_BOTTLE, 6.0)
    );

    /**
     * Keyed by network name, which is also what patrolNetwork holds.
     */
    private final Map<String, WaypointNetwork> waypointNetworks = new HashMap<>();

    // --- Settings GUI layout ---
    private static final int SETTINGS_GUI_SIZE = 27;
    private static final int SETTINGS_SLOT_HEADER = 4;
    private static final int SETTINGS_SLOT_AUTO_EAT = 9;
    private static final int SETTINGS_SLOT_AUTO_PVP = 10;
    private static final int SETTINGS_SLOT_RANDOM_HOP = 11;
    private static final int SETTINGS_SLOT_SPRINT = 12;
    private static final int SETTINGS_SLOT_DEBUG_PATH = 13;
    private static final int SETTINGS_SLOT_AUTO_REFILL = 14;
    private static final int SETTINGS_SLOT_AUTO_HEAL = 15;
    private static final int SETTINGS_SLOT_AUTO_PEARL = 16;
    private static final int SETTINGS_SLOT_AUTO_PICKUP = 17;

    // --- Auto-save ---
    private static final long AUTOSAVE_INTERVAL_TICKS = 6000L;
    private static final double PICKUP_RADIUS = 1.5;

    // Reflective handle for toggling the entity's sprinting shared flag, resolved lazily
    private static final int SPRINTING_SHARED_FLAG_INDEX = 3;
    /**
     * Volatile so a lookup done on one thread is seen by others. The failure flag records a lookup
     * that did not work, so it is not attempted again.
     */
    private static volatile Method setSharedFlagMethod;
    private static volatile boolean setSharedFlagResolutionFailed;

    private static final class WaypointNode {
        final int id;
        Location location;
        final Set<Integer> connections = new HashSet<>();
        WaypointNode(int id, Location location) { this.id = id; this.location = location; }
    }

    /**
     * nextId starts at 1.
     */
    private static final class WaypointNetwork {
        String name;
        final Map<Integer, WaypointNode> nodes = new LinkedHashMap<>();
        int nextId = 1;
        WaypointNetwork(String name) { this.name = name; }
        /**
         * Stores a clone, so later changes to the caller's Location do not move the node. Ids come
         * from nextId and are never reused after a removal.
         */
        WaypointNode addPoint(Location loc) {
            WaypointNode node = new WaypointNode(nextId++, loc.clone());
            nodes.put(node.id, node);
            return node;
        }
        /**
         * Also strips the removed id from every other node's connections, so no connection set
         * ever names a node that is gone and nextNode cannot land on a missing id.
         */
        boolean removePoint(int id) {
            WaypointNode removed = nodes.remove(id);
            if (removed == null) return false;
            for (WaypointNode node : nodes.values()) node.connections.remove(id);
            return true;
        }
        /**
         * Edges are stored on both ends and a node cannot connect to itself; unknown ids are
         * rejected without changing anything.
         */
        boolean connect(int a, int b) {
            WaypointNode nodeA = nodes.get(a); WaypointNode nodeB = nodes.get(b);
            if (nodeA == null || nodeB == null || a == b) return false;
            nodeA.connections.add(b); nodeB.connections.add(a);
            return true;
        }
        /**
         * Only nodeA's side decides the result, which is enough because connect always adds both
         * ends together.
         */
        boolean disconnect(int a, int b) {
            WaypointNode nodeA = nodes.get(a); WaypointNode nodeB = nodes.get(b);
            if (nodeA == null || nodeB == null) return false;
            boolean removed = nodeA.connections.remove(b);
            nodeB.connections.remove(a);
            return removed;
        }
        /**
         * Nodes with no world, or in another world than from, are skipped, since Bukkit's
         * Location.distance refuses locations in different worlds. Returns null for an empty
         * network or one with no node in that world.
         */
        WaypointNode nearest(Location from) {
            WaypointNode best = null; double bestDist = Double.MAX_VALUE;
            for (WaypointNode node : nodes.values()) {
                if (node.location.getWorld() == null || !node.location.getWorld().equals(from.getWorld())) continue;
                double dist = node.location.distance(from);
                if (dist < bestDist) { bestDist = dist; best = node; }
            }
            return best;
        }
        /**
         * Returns null when the id is unknown or the node has no connections. Random mode picks
         * uniformly among connections; ordered mode, e.g. connections {2, 5, 7} from node 5, goes
         * to 7, and from node 7 wraps to 2.
         */
        WaypointNode nextNode(int currentId, boolean random) {
            WaypointNode current = nodes.get(currentId);
            if (current == null || current.connections.isEmpty()) return null;
            if (random) {
                List<Integer> options = new ArrayList<>(current.connections);
                return nodes.get(options.get(ThreadLocalRandom.current().nextInt(options.size())));
            }
            // Prefer the smallest connected id above the current one, else wrap to the smallest id
            int next = -1;
            for (int candidate : current.connections) if (candidate > currentId && (next == -1 || candidate < next)) next = candidate;
            if (next == -1) for (int candidate : current.connections) if (next == -1 || candidate < next) next = candidate;
            return nodes.get(next);
        }
    }

    /**
     * Holds a Companion's mode, patrol, formation, hunger, storage, XP and name state while it
     * waits in pendingMannequinRestores; hunger starts at 20.0 to match MAX_HUNGER.
     */
    private static final class MannequinRecord {
        boolean following;
        boolean attacking;
        boolean roaming;
        UUID moveTargetId;
        Location roamCenter;
        double roamRadius;
        boolean patrolling;
        String patrolNetwork;
        Integer patrolCurrentNodeId;
        Integer patrolTargetNodeId;
        boolean patrolRandom;
        boolean jumping;
        boolean jumpRandom;
        boolean formation;
        Integer formationIndex;
        double hunger = 20.0;
        ItemStack[] storageContents;
        int storedXp;
        String botName;
    }

    private static final class Companion {
        final Mannequin entity;
        boolean following;
        boolean attacking;
        boolean roaming;
        UUID moveTargetId;
        /**
         * Tick fields start at Long.MIN_VALUE, earlier than any tick count, so each reads as never
         * having happened.
         */
        long lastAttackTick = Long.MIN_VALUE;
        long knockbackUntilTick = Long.MIN_VALUE;
        boolean sprintingVisual = false;

        Location roamCenter;
        double roamRadius;
        Location roamDestination;
        long roamPauseUntilTick = Long.MIN_VALUE;

        boolean patrolling;
        String patrolNetwork;
        Integer patrolCurrentNodeId;
        Integer patrolTargetNodeId;
        boolean patrolRandom;

        boolean jumping;
        boolean jumpRandom;
        long nextJumpTick = Long.MIN_VALUE;

        boolean formation;
        Integer formationIndex;

        List<Location> currentPath;
        int pathIndex;
        Location lastPathGoal;
        long lastPathComputeTick = Long.MIN_VALUE;

        /**
         * Sized to match the storage part of the inventory GUI.
         */
        final ItemStack[] storageContents = new ItemStack[STORAGE_SIZE];
        int storedXp = 0;

        double hunger = MAX_HUNGER;
        long eatingUntilTick = Long.MIN_VALUE;
        ItemStack preEatMainHand;
        double pendingHungerRestore = 0.0;
        Material eatingFoodType;

        long pearlEscapeCooldownUntilTick = Long.MIN_VALUE;

        int strafeDirection = 1;
        double strafeRadialBias = 0.0;
        long nextStrafeFlipTick = Long.MIN_VALUE;

        String botName;

        Player cachedWatcher;
        long nextWatcherScanTick = Long.MIN_VALUE;

        Companion(Mannequin entity) { this.entity = entity; }
        Companion(Mannequin entity, String botName) { this.entity = entity; this.botName = botName; }

        /**
         * lastPathComputeTick goes back to Long.MIN_VALUE, which is earlier than any tick count,
         * so the path reads as never computed.
         */
        void resetPath() {
            currentPath = null;
            pathIndex = 0;
            lastPathGoal = null;
            lastPathComputeTick = Long.MIN_VALUE;
        }

        /**
         * Clears every movement mode and any path in progress, but leaves inventory, stored XP,
         * hunger, eating state, cooldowns and the bot name untouched.
         */
        void resetMode() {
            following = false;
            attacking = false;
            roaming = false;
            moveTargetId = null;
            roamCenter = null;
            roamDestination = null;
            roamPauseUntilTick = Long.MIN_VALUE;
            patrolling = false;
            patrolNetwork = null;
            patrolCurrentNodeId = null;
            patrolTargetNodeId = null;
            patrolRandom = false;
            jumping = false;
            jumpRandom = false;
            nextJumpTick = Long.MIN_VALUE;
            formation = false;
            formationIndex = null;
            resetPath();
        }
    }

    private final Plugin plugin;
    private final File settingsFile;
    private final File waypointsFile;
    private final File mannequinsFile;
    private final File presetsDir;
    private final Map<UUID, Companion> companions = new HashMap<>();
    private final Map<UUID, MannequinRecord> pendingMannequinRestores = new HashMap<>();
    private final FakeJoinManager fakeJoinManager;
    private boolean tickerStarted = false;
    private long tickCounter = 0L;

    public RppCommand(Plugin plugin) {
        this.plugin = plugin;
        this.fakeJoinManager = new FakeJoinManager(plugin);
        File dataFolder = plugin.getDataFolder();
        // The data folder must exist before any of the files below are read or written, and
        // presets get their own subfolder.
        if (!dataFolder.exists()) dataFolder.mkdirs();
        this.settingsFile = new File(dataFolder, "settings.yml");
        this.waypointsFile = new File(dataFolder, "waypoints.yml");
        this.mannequinsFile = new File(dataFolder, "mannequins.yml");
        this.presetsDir = new File(dataFolder, "presets");
        if (!this.presetsDir.exists()) this.presetsDir.mkdirs();
        loadSettings();
        loadWaypoints();
        // Settings and waypoints load first, so restored records that name a patrol network can
        // find it already in waypointNetworks. Records stay pending until a restore attempt takes
        // them.
        pendingMannequinRestores.putAll(loadMannequinRecords());
        attemptPendingMannequinRestores();
    }

    /**
     * Saves before the fake joins leave, so the state written is the one from while the bots were
     * still present.
     */
    public void shutdown() {
        saveAll();
        fakeJoinManager.leaveAll();
    }
}
