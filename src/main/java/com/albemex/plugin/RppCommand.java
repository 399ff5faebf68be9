/*
 * Runs the /rpp command for a squad of mannequin companions. Its subcommands spawn, equip, move,
 * save and restore the squad. A repeating one-tick task, started by ensureTicker, drives every bot
 * from the Companion objects in the companions map, which is keyed by entity UUID. Commands choose
 * bots with resolveTargets and clear them with resetMode before setting one mode flag; tick() then
 * reads those flags in a fixed priority: pearl escape, hunger, pickup, eating, roam, patrol, jump,
 * formation, then follow or attack. Movement goes through maybeRecomputePath, which runs a bounded
 * A* search (findPath) and smooths the result, then moveAlongPath and moveToward, which set
 * velocity directly. Event handlers write the shared inventory screen back to the bot, apply
 * blocking and knockback, drop loot and send death messages, and restore saved bots as chunks
 * load; settings, waypoint networks and bot state are written to three YAML files.
 */
package com.albemex.plugin;

import com.albemex.plugin.fakejoin.FakeJoinManager;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Handles the command, its tab completion and the companion events. Companion state lives in the
 * map below.
 * Pathfinding helpers for moving companions; tab completion suggests subcommands, players,
 * waypoint networks and bot names.
 */
public class RppCommand implements CommandExecutor, TabCompleter, Listener {
    // ── Mannequin identity ────────────────────────────────────────────────────
    /**
     * This label is static, so a rename changes it for every instance. It lives only in memory and
     * goes back to the default after a restart.
     * Used as the display name in every player-facing message.
     */
    private static String MANNEQUIN_LABEL = "RPP Solos FPP";
    /**
     * Passed to fakeJoinManager.join for every bot that spawnSquad creates and every bot that
     * restoreMannequin brings back.
     */
    private static final String SKIN_NAME = "ExampleSkinUser";
    private static final String BOT_NAME_PREFIX = "RaccoonBot";
    /**
     * Counter read by allocateBotName. loadSettings reads it from settings.yml as next-bot-number
     * and buildSettingsYaml writes it back, so numbering carries on from the saved value rather
     * than starting again at 1.
     */
    private int nextBotNumber = 1;

    /**
     * Builds the name from the prefix and the current counter, then advances the counter. With
     * nextBotNumber at 3 it returns RaccoonBot3 and leaves 4. The counter never goes down, so the
     * number of a removed bot is not handed out again.
     */
    private String allocateBotName() {
        String name = BOT_NAME_PREFIX + nextBotNumber;
        nextBotNumber++;
        return name;
    }

    /**
     * Used only by onTabComplete for the first argument. onCommand dispatches through its own
     * switch, so a new subcommand has to be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
        "spawn", "follow", "stop", "sneak", "stand", "remove", "attack",
        "roam", "settings", "waypoint", "patrol", "rename", "list",
        "jump", "save", "load", "formation"
    );
    /**
     * Subset of SUBCOMMANDS that take a bot argument.
     * Subcommands whose later arguments complete to bot names, unless an earlier branch in
     * onTabComplete already returned for that position.
     */
    private static final Set<String> BOT_TARGETABLE_SUBCOMMANDS = Set.of(
        "follow", "stop", "sneak", "stand", "remove",
        "attack", "roam", "patrol", "jump", "formation"
    );
    /**
     * Completions for the second argument of /rpp waypoint; they match the case labels in
     * handleWaypointCommand.
     */
    private static final List<String> WAYPOINT_ACTIONS = List.of(
        "create", "delete", "addpoint", "removepoint",
        "connect", "disconnect", "list", "rename"
    );

    // --- Movement constants ---
    private static final double PLAYER_WALK_SPEED = 0.3225;
    /**
     * Sprint pace is 1.95 times walking pace, 0.3225 * 1.95 = about 0.629 per tick.
     * computeTargetSpeed picks one of the two and may then scale it for catch-up, sneaking or
     * water.
     */
    private static final double SPRINT_SPEED = PLAYER_WALK_SPEED * 1.95;
    /**
     * Upward velocity used for step-ups, gap jumps, random hops, dodge hops in combat and the hops
     * of /rpp jump.
     */
    private static final double JUMP_VELOCITY = 0.42;
    /**
     * How far ahead, along the movement direction, isObstacleAhead and isHoleAhead probe for a
     * block.
     */
    private static final double OBSTACLE_CHECK_DISTANCE = 0.6;
    /**
     * Horizontal distance under which a following bot stops and faces its target, and under which
     * a roam destination counts as reached.
     */
    private static final double STOP_DISTANCE = 2.0;
    /**
     * Gap between neighbouring columns and between rows in computeFormationSlot.
     */
    private static final double FORMATION_SPACING = 2.25;
    /**
     * Depth behind the anchor of the first formation row; each later row lies one
     * FORMATION_SPACING further back.
     */
    private static final double FORMATION_FRONT_GAP = 3.0;
    /**
     * A formation bot closer than this to its slot stops and turns toward the anchor's yaw.
     */
    private static final double FORMATION_STOP_DISTANCE = 1.0;
    /**
     * Horizontal distance at which moveAlongPath advances pathIndex to the next point. It is
     * separate from WAYPOINT_NODE_REACHED_DISTANCE, which patrol nodes use.
     */
    private static final double WAYPOINT_REACHED_DISTANCE = 0.6;
    /**
     * lookAheadPoint steers at the point this far along the remaining path, so the bot aims past
     * corners instead of snapping to each point.
     */
    private static final double STEERING_LOOKAHEAD_DISTANCE = 1.75;
    /**
     * Catch-up starts only for following or attacking bots whose target is more than this far away
     * horizontally.
     */
    private static final double CATCHUP_DISTANCE_THRESHOLD = 10.0;
    /**
     * Over this many blocks past the threshold, the catch-up factor grows linearly from 1 up to
     * its maximum.
     */
    private static final double CATCHUP_RAMP_DISTANCE = 20.0;
    /**
     * At 20 blocks from the target the factor is 1 + 0.35 * (20 - 10) / 20 = 1.175. From 30 blocks
     * on it stays at 1.35.
     */
    private static final double CATCHUP_MAX_MULTIPLIER = 1.35;
    /**
     * computeTargetSpeed applies this after catch-up, so a sneaking bot never goes above 30% of
     * its normal pace.
     */
    private static final double SNEAK_SPEED_MULTIPLIER = 0.3;
    /**
     * Applied only when the bot is not sneaking, so sneaking and swimming never stack.
     */
    private static final double SWIM_SPEED_MULTIPLIER = 0.3;
    /**
     * Largest vertical speed resolveVerticalVelocity returns in water, both up and down.
     */
    private static final double FLOAT_RISE_SPEED = 0.04;
    /**
     * moveToward keeps 78% of the old horizontal velocity each tick and adds the rest from the
     * desired velocity.
     */
    private static final double MOVE_FRICTION = 0.78;
    /**
     * Starting from rest, a bot reaches 22% of target speed after one tick and 0.22 * 0.78 + 0.22
     * = about 39% after two.
     */
    private static final double MOVE_ACCELERATION = 1.0 - MOVE_FRICTION;
    /**
     * Largest yaw change per tick while walking; turnToward clamps to it.
     */
    private static final float TURN_RATE_DEGREES = 22.0f;
    /**
     * Faster turn limit used while fighting, in formation and by the faceTarget overload without a
     * rate.
     */
    private static final float COMBAT_TURN_RATE_DEGREES = 38.0f;
    /**
     * Range of the look-at search; findWatchingPlayer first takes the nearby-entity box of this
     * half-size, then keeps a sphere of this radius.
     */
    private static final double LOOK_AT_RANGE = 12.0;
    /**
     * A new watcher search runs every 4 ticks plus the entity id mod 4, so each bot rescans every
     * 4 to 7 ticks and bots spread their scans out.
     */
    private static final long LOOK_AT_SCAN_INTERVAL_TICKS = 4L;
    /**
     * A player counts as watching only if the bot's head lies within this many degrees of the
     * player's view direction.
     */
    private static final double LOOK_AT_MAX_ANGLE_DEGREES = 10.0;
    /**
     * Turn limit per tick used when turning toward a watching player.
     */
    private static final float LOOK_AT_TURN_RATE_DEGREES = 25.0f;

    // --- Pathfinding constants ---
    private static final double MAX_PATH_DISTANCE = 32.0;
    /**
     * Caps how many cells one A* search closes. When the cap is hit, findPath builds a path to the
     * closest cell it reached instead of failing; goals further than MAX_PATH_DISTANCE are first
     * pulled in by clampGoalToPathRange.
     */
    private static final int MAX_SEARCH_NODES = 3000;
    /**
     * Longest a path is kept before maybeRecomputePath searches again.
     */
    private static final long PATH_RECOMPUTE_INTERVAL_TICKS = 40L;
    /**
     * The entity id mod 20 is added to the interval, so each bot recomputes every 40 to 59 ticks
     * and bots don't all search on the same tick.
     */
    private static final long PATH_RECOMPUTE_STAGGER_TICKS = 20L;
    /**
     * A goal that has moved more than this far from the goal of the last search forces a new
     * search at once.
     */
    private static final double TARGET_JUMP_RECOMPUTE_DISTANCE = 8.0;
    /**
     * Deepest drop findPath plans. isHoleAhead scans 2 + this many blocks down before it treats
     * the way ahead as a hole.
     */
    private static final int MAX_FALL_DISTANCE = 3;
    /**
     * A planned drop costs 1.0 plus this per block fallen, so a three-block drop costs 1.45 before
     * terrain penalties.
     */
    private static final double DROP_MOVE_COST_PER_BLOCK = 0.15;
    /**
     * terrainPenalty adds this for a cell whose body block is water, so the search goes round
     * water when a dry route costs less.
     */
    private static final double WATER_STEP_PENALTY = 4.0;
    /**
     * Added once, whatever the count, when lava lies at body level or one below in any of the four
     * cardinal neighbours.
     */
    private static final double LAVA_ADJACENCY_PENALTY = 4.0;
    /**
     * Added when the block under the cell's feet is any kind of leaves.
     */
    private static final double LEAVES_UNDERFOOT_PENALTY = 2.0;
    /**
     * A closed openable door costs a little extra; isWalkable still lets the path through it, and
     * openDoorIfClosed opens it on the way.
     */
    private static final double CLOSED_DOOR_PENALTY = 0.5;
    /**
     * Four straight directions, used for drop moves and for the lava check in terrainPenalty.
     */
    private static final int[][] CARDINAL_OFFSETS = new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // --- Random hopping constants ---
    private static final double RANDOM_JUMP_CHANCE = 0.015;
    /**
     * /rpp jump without --random hops every 20 ticks. With it, each wait is drawn from 12 to 45
     * ticks, both ends included.
     */
    private static final long JUMP_SYNCED_INTERVAL_TICKS = 20L;
    private static final long JUMP_RANDOM_MIN_TICKS = 12L;
    private static final long JUMP_RANDOM_MAX_TICKS = 45L;

    // --- Waypoint traversal ---
    private static final double WAYPOINT_NODE_REACHED_DISTANCE = 1.25;

    // --- Hunger / food constants ---
    private static final Material AUTO_REFILL_FOOD = Material.BREAD;
    /**
     * tryStartEating puts this many of AUTO_REFILL_FOOD into the first empty storage slot when
     * nothing edible is found.
     */
    private static final int AUTO_REFILL_AMOUNT = 8;

    // --- Roaming constants ---
    private static final double DEFAULT_ROAM_RADIUS = 20.0;
    /**
     * /rpp roam caps any larger radius to this without telling the player.
     */
    private static final double MAX_ROAM_RADIUS = 200.0;
    /**
     * After reaching a roam destination the bot waits between 40 and 140 ticks, both included,
     * before it picks the next one.
     */
    private static final long ROAM_MIN_PAUSE_TICKS = 40L;
    private static final long ROAM_MAX_PAUSE_TICKS = 140L;
    /**
     * The eight neighbour directions for ordinary A* steps. Each is tried with a height change of
     * -1, 0 and +1, and the four diagonals cost 1.4142 instead of 1.
     */
    private static final int[][] HORIZONTAL_OFFSETS = new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1},
            {-1, -1}};
    /**
     * Two-block straight hops, costed at JUMP_MOVE_COST against the single-block steps.
     * Two-block steps; halving each entry gives the gap block in between, so {2, 0} has its middle
     * at {1, 0}.
     */
    private static final int[][] JUMP_OFFSETS = new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
    /**
     * Cheaper than the 2.0 of two straight steps. findPath only offers the jump when the middle
     * cell cannot be stood on, so it never competes with walking across solid ground.
     */
    private static final double JUMP_MOVE_COST = 1.8;

    // --- Healing / escape constants ---
    private static final double GOLDEN_APPLE_HEAL_TRIGGER_HEALTH = 14.0;
    /**
     * Regeneration II for 5 seconds for a plain golden apple; amplifier 1 is level II and
     * durations are in ticks.
     */
    private static final int GOLDEN_APPLE_REGEN_AMPLIFIER = 1;
    private static final int GOLDEN_APPLE_REGEN_DURATION_TICKS = 100;
    private static final int GOLDEN_APPLE_ABSORPTION_AMPLIFIER = 0;
    private static final int GOLDEN_APPLE_ABSORPTION_DURATION_TICKS = 2400;
    /**
     * Enchanted golden apple gives Regeneration IV for 20 seconds and Absorption IV for two
     * minutes.
     */
    private static final int NOTCH_APPLE_REGEN_AMPLIFIER = 3;
    private static final int NOTCH_APPLE_REGEN_DURATION_TICKS = 400;
    private static final int NOTCH_APPLE_ABSORPTION_AMPLIFIER = 3;
    private static final int NOTCH_APPLE_ABSORPTION_DURATION_TICKS = 2400;
    /**
     * Duration of the Resistance and Fire Resistance that only the enchanted apple adds, 6000
     * ticks or five minutes.
     */
    private static final int NOTCH_APPLE_RESISTANCE_DURATION_TICKS = 6000;
    /**
     * Pearl escape is tried at 10 health or less, a quarter of BOT_MAX_HEALTH.
     */
    private static final double PEARL_ESCAPE_HEALTH = 10.0;
    /**
     * Horizontal distance of each landing spot findPearlEscapeDestination tries.
     */
    private static final double PEARL_ESCAPE_DISTANCE = 10.0;
    /**
     * After an escape, 200 ticks must pass before the next one.
     */
    private static final long PEARL_ESCAPE_COOLDOWN_TICKS = 200L;

    // --- Combat constants ---
    private static final double ATTACK_RANGE = 3.0;
    /**
     * Damage weaponDamage gives for an empty hand.
     */
    private static final double UNARMED_DAMAGE = 1.0;
    /**
     * attackCooldownTicks returns this for every material, so a bot lands at most one hit every 15
     * ticks.
     */
    private static final long ATTACK_COOLDOWN_TICKS = 15L;
    /**
     * Also the divisor of the retreat check in tickCombat, so 10 health gives a ratio of 0.25.
     */
    private static final double BOT_MAX_HEALTH = 40.0;
    /**
     * Base knockback resistance. applyCombatKnockback multiplies the push by 1 - 0.4 = 0.6, giving
     * 0.24 for a normal hit.
     */
    private static final double BOT_KNOCKBACK_RESISTANCE = 0.4;
    /**
     * Bots within this horizontal distance of each other, and within 1.5 blocks vertically, push
     * apart in applyBotSeparation.
     */
    private static final double BOT_SEPARATION_DISTANCE = 0.7;
    /**
     * Scale of the separation push added to velocity every second tick.
     */
    private static final double BOT_SEPARATION_STRENGTH = 0.06;
    /**
     * Sideways speed while circling a target in melee range.
     */
    private static final double STRAFE_SPEED = 0.16;
    /**
     * Each strafe direction and radial bias lasts between 6 and 26 ticks before strafeAroundTarget
     * draws new ones.
     */
    private static final long STRAFE_INTERVAL_MIN_TICKS = 6L;
    private static final long STRAFE_INTERVAL_MAX_TICKS = 26L;
    /**
     * Chance per tick, while strafing on the ground, of a dodge hop.
     */
    private static final double DODGE_HOP_CHANCE = 0.03;
    /**
     * At or below this share of BOT_MAX_HEALTH the bot backs away from its target and stops
     * swinging.
     */
    private static final double COMBAT_RETREAT_HEALTH_FRACTION = 0.25;
    /**
     * Speed while backing away; RETREAT_WOBBLE adds a sideways part so the retreat is not a
     * straight line.
     */
    private static final double RETREAT_SPEED = 0.2;
    private static final double RETREAT_WOBBLE = 0.35;
    /**
     * Damage is multiplied by this when the bot swings while in the air and falling.
     */
    private static final double CRITICAL_HIT_MULTIPLIER = 1.5;
    /**
     * Chance that an attacking bot holding a shield in its off hand blocks a hit.
     */
    private static final double SHIELD_BLOCK_CHANCE = 0.35;
    /**
     * A blocked hit keeps 30% of its damage, so 10 damage becomes 3.
     */
    private static final double SHIELD_BLOCK_DAMAGE_MULTIPLIER = 0.3;
    /**
     * Push before the sprint and resistance factors; a sprinting attacker doubles it.
     */
    private static final double KNOCKBACK_BASE_STRENGTH = 0.4;
    private static final double KNOCKBACK_SPRINT_MULTIPLIER = 2.0;
    /**
     * Cap on horizontal speed after a push, so repeated hits cannot stack without limit.
     */
    private static final double KNOCKBACK_MAX_HORIZONTAL_SPEED = 0.9;
    /**
     * For this many ticks after a push, tick() skips the bot entirely so its own movement doesn't
     * overwrite the knockback.
     */
    private static final long KNOCKBACK_LOCK_TICKS = 6L;
    /**
     * The array gives a fixed tier order, which the two Map.of tables below cannot, since Map.of
     * has no defined iteration order. Each tier here needs an entry in both tables.
     * A material's tier is the first entry whose name plus "_" prefixes the material name.
     */
    private static final String[] TOOL_TIERS = new String[] {"WOODEN", "GOLDEN", "STONE", "IRON", "DIAMOND", "NETHERITE"};
    /**
     * Added to the base damage of swords, pickaxes and shovels; an iron sword does 4.0 + 2.0 = 6.0
     * and a stone shovel 2.5 + 1.0 = 3.5.
     */
    private static final Map<String, Double> TIER_DAMAGE_BONUS = Map.of(
        "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 1.0,
        "IRON", 2.0, "DIAMOND", 3.0, "NETHERITE", 4.0
    );
    /**
     * Axes use their own bonus on a base of 7.0, so a netherite axe does 10.0 and an iron axe 9.0.
     */
    private static final Map<String, Double> AXE_DAMAGE_BONUS = Map.of(
        "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 2.0,
        "IRON", 2.0, "DIAMOND", 2.0, "NETHERITE", 3.0
    );
    /**
     * Sharpness III adds 0.5 + 0.5 * 3 = 2.0, so an iron sword with it does 8.0.
     */
    private static final double SHARPNESS_BONUS_PER_LEVEL = 0.5;
    private static final double SHARPNESS_FLAT_BONUS = 0.5;

    // --- Inventory GUI layout ---
    private static final int GUI_SIZE = 54;
    /**
     * Slot indices of the 54-slot companion screen; onGuiClose and openInventoryGui read and write
     * equipment at these positions.
     */
    private static final int SLOT_MAIN_HAND = 0;
    private static final int SLOT_OFFHAND = 1;
    private static final int SLOT_HELMET = 3;
    private static final int SLOT_CHESTPLATE = 4;
    private static final int SLOT_LEGGINGS = 5;
    private static final int SLOT_BOOTS = 6;
    /**
     * Storage takes slots 9 to 53, so STORAGE_START + STORAGE_SIZE equals GUI_SIZE and storage
     * index i sits in screen slot 9 + i.
     */
    private static final int STORAGE_START = 9;
    private static final int STORAGE_SIZE = 45;
    /**
     * Must list the same values as the SLOT_* constants above; header slots 2, 7 and 8 are left
     * out.
     * Top-row slots in the companion inventory that a player is allowed to put items into. Slots 0 and 1
     * are Main Hand / Off Hand; slots 3-6 are Helmet / Chestplate / Leggings / Boots. The other top-row
     * slots (2, 7 and 8) hold filler panes and are locked; every slot below the top row is storage.
     */
    private static final Set<Integer> HEADER_EDITABLE_SLOTS = Set.of(
        SLOT_MAIN_HAND, SLOT_OFFHAND, SLOT_HELMET, SLOT_CHESTPLATE, SLOT_LEGGINGS, SLOT_BOOTS);

    // --- Toggleable behaviour settings ---
    private boolean autoPvpEnabled = true;
    /**
     * These toggles apply to every bot at once. onSettingsClick flips them, saveSettings writes
     * them, and the autosave and shutdown also write them.
     */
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
     * From full, hunger takes (20 - 6) * 300 = 4200 ticks of drain to fall to the eating
     * threshold. No drain happens while eating, while the inventory screen is open or with
     * auto-eat off.
     */
    private static final double HUNGER_DECAY_PER_TICK = 1.0 / 300.0;
    /**
     * tryStartEating runs on every tick while hunger is at or below this, until a meal starts.
     */
    private static final double EAT_THRESHOLD = 6.0;
    /**
     * A meal lasts 32 ticks; the hunger restore and any apple effects are applied when it ends.
     */
    private static final long EAT_DURATION_TICKS = 32L;
    /**
     * Restore used for any edible material that is not in FOOD_RESTORE_AMOUNTS.
     */
    private static final double GENERIC_FOOD_RESTORE = 3.0;
    /**
     * Hunger points restored per item eaten. finishEating adds the value at the end of the meal
     * and caps the result at MAX_HUNGER.
     */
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
     * Lower-cased name -> waypoint network, shared by every mannequin's patrol command.
     */
    private final Map<String, WaypointNetwork> waypointNetworks = new HashMap<>();

    // --- Settings GUI layout ---
    private static final int SETTINGS_GUI_SIZE = 27;
    /**
     * Slot numbers in the 27-slot settings screen. The toggles fill the middle row, 9 to 17, and
     * onSettingsClick compares the clicked raw slot against them.
     */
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
    /**
     * Half-size of the box around the bot searched by tickPickup for items and experience orbs
     * each tick.
     */
    private static final double PICKUP_RADIUS = 1.5;

    // Reflective handle for toggling the entity's sprinting shared flag, resolved lazily
    private static final int SPRINTING_SHARED_FLAG_INDEX = 3;
    /**
     * Volatile so a lookup done on one thread is seen by others. The failure flag records a lookup
     * that did not work, so it is not attempted again.
     * These are static and volatile because the resolved method is shared by every instance.
     */
    private static volatile Method setSharedFlagMethod;
    /**
     * Set by setMannequinSprinting on any exception, whether from the lookup or from the call,
     * after which it returns at once for the rest of the run.
     */
    private static volatile boolean setSharedFlagResolutionFailed;

    /**
     * One patrol point. Its connections set holds neighbour ids; connect and disconnect keep the
     * links two-way, and removePoint strips a deleted id from every other node.
     */
    private static final class WaypointNode {
        final int id;
        Location location;
        final Set<Integer> connections = new HashSet<>();
        WaypointNode(int id, Location location) { this.id = id; this.location = location; }
    }

    /**
     * A named graph of patrol points. nodes is a LinkedHashMap, so listings and the nearest search
     * go in creation order. Ids come from nextId and are not reused within a run; loadWaypoints
     * sets nextId one past the largest loaded id.
     */
    private static final class WaypointNetwork {
        String name;
        final Map<Integer, WaypointNode> nodes = new LinkedHashMap<>();
        int nextId = 1;
        WaypointNetwork(String name) { this.name = name; }
        /**
         * The location is cloned so later changes to the caller's Location, such as the player's
         * own position object, don't move the node.
         */
        WaypointNode addPoint(Location loc) {
            WaypointNode node = new WaypointNode(nextId++, loc.clone());
            nodes.put(node.id, node);
            return node;
        }
        /**
         * Returns false for an unknown id. Otherwise it drops the id from every remaining node's
         * connections, so no link points at a deleted node.
         */
        boolean removePoint(int id) {
            WaypointNode removed = nodes.remove(id);
            if (removed == null) return false;
            for (WaypointNode node : nodes.values()) node.connections.remove(id);
            return true;
        }
        /**
         * Refuses unknown ids and a node linked to itself. Linking two nodes that are already
         * linked still returns true, since the sets ignore the duplicate.
         */
        boolean connect(int a, int b) {
            WaypointNode nodeA = nodes.get(a); WaypointNode nodeB = nodes.get(b);
            if (nodeA == null || nodeB == null || a == b) return false;
            nodeA.connections.add(b); nodeB.connections.add(a);
            return true;
        }
        /**
         * The result reports only whether A listed B; the removal from B's side runs either way.
         */
        boolean disconnect(int a, int b) {
            WaypointNode nodeA = nodes.get(a); WaypointNode nodeB = nodes.get(b);
            if (nodeA == null || nodeB == null) return false;
            boolean removed = nodeA.connections.remove(b);
            nodeB.connections.remove(a);
            return removed;
        }
        /**
         * Skips nodes whose world is missing or differs from the caller's. Returns null when no
         * node is in the same world, which tickPatrol treats as a reason to end the patrol.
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
         * Returns null when the current node is gone or has no links. tickPatrol then clears its
         * target and, on the next tick, heads back to the node it just reached, so a bot at a dead
         * end stays there.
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
            // On a loop 1-2-3-1 the order runs 1, 2, 3: at 3, with links {1, 2}, no id is higher,
            // so it wraps to 1.
            for (int candidate : current.connections) if (candidate > currentId && (next == -1 || candidate < next)) next = candidate;
            if (next == -1) for (int candidate : current.connections) if (next == -1 || candidate < next) next = candidate;
            return nodes.get(next);
        }
    }

    // Saved state of one bot, applied once its entity is loaded.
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
        /**
         * Starts full, as a new Companion does; loadMannequinRecords overwrites it from the file.
         */
        double hunger = MAX_HUNGER;
        ItemStack[] storageContents;
        int storedXp;
        String botName;
        /** The section of mannequins.yml the record was read from, written again while it waits. */
        ConfigurationSection section;
    }

    /**
     * Live state of one bot. Mode flags are meant to be exclusive: every command calls resetMode
     * before setting one. Fields ending in Tick compare against tickCounter, and Long.MIN_VALUE
     * means none is pending.
     */
    private static final class Companion {
        final Mannequin entity;
        boolean following;
        boolean attacking;
        boolean roaming;
        UUID moveTargetId;
        /**
         * maybeAttack tests for this sentinel before subtracting, because tickCounter minus
         * Long.MIN_VALUE would overflow.
         */
        long lastAttackTick = Long.MIN_VALUE;
        /**
         * While tickCounter is below this, tick() skips the bot, so its movement code can't cancel
         * a knockback push.
         */
        long knockbackUntilTick = Long.MIN_VALUE;
        /**
         * Records the sprint flag last sent to setMannequinSprinting, so the reflective call runs
         * only when pace changes.
         */
        boolean sprintingVisual = false;

        /**
         * Roam state: the centre and radius set by /rpp roam, the current destination, and the
         * tick until which the bot rests between destinations.
         */
        Location roamCenter;
        double roamRadius;
        Location roamDestination;
        long roamPauseUntilTick = Long.MIN_VALUE;

        /**
         * Patrol state. patrolNetwork holds the lower-case key into waypointNetworks, not the
         * display name.
         */
        boolean patrolling;
        String patrolNetwork;
        Integer patrolCurrentNodeId;
        Integer patrolTargetNodeId;
        boolean patrolRandom;

        /**
         * Jump state: whether hops use random gaps, and the tick of the next hop.
         */
        boolean jumping;
        boolean jumpRandom;
        long nextJumpTick = Long.MIN_VALUE;

        boolean formation;
        /**
         * Sort key for formation order. tick() turns the keys of all formation bots into ranks 0,
         * 1, 2 and so on every tick.
         */
        Integer formationIndex;

        /**
         * Path state. currentPath is the smoothed point list from findPath, pathIndex is the next
         * point to reach, and lastPathGoal and lastPathComputeTick feed the recompute test in
         * maybeRecomputePath.
         */
        List<Location> currentPath;
        int pathIndex;
        Location lastPathGoal;
        long lastPathComputeTick = Long.MIN_VALUE;

        /**
         * Fixed 45 entries, one per storage slot of the screen; null marks an empty slot.
         */
        final ItemStack[] storageContents = new ItemStack[STORAGE_SIZE];
        /**
         * Experience points from picked-up orbs, dropped as new orbs on death.
         */
        int storedXp = 0;

        double hunger = MAX_HUNGER;
        /**
         * Eating state. eatingUntilTick ends the meal; preEatMainHand is non-null only when the
         * food came from the off hand or storage; pendingHungerRestore and eatingFoodType are
         * applied by finishEating.
         */
        long eatingUntilTick = Long.MIN_VALUE;
        ItemStack preEatMainHand;
        double pendingHungerRestore = 0.0;
        Material eatingFoodType;

        /**
         * Tick before which tryPearlEscape refuses to run again.
         */
        long pearlEscapeCooldownUntilTick = Long.MIN_VALUE;

        /**
         * Strafe state: circling direction (+1 or -1), an inward or outward bias, and the tick at
         * which both are drawn again.
         */
        int strafeDirection = 1;
        double strafeRadialBias = 0.0;
        long nextStrafeFlipTick = Long.MIN_VALUE;

        String botName;
        /** The inventory screen last opened on this companion; shared while anyone still views it. */
        Inventory gui;

        /**
         * Player found by the last watcher scan, reused until nextWatcherScanTick.
         */
        Player cachedWatcher;
        long nextWatcherScanTick = Long.MIN_VALUE;

        /**
         * Used by restoreMannequin, which sets botName afterwards; spawnSquad uses the
         * two-argument form.
         */
        Companion(Mannequin entity) { this.entity = entity; }
        Companion(Mannequin entity, String botName) { this.entity = entity; this.botName = botName; }

        /**
         * During a meal from the off hand or storage the hand only shows the food, so this is the
         * item it gets back after.
         */
        ItemStack mainHand() {
            return preEatMainHand != null ? preEatMainHand : entity.getEquipment().getItemInMainHand();
        }

        /** Whether anyone still has this companion's inventory screen open. */
        boolean inventoryOpen() {
            return gui != null && !gui.getViewers().isEmpty();
        }

        /**
         * Clearing these makes maybeRecomputePath search again on its next call, because
         * currentPath is null.
         */
        void resetPath() {
            currentPath = null;
            pathIndex = 0;
            lastPathGoal = null;
            lastPathComputeTick = Long.MIN_VALUE;
        }

        /**
         * Clears every movement mode and the path, but leaves hunger, storage, experience, a meal
         * in progress, the sneak pose and the knockback lock as they are.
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
    // All currently spawned squad members
    // ── Per-entity state ──────────────────────────────────────────────────────
    /**
     * Currently spawned companions, keyed by their mannequin's UUID.
     * Keyed by the mannequin's UUID. Every lookup in this class goes through this id.
     */
    private final Map<UUID, Companion> companions = new HashMap<>();
    /**
     * Saved bots whose entity was not found yet. attemptPendingMannequinRestores removes each
     * entry once its entity shows up, and buildMannequinsYaml writes the rest back unchanged.
     */
    private final Map<UUID, MannequinRecord> pendingMannequinRestores = new HashMap<>();
    private final FakeJoinManager fakeJoinManager;
    // ── Global ticker ─────────────────────────────────────────────────────────
    private boolean tickerStarted = false;
    /**
     * Counts calls to tick(), starting at 0 each run. Every Tick field of Companion compares
     * against it, and none of them is saved to disk.
     */
    private long tickCounter = 0L;

    /**
     * Creates the data and presets folders if needed, then loads settings and waypoints before the
     * saved bots, so patrol networks exist when bots are restored. Bots whose entities are already
     * present are restored here; the rest wait for chunk loads.
     */
    public RppCommand(Plugin plugin) {
        this.plugin = plugin;
        this.fakeJoinManager = new FakeJoinManager(plugin);
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();
        this.settingsFile = new File(dataFolder, "settings.yml");
        this.waypointsFile = new File(dataFolder, "waypoints.yml");
        this.mannequinsFile = new File(dataFolder, "mannequins.yml");
        this.presetsDir = new File(dataFolder, "presets");
        if (!this.presetsDir.exists()) this.presetsDir.mkdirs();
        loadSettings();
        loadWaypoints();
        // The records go into the pending map first; the next call moves each bot it can find out
        // of it.
        pendingMannequinRestores.putAll(loadMannequinRecords());
        attemptPendingMannequinRestores();
    }

    /**
     * Writes all three files on the calling thread, then calls fakeJoinManager.leaveAll.
     */
    public void shutdown() {
        saveAll();
        fakeJoinManager.leaveAll();
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text from plugin.yml; usage
     * is sent here instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (args.length == 0) {
                player.sendMessage(Component.text("Usage: /rpp <spawn [amount]|follow|stop|sneak|stand|remove|attack <player|@a>|roam [radius]|patrol <waypoint> [--random]|waypoint <create|delete|addpoint|removepoint|connect|disconnect|list|rename>|rename <name>|list [page]|jump [--random]|settings|save <name>|load <name>|formation <follow|stop> (beta)> [<BotName>]")
                        .color(NamedTextColor.YELLOW));
                player.sendMessage(Component.text("Add a bot's name (e.g. RaccoonBot3) to any of those to target just that bot instead of the whole squad.")
                        .color(NamedTextColor.YELLOW));
                return true;
            }
            // The first argument is matched case-insensitively; later arguments are left to each
            // handler.
            switch (args[0].toLowerCase()) {
                case "spawn":
                    spawnMannequins(player, args);
                    break;
                case "follow":
                    startFollowing(player, args);
                    break;
                case "stop":
                    stopAll(player, args);
                    break;
                case "sneak":
                    setSneaking(player, true, args);
                    break;
                case "stand":
                    setSneaking(player, false, args);
                    break;
                case "remove":
                    removeAll(player, args);
                    break;
                case "attack":
                    startAttacking(player, args);
                    break;
                case "roam":
                    startRoaming(player, args);
                    break;
                case "settings":
                    openSettingsGui(player);
                    break;
                case "waypoint":
                    handleWaypointCommand(player, args);
                    break;
                case "patrol":
                    startPatrolling(player, args);
                    break;
                case "rename":
                    renameSquad(player, args);
                    break;
                case "list":
                    listMannequins(player, args);
                    break;
                case "jump":
                    startJumping(player, args);
                    break;
                case "save":
                    saveSquadPreset(player, args);
                    break;
                case "load":
                    loadSquadPreset(player, args);
                    break;
                case "formation":
                    handleFormation(player, args);
                    break;
                default:
                    player.sendMessage(Component.text("Unknown option. Use spawn, follow, stop, sneak, stand, remove, attack, roam, patrol, waypoint, rename, list, jump, save, load, formation, or settings")
                            .color(NamedTextColor.RED));
                    break;
            }
            return true;
        }
        sender.sendMessage(Component.text("Only players can use this").color(NamedTextColor.RED));
        return true;
    }

    // -------------------------------------------------------------------------
    // Spawning
    // -------------------------------------------------------------------------

    private void spawnMannequins(Player player, String[] args) {
        // Without an amount one bot spawns. Only a lower bound is checked before the count goes to
        // spawnSquad.
        int amount = 1;
        if (args.length >= 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Amount must be a whole number.").color(NamedTextColor.RED));
                return;
            }
            if (amount < 1) {
                player.sendMessage(Component.text("Amount must be at least 1.").color(NamedTextColor.RED));
                return;
            }
        }
        List<Companion> spawned = spawnSquad(player, amount);
        if (spawned.isEmpty()) {
            player.sendMessage(Component.text("Failed to spawn any mannequins.").color(NamedTextColor.RED));
        }
    }

    /**
     * Removes dead bots first, spawns each new bot at its ring position around the player, sets
     * its name, health and resistance, and registers it in companions. Skins and
     * fakeJoinManager.join run after every entity exists. Only entities that came back as
     * Mannequin are returned.
     */
    private List<Companion> spawnSquad(Player player, int amount) {
        purgeDeadCompanions();
        List<Mannequin> spawned = new ArrayList<>();
        List<Companion> spawnedCompanions = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            Location loc = spawnLocationFor(player, i);
            Entity entity = loc.getWorld().spawnEntity(loc, EntityType.MANNEQUIN);
            if (entity instanceof Mannequin mannequin) {
                // The mannequin must be movable, since all movement sets its velocity.
                mannequin.setImmovable(false);
                String botName = allocateBotName();
                mannequin.customName(Component.text(botName));
                mannequin.setCustomNameVisible(true);
                mannequin.setDescription(null);
                // Bots don't collide with other entities; applyBotSeparation keeps them apart
                // instead.
                mannequin.setCollidable(false);

                // Max health is raised first because setHealth rejects values above the current
                // maximum.
                AttributeInstance maxHealthAttr = mannequin.getAttribute(Attribute.MAX_HEALTH);
                if (maxHealthAttr != null) {
                    maxHealthAttr.setBaseValue(BOT_MAX_HEALTH);
                }
                mannequin.setHealth(BOT_MAX_HEALTH);

                AttributeInstance knockbackAttr = mannequin.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
                if (knockbackAttr != null) knockbackAttr.setBaseValue(BOT_KNOCKBACK_RESISTANCE);
                Companion companion = new Companion(mannequin, botName);
                companions.put(mannequin.getUniqueId(), companion);
                spawned.add(mannequin);
                spawnedCompanions.add(companion);
            }
        }
        // With nothing spawned, the ticker is not started.
        if (spawned.isEmpty()) return spawnedCompanions;
        for (Mannequin mannequin : spawned) {
            applySkin(mannequin, player);
            // The join callback does nothing; spawning doesn't wait for the join.
            fakeJoinManager.join(mannequin.getUniqueId(), mannequin.getWorld(), SKIN_NAME, joined -> { });
        }

        ensureTicker();
        return spawnedCompanions;
    }

    // Writes the current squad to a preset file - bot count, per-bot equipment
    // (armor/weapons/offhand) and stored inventory, so `/rpp load` can bring the
    // squad back.
    private void saveSquadPreset(Player player, String[] args) {
        // hasMannequins purges dead bots and messages the player when none remain.
        if (!hasMannequins(player)) return;
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp save <name>").color(NamedTextColor.YELLOW));
            return;
        }
        String presetName = args[1];
        // presetFile returns null for a name with any character outside letters, digits, - and _.
        File file = presetFile(presetName);
        if (file == null) {
            player.sendMessage(Component.text("That preset name isn't valid - use letters, numbers, - or _.").color(NamedTextColor.RED));
            return;
        }

        // Bots are saved by index 0..n-1 in the map's iteration order; loadSquadPreset applies
        // them back by the same index.
        List<Companion> squad = new ArrayList<>(companions.values());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("bot-count", squad.size());
        ConfigurationSection botsSection = yaml.createSection("bots");
        for (int i = 0; i < squad.size(); i++) {
            Companion c = squad.get(i);
            ConfigurationSection s = botsSection.createSection(String.valueOf(i));
            EntityEquipment equipment = c.entity.getEquipment();
            if (equipment != null) {
                ConfigurationSection eq = s.createSection("equipment");
                // mainHand() gives the item the bot holds outside a meal, so food shown while
                // eating is not saved in place of its weapon.
                eq.set("mainhand", c.mainHand());
                eq.set("offhand", equipment.getItemInOffHand());
                eq.set("helmet", equipment.getHelmet());
                eq.set("chestplate", equipment.getChestplate());
                eq.set("leggings", equipment.getLeggings());
                eq.set("boots", equipment.getBoots());
            }
            // The list keeps null entries, so each item stays at its slot number when loaded.
            s.set("storage", new ArrayList<>(Arrays.asList(c.storageContents)));
        }

        try {
            yaml.save(file);
        } catch (IOException e) {
            Bukkit.getLogger().severe("[RppCommand] Failed to save preset '" + presetName + "': " + e.getMessage());
            player.sendMessage(Component.text("Failed to save preset.").color(NamedTextColor.RED));
            return;
        }
        player.sendMessage(Component.text("Saved current squad (" + squad.size() + " bot" + (squad.size() == 1 ? "" : "s") + ") as preset \"" + presetName + "\".").color(NamedTextColor.GREEN));
    }

    // Reads a preset file and spawns that many members around the player,
    // restoring each one's equipment + inventory (up to 45 storage slots).
    private void loadSquadPreset(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp load <name>").color(NamedTextColor.YELLOW));
            return;
        }
        String presetName = args[1];
        File file = presetFile(presetName);
        if (file == null || !file.exists()) {
            player.sendMessage(Component.text("No preset named \"" + presetName + "\" was found.").color(NamedTextColor.RED));
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection botsSection = yaml.getConfigurationSection("bots");
        // bot-count wins when present; without it, the number of sections under bots is used.
        int botCount = yaml.getInt("bot-count", botsSection == null ? 0 : botsSection.getKeys(false).size());

        if (botCount < 1) {
            player.sendMessage(Component.text("Preset \"" + presetName + "\" doesn't have any bots saved.").color(NamedTextColor.RED));
            return;
        }

        // The preset adds a new set of bots next to any that already exist; it doesn't replace the
        // current squad.
        List<Companion> spawned = spawnSquad(player, botCount);
        if (spawned.isEmpty()) {
            player.sendMessage(Component.text("Failed to spawn any mannequins.").color(NamedTextColor.RED));
            return;
        }

        // Sections are matched to spawned bots by index. A missing section leaves that bot with
        // empty equipment and storage.
        if (botsSection != null) {
            for (int i = 0; i < spawned.size(); i++) {
                ConfigurationSection s = botsSection.getConfigurationSection(String.valueOf(i));
                if (s == null) continue;
                Companion c = spawned.get(i);
                ConfigurationSection eq = s.getConfigurationSection("equipment");
                EntityEquipment equipment = c.entity.getEquipment();
                if (eq != null && equipment != null) {
                    // A value that isn't an ItemStack becomes null, which clears that equipment
                    // slot.
                    equipment.setItemInMainHand(getItemStack(eq, "mainhand"));
                    equipment.setItemInOffHand(getItemStack(eq, "offhand"));
                    equipment.setHelmet(getItemStack(eq, "helmet"));
                    equipment.setChestplate(getItemStack(eq, "chestplate"));
                    equipment.setLeggings(getItemStack(eq, "leggings"));
                    equipment.setBoots(getItemStack(eq, "boots"));
                }
                List<?> rawStorage = s.getList("storage");
                if (rawStorage != null) {
                    // Only the first 45 entries are read, so a longer saved list cannot overrun
                    // storageContents.
                    for (int slot = 0; slot < Math.min(STORAGE_SIZE, rawStorage.size()); slot++) {
                        if (rawStorage.get(slot) instanceof ItemStack item) {
                            c.storageContents[slot] = item;
                        }
                    }
                }
            }
        }

        player.sendMessage(Component.text("Loaded preset \"" + presetName + "\" (" + spawned.size() + " bot" + (spawned.size() == 1 ? "" : "s") + ").").color(NamedTextColor.GREEN));
    }

    /**
     * Returns null for a missing key or any value that isn't an ItemStack.
     */
    private ItemStack getItemStack(ConfigurationSection section, String key) {
        Object raw = section.get(key);
        return raw instanceof ItemStack item ? item : null;
    }

    /**
     * The pattern allows no dot and no path separator, so the name cannot point outside
     * presetsDir; a null result means the name was refused.
     */
    private File presetFile(String presetName) {
        if (presetName == null || !presetName.matches("[A-Za-z0-9_-]+")) return null;
        return new File(presetsDir, presetName + ".yml");
    }

    /**
     * listFiles returns null when the folder cannot be read, and that becomes an empty list. Names
     * lose their .yml ending.
     */
    private List<String> listPresetNames() {
        File[] files = presetsDir.listFiles((dir, fileName) -> fileName.endsWith(".yml"));
        if (files == null) return List.of();
        List<String> names = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            names.add(name.substring(0, name.length() - ".yml".length()));
        }
        return names;
    }

    /**
     * Bot 0 stands at the player. The others sit on rings of eight at 45-degree steps, 1.5 blocks
     * out plus one block per full ring: bot 1 is at 45 degrees, 1.5 blocks out, and bot 8 is at 0
     * degrees, 2.5 blocks out.
     */
    private Location spawnLocationFor(Player player, int index) {
        Location base = player.getLocation();
        if (index == 0) return base;
        double angle = (Math.PI / 4.0) * (index % 8);
        double radius = 1.5 + (index / 8) * 1.0;
        Location loc = base.clone();
        loc.setX(base.getX() + Math.cos(angle) * radius);
        loc.setZ(base.getZ() + Math.sin(angle) * radius);
        return loc;
    }

    /**
     * Resolves a skin profile off the main thread and applies it on the bot's own scheduler. It
     * skips bots that died or were removed in the meantime, and tells the player if the lookup or
     * the apply fails.
     */
    private void applySkin(Mannequin target, Player notify) {
        PlayerProfile profile = Bukkit.createProfile("SampleSkinUser");
        Bukkit.getAsyncScheduler().runNow(plugin, asyncTask -> {
            boolean resolved;
            try {
                // complete() may block on a lookup, which is why it runs on the async scheduler.
                resolved = profile.complete();
            } catch (Exception e) {
                Bukkit.getLogger().warning("[RppCommand] Skin lookup failed: " + e.getMessage());
                resolved = false;
            }
            boolean finalResolved = resolved;
            // The profile is applied on the entity's own scheduler, not from the async task.
            target.getScheduler().run(plugin, entityTask -> {
                if (target.isDead() || !target.isValid()) return;
                if (finalResolved) {
                    try {
                        target.setProfile(ResolvableProfile.resolvableProfile(profile));
                    } catch (Exception applyError) {
                        Bukkit.getLogger().warning("[RppCommand] Failed to apply skin: " + applyError.getMessage());
                        notify.sendMessage(Component.text("Fetched SampleSkinUser's skin but couldn't apply it.").color(NamedTextColor.RED));
                    }
                } else {
                    notify.sendMessage(Component.text("Couldn't fetch SampleSkinUser's skin (name lookup failed).").color(NamedTextColor.RED));
                }
            }, null);
        });
    }

    // -------------------------------------------------------------------------
    // Modes (follow / attack / roam)
    // -------------------------------------------------------------------------

    private void startFollowing(Player player, String[] args) {
        // Each bot selected by resolveTargets drops its mode and follows the player who ran the
        // command.
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.following = true;
            c.moveTargetId = player.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now finding its way to you.")
                .color(NamedTextColor.GREEN));
    }

    // Beta entry point: /rpp formation <follow|stop> [<BotName>]
    private void handleFormation(Player player, String[] args) {
        // Anything other than follow or stop as the second argument, or none at all, prints usage.
        if (args.length >= 2 && (args[1].equalsIgnoreCase("follow") || args[1].equalsIgnoreCase("stop"))) {
            if (args[1].equalsIgnoreCase("stop")) {
                stopFormation(player, args);
            } else {
                startFormation(player, args);
            }
            return;
        }
        player.sendMessage(Component.text("Usage: /rpp formation <follow|stop> [<BotName>]  (beta)").color(NamedTextColor.YELLOW));
    }

    // Selected bots get assigned formationIndex in selection order.
    private void startFormation(Player player, String[] args) {
        // Indices start at 0 for each call, in the order resolveTargets returns the bots; tick()
        // turns them into dense ranks each tick.
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        int index = 0;
        for (Companion c : targets) {
            c.resetMode();
            c.formation = true;
            c.formationIndex = index++;
            c.moveTargetId = player.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now forming up behind you. (formation is in beta - let me know if it does anything weird!)")
                .color(NamedTextColor.GREEN));
    }

    /**
     * resetMode runs on every selected bot, whether or not it was in formation, so this also ends
     * any other mode.
     */
    private void stopFormation(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
        }
        player.sendMessage(Component.text(describeTargets(targets) + " broke formation.").color(NamedTextColor.YELLOW));
    }

    private void startAttacking(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp attack <player|@a>").color(NamedTextColor.YELLOW));
            return;
        }
        if (args[1].equalsIgnoreCase("@a")) {
            startChaosAttack(player, args);
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(Component.text("Player \"" + args[1] + "\" isn't online.").color(NamedTextColor.RED));
            return;
        }
        // resolveTargets scans every argument, so a bot name anywhere after the player name limits
        // the attack to that bot.
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.attacking = true;
            c.moveTargetId = target.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now attacking " + target.getName() + ".")
                .color(NamedTextColor.GREEN));
    }

    // Free-for-all: each selected member gets its own random target from all
    // squad bots and online players, never itself.
    private void startChaosAttack(Player player, String[] args) {
        // The pool takes every registered bot and every online player. Each selected bot draws its
        // own target, so several bots may draw the same one.
        List<Companion> targets = resolveTargets(args);
        List<LivingEntity> pool = new ArrayList<>();
        for (Companion c : companions.values()) {
            pool.add(c.entity);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            pool.add(online);
        }
        // With fewer than two candidates, at least one bot would have no one but itself to attack.
        if (pool.size() < 2) {
            player.sendMessage(Component.text("Not enough targets around for a free-for-all - spawn more bots or get more players online.").color(NamedTextColor.RED));
            return;
        }
        for (Companion c : targets) {
            LivingEntity chosen = pickChaosTarget(pool, c.entity);
            if (chosen == null) continue;
            c.resetMode();
            c.attacking = true;
            c.moveTargetId = chosen.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now in a free-for-all - everyone's got a different target, including each other.")
                .color(NamedTextColor.GREEN));
    }

    /**
     * Returns a random pool entry other than self, compared by UUID, or null when self was the
     * only entry.
     */
    private LivingEntity pickChaosTarget(List<LivingEntity> pool, LivingEntity self) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity e : pool) {
            if (!e.getUniqueId().equals(self.getUniqueId())) candidates.add(e);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    /**
     * Roaming is centred on the player's position at the time of the command, not on each bot's
     * position.
     */
    private void startRoaming(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        double radius = DEFAULT_ROAM_RADIUS;
        if (args.length >= 2) {
            try {
                radius = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Radius must be a number.").color(NamedTextColor.RED));
                return;
            }
            // The radius must be at least 1 and is capped at MAX_ROAM_RADIUS; /rpp roam 500 roams
            // within 200.
            if (radius < 1.0) {
                player.sendMessage(Component.text("Radius must be at least 1.").color(NamedTextColor.RED));
                return;
            }
        }
        radius = Math.min(radius, MAX_ROAM_RADIUS);
        Location center = player.getLocation();
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.roaming = true;
            c.roamCenter = center.clone();
            c.roamRadius = radius;
            // Ending the pause now lets tickRoam pick a destination on the next tick.
            c.roamPauseUntilTick = tickCounter;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now roaming within " + (int) radius + " blocks.")
                .color(NamedTextColor.GREEN));
    }

    /**
     * Every selected bot loses its mode and stands idle; idle bots still turn toward watching
     * players.
     */
    private void stopAll(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
        }
        player.sendMessage(Component.text(describeTargets(targets) + " stopped.").color(NamedTextColor.YELLOW));
    }

    /**
     * The mode is kept; only the sneak state and pose change. computeTargetSpeed reads isSneaking,
     * so a sneaking bot moves at 30% and never sprints.
     */
    private void setSneaking(Player player, boolean sneak, String[] args) {
        if (!hasMannequins(player)) return;
        Pose targetPose = sneak ? Pose.SNEAKING : Pose.STANDING;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.entity.setSneaking(sneak);
            // The pose is set only when Mannequin.validPoses() allows it.
            if (Mannequin.validPoses().contains(targetPose)) {
                c.entity.setPose(targetPose);
            }
        }
        player.sendMessage(Component.text(describeTargets(targets) + " is now " + (sneak ? "sneaking." : "standing."))
                .color(NamedTextColor.GREEN));
    }

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    private void renameSquad(Player player, String[] args) {
        // Everything after the subcommand is joined with spaces, so names may contain spaces.
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp rename <name>").color(NamedTextColor.YELLOW));
            return;
        }
        String newName = String.join(" ", Arrays.asList(args).subList(1, args.length)).trim();
        if (newName.isEmpty()) {
            player.sendMessage(Component.text("Name can't be empty.").color(NamedTextColor.RED));
            return;
        }
        String old = MANNEQUIN_LABEL;
        // The label shows in chat messages and screen titles, not on bot nametags;
        // buildSettingsYaml writes it on the next settings save.
        MANNEQUIN_LABEL = newName;
        player.sendMessage(Component.text("Renamed \"" + old + "\" to \"" + MANNEQUIN_LABEL + "\".")
                .color(NamedTextColor.GREEN));
    }

    /**
     * Lists eight bots per page with name, mode, health and block position. Dead bots are purged
     * first, so the count matches what tick() drives.
     */
    private void listMannequins(Player player, String[] args) {
        purgeDeadCompanions();
        if (companions.isEmpty()) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist.").color(NamedTextColor.RED));
            return;
        }

        final int perPage = 8;
        // 17 bots give ceil(17 / 8) = 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil(companions.size() / (double) perPage));
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Page must be a whole number.").color(NamedTextColor.RED));
                return;
            }
        }
        // An out-of-range page is clamped: page 0 shows page 1, and page 9 of 3 shows page 3.
        page = Math.max(1, Math.min(page, totalPages));

        player.sendMessage(Component.text(MANNEQUIN_LABEL + " (" + companions.size() + " active) - page " + page + "/" + totalPages)
                .color(NamedTextColor.GOLD));

        // Numbering follows the map's iteration order, so a bot's # can change between calls when
        // the map changes.
        List<Companion> ordered = new ArrayList<>(companions.values());
        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, ordered.size());
        for (int i = start; i < end; i++) {
            Companion c = ordered.get(i);
            Location loc = c.entity.getLocation();
            String mode;
            // Only one mode flag is normally set, so the order of these checks decides the label
            // only when several are set.
            if (c.attacking) {
                mode = "attacking";
            } else if (c.following) {
                mode = "following";
            } else if (c.formation) {
                mode = "formation (beta)";
            } else if (c.roaming) {
                mode = "roaming";
            } else if (c.patrolling) {
                mode = "patrolling";
            } else if (c.jumping) {
                mode = "jumping";
            } else {
                mode = "idle";
            }
            player.sendMessage(Component.text(String.format("  #%d %s [%s] hp=%.1f  (%d, %d, %d)",
                    i + 1, c.botName != null ? c.botName : "?", mode, c.entity.getHealth(),
                    loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())).color(NamedTextColor.GRAY));
        }
    }

    /**
     * Hops straight up in place; --random may appear anywhere in the arguments.
     */
    private void startJumping(Player player, String[] args) {
        if (!hasMannequins(player)) {
            return;
        }
        boolean random = hasFlag(args, "--random");
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.jumping = true;
            c.jumpRandom = random;
            // Setting the next hop to now makes the first hop happen on the next tick the bot is
            // on the ground.
            c.nextJumpTick = tickCounter;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now jumping" + (random ? " (randomized)." : ".")).color(NamedTextColor.GREEN));
    }

    /** Whether a flag like {@code --random} appears anywhere in the args (case-insensitive). */
    private boolean hasFlag(String[] args, String flag) {
        // Scans every argument, including the subcommand, ignoring case.
        for (String arg : args) {
            if (arg.equalsIgnoreCase(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Networks are stored under the lower-case name, while network.name keeps the spelling the
     * player typed for display.
     */
    private void handleWaypointCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp waypoint <create|delete|addpoint|removepoint|connect|disconnect|list|rename> ...").color(NamedTextColor.YELLOW));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "create" -> {
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /rpp waypoint create <name>").color(NamedTextColor.YELLOW));
                    return;
                }
                String name = args[2];
                // The check ignores case, so Base and base cannot both exist.
                if (waypointNetworks.containsKey(name.toLowerCase())) {
                    player.sendMessage(Component.text("A waypoint network named \"" + name + "\" already exists.").color(NamedTextColor.RED));
                    return;
                }
                WaypointNetwork network = new WaypointNetwork(name);
                // A new network starts with node 1 at the player's position.
                network.addPoint(player.getLocation());
                waypointNetworks.put(name.toLowerCase(), network);
                player.sendMessage(Component.text("Created waypoint network \"" + name + "\" with node #1 at your location.").color(NamedTextColor.GREEN));
            }
            case "delete" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                // A bot patrolling the deleted network finds no network on its next tickPatrol and
                // resets its mode.
                waypointNetworks.remove(network.name.toLowerCase());
                player.sendMessage(Component.text("Deleted waypoint network \"" + network.name + "\".").color(NamedTextColor.GREEN));
            }
            case "addpoint" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                // Ids keep counting up after removals, so a network whose node 3 was removed next
                // adds node 4 or higher.
                WaypointNode node = network.addPoint(player.getLocation());
                player.sendMessage(Component.text("Added node #" + node.id + " to \"" + network.name + "\" at your location.").color(NamedTextColor.GREEN));
            }
            case "removepoint" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                // parseNodeId has already messaged the player when it returns null.
                Integer id = parseNodeId(player, args, 3);
                if (id == null) {
                    return;
                }
                if (network.removePoint(id)) {
                    player.sendMessage(Component.text("Removed node #" + id + " from \"" + network.name + "\".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("No node #" + id + " on that network.").color(NamedTextColor.RED));
                }
            }
            case "connect" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                Integer a = parseNodeId(player, args, 3);
                Integer b = parseNodeId(player, args, 4);
                if (a == null || b == null) {
                    return;
                }
                // connect fails for unknown ids or an id linked to itself.
                if (network.connect(a, b)) {
                    player.sendMessage(Component.text("Connected #" + a + " <-> #" + b + ".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("Couldn't connect those nodes - check the ids.").color(NamedTextColor.RED));
                }
            }
            case "disconnect" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                Integer a = parseNodeId(player, args, 3);
                Integer b = parseNodeId(player, args, 4);
                if (a == null || b == null) {
                    return;
                }
                // disconnect returns false when the first node did not list the second.
                if (network.disconnect(a, b)) {
                    player.sendMessage(Component.text("Disconnected #" + a + " <-> #" + b + ".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("Those nodes weren't connected.").color(NamedTextColor.RED));
                }
            }
            case "rename" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                if (args.length < 4) {
                    player.sendMessage(Component.text("Usage: /rpp waypoint rename <name> <new name>").color(NamedTextColor.YELLOW));
                    return;
                }
                String newName = args[3];
                // The new name must be free, ignoring case.
                if (waypointNetworks.containsKey(newName.toLowerCase())) {
                    player.sendMessage(Component.text("A waypoint network named \"" + newName + "\" already exists.").color(NamedTextColor.RED));
                    return;
                }
                // The old key is removed before the new one is added, so the network appears under
                // exactly one key.
                waypointNetworks.remove(network.name.toLowerCase());
                network.name = newName;
                waypointNetworks.put(newName.toLowerCase(), network);
                player.sendMessage(Component.text("Renamed waypoint network to \"" + newName + "\".").color(NamedTextColor.GREEN));
            }
            case "list" -> {
                if (args.length >= 3) {
                    WaypointNetwork network = requireNetwork(player, args, 2);
                    if (network == null) {
                        return;
                    }
                    // Each node line shows its block position and the set of ids it links to.
                    player.sendMessage(Component.text("\"" + network.name + "\" - " + network.nodes.size() + " node(s):").color(NamedTextColor.GOLD));
                    for (WaypointNode node : network.nodes.values()) {
                        Location l = node.location;
                        player.sendMessage(Component.text("  #" + node.id + " (" + l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ() + ") -> " + node.connections).color(NamedTextColor.GRAY));
                    }
                } else {
                    // Without a network name, every network is listed with its node count.
                    if (waypointNetworks.isEmpty()) {
                        player.sendMessage(Component.text("No waypoint networks yet. Use /rpp waypoint create <name>.").color(NamedTextColor.YELLOW));
                        return;
                    }
                    player.sendMessage(Component.text("Waypoint networks:").color(NamedTextColor.GOLD));
                    for (WaypointNetwork network : waypointNetworks.values()) {
                        player.sendMessage(Component.text("  " + network.name + " (" + network.nodes.size() + " nodes)").color(NamedTextColor.GRAY));
                    }
                }
            }
            default -> player.sendMessage(Component.text("Unknown waypoint action. Use create, delete, addpoint, removepoint, connect, disconnect, list, or rename.").color(NamedTextColor.RED));
        }
    }

    /**
     * Reads the network name from args[index], ignoring case. Returns null after messaging the
     * player when the name is missing or unknown.
     */
    private WaypointNetwork requireNetwork(Player player, String[] args, int index) {
        if (args.length <= index) {
            player.sendMessage(Component.text("Missing waypoint network name.").color(NamedTextColor.YELLOW));
            return null;
        }
        WaypointNetwork network = waypointNetworks.get(args[index].toLowerCase());
        if (network == null) {
            player.sendMessage(Component.text("No waypoint network named \"" + args[index] + "\".").color(NamedTextColor.RED));
        }
        return network;
    }

    /** Parses a node id from {@code args[index]}, or returns null after messaging the player. */
    private Integer parseNodeId(Player player, String[] args, int index) {
        // Negative and unknown ids pass here; the WaypointNetwork methods reject ids they don't
        // hold.
        if (args.length <= index) {
            player.sendMessage(Component.text("Missing node id.").color(NamedTextColor.YELLOW));
            return null;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("Node id must be a whole number.").color(NamedTextColor.RED));
            return null;
        }
    }

    /**
     * Rejects unknown or empty networks before changing any bot, so a failed command leaves modes
     * as they were.
     */
    private void startPatrolling(Player player, String[] args) {
        if (!hasMannequins(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp patrol <waypoint> [--random]").color(NamedTextColor.YELLOW));
            return;
        }
        // The network is looked up by lower-case key, as handleWaypointCommand stores it.
        WaypointNetwork network = waypointNetworks.get(args[1].toLowerCase());
        if (network == null) {
            player.sendMessage(Component.text("No waypoint network named \"" + args[1] + "\".").color(NamedTextColor.RED));
            return;
        }
        if (network.nodes.isEmpty()) {
            player.sendMessage(Component.text("\"" + network.name + "\" has no nodes yet.").color(NamedTextColor.RED));
            return;
        }
        boolean random = hasFlag(args, "--random");
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.patrolling = true;
            // Bots store the lower-case key, which tickPatrol uses for its lookup on every tick.
            c.patrolNetwork = network.name.toLowerCase();
            // With no current or target node, tickPatrol starts at the node nearest the bot.
            c.patrolCurrentNodeId = null;
            c.patrolTargetNodeId = null;
            c.patrolRandom = random;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now patrolling \"" + network.name + "\""
                + (random ? " (random)." : ".")).color(NamedTextColor.GREEN));
    }

    /**
     * Advances a patrolling mannequin one tick: picks a node to start from (the last one reached,
     * or the nearest), then walks node to node through the network. Reaching a node (within 1.25
     * blocks horizontally) immediately picks the next one.
     */
    private void tickPatrol(Companion c) {
        // The network is looked up again each tick, so deleting it stops the patrol on the next
        // tick.
        WaypointNetwork network = waypointNetworks.get(c.patrolNetwork);
        if (network == null || network.nodes.isEmpty()) {
            c.resetMode();
            return;
        }
        Mannequin mannequin = c.entity;
        Location current = mannequin.getLocation();
        // An unloaded chunk pauses the patrol without changing its state.
        if (current.getWorld() == null || !current.getChunk().isLoaded()) {
            return;
        }

        if (c.patrolTargetNodeId == null) {
            // No target yet: head for the last reached node, or the one nearest to us.
            WaypointNode start = c.patrolCurrentNodeId != null
                    ? network.nodes.get(c.patrolCurrentNodeId)
                    : network.nearest(current);
            // No start node: the saved current node was removed, or no node shares the bot's
            // world.
            if (start == null) {
                c.resetMode();
                return;
            }
            c.patrolTargetNodeId = start.id;
            // A new target drops the old path so maybeRecomputePath searches toward the new node.
            c.resetPath();
        }

        WaypointNode targetNode = network.nodes.get(c.patrolTargetNodeId);
        // The target node was removed; the next tick chooses a new start.
        if (targetNode == null) {
            c.patrolTargetNodeId = null;
            return;
        }

        double verticalVelocity = resolveVerticalVelocity(mannequin);

        // Arrival uses horizontal distance, so a node placed a little above or below the walkable
        // floor still counts as reached.
        if (flatDistance(current, targetNode.location) < WAYPOINT_NODE_REACHED_DISTANCE) {
            stopMovement(c, mannequin, verticalVelocity);
            c.patrolCurrentNodeId = targetNode.id;
            WaypointNode next = network.nextNode(targetNode.id, c.patrolRandom);
            c.patrolTargetNodeId = next != null ? next.id : null;
            c.resetPath();
            return;
        }

        // The path is refreshed before moving; moveAlongPath walks straight when no path exists.
        maybeRecomputePath(c, targetNode.location);
        moveAlongPath(c, mannequin, current, targetNode.location, verticalVelocity);
    }

    /**
     * Right-clicking a bot opens its inventory screen. The event fires once per hand, so only the
     * main-hand event is handled and the screen opens once.
     */
    @EventHandler
    public void onMannequinInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof Mannequin clicked) || !companions.containsKey(clicked.getUniqueId())) {
            return;
        }
        // Cancelling stops the server's default handling of the click on the mannequin.
        event.setCancelled(true);
        openInventoryGui(event.getPlayer(), clicked);
    }

    /**
     * Raw slots 0 to 53 are the companion screen; higher ones are the player's own inventory.
     */
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof CompanionGuiHolder)) {
            return;
        }
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= GUI_SIZE) {
            return;   // clicks in the player's own inventory are fine
        }
        // Clicks on the filler slots 2, 7 and 8 are cancelled, so those panes cannot be taken or
        // replaced.
        if (!isEditableSlot(slot)) {
            event.setCancelled(true);
        }
    }

    /**
     * Writes the screen back to the bot: the six equipment slots and all 45 storage slots. The
     * screen is shared, so each viewer who closes it writes the current contents again.
     */
    @EventHandler
    public void onGuiClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof CompanionGuiHolder holder)) {
            return;
        }
        Companion c = companions.get(holder.mannequinId);
        // A bot that died or was removed is not written to, so its items stay in the screen for
        // whoever still holds them.
        if (c == null || c.entity.isDead() || !c.entity.isValid()) {
            return;
        }
        Inventory gui = event.getInventory();
        EntityEquipment equipment = c.entity.getEquipment();
        // During a meal the hand only shows the food, so slot 0 is the item it gets back after.
        if (c.preEatMainHand != null) {
            // The hand item is parked in preEatMainHand; finishEating puts it in the hand when the
            // meal ends. An empty slot becomes an AIR stack so the field stays non-null until
            // then.
            c.preEatMainHand = gui.getItem(SLOT_MAIN_HAND) != null ? gui.getItem(SLOT_MAIN_HAND) : new ItemStack(Material.AIR);
        } else {
            equipment.setItemInMainHand(gui.getItem(SLOT_MAIN_HAND));
        }
        equipment.setItemInOffHand(gui.getItem(SLOT_OFFHAND));
        equipment.setHelmet(gui.getItem(SLOT_HELMET));
        equipment.setChestplate(gui.getItem(SLOT_CHESTPLATE));
        equipment.setLeggings(gui.getItem(SLOT_LEGGINGS));
        equipment.setBoots(gui.getItem(SLOT_BOOTS));
        // Storage index i comes from screen slot 9 + i.
        for (int i = 0; i < STORAGE_SIZE; i++) {
            c.storageContents[i] = gui.getItem(STORAGE_START + i);
        }
        if (event.getPlayer() instanceof Player player) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + "'s inventory updated.").color(NamedTextColor.GREEN));
        }
    }

    /**
     * Slot 2 is false, slot 4 is true, and every slot from 9 up is true.
     */
    private boolean isEditableSlot(int slot) {
        return HEADER_EDITABLE_SLOTS.contains(slot) || slot >= STORAGE_START;
    }

    /**
     * Opens the shared screen if someone already has it open; otherwise builds a new one from the
     * bot's equipment and storage, fills the locked header slots with panes, and opens it.
     */
    private void openInventoryGui(Player player, Mannequin target) {
        Companion c = companions.get(target.getUniqueId());
        if (c == null) {
            return;
        }
        // A screen that someone still has open on this companion is shared, so no viewer closes a
        // stale copy over the changes of another.
        if (c.inventoryOpen()) {
            player.openInventory(c.gui);
            return;
        }
        // The holder carries the bot's UUID so onGuiClose can find the companion this screen
        // belongs to.
        CompanionGuiHolder holder = new CompanionGuiHolder(target.getUniqueId());
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, Component.text(MANNEQUIN_LABEL + " - Inventory"));
        // Stored on the companion so inventoryOpen() and later openers see this screen.
        c.gui = gui;
        holder.setInventory(gui);

        EntityEquipment equipment = target.getEquipment();
        // mainHand() shows the bot's own item rather than food held during a meal.
        gui.setItem(SLOT_MAIN_HAND, c.mainHand());
        gui.setItem(SLOT_OFFHAND, equipment.getItemInOffHand());
        gui.setItem(SLOT_HELMET, equipment.getHelmet());
        gui.setItem(SLOT_CHESTPLATE, equipment.getChestplate());
        gui.setItem(SLOT_LEGGINGS, equipment.getLeggings());
        gui.setItem(SLOT_BOOTS, equipment.getBoots());

        // Storage index i goes to screen slot 9 + i, the same mapping onGuiClose reads back.
        for (int i = 0; i < STORAGE_SIZE; i++) {
            gui.setItem(STORAGE_START + i, c.storageContents[i]);
        }

        ItemStack filler = fillerPane();
        // Only the three top-row slots outside HEADER_EDITABLE_SLOTS get a pane.
        for (int slot = 0; slot < STORAGE_START; slot++) {
            if (!HEADER_EDITABLE_SLOTS.contains(slot)) {
                gui.setItem(slot, filler);
            }
        }

        player.openInventory(gui);
        player.sendMessage(Component.text("Top row: Main Hand, Off Hand, (gap), Helmet, Chestplate, Leggings, Boots. Everything below is general storage.")
                .color(NamedTextColor.GRAY));
    }

    /**
     * A gray pane with a single-space name.
     */
    private ItemStack fillerPane() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            pane.setItemMeta(meta);
        }
        return pane;
    }

    /**
     * Marks a screen as a companion inventory. The click and close handlers identify screens by
     * this holder type, not by their title.
     */
    private static final class CompanionGuiHolder implements InventoryHolder {
        private final UUID mannequinId;
        private Inventory inventory;

        /**
         * Only openInventoryGui creates these; the inventory is attached right after, through
         * setInventory.
         */
        private CompanionGuiHolder(UUID mannequinId) {
            this.mannequinId = mannequinId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Snapshot of one toggle; enabled is copied when the record is built, so settingsToggles must
     * be called again after each change, which refreshSettingsGui does.
     */
    private record SettingsToggle(int slot, Material icon, String label, String description, boolean enabled) {
    }

    /**
     * One entry per toggle field. Each slot here must also appear in the if-chain of
     * onSettingsClick, or clicking it does nothing.
     */
    private List<SettingsToggle> settingsToggles() {
        return List.of(
                new SettingsToggle(SETTINGS_SLOT_AUTO_EAT, Material.COOKED_BEEF, "Auto-Eat", "Eats food from inventory when hungry.", autoEatEnabled),
                new SettingsToggle(SETTINGS_SLOT_AUTO_PVP, Material.DIAMOND_SWORD, "Auto PvP", "Fights back immediately when attacked.", autoPvpEnabled),
                new SettingsToggle(SETTINGS_SLOT_RANDOM_HOP, Material.RABBIT_FOOT, "Random Hop", "Occasionally hops while moving, like a real player.", randomHopEnabled),
                new SettingsToggle(SETTINGS_SLOT_SPRINT, Material.FEATHER, "Always Sprint", "Sprint speed while roaming/patrolling. Follow and attack\nalways sprint regardless of this toggle.", alwaysSprintEnabled),
                new SettingsToggle(SETTINGS_SLOT_DEBUG_PATH, Material.MAP, "Path Debug View", "Shows a particle trail along each mannequin's path.", debugPathEnabled),
                new SettingsToggle(SETTINGS_SLOT_AUTO_REFILL, Material.HOPPER, "Auto-Refill", "Conjures food into storage when a hungry\nmannequin has none.", autoRefillEnabled),
                new SettingsToggle(SETTINGS_SLOT_AUTO_HEAL, Material.GOLDEN_APPLE, "Auto-Heal (Golden Apple)", "Eats a golden apple when critically hurt.", autoHealEnabled),
                new SettingsToggle(SETTINGS_SLOT_AUTO_PEARL, Material.ENDER_PEARL, "Auto-Pearl (Escape)", "Teleports away with an ender pearl at low health.", autoPearlEnabled),
                new SettingsToggle(SETTINGS_SLOT_AUTO_PICKUP, Material.HOPPER_MINECART, "Auto-Pickup", "Picks up nearby dropped items and XP orbs.\nDrops everything it's carrying on death.", autoPickupEnabled)
        );
    }

    /**
     * Each call builds a new screen. The toggles are shared, but a click redraws only the screen
     * that was clicked.
     */
    private void openSettingsGui(Player player) {
        SettingsGuiHolder holder = new SettingsGuiHolder();
        Inventory gui = Bukkit.createInventory(holder, SETTINGS_GUI_SIZE, Component.text(MANNEQUIN_LABEL + " - Settings"));
        holder.setInventory(gui);

        refreshSettingsGui(gui);

        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, SoundCategory.MASTER, 0.6f, 1.2f);
    }

    /**
     * Draws the header and every toggle, then fills all remaining slots with panes, so each of the
     * 27 slots holds an item.
     */
    private void refreshSettingsGui(Inventory gui) {
        List<SettingsToggle> toggles = settingsToggles();
        Set<Integer> used = new HashSet<>();
        used.add(SETTINGS_SLOT_HEADER);

        gui.setItem(SETTINGS_SLOT_HEADER, settingsHeaderItem());

        for (SettingsToggle toggle : toggles) {
            gui.setItem(toggle.slot(), settingsToggleItem(toggle));
            used.add(toggle.slot());
        }

        ItemStack filler = fillerPane();
        for (int slot = 0; slot < SETTINGS_GUI_SIZE; slot++) {
            if (!used.contains(slot)) {
                gui.setItem(slot, filler);
            }
        }
    }

    /**
     * The nether star header carries the instructions; the glint on a toggle marks it as enabled.
     */
    private ItemStack settingsHeaderItem() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(MANNEQUIN_LABEL + " Settings").color(NamedTextColor.AQUA));
            meta.lore(List.of(
                    Component.text("Click an icon below to toggle it.").color(NamedTextColor.GRAY),
                    Component.text("Glowing = enabled").color(NamedTextColor.DARK_GRAY)
            ));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Enabled toggles get a hidden Unbreaking enchant purely for the glint; HIDE_ENCHANTS hides
     * the enchant line. Descriptions are split on newlines into separate lore lines.
     */
    private ItemStack settingsToggleItem(SettingsToggle toggle) {
        ItemStack item = new ItemStack(toggle.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(toggle.label())
                    .color(toggle.enabled() ? NamedTextColor.GREEN : NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            for (String line : toggle.description().split("\n")) {
                lore.add(Component.text(line).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            }
            lore.add(Component.text(""));
            lore.add(Component.text(toggle.enabled() ? "ENABLED" : "DISABLED")
                    .color(toggle.enabled() ? NamedTextColor.GREEN : NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Click to toggle").color(NamedTextColor.DARK_GRAY));
            meta.lore(lore);

            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
            if (toggle.enabled()) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Every click is cancelled while the settings screen is open, including clicks in the player's
     * own inventory, so no item moves.
     */
    @EventHandler
    public void onSettingsClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof SettingsGuiHolder)) return;
        event.setCancelled(true);

        // Raw slots outside the toggle slots, such as the header or the player's own inventory,
        // return without a redraw or save.
        int slot = event.getRawSlot();
        if (slot == SETTINGS_SLOT_AUTO_EAT) autoEatEnabled = !autoEatEnabled;
        else if (slot == SETTINGS_SLOT_AUTO_PVP) autoPvpEnabled = !autoPvpEnabled;
        else if (slot == SETTINGS_SLOT_RANDOM_HOP) randomHopEnabled = !randomHopEnabled;
        else if (slot == SETTINGS_SLOT_SPRINT) alwaysSprintEnabled = !alwaysSprintEnabled;
        else if (slot == SETTINGS_SLOT_DEBUG_PATH) debugPathEnabled = !debugPathEnabled;
        else if (slot == SETTINGS_SLOT_AUTO_REFILL) autoRefillEnabled = !autoRefillEnabled;
        else if (slot == SETTINGS_SLOT_AUTO_HEAL) autoHealEnabled = !autoHealEnabled;
        else if (slot == SETTINGS_SLOT_AUTO_PEARL) autoPearlEnabled = !autoPearlEnabled;
        else if (slot == SETTINGS_SLOT_AUTO_PICKUP) autoPickupEnabled = !autoPickupEnabled;
        else return;

        // Redraws the clicked screen, then writes settings.yml synchronously.
        refreshSettingsGui(event.getInventory());
        saveSettings();
        if (event.getWhoClicked() instanceof Player p) {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.5f, 1.4f);
        }
    }

    /**
     * Marks the settings screen; onSettingsClick recognises it by this type.
     */
    private static final class SettingsGuiHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        private void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    /**
     * Writes synchronously; shutdown uses this, while the periodic save uses saveAllAsync.
     */
    private void saveAll() {
        saveSettings();
        saveWaypoints();
        saveMannequins();
    }

    // Snapshots all three yml files on the calling thread, then writes them off-thread.
    private void saveAllAsync() {
        // The YAML trees are built on the tick thread, so the async writer never reads the live
        // maps while commands or ticks change them.
        YamlConfiguration settingsSnapshot = buildSettingsYaml();
        YamlConfiguration waypointsSnapshot = buildWaypointsYaml();
        YamlConfiguration mannequinsSnapshot = buildMannequinsYaml();
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            writeYamlQuietly(settingsSnapshot, settingsFile, "settings.yml");
            writeYamlQuietly(waypointsSnapshot, waypointsFile, "waypoints.yml");
            writeYamlQuietly(mannequinsSnapshot, mannequinsFile, "mannequins.yml");
        });
    }

    /**
     * A failed write is logged and otherwise ignored, so one bad file doesn't stop the other
     * saves.
     */
    private void writeYamlQuietly(YamlConfiguration yaml, File file, String label) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            Bukkit.getLogger().severe("[RppCommand] Failed to save " + label + ": " + e.getMessage());
        }
    }

    /**
     * A missing file keeps all defaults; a missing key keeps the current value of that field.
     */
    private void loadSettings() {
        if (!settingsFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(settingsFile);
        autoEatEnabled       = yaml.getBoolean("auto-eat", autoEatEnabled);
        autoPvpEnabled       = yaml.getBoolean("auto-pvp", autoPvpEnabled);
        randomHopEnabled     = yaml.getBoolean("random-hop", randomHopEnabled);
        alwaysSprintEnabled  = yaml.getBoolean("always-sprint", alwaysSprintEnabled);
        debugPathEnabled     = yaml.getBoolean("debug-path", debugPathEnabled);
        autoRefillEnabled    = yaml.getBoolean("auto-refill", autoRefillEnabled);
        autoHealEnabled      = yaml.getBoolean("auto-heal", autoHealEnabled);
        autoPearlEnabled     = yaml.getBoolean("auto-pearl", autoPearlEnabled);
        autoPickupEnabled    = yaml.getBoolean("auto-pickup", autoPickupEnabled);
        // Label and name counter are read back with the current values as fallbacks.
        MANNEQUIN_LABEL      = yaml.getString("label", MANNEQUIN_LABEL);
        nextBotNumber        = yaml.getInt("next-bot-number", nextBotNumber);
    }

    private void saveSettings() {
        writeYamlQuietly(buildSettingsYaml(), settingsFile, "settings.yml");
    }

    /**
     * Keys match loadSettings one for one; a new setting needs a line in both.
     */
    private YamlConfiguration buildSettingsYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("auto-eat", autoEatEnabled);
        yaml.set("auto-pvp", autoPvpEnabled);
        yaml.set("random-hop", randomHopEnabled);
        yaml.set("always-sprint", alwaysSprintEnabled);
        yaml.set("debug-path", debugPathEnabled);
        yaml.set("auto-refill", autoRefillEnabled);
        yaml.set("auto-heal", autoHealEnabled);
        yaml.set("auto-pearl", autoPearlEnabled);
        yaml.set("auto-pickup", autoPickupEnabled);
        yaml.set("label", MANNEQUIN_LABEL);
        yaml.set("next-bot-number", nextBotNumber);
        return yaml;
    }

    /**
     * Section keys become map keys directly. buildWaypointsYaml writes the lower-case map keys, so
     * keys read back stay lower-case.
     */
    private void loadWaypoints() {
        if (!waypointsFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(waypointsFile);
        ConfigurationSection root = yaml.getConfigurationSection("networks");
        if (root == null) return;

        for (String netName : root.getKeys(false)) {
            ConfigurationSection netSection = root.getConfigurationSection(netName);
            if (netSection == null) continue;
            // Files without a name entry use the section key as the display name.
            WaypointNetwork network = new WaypointNetwork(netSection.getString("name", netName));
            ConfigurationSection nodesSection = netSection.getConfigurationSection("nodes");
            int maxId = 0;
            if (nodesSection != null) {
                for (String idStr : nodesSection.getKeys(false)) {
                    int id;
                    // Node keys that aren't whole numbers are skipped.
                    try { id = Integer.parseInt(idStr); } catch (NumberFormatException e) { continue; }
                    ConfigurationSection nodeSection = nodesSection.getConfigurationSection(idStr);
                    if (nodeSection == null) continue;
                    Location loc = nodeSection.getLocation("location");
                    // A node without a readable location is dropped, and links to it stay in other
                    // nodes' sets.
                    if (loc == null) continue;
                    WaypointNode node = new WaypointNode(id, loc);
                    node.connections.addAll(nodeSection.getIntegerList("connections"));
                    network.nodes.put(id, node);
                    maxId = Math.max(maxId, id);
                }
            }
            // With nodes 1, 2 and 5 loaded, the next node added gets id 6.
            network.nextId = maxId + 1;
            waypointNetworks.put(netName, network);
        }
    }

    private void saveWaypoints() {
        writeYamlQuietly(buildWaypointsYaml(), waypointsFile, "waypoints.yml");
    }

    /**
     * Written under the lower-case map key, with the display name stored separately as name.
     */
    private YamlConfiguration buildWaypointsYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("networks");
        for (Map.Entry<String, WaypointNetwork> entry : waypointNetworks.entrySet()) {
            WaypointNetwork network = entry.getValue();
            ConfigurationSection netSection = root.createSection(entry.getKey());
            netSection.set("name", network.name);
            ConfigurationSection nodesSection = netSection.createSection("nodes");
            for (WaypointNode node : network.nodes.values()) {
                ConfigurationSection nodeSection = nodesSection.createSection(String.valueOf(node.id));
                nodeSection.set("location", node.location);
                // The link set becomes a plain list of ids, which getIntegerList reads back.
                nodeSection.set("connections", new ArrayList<>(node.connections));
            }
        }
        return yaml;
    }

    /**
     * Reads every saved bot into a record keyed by UUID. Keys that are not UUIDs are skipped, and
     * a bad move-target string leaves the target null.
     */
    private Map<UUID, MannequinRecord> loadMannequinRecords() {
        Map<UUID, MannequinRecord> records = new HashMap<>();
        if (!mannequinsFile.exists()) return records;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(mannequinsFile);
        ConfigurationSection root = yaml.getConfigurationSection("mannequins");
        if (root == null) return records;

        for (String key : root.getKeys(false)) {
            UUID id;
            try { id = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;

            MannequinRecord r = new MannequinRecord();
            r.following = s.getBoolean("following");
            r.attacking = s.getBoolean("attacking");
            r.roaming = s.getBoolean("roaming");
            String targetStr = s.getString("move-target");
            if (targetStr != null) {
                try { r.moveTargetId = UUID.fromString(targetStr); } catch (IllegalArgumentException ignored) {}
            }
            // Roam centre and radius are read only when a centre was saved; otherwise the radius
            // stays 0.
            if (s.isSet("roam-center")) {
                r.roamCenter = s.getLocation("roam-center");
                r.roamRadius = s.getDouble("roam-radius");
            }
            r.patrolling = s.getBoolean("patrolling");
            r.patrolNetwork = s.getString("patrol-network");
            // contains tells a missing node id apart from a saved 0, so a missing id stays null.
            r.patrolCurrentNodeId = s.contains("patrol-current-node") ? s.getInt("patrol-current-node") : null;
            r.patrolTargetNodeId = s.contains("patrol-target-node") ? s.getInt("patrol-target-node") : null;
            r.patrolRandom = s.getBoolean("patrol-random");
            r.jumping = s.getBoolean("jumping");
            r.jumpRandom = s.getBoolean("jump-random");
            r.formation = s.getBoolean("formation");
            r.formationIndex = s.contains("formation-index") ? s.getInt("formation-index") : null;
            // Defaults to full when the key is missing.
            r.hunger = s.getDouble("hunger", MAX_HUNGER);

            // Storage is copied into a fresh 45-slot array; anything that isn't an ItemStack stays
            // empty.
            List<?> rawStorage = s.getList("storage");
            if (rawStorage != null) {
                ItemStack[] storage = new ItemStack[STORAGE_SIZE];
                for (int i = 0; i < Math.min(STORAGE_SIZE, rawStorage.size()); i++) {
                    if (rawStorage.get(i) instanceof ItemStack item) storage[i] = item;
                }
                r.storageContents = storage;
            }
            r.storedXp = s.getInt("stored-xp", 0);
            r.botName = s.getString("bot-name");
            // The raw section is kept so a bot that never loads is written back unchanged on the
            // next save.
            r.section = s;
            records.put(id, r);
        }
        return records;
    }

    private void saveMannequins() {
        writeYamlQuietly(buildMannequinsYaml(), mannequinsFile, "mannequins.yml");
    }

    /**
     * Writes every live bot under its UUID, then copies the untouched sections of bots still
     * waiting to load, so they are not lost from the file.
     */
    private YamlConfiguration buildMannequinsYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("mannequins");
        for (Companion c : companions.values()) {
            ConfigurationSection s = root.createSection(c.entity.getUniqueId().toString());
            s.set("following", c.following);
            s.set("attacking", c.attacking);
            s.set("roaming", c.roaming);
            // Setting a null value removes the key, so a bot without a target saves no
            // move-target.
            s.set("move-target", c.moveTargetId != null ? c.moveTargetId.toString() : null);
            if (c.roamCenter != null) {
                s.set("roam-center", c.roamCenter);
                s.set("roam-radius", c.roamRadius);
            }
            s.set("patrolling", c.patrolling);
            s.set("patrol-network", c.patrolNetwork);
            // Null node ids leave no key, which loadMannequinRecords reads back as null.
            s.set("patrol-current-node", c.patrolCurrentNodeId);
            s.set("patrol-target-node", c.patrolTargetNodeId);
            s.set("patrol-random", c.patrolRandom);
            s.set("jumping", c.jumping);
            s.set("jump-random", c.jumpRandom);
            s.set("formation", c.formation);
            s.set("formation-index", c.formationIndex);
            s.set("hunger", c.hunger);
            // Nulls are kept in the list so each item stays at its slot number.
            s.set("storage", new ArrayList<>(Arrays.asList(c.storageContents)));
            s.set("stored-xp", c.storedXp);
            s.set("bot-name", c.botName);
        }
        // Bots whose entity has not loaded yet keep the section they were loaded from.
        pendingMannequinRestores.forEach((id, r) -> root.set(id.toString(), r.section));
        return yaml;
    }

    /**
     * Rebuilds a Companion from a saved record and registers it. roamDestination and all timers
     * start empty, so a roaming bot picks a new destination and a patrolling bot resumes from its
     * saved node ids.
     */
    private void restoreMannequin(Mannequin entity, MannequinRecord r) {
        Companion c = new Companion(entity);
        c.following = r.following;
        c.attacking = r.attacking;
        c.roaming = r.roaming;
        c.moveTargetId = r.moveTargetId;
        c.roamCenter = r.roamCenter;
        c.roamRadius = r.roamRadius;
        c.patrolling = r.patrolling;
        c.patrolNetwork = r.patrolNetwork;
        c.patrolCurrentNodeId = r.patrolCurrentNodeId;
        c.patrolTargetNodeId = r.patrolTargetNodeId;
        c.patrolRandom = r.patrolRandom;
        c.jumping = r.jumping;
        c.jumpRandom = r.jumpRandom;
        c.formation = r.formation;
        c.formationIndex = r.formationIndex;
        c.hunger = r.hunger;
        if (r.storageContents != null) {
            // Copies at most 45 entries, whatever the saved array's length.
            System.arraycopy(r.storageContents, 0, c.storageContents, 0,
                    Math.min(r.storageContents.length, c.storageContents.length));
        }
        c.storedXp = r.storedXp;
        // Records without a saved name get a freshly allocated one.
        c.botName = r.botName != null ? r.botName : allocateBotName();
        // Show the newly allocated name on the entity's nametag.
        if (r.botName == null) {
            entity.customName(Component.text(c.botName));
            entity.setCustomNameVisible(true);
        }
        companions.put(entity.getUniqueId(), c);
        // Restored bots join the same way new ones do, with an empty callback.
        fakeJoinManager.join(entity.getUniqueId(), entity.getWorld(), SKIN_NAME, joined -> { });
        ensureTicker();
    }

    /**
     * Bukkit.getEntity finds only entities that are loaded, so a bot in an unloaded chunk stays
     * pending. The iterator's remove takes each restored entry out while the loop runs.
     */
    private void attemptPendingMannequinRestores() {
        if (pendingMannequinRestores.isEmpty()) return;
        Iterator<Map.Entry<UUID, MannequinRecord>> it = pendingMannequinRestores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MannequinRecord> entry = it.next();
            if (Bukkit.getEntity(entry.getKey()) instanceof Mannequin mannequin) {
                restoreMannequin(mannequin, entry.getValue());
                it.remove();
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Every chunk load retries every pending bot, since the chunk holding a given bot is not
        // tracked.
        attemptPendingMannequinRestores();
    }

    // Applies knockback to a hit bot and, with auto PvP on, makes it attack whoever hit it.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCompanionDamaged(EntityDamageByEntityEvent event) {
        // Runs at MONITOR priority, after the NORMAL block handler, so a cancelled hit is known
        // and any block has already cut the damage. Knockback comes first and happens even with
        // auto PvP off.
        if (!(event.getEntity() instanceof Mannequin mannequin)) return;
        Companion c = companions.get(mannequin.getUniqueId());
        if (c == null) return;

        LivingEntity attacker = resolveAttacker(event.getDamager());
        // Hits from sources resolveAttacker doesn't accept, such as ordinary mobs, cause neither
        // knockback nor retaliation.
        if (attacker == null || event.isCancelled()) return;

        applyCombatKnockback(c, mannequin, attacker);

        if (!autoPvpEnabled) return;
        // A bot already attacking this attacker keeps its state, so its path and strafe aren't
        // reset on every hit.
        if (c.attacking && attacker.getUniqueId().equals(c.moveTargetId)) return;

        // Any other mode, including following, patrolling or a different target, is dropped in
        // favour of the attacker.
        c.resetMode();
        c.attacking = true;
        c.moveTargetId = attacker.getUniqueId();
        ensureTicker();
    }
    /**
     * Accepts players, this plugin's own bots, and the living shooter of a projectile; anything
     * else gives null.
     */
    private LivingEntity resolveAttacker(final Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Mannequin mannequin && companions.containsKey(mannequin.getUniqueId())) {
            return mannequin;
        }
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * If the damaged companion is actively attacking AND holds a shield in its
     * off hand, give it 35% chance to block: reduces damage to 30%.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onCompanionMaybeBlock(final EntityDamageByEntityEvent event) {
        // Runs at NORMAL priority, before the MONITOR knockback handler, and only for bots in
        // attack mode.
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Mannequin mannequin)) return;
        final Companion c = companions.get(mannequin.getUniqueId());
        if (c == null || !c.attacking) return;

        final EntityEquipment equipment = mannequin.getEquipment();
        if (equipment == null) return;
        if (equipment.getItemInOffHand().getType() != Material.SHIELD) return;

        // A roll of 0.35 or more means no block, so 35% of hits are blocked.
        if (ThreadLocalRandom.current().nextDouble() >= SHIELD_BLOCK_CHANCE) return;

        // Blocked: reduce damage to 30% of original.
        event.setDamage(event.getDamage() * SHIELD_BLOCK_DAMAGE_MULTIPLIER);

        // Play the shield-block sound from the mannequin's position.
        final World world = mannequin.getWorld();
        if (world != null) {
            world.playSound(mannequin.getLocation(),
                    Sound.ITEM_SHIELD_BLOCK,
                    SoundCategory.HOSTILE, 1.0f, 1.0f);
        }
    }

    /**
     * Push this companion AWAY from {@code source}, mimicking vanilla melee
     * knock-back. Direction is computed from the live mannequin/source
     * positions.
     */
    private void applyCombatKnockback(final Companion c, final Mannequin mannequin, final LivingEntity source) {
        // Horizontal direction: from source to mannequin, normalized.
        final Location mLoc = mannequin.getLocation();
        // Direction runs from the attacker to the bot, so the push is always away from the
        // attacker.
        final Location sLoc = source.getLocation();
        double dx = mLoc.getX() - sLoc.getX();
        double dz = mLoc.getZ() - sLoc.getZ();

        // Knock-back strength: base 0.4. Sprint doubles the push.
        double strength = KNOCKBACK_BASE_STRENGTH;
        // A sprinting attacker doubles the base push, from 0.4 to 0.8.
        if (isSourceSprinting(source)) strength *= KNOCKBACK_SPRINT_MULTIPLIER;

        // Knockback Resistance attribute reduces push. A resistance value of
        // 1.0 or more cancels the push entirely.
        final AttributeInstance kbAttr = mannequin.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (kbAttr != null) {
            // getValue includes any modifiers; with the bot's base 0.4 a normal push becomes 0.4 *
            // 0.6 = 0.24, or 0.48 from a sprinting attacker.
            strength *= Math.max(0D, 1.0D - kbAttr.getValue());
        }
        if (strength <= 0D) return;

        // Normalize the horizontal direction. If the bodies are exactly
        // coincident (rare), fall back to the source's facing direction.
        final double horizLen = Math.sqrt(dx * dx + dz * dz);
        // Bodies at the same spot give no direction, so the attacker's facing is used instead, and
        // plain +X if the attacker looks straight up or down.
        if (horizLen < 1.0e-4D) {
            // Use the source's facing direction as a fallback so we still get
            // pushed away from where the source is looking.
            final Vector facing = source.getLocation().getDirection().setY(0);
            if (facing.lengthSquared() < 1.0e-8D) {
                dx = 1.0D;
                dz = 0.0D;
            } else {
                facing.normalize();
                dx = facing.getX();
                dz = facing.getZ();
            }
        } else {
            dx /= horizLen;
            dz /= horizLen;
        }

        // Combine with existing velocity to keep multi-hits feeling chained
        // rather than overriding. Cap the horizontal magnitude.
        final Vector existing = mannequin.getVelocity();
        // Half the old velocity is kept and the push added: an old vx of 0.2 and a push of 0.24
        // along +X give 0.1 + 0.24 = 0.34.
        double vx = existing.getX() / 2.0D + dx * strength;
        double vz = existing.getZ() / 2.0D + dz * strength;
        // Preserve vertical velocity when airborne; add a small bump only when
        // on the ground.
        double vy = existing.getY();
        if (mannequin.isOnGround()) {
            // On the ground the bot gets a lift capped at 0.4; an old vy of -0.08 with a push of
            // 0.24 gives -0.04 + 0.24 = 0.2.
            vy = Math.min(0.4D, existing.getY() / 2.0D + strength);
        }

        // Clamp total horizontal magnitude to a reasonable max so juggling
        // does not fling the companion off the map.
        final double horizMag = Math.sqrt(vx * vx + vz * vz);
        // A combined horizontal speed of 1.2 is scaled by 0.9 / 1.2 = 0.75, keeping the direction.
        if (horizMag > KNOCKBACK_MAX_HORIZONTAL_SPEED) {
            final double scale = KNOCKBACK_MAX_HORIZONTAL_SPEED / horizMag;
            vx *= scale;
            vz *= scale;
        }

        // The velocity is set once here; the knockback lock that follows keeps tick() from
        // overwriting it for the next few ticks.
        mannequin.setVelocity(new Vector(vx, vy, vz));

        // Mark the companion as being in knock-back for the next 6 ticks.
        c.knockbackUntilTick = tickCounter + KNOCKBACK_LOCK_TICKS;
    }

    /**
     * Returns true if the given attacker entity is sprinting. For player
     * attackers, checks {@link Player#isSprinting()}. For mannequin attackers,
     * uses the cosmetic sprint flag. Anything else is treated as not-sprinting.
     */
    private boolean isSourceSprinting(final LivingEntity source) {
        // Mannequins report the sprintingVisual flag their own movement code last set, not an
        // entity state.
        if (source instanceof Player player) {
            return player.isSprinting();
        }
        if (source instanceof Mannequin mannequin) {
            final Companion sourceCompanion = companions.get(mannequin.getUniqueId());
            return sourceCompanion != null && sourceCompanion.sprintingVisual;
        }
        return false;
    }

    /**
     * When a Player is killed by one of our Mannequin companions, replace the
     * death message with "Player was slain by <KillerBot>".
     *
     * Other death causes are left untouched.
     */
    @EventHandler
    public void onPlayerDeath(final PlayerDeathEvent event) {
        // Only deaths whose last damage came directly from a registered bot are renamed; a bot's
        // hits use the bot as the source.
        final Player victim = event.getPlayer();
        if (!(victim.getLastDamageCause() instanceof EntityDamageByEntityEvent dmg)) return;
        if (!(dmg.getDamager() instanceof Mannequin mannequin)) return;

        final Companion killerCompanion = companions.get(mannequin.getUniqueId());
        if (killerCompanion == null) return;

        // The kill message uses the bot's name, with a fixed fallback when it has none.
        final String killerName = (killerCompanion.botName != null)
                ? killerCompanion.botName
                : "SampleBot";
        event.deathMessage(Component
                .text(victim.getName() + " was slain by " + killerName)
                .color(NamedTextColor.WHITE));
    }

    /**
     * When the companion dies, drop its equipment, inventory and stored XP and
     * broadcast a vanilla-style death message.
     */
    @EventHandler
    public void onCompanionDeath(final EntityDeathEvent event) {
        // The bot is removed from companions first, so ticks and handlers running later no longer
        // see it.
        if (!(event.getEntity() instanceof Mannequin mannequin)) return;
        final Companion c = companions.remove(mannequin.getUniqueId());
        if (c == null) return;
        // Leaves through fakeJoinManager before the drops are built.
        fakeJoinManager.leave(mannequin.getUniqueId());
        // Open inventory screens close first, so no item can be taken from them after it drops.
        if (c.gui != null) new ArrayList<>(c.gui.getViewers()).forEach(HumanEntity::closeInventory);

        // A failure while building drops is logged, and the death message is still sent.
        try {
            dropCompanionInventory(event, c);
        } catch (final Exception e) {
            Bukkit.getLogger().severe("[RppCommand] Failed to drop mannequin inventory: " + e.getMessage());
        }

        // Determine who killed the companion (Player or another companion Mannequin).
        final Player killerPlayer = mannequin.getKiller();
        // getKiller gives the player credited with the kill; bot kills are found through the last
        // damage cause below.
        String killerName = (killerPlayer != null) ? killerPlayer.getName() : null;

        // Another registered bot counts as the killer only when it dealt the last hit directly.
        if (killerName == null
                && mannequin.getLastDamageCause() instanceof EntityDamageByEntityEvent dmg) {
            if (dmg.getDamager() instanceof Mannequin slayer) {
                final Companion slayerComp = companions.get(slayer.getUniqueId());
                if (slayerComp != null) {
                    killerName = (slayerComp.botName != null) ? slayerComp.botName : "SampleBot";
                }
            }
        }

        // Broadcast a vanilla-style death message:
        // "<DeadBotName> was slain by <KillerName>" when there is a killer,
        // or "<DeadBotName> died." for environmental / unknown deaths.
        final String deadName = (c.botName != null) ? c.botName : "SampleBot";
        final Component deathMsg;
        if (killerName != null) {
            deathMsg = Component
                    .text(deadName + " was slain by " + killerName)
                    .color(NamedTextColor.WHITE);
        } else {
            deathMsg = Component
                    .text(deadName + " died.")
                    .color(NamedTextColor.WHITE);
        }
        // Sent to every player on the server, whatever the bot's world.
        Bukkit.broadcast(deathMsg);
    }




    /**
     * Hunger drain plus auto-eat. While the companion is "eating" (between
     * startEating and finishEating) the drain is suspended. When hunger drops to
     * 6 or below, the companion searches its inventory (off-hand, main hand,
     * storage slots) for any edible food and starts eating it.
     */
    private void tickHunger(final Companion c) {
        // Handle finishing a meal whose startEating was scheduled.
        final boolean isEating = c.eatingUntilTick != Long.MIN_VALUE && tickCounter < c.eatingUntilTick;
        // isEating was read before this, so on the tick a meal ends it is false and drain and
        // eating checks resume on that same tick. A meal started at tick 100 ends at tick 132.
        if (c.eatingUntilTick != Long.MIN_VALUE && tickCounter >= c.eatingUntilTick) {
            finishEating(c);
        }
        if (isEating) {
            // Pause drain while eating.
            return;
        }

        // Emergency self-heal: companion is at 7 hearts or below.
        // Eat a golden/enchanted golden apple if one is available. Takes priority over
        // plain food.
        if (autoHealEnabled && c.entity.getHealth() <= GOLDEN_APPLE_HEAL_TRIGGER_HEALTH && tryEmergencyHeal(c)) {
            // A golden apple starts a meal, which blocks plain eating until it ends. Without an
            // apple the check is repeated every tick while health stays low.
            return;
        }

        // With auto-eat off, hunger doesn't drain either.
        if (!autoEatEnabled) return;

        // Drain hunger by 1/300 point per call.
        c.hunger = Math.max(0.0D, c.hunger - HUNGER_DECAY_PER_TICK);

        // Above the threshold no eating is tried; at 6 or below it is tried on every tick until a
        // meal starts.
        if (c.hunger > EAT_THRESHOLD) return;

        // Try to find food in the inventory and start eating.
        tryStartEating(c);
    }

    /**
     * Consume the first golden/enchanted golden apple found in the companion's
     * inventory (off-hand → main-hand → storage). Used as an emergency self-heal
     * when the companion is low on health.
     */
    private boolean tryEmergencyHeal(final Companion c) {
        // Uses the same search order and meal handling as ordinary food, so the apple effects come
        // from finishEating.
        return consumeFirstMatching(c, this::isGoldenApple);
    }

    /**
     * Accepts both the plain and the enchanted apple; finishEating chooses the effects by type.
     */
    private boolean isGoldenApple(final ItemStack item) {
        return item != null
                && (item.getType() == Material.GOLDEN_APPLE
                || item.getType() == Material.ENCHANTED_GOLDEN_APPLE);
    }

    /**
     * Search off-hand, main-hand, storage for the first edible item and start
     * eating it. If nothing is edible AND auto-refill is enabled, give the companion
     * a single stack of {@link #AUTO_REFILL_FOOD} (bread, 8) so it can begin
     * eating immediately.
     */
    private void tryStartEating(final Companion c) {
        // Any edible item is eaten first; refill only happens when nothing edible is found
        // anywhere.
        if (consumeFirstMatching(c, this::isEdible)) return;

        // Nothing edible found. Top the inventory up with a single stack of bread so
        // the companion never gets stuck without food while auto-refill is on.
        if (autoRefillEnabled) {
            // Bread goes into the first empty storage slot. The recursive call then finds it in
            // storage, so the recursion stops after one level.
            for (int i = 0; i < c.storageContents.length; i++) {
                if (c.storageContents[i] == null) {
                    c.storageContents[i] = new ItemStack(AUTO_REFILL_FOOD, AUTO_REFILL_AMOUNT);
                    tryStartEating(c); // recurse: now bread is in storage so the scan will find it
                    return;
                }
            }
            // Storage full and nothing edible: give up - hunger will keep dropping.
        }
    }

    /**
     * Check off-hand → main-hand → storage slots in priority order. The first slot
     * holding an item that matches {@code filter} is consumed (one item removed)
     * and {@link #startEating} is invoked. Returns true if anything was consumed.
     */
    private boolean consumeFirstMatching(final Companion c, final Predicate<ItemStack> filter) {
        // Searches off hand, main hand, then storage. startEating runs before the stack is shrunk,
        // so the hand can be swapped while the original item is still known.
        final EntityEquipment equipment = c.entity.getEquipment();
        if (equipment == null) return false;

        final ItemStack off = equipment.getItemInOffHand();
        if (filter.test(off)) {
            // Off-hand food is shown in the main hand during the meal, and the held item is parked
            // in preEatMainHand.
            startEating(c, off.getType(), /* alreadyInMainHand= */false);
            equipment.setItemInOffHand(shrink(off));
            return true;
        }
        final ItemStack main = equipment.getItemInMainHand();
        if (filter.test(main)) {
            // Main-hand food stays in the hand; after shrinking, the hand shows the rest of the
            // stack, or nothing if it was the last one.
            startEating(c, main.getType(), /* alreadyInMainHand= */true);
            equipment.setItemInMainHand(shrink(main));
            return true;
        }
        for (int i = 0; i < c.storageContents.length; i++) {
            final ItemStack stored = c.storageContents[i];
            if (filter.test(stored)) {
                // Storage food also shows in the main hand during the meal, with the held item
                // parked.
                startEating(c, stored.getType(), false);
                c.storageContents[i] = shrink(stored);
                return true;
            }
        }
        return false;
    }

    /**
     * Begin eating a meal. Stages the food in the mainhand, schedules the hunger
     * restore for 32 ticks (1.6 seconds), and swings the main hand so the
     * companion visibly eats. Golden apples trigger their respective potion
     * effects via {@link #finishEating}.
     */
    private void startEating(final Companion c, final Material foodType, final boolean alreadyInMainHand) {
        // Food from the off hand or storage replaces the hand item, which is parked in
        // preEatMainHand. Food eaten from the main hand leaves preEatMainHand null so nothing is
        // swapped back.
        final EntityEquipment equipment = c.entity.getEquipment();
        if (!alreadyInMainHand && equipment != null) {
            // Save whatever was already in the mainhand and replace with the food.
            c.preEatMainHand = equipment.getItemInMainHand();
            equipment.setItemInMainHand(new ItemStack(foodType));
        } else {
            c.preEatMainHand = null;
        }

        c.eatingFoodType = foodType;
        // Cooked beef restores 8; an edible item not in the table, such as dried kelp, restores 3.
        c.pendingHungerRestore = FOOD_RESTORE_AMOUNTS.getOrDefault(foodType, GENERIC_FOOD_RESTORE);
        c.eatingUntilTick = tickCounter + EAT_DURATION_TICKS;
        // Swing the main hand as a visible eating cue.
        c.entity.swingMainHand();
    }

    /**
     * Apply the meal: add hunger points, restore the mainhand, and grant any potion
     * effects for golden apples.
     */
    private void finishEating(final Companion c) {
        // Returns the parked item to the hand, adds the hunger, applies apple effects, then clears
        // all meal state so the meal is marked as not running.
        final EntityEquipment equipment = c.entity.getEquipment();
        if (equipment != null && c.preEatMainHand != null) {
            equipment.setItemInMainHand(c.preEatMainHand);
        }
        // Hunger 4 plus cooked beef 8 gives 12; hunger 18 plus 8 is capped at 20.
        c.hunger = Math.min(MAX_HUNGER, c.hunger + c.pendingHungerRestore);

        // Golden-apple effects.
        if (c.eatingFoodType == Material.GOLDEN_APPLE) {
            applyGoldenAppleEffects(c, GOLDEN_APPLE_REGEN_AMPLIFIER, GOLDEN_APPLE_REGEN_DURATION_TICKS,
                    GOLDEN_APPLE_ABSORPTION_AMPLIFIER, GOLDEN_APPLE_ABSORPTION_DURATION_TICKS,
                    /* resist= */0);
        } else if (c.eatingFoodType == Material.ENCHANTED_GOLDEN_APPLE) {
            applyGoldenAppleEffects(c, NOTCH_APPLE_REGEN_AMPLIFIER, NOTCH_APPLE_REGEN_DURATION_TICKS,
                    NOTCH_APPLE_ABSORPTION_AMPLIFIER, NOTCH_APPLE_ABSORPTION_DURATION_TICKS,
                    NOTCH_APPLE_RESISTANCE_DURATION_TICKS);
        }

        // Clearing the sentinel stops tickHunger from calling finishEating again.
        c.preEatMainHand = null;
        c.eatingFoodType = null;
        c.pendingHungerRestore = 0.0D;
        c.eatingUntilTick = Long.MIN_VALUE;
    }

    private void applyGoldenAppleEffects(final Companion c,
                                         final int regenAmp,
                                         final int regenDurationTicks,
                                         final int absorpAmp,
                                         final int absorpDurationTicks,
                                         final int resistDurationTicks) {
        c.entity.addPotionEffect(new PotionEffect(
                PotionEffectType.REGENERATION, regenDurationTicks, regenAmp));
        c.entity.addPotionEffect(new PotionEffect(
                PotionEffectType.ABSORPTION, absorpDurationTicks, absorpAmp));
        if (resistDurationTicks > 0) {
            c.entity.addPotionEffect(new PotionEffect(
                    PotionEffectType.RESISTANCE, resistDurationTicks, 0));
            c.entity.addPotionEffect(new PotionEffect(
                    PotionEffectType.FIRE_RESISTANCE, resistDurationTicks, 0));
        }
    }

    /**
     * AIR is excluded explicitly, next to the Material's own isEdible check.
     */
    private boolean isEdible(final ItemStack item) {
        return item != null
                && item.getType() != Material.AIR
                && item.getType().isEdible();
    }

    /**
     * Returns null for the last item, which callers store as an empty slot. Larger stacks are
     * cloned with one less, so the original stack is not changed.
     */
    private ItemStack shrink(final ItemStack item) {
        if (item.getAmount() <= 1) return null;
        final ItemStack clone = item.clone();
        clone.setAmount(clone.getAmount() - 1);
        return clone;
    }

    /**
     * For each Item entity within a small radius, immediately pick it up: merge it
     * into existing stacks of the same type or store it in empty slots, and despawn
     * the entity once fully stored. Nearby XP orbs are added to the stored XP.
     */
    private void tickPickup(final Companion c) {
        // Items still under their pickup delay are left alone, as a player would have to wait.
        for (final Entity nearby : c.entity.getNearbyEntities(PICKUP_RADIUS, PICKUP_RADIUS, PICKUP_RADIUS)) {
            if (nearby instanceof Item item) {
                if (!item.isValid()) continue;
                if (item.getPickupDelay() > 0) continue;
                final ItemStack dropped = item.getItemStack();
                final ItemStack leftover = tryStoreItem(c, dropped);
                // Fully stored items are removed from the world.
                if (leftover == null) {
                    playPickupFeedback(c);
                    item.remove();
                } else if (leftover.getAmount() != dropped.getAmount()) {
                    playPickupFeedback(c);
                    item.setItemStack(leftover);
                }
            } else if (nearby instanceof ExperienceOrb orb) {
                if (!orb.isValid()) continue;
                // Orbs are always taken whole, however much experience they hold.
                c.storedXp += orb.getExperience();
                playPickupFeedback(c);
                orb.remove();
            }
        }
    }

    /**
     * First tops up matching stacks to their max size, then puts the rest into the first empty
     * slot. 20 arrows against a stored 60 fill that stack to 64 and put 16 in the first free slot.
     * Returns null when everything fit, otherwise what is left.
     */
    private ItemStack tryStoreItem(final Companion c, final ItemStack stack) {
        final ItemStack remaining = stack.clone();

        // First pass: top up existing stacks of the same type, capped at the
        // material's max stack size (so 16-stack items like ender pearls
        // never overflow past 16).
        for (int i = 0; i < c.storageContents.length && remaining.getAmount() > 0; i++) {
            final ItemStack existing = c.storageContents[i];
            if (existing == null) continue;
            // isSimilar compares type and item data but not amount, so only truly matching stacks
            // merge.
            if (!existing.isSimilar(remaining)) continue;
            final int room = existing.getMaxStackSize() - existing.getAmount();
            if (room <= 0) continue;
            final int move = Math.min(room, remaining.getAmount());
            existing.setAmount(existing.getAmount() + move);
            remaining.setAmount(remaining.getAmount() - move);
        }

        // Second pass: place the remainder into the first empty slot.
        for (int i = 0; i < c.storageContents.length && remaining.getAmount() > 0; i++) {
            if (c.storageContents[i] == null) {
                // The whole remainder goes into one slot; it came from a single dropped stack, so
                // it is no larger than that stack.
                c.storageContents[i] = remaining.clone();
                remaining.setAmount(0);
            }
        }

        return remaining.getAmount() > 0 ? remaining : null;
    }

    /**
     * The pickup sound plays at the bot, quietly at volume 0.4.
     */
    private void playPickupFeedback(final Companion c) {
        c.entity.getWorld().playSound(
                c.entity.getLocation(),
                Sound.ENTITY_ITEM_PICKUP,
                SoundCategory.PLAYERS, 0.4f, 1.0f);
    }

    /**
     * On death, dump the companion's equipment, main inventory, and stored XP at the
     * death location.
     */
    private void dropCompanionInventory(final EntityDeathEvent event, final Companion c) {
        // Items go into the event's own drop list, so they drop where the bot dies along with its
        // normal drops.
        final List<ItemStack> drops = event.getDrops();
        final EntityEquipment equipment = c.entity.getEquipment();
        if (equipment != null) {
            // mainHand() drops the bot's own item rather than food held during a meal.
            addIfPresent(drops, c.mainHand());
            addIfPresent(drops, equipment.getItemInOffHand());
            addIfPresent(drops, equipment.getHelmet());
            addIfPresent(drops, equipment.getChestplate());
            addIfPresent(drops, equipment.getLeggings());
            addIfPresent(drops, equipment.getBoots());
        }
        for (final ItemStack item : c.storageContents) {
            addIfPresent(drops, item);
        }
        // Stored XP: drop as XP orbs at the death location, split into random
        // chunks of 5 to 25 points each.
        if (c.storedXp > 0) {
            // 40 stored points might split into orbs of 17 and 23; each orb holds at most 25, and
            // the last takes what is left, even below 5.
            final Location loc = c.entity.getLocation();
            final World world = c.entity.getWorld();
            int remaining = c.storedXp;
            while (remaining > 0) {
                final int orbSize = Math.min(remaining, ThreadLocalRandom.current().nextInt(5, 26));
                world.spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(orbSize));
                remaining -= orbSize;
            }
        }
    }

    /**
     * Skips null and AIR, which empty equipment slots and storage produce.
     */
    private void addIfPresent(final List<ItemStack> drops, final ItemStack item) {
        if (item != null && item.getType() != Material.AIR) {
            drops.add(item);
        }
    }

    /**
     * Low-health escape: when the companion is at or below 5 hearts, has an ender
     * pearl in its inventory, and is not on cooldown, pick a random position 10
     * blocks away and teleport there, consuming one pearl.
     */
    private boolean tryPearlEscape(final Companion c) {
        // Health and cooldown are checked first and a landing spot is found before any pearl is
        // taken, so a failed search costs nothing.
        final Mannequin mannequin = c.entity;
        if (mannequin.getHealth() > PEARL_ESCAPE_HEALTH) return false;
        if (tickCounter < c.pearlEscapeCooldownUntilTick) return false;

        // Find a safe landing spot first.
        final Location origin = mannequin.getLocation();
        // Null when none of the tries finds standing room.
        final Location dest = findPearlEscapeDestination(origin);
        if (dest == null) return false;

        // Consume one pearl from inventory.
        if (!consumeOneItem(c, Material.ENDER_PEARL)) return false;

        // Teleport sound and particles at origin and destination.
        final World world = origin.getWorld();
        if (world != null) {
            world.playSound(origin, Sound.ENTITY_ENDERMAN_TELEPORT,
                    SoundCategory.PLAYERS, 1.0f, 1.0f);
            world.spawnParticle(Particle.PORTAL, origin, 32, 0.3, 0.5, 0.3, 0.05);
        }
        // The bot is teleported only after a pearl was consumed.
        mannequin.teleport(dest);
        if (world != null) {
            world.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT,
                    SoundCategory.PLAYERS, 1.0f, 1.0f);
            world.spawnParticle(Particle.PORTAL, dest, 32, 0.3, 0.5, 0.3, 0.05);
        }
        c.pearlEscapeCooldownUntilTick = tickCounter + PEARL_ESCAPE_COOLDOWN_TICKS;
        // The old path started somewhere else, so it is dropped.
        c.resetPath();
        return true;
    }

    /**
     * Makes eight tries. Each picks a random direction 10 blocks out, pulls the point inside the
     * world border, then scans from three above to three below the origin height for the first
     * walkable cell. The result is centred on the block and keeps the bot's facing.
     */
    private Location findPearlEscapeDestination(final Location origin) {
        final World world = origin.getWorld();
        if (world == null) return null;
        for (int attempt = 0; attempt < 8; attempt++) {
            final double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            Location candidate = origin.clone().add(
                    Math.cos(angle) * PEARL_ESCAPE_DISTANCE,
                    0,
                    Math.sin(angle) * PEARL_ESCAPE_DISTANCE);
            candidate = clampToWorldBorder(candidate);
            final int x = candidate.getBlockX();
            final int z = candidate.getBlockZ();
            for (int dy = 3; dy >= -3; dy--) {
                final int y = origin.getBlockY() + dy;
                // Skips heights that would put the feet below the world floor or leave no room for
                // the head below the build limit.
                if (y < world.getMinHeight() || y > world.getMaxHeight() - 2) continue;
                if (isWalkable(world, x, y, z)) {
                    return new Location(world, x + 0.5, y, z + 0.5,
                            origin.getYaw(), origin.getPitch());
                }
            }
        }
        return null;
    }

    /**
     * Takes one item of the material from off hand, main hand, then storage; false when none is
     * carried.
     */
    private boolean consumeOneItem(final Companion c, final Material material) {
        final EntityEquipment equipment = c.entity.getEquipment();
        if (equipment == null) return false;
        final ItemStack off = equipment.getItemInOffHand();
        if (off != null && off.getType() == material) {
            equipment.setItemInOffHand(shrink(off));
            return true;
        }
        final ItemStack main = equipment.getItemInMainHand();
        if (main != null && main.getType() == material) {
            equipment.setItemInMainHand(shrink(main));
            return true;
        }
        for (int i = 0; i < c.storageContents.length; i++) {
            final ItemStack item = c.storageContents[i];
            if (item != null && item.getType() == material) {
                c.storageContents[i] = shrink(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the companions selected by {@code args} from the world and tell the
     * player what was removed.
     */
    private void removeAll(final Player player, final String[] args) {
        // Purges first so only live bots are removed and counted.
        purgeDeadCompanions();
        if (companions.isEmpty()) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist.").color(NamedTextColor.RED));
            return;
        }

        final List<Companion> targets = resolveTargets(args);
        // The list from resolveTargets is a copy, so removing from companions inside the loop is
        // safe for the iteration.
        final int removed = targets.size();
        final String removedList = describeTargets(targets);
        for (final Companion c : targets) {
            // Each bot leaves through fakeJoinManager before its entity is removed.
            fakeJoinManager.leave(c.entity.getUniqueId());
            companions.remove(c.entity.getUniqueId());
            c.entity.remove();
        }
        // One bot is named; several are summarised with the label and a count.
        final String summary = (removed == 1) ? removedList : removed + "x " + MANNEQUIN_LABEL;
        player.sendMessage(Component.text(summary + " removed.").color(NamedTextColor.GREEN));
    }

    /**
     * If there are no companions, sends a "doesn't exist" message and returns
     * false.
     */
    private boolean hasMannequins(final Player player) {
        // Dead bots are purged first, so a squad that has fully died counts as empty.
        purgeDeadCompanions();
        if (companions.isEmpty()) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist. Use /rpp spawn first.")
                    .color(NamedTextColor.RED));
            return false;
        }
        return true;
    }

    /**
     * The first argument matching a bot name, ignoring case, selects that bot alone; with no
     * match, every bot is returned. The result is always a new list that callers may change.
     */
    private List<Companion> resolveTargets(String[] args) {
        for (String arg : args) {
            for (Companion c : companions.values()) {
                if (c.botName != null && c.botName.equalsIgnoreCase(arg)) {
                    return new ArrayList<>(List.of(c));
                }
            }
        }
        return new ArrayList<>(companions.values());
    }

    /**
     * One bot gives its name, the whole squad gives the label, any other count gives "N bots".
     */
    private String describeTargets(List<Companion> targets) {
        if (targets.size() == 1) {
            Companion only = targets.get(0);
            return only.botName != null ? only.botName : MANNEQUIN_LABEL;
        }
        if (targets.size() == companions.size()) return MANNEQUIN_LABEL;
        return targets.size() + " bots";
    }

    /**
     * Each removed bot also leaves through fakeJoinManager.
     */
    private void purgeDeadCompanions() {
        companions.values().removeIf(c -> {
            boolean gone = c.entity.isDead() || !c.entity.isValid();
            if (gone) fakeJoinManager.leave(c.entity.getUniqueId());
            return gone;
        });
    }

    /**
     * Starts once per run on the global region scheduler, with a one-tick delay and period. The
     * task is never cancelled; it returns early while no bots exist.
     */
    private void ensureTicker() {
        if (tickerStarted) return;
        tickerStarted = true;
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> tick(), 1, 1);
    }

    /**
     * Runs every tick: autosave, formation ranks, then each bot in turn. Bots in knockback are
     * skipped, and each feature runs in its own try so one failure doesn't stop the others.
     */
    private void tick() {
        tickCounter++;

        // 6000 ticks is five minutes at 20 ticks per second. The save runs even when no bots
        // exist.
        if (tickCounter % AUTOSAVE_INTERVAL_TICKS == 0) {
            saveAllAsync();
        }

        if (companions.isEmpty()) return;

        // Ranks are built once per tick from live formation bots only, so a dead member frees its
        // place at once.
        Map<Companion, Integer> formationRank = Collections.emptyMap();
        int formationSize = 0;
        List<Companion> formationMembers = new ArrayList<>();
        for (Companion c : companions.values()) {
            if (!c.formation || c.entity.isDead() || !c.entity.isValid()) continue;
            formationMembers.add(c);
        }
        if (!formationMembers.isEmpty()) {
            // Indices {0, 2, 5} become ranks 0, 1 and 2, so slots stay packed without gaps; bots
            // without an index go last.
            formationMembers.sort(Comparator.comparingInt(m -> m.formationIndex != null ? m.formationIndex : Integer.MAX_VALUE));
            // Keyed by object identity; Companion defines no equality of its own.
            formationRank = new IdentityHashMap<>();
            for (int i = 0; i < formationMembers.size(); i++) {
                formationRank.put(formationMembers.get(i), i);
            }
            formationSize = formationMembers.size();
        }

        Iterator<Map.Entry<UUID, Companion>> iterator = companions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Companion> entry = iterator.next();
            Companion c = entry.getValue();
            // Dead or removed entities are dropped through the iterator, which is safe while the
            // loop runs.
            if (c.entity.isDead() || !c.entity.isValid()) {
                iterator.remove();
                continue;
            }

            // A bot in knockback skips everything this tick, including hunger and pickup.
            if (tickCounter < c.knockbackUntilTick) {
                continue;
            }

            // Closing the inventory screen writes it back over the bot's items, so while anyone has
            // it open the bot neither uses, eats nor picks up items; that goes on once it is closed.
            final boolean inventoryOpen = c.inventoryOpen();
            // A successful escape uses up the bot's tick; a failed one falls through to the rest.
            try {
                if (autoPearlEnabled && !inventoryOpen && tryPearlEscape(c)) continue;
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Pearl-escape error: " + e.getMessage());
            }

            try {
                if (!inventoryOpen) tickHunger(c);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Auto-eat error: " + e.getMessage());
            }

            try {
                if (autoPickupEnabled && !inventoryOpen) tickPickup(c);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Auto-pickup error: " + e.getMessage());
            }

            // While eating the bot stands still but keeps turning toward a watcher.
            if (tickCounter < c.eatingUntilTick) {
                Vector v = c.entity.getVelocity();
                stopMovement(c, c.entity, v.getY());
                applyLookAtTracking(c);
                continue;
            }

            // Roam, patrol, jump and formation each end the bot's tick, so only one of them runs
            // even if several flags are set.
            if (c.roaming) {
                try {
                    tickRoam(c);
                } catch (Exception e) {
                    Bukkit.getLogger().severe("[RppCommand] Roam error, stopping: " + e.getMessage());
                    c.resetMode();
                }
                applyLookAtTracking(c);
                continue;
            }

            if (c.patrolling) {
                try {
                    tickPatrol(c);
                } catch (Exception e) {
                    Bukkit.getLogger().severe("[RppCommand] Patrol error, stopping: " + e.getMessage());
                    c.resetMode();
                }
                applyLookAtTracking(c);
                continue;
            }

            if (c.jumping) {
                try {
                    tickJumping(c);
                } catch (Exception e) {
                    Bukkit.getLogger().severe("[RppCommand] Jump error, stopping: " + e.getMessage());
                    c.resetMode();
                }
                applyLookAtTracking(c);
                continue;
            }

            if (c.formation) {
                try {
                    tickFormationFollow(c, formationRank.get(c), formationSize);
                } catch (Exception e) {
                    Bukkit.getLogger().severe("[RppCommand] Formation error, stopping: " + e.getMessage());
                    c.resetMode();
                }
                applyLookAtTracking(c);
                continue;
            }

            // Idle bots only turn toward watchers.
            if (!c.following && !c.attacking) {
                applyLookAtTracking(c);
                continue;
            }

            if (c.moveTargetId == null) continue;

            // The target is looked up each tick. A missing or dead target leaves the bot in its
            // mode but standing still until it returns.
            Entity targetEntity = Bukkit.getEntity(c.moveTargetId);
            if (!(targetEntity instanceof LivingEntity target) || target.isDead() || !target.isValid()) continue;

            try {
                // The path is refreshed before either branch, so combat also uses it when out of
                // range.
                maybeRecomputePath(c, target.getLocation());
                if (c.attacking) {
                    tickCombat(c, target);
                } else {
                    tickFollow(c, target);
                    applyLookAtTracking(c);
                }
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Movement error, stopping: " + e.getMessage());
                c.resetMode();
            }
        }

        // Separation runs every second tick and only with more than one bot.
        if (companions.size() > 1 && (tickCounter & 1L) == 0L) {
            applyBotSeparation();
        }
    }

    /**
     * Compares every pair of live bots in the same world within 1.5 blocks of height. Each one
     * closer than 0.7 adds a push away that grows with the overlap; the summed push, times 0.06,
     * is added to velocity.
     */
    private void applyBotSeparation() {
        List<Companion> list = new ArrayList<>(companions.values());
        for (int i = 0; i < list.size(); i++) {
            Companion a = list.get(i);
            if (a.entity.isDead() || !a.entity.isValid()) continue;
            Location la  = a.entity.getLocation();
            World worldA = la.getWorld();
            if (worldA == null) continue;
            double pushX = 0.0, pushZ = 0.0;
            for (int j = 0; j < list.size(); j++) {
                if (i == j) continue;
                Companion b = list.get(j);
                if (b.entity.isDead() || !b.entity.isValid()) continue;
                Location lb = b.entity.getLocation();
                if (!worldA.equals(lb.getWorld())) continue;
                if (Math.abs(la.getY() - lb.getY()) > 1.5) continue;
                double dx = la.getX() - lb.getX();
                double dz = la.getZ() - lb.getZ();
                double distSq = dx * dx + dz * dz;
                // Bots closer than 0.7 blocks push each other apart
                if (distSq >= BOT_SEPARATION_DISTANCE * BOT_SEPARATION_DISTANCE) continue;
                double dist = Math.sqrt(distSq);
                // Bots at the same spot get a random direction with distance 1, which gives an
                // overlap of (0.7 - 1) / 0.7, a small negative push in that random direction.
                if (dist < 1.0e-4) {
                    double angle = ThreadLocalRandom.current().nextDouble(0, 2 * Math.PI);
                    dx = Math.cos(angle); dz = Math.sin(angle); dist = 1.0;
                }
                // Two bots 0.35 apart have an overlap of (0.7 - 0.35) / 0.7 = 0.5, so each gets a
                // push of 0.5 * 0.06 = 0.03 away from the other.
                double overlap = (BOT_SEPARATION_DISTANCE - dist) / BOT_SEPARATION_DISTANCE;
                pushX += (dx / dist) * overlap;
                pushZ += (dz / dist) * overlap;
            }
            if (pushX != 0.0 || pushZ != 0.0) {
                Vector current = a.entity.getVelocity();
                a.entity.setVelocity(current.add(new Vector(pushX * BOT_SEPARATION_STRENGTH, 0.0, pushZ * BOT_SEPARATION_STRENGTH)));
            }
        }
    }

    /**
     * Searches again only when the path is missing or used up, the goal moved more than 8 blocks,
     * or the staggered interval passed; otherwise it keeps the current path.
     */
    private void maybeRecomputePath(Companion c, Location goal) {
        Location start = c.entity.getLocation();
        // A goal in another world has no path: tickFollow and tickCombat teleport there instead.
        if (start.getWorld() == null || !start.getWorld().equals(goal.getWorld())) return;
        // A bot with entity id 1234 gets a stagger of 1234 mod 20 = 14, so it searches again every
        // 54 ticks.
        boolean needsRecompute = c.currentPath == null
            || c.pathIndex >= c.currentPath.size()
            || c.lastPathGoal == null
            || !c.lastPathGoal.getWorld().equals(goal.getWorld())
            || c.lastPathGoal.distance(goal) > TARGET_JUMP_RECOMPUTE_DISTANCE
            || (tickCounter - c.lastPathComputeTick)
                >= PATH_RECOMPUTE_INTERVAL_TICKS + Math.floorMod(c.entity.getEntityId(), PATH_RECOMPUTE_STAGGER_TICKS);

        if (!needsRecompute) return;

        c.lastPathComputeTick = tickCounter;
        // The real goal is stored for the 8-block test, while the search runs toward the clamped
        // one.
        c.lastPathGoal = goal.clone();
        c.currentPath = findPath(start, clampGoalToPathRange(start, goal));
        c.pathIndex = 0;
    }

    /**
     * Goals within 32 blocks pass through. A farther goal is moved along the straight line to 32
     * blocks from the start, with its height taken from findGroundY near the start height, or the
     * start height when no ground is found.
     */
    private Location clampGoalToPathRange(Location start, Location goal) {
        double distance = start.distance(goal);
        if (distance <= MAX_PATH_DISTANCE || distance < 1.0e-6) return goal;

        // Start (0, 64, 0) and goal (64, 64, 0) give t = 0.5 and a clamped x of 32.
        double t = MAX_PATH_DISTANCE / distance;
        double x = start.getX() + (goal.getX() - start.getX()) * t;
        double z = start.getZ() + (goal.getZ() - start.getZ()) * t;
        World world = start.getWorld();
        Integer groundY = findGroundY(world, (int) Math.floor(x), (int) Math.floor(z), start.getBlockY());
        double y = groundY != null ? groundY : start.getY();
        return new Location(world, x, y, z);
    }

    /**
     * Walks toward the target and stops within two blocks, facing it.
     */
    private void tickFollow(Companion c, LivingEntity target) {
        Mannequin mannequin = c.entity;
        Location current    = mannequin.getLocation();
        Location targetLoc  = target.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(targetLoc.getWorld())) {
            // A target in another world is reached by teleport; no path can cross worlds.
            mannequin.teleport(targetLoc);
            return;
        }
        // Movement pauses while either chunk is unloaded.
        if (!current.getChunk().isLoaded() || !targetLoc.getChunk().isLoaded()) return;

        double distanceToTarget = flatDistance(current, targetLoc);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (distanceToTarget < STOP_DISTANCE) {
            stopMovement(c, mannequin, verticalVelocity);
            faceTarget(mannequin, current, targetLoc);
            return;
        }

        moveAlongPath(c, mannequin, current, targetLoc, verticalVelocity);
    }

    /**
     * Moves the bot to its slot in the grid behind the anchor player. The anchor must be a player;
     * if it is gone, the bot stands still without leaving formation.
     */
    private void tickFormationFollow(Companion c, Integer rank, int totalSize) {
        Mannequin mannequin = c.entity;
        if (rank == null || totalSize <= 0) return;

        Entity targetEntity = Bukkit.getEntity(c.moveTargetId);
        if (!(targetEntity instanceof Player anchor) || anchor.isDead() || !anchor.isValid()) {
            stopMovement(c, mannequin, resolveVerticalVelocity(mannequin));
            return;
        }

        Location current = mannequin.getLocation();
        Location anchorLoc = anchor.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(anchorLoc.getWorld())) {
            // Like following, a formation bot teleports to an anchor in another world.
            mannequin.teleport(anchorLoc);
            return;
        }
        if (!current.getChunk().isLoaded() || !anchorLoc.getChunk().isLoaded()) return;

        Location slot = computeFormationSlot(anchor, rank, totalSize);
        // No slot when no ground is found near the anchor's height at that spot.
        if (slot == null) return;

        double distanceToSlot  = flatDistance(current, slot);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (distanceToSlot < FORMATION_STOP_DISTANCE) {
            stopMovement(c, mannequin, verticalVelocity);
            // Once in its slot the bot turns toward the anchor's yaw with pitch 0, so the group
            // faces the same way.
            float newYaw = turnToward(current.getYaw(), anchorLoc.getYaw(), COMBAT_TURN_RATE_DEGREES);
            mannequin.setRotation(newYaw, 0.0f);
            return;
        }

        maybeRecomputePath(c, slot);
        moveAlongPath(c, mannequin, current, slot, verticalVelocity);
    }

    /**
     * Lays bots out in a square grid of ceil(sqrt(n)) columns behind the anchor. With 5 bots the
     * side is 3: rank 0 sits 3 blocks back and 2.25 to one side, and rank 4 is in row 1, column 1,
     * centred 5.25 blocks back.
     */
    private Location computeFormationSlot(Player anchor, int rank, int totalSize) {
        int side = (int) Math.ceil(Math.sqrt(totalSize));
        int row  = rank / side;
        int col  = rank % side;

        double lateral = (col - ((side - 1) / 2.0)) * FORMATION_SPACING;
        double depth   = FORMATION_FRONT_GAP + (row * FORMATION_SPACING);

        Location anchorLoc = anchor.getLocation();
        double yawRad = Math.toRadians(anchorLoc.getYaw());
        // Yaw 0 faces +Z, so the forward vector is (-sin, cos) of the yaw and the lateral axis is
        // (cos, sin).
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double rightX   = Math.cos(yawRad);
        double rightZ   = Math.sin(yawRad);

        double x = anchorLoc.getX() - (forwardX * depth) + (rightX * lateral);
        double z = anchorLoc.getZ() - (forwardZ * depth) + (rightZ * lateral);

        World world = anchorLoc.getWorld();
        Integer groundY = findGroundY(world, (int) Math.floor(x), (int) Math.floor(z), anchorLoc.getBlockY());
        if (groundY == null) return null;
        return new Location(world, x, groundY, z);
    }

    /**
     * Waits until a pause ends, picks a random destination around the roam centre, walks to it,
     * then pauses again.
     */
    private void tickRoam(Companion c) {
        Mannequin mannequin = c.entity;
        Location current = mannequin.getLocation();
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (current.getWorld() == null || !current.getChunk().isLoaded()) return;

        // During a pause, or without a destination, the bot stands still; a new destination is
        // picked only once the pause is over.
        if (c.roamDestination == null || tickCounter < c.roamPauseUntilTick) {
            stopMovement(c, mannequin, verticalVelocity);
            if (c.roamDestination == null && tickCounter >= c.roamPauseUntilTick) {
                pickNewRoamDestination(c);
            }
            return;
        }

        // Reaching the destination starts a pause of 40 to 140 ticks.
        if (flatDistance(current, c.roamDestination) < STOP_DISTANCE) {
            stopMovement(c, mannequin, verticalVelocity);
            c.roamDestination = null;
            c.resetPath();
            c.roamPauseUntilTick = tickCounter + randomRoamPauseTicks();
            return;
        }

        maybeRecomputePath(c, c.roamDestination);
        moveAlongPath(c, mannequin, current, c.roamDestination, verticalVelocity);
    }

    /**
     * Makes up to ten tries at a random angle and distance in the radius, keeping the first with
     * ground; a try that finds no ground costs nothing. Distance is drawn uniformly, so points
     * near the centre come up more often than points near the edge.
     */
    private void pickNewRoamDestination(Companion c) {
        Location center = c.roamCenter;
        World world = center.getWorld();
        if (world == null) {
            // A centre without a world retries after 40 ticks; ten failed tries retry after 20.
            c.roamPauseUntilTick = tickCounter + 40;
            return;
        }

        for (int attempt = 0; attempt < 10; attempt++) {
            double angle        = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double dist         = ThreadLocalRandom.current().nextDouble(0, c.roamRadius);
            int bx  = (int) Math.floor(center.getX() + Math.cos(angle) * dist);
            int bz  = (int) Math.floor(center.getZ() + Math.sin(angle) * dist);
            Integer groundY = findGroundY(world, bx, bz, center.getBlockY());
            if (groundY != null) {
                c.roamDestination = new Location(world, bx + 0.5, groundY, bz + 0.5);
                c.resetPath();
                return;
            }
        }
        c.roamPauseUntilTick = tickCounter + 20;
    }

    /**
     * Scans from 20 above to 20 below the hint, within world limits, and returns the highest
     * walkable height, or null. Over a cave this picks the surface above it.
     */
    private Integer findGroundY(World world, int x, int z, int hintY) {
        int minY = Math.max(world.getMinHeight(), hintY - 20);
        int maxY = Math.min(world.getMaxHeight() - 1, hintY + 20);
        for (int y = maxY; y >= minY; y--) {
            if (isWalkable(world, x, y, z)) return y;
        }
        return null;
    }

    /**
     * 40 to 140 ticks, both ends included.
     */
    private long randomRoamPauseTicks() {
        return ThreadLocalRandom.current().nextLong(ROAM_MIN_PAUSE_TICKS, ROAM_MAX_PAUSE_TICKS + 1);
    }

    /**
     * Sets a purely vertical velocity, so any sideways motion stops when the bot hops.
     */
    private void tickJumping(Companion c) {
        Mannequin mannequin = c.entity;
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (tickCounter >= c.nextJumpTick && mannequin.isOnGround()) {
            mannequin.setVelocity(new Vector(0.0, JUMP_VELOCITY, 0.0));
            // The next hop is scheduled from the tick of this one, and happens only once the bot
            // is back on the ground.
            c.nextJumpTick = tickCounter + (c.jumpRandom
                ? ThreadLocalRandom.current().nextLong(JUMP_RANDOM_MIN_TICKS, JUMP_RANDOM_MAX_TICKS + 1)
                : JUMP_SYNCED_INTERVAL_TICKS);
            return;
        }

        // Between hops the bot stays in place, keeping its vertical velocity.
        stopMovement(c, mannequin, verticalVelocity);
    }

    /**
     * Paths toward the target while more than 3 blocks away in 3D. In range, it backs off at low
     * health or strafes and swings, always turning to face the target.
     */
    private void tickCombat(Companion c, LivingEntity target) {
        Mannequin mannequin = c.entity;
        Location current    = mannequin.getLocation();
        Location targetLoc  = target.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(targetLoc.getWorld())) {
            mannequin.teleport(targetLoc);
            return;
        }
        if (!current.getChunk().isLoaded() || !targetLoc.getChunk().isLoaded()) return;

        double distance         = current.distance(targetLoc);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        // Range uses full 3D distance, unlike following, so a target far above stays out of reach.
        if (distance > ATTACK_RANGE) {
            moveAlongPath(c, mannequin, current, targetLoc, verticalVelocity);
            return;
        }

        // At 10 of 40 health the ratio is exactly 0.25 and the bot retreats; while retreating it
        // never swings.
        double hpRatio = mannequin.getHealth() / BOT_MAX_HEALTH;
        boolean needRetreat = hpRatio <= COMBAT_RETREAT_HEALTH_FRACTION;

        if (needRetreat) {
            retreatFrom(c, mannequin, current, targetLoc, verticalVelocity);
            faceTarget(mannequin, current, targetLoc);
            return;
        }

        strafeAroundTarget(c, mannequin, current, targetLoc, verticalVelocity);
        faceTarget(mannequin, current, targetLoc);

        maybeAttack(c, mannequin, target);
    }

    /**
     * Circles the target sideways with a random inward or outward drift, drawing direction and
     * drift again every 6 to 26 ticks. On the ground it may dodge-hop.
     */
    private void strafeAroundTarget(Companion c, Mannequin mannequin, Location current, Location targetLoc,
                                    double verticalVelocity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (tickCounter >= c.nextStrafeFlipTick) {
            c.strafeDirection = random.nextBoolean() ? 1 : -1;
            c.strafeRadialBias = random.nextDouble(-0.6, 0.6);
            c.nextStrafeFlipTick = tickCounter + random.nextLong(STRAFE_INTERVAL_MIN_TICKS, STRAFE_INTERVAL_MAX_TICKS + 1);
        }

        double dx = targetLoc.getX() - current.getX();
        double dz = targetLoc.getZ() - current.getZ();
        // With the bodies at the same spot there is no sideways direction, so the bot just stops.
        double horizontalDist = Math.sqrt((dx * dx) + (dz * dz));
        if (horizontalDist < 1.0e-4) {
            stopMovement(c, mannequin, verticalVelocity);
            return;
        }

        double towardX = dx / horizontalDist;
        double towardZ = dz / horizontalDist;
        double perpX = -towardZ * c.strafeDirection;
        double perpZ = towardX * c.strafeDirection;

        // Keep pair-circling but avoid strict one-direction perfect circling.
        double moveX = perpX + (towardX * c.strafeRadialBias);
        double moveZ = perpZ + (towardZ * c.strafeRadialBias);
        double moveLen = Math.sqrt((moveX * moveX) + (moveZ * moveZ));
        if (moveLen > 1.0e-4) {
            moveX /= moveLen;
            moveZ /= moveLen;
        }

        Vector velocity = new Vector(moveX * STRAFE_SPEED, verticalVelocity, moveZ * STRAFE_SPEED);
        if (mannequin.isOnGround() && random.nextDouble() < DODGE_HOP_CHANCE) {
            velocity.setY(JUMP_VELOCITY);
        }
        mannequin.setVelocity(velocity);
    }

    /**
     * Backs straight away from the target with a sideways wobble of 0.35, about 19 degrees off the
     * straight line. The wobble side changes on the strafe timer.
     */
    private void retreatFrom(Companion c, Mannequin mannequin, Location current, Location targetLoc,
                             double verticalVelocity) {
        double dx = current.getX() - targetLoc.getX();
        double dz = current.getZ() - targetLoc.getZ();
        double horizontalDist = Math.sqrt((dx * dx) + (dz * dz));
        // With the bodies at the same spot the bot backs off along +X.
        if (horizontalDist < 1.0e-4) {
            dx = 1.0;
            dz = 0.0;
            horizontalDist = 1.0;
        }

        double awayX = dx / horizontalDist;
        double awayZ = dz / horizontalDist;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (tickCounter >= c.nextStrafeFlipTick) {
            c.strafeDirection = random.nextBoolean() ? 1 : -1;
            c.nextStrafeFlipTick = tickCounter + random.nextLong(STRAFE_INTERVAL_MIN_TICKS, STRAFE_INTERVAL_MAX_TICKS + 1);
        }
        double perpX = -awayZ * c.strafeDirection * RETREAT_WOBBLE;
        double perpZ = awayX * c.strafeDirection * RETREAT_WOBBLE;

        double moveX = awayX + perpX;
        double moveZ = awayZ + perpZ;
        double moveLen = Math.sqrt((moveX * moveX) + (moveZ * moveZ));
        if (moveLen > 1.0e-4) {
            moveX /= moveLen;
            moveZ /= moveLen;
        }

        mannequin.setVelocity(new Vector(moveX * RETREAT_SPEED, verticalVelocity, moveZ * RETREAT_SPEED));
    }

    /**
     * Uses the combat turn rate of 38 degrees per tick.
     */
    private void faceTarget(Mannequin mannequin, Location current, Location targetLoc) {
        faceTarget(mannequin, current, targetLoc, COMBAT_TURN_RATE_DEGREES);
    }

    /**
     * Turns yaw and pitch toward the target, each by at most the turn rate per tick. Yaw follows
     * turnToward; pitch is clamped to the limit directly. Nothing changes when the target is
     * straight above or below.
     */
    private void faceTarget(Mannequin mannequin, Location current, Location targetLoc, float turnRateDegrees) {
        double dx = targetLoc.getX() - current.getX();
        double dz = targetLoc.getZ() - current.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // Both eye offsets are the same, so dy is just the height difference of the two locations.
        double dy = (targetLoc.getY() + 1.4) - (current.getY() + 1.4);

        if (dx == 0 && dz == 0) return;

        Location loc = mannequin.getLocation();

        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float newYaw = turnToward(loc.getYaw(), targetYaw, turnRateDegrees);

        // A target two blocks higher at two blocks horizontal distance gives a pitch of -45
        // degrees, looking up.
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontalDist));
        targetPitch = Math.max(-90, Math.min(90, targetPitch));
        float pitchDelta = targetPitch - loc.getPitch();
        pitchDelta = Math.max(-turnRateDegrees, Math.min(turnRateDegrees, pitchDelta));
        float newPitch = loc.getPitch() + pitchDelta;

        mannequin.setRotation(newYaw, newPitch);
    }

    /**
     * Finds the player looking most directly at the bot's head who can see it. It keeps players
     * within 12 blocks whose view direction is within 10 degrees, orders them by that angle, and
     * returns the first with line of sight, or null.
     */
    private Player findWatchingPlayer(Mannequin mannequin) {
        World world = mannequin.getWorld();
        if (world == null) return null;

        Location head = mannequin.getEyeLocation();

        List<Entity> nearby = mannequin.getNearbyEntities(LOOK_AT_RANGE, LOOK_AT_RANGE, LOOK_AT_RANGE);
        List<Player> candidates = null;
        double[] angles = null;
        int count = 0;

        for (Entity e : nearby) {
            if (!(e instanceof Player p)) continue;
            if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;

            Location eye = p.getEyeLocation();
            // The squared range trims the cubic nearby-entity box to a sphere of radius 12 around
            // the eyes.
            if (eye.distanceSquared(head) > LOOK_AT_RANGE * LOOK_AT_RANGE) continue;

            Vector toMannequin = head.toVector().subtract(eye.toVector());
            if (toMannequin.lengthSquared() < 1e-6) continue;

            double angle = Math.toDegrees(eye.getDirection().normalize().angle(toMannequin));
            if (angle >= LOOK_AT_MAX_ANGLE_DEGREES) continue;

            // The lists are made only when a first candidate appears, so a bot nobody looks at
            // creates none.
            if (candidates == null) {
                candidates = new ArrayList<>(4);
                angles = new double[4];
            }
            if (count == angles.length) angles = Arrays.copyOf(angles, angles.length * 2);
            candidates.add(p);
            angles[count++] = angle;
        }

        if (candidates == null) return null;

        // Selection sort done one place at a time, so line of sight is checked in angle order and
        // the loop stops at the first visible player without sorting the rest.
        for (int i = 0; i < count; i++) {
            int minIdx = i;
            for (int j = i + 1; j < count; j++) {
                if (angles[j] < angles[minIdx]) minIdx = j;
            }
            if (minIdx != i) {
                double tmpAngle = angles[i]; angles[i] = angles[minIdx]; angles[minIdx] = tmpAngle;
                Player tmpPlayer = candidates.get(i);
                candidates.set(i, candidates.get(minIdx));
                candidates.set(minIdx, tmpPlayer);
            }
            if (candidates.get(i).hasLineOfSight(mannequin)) {
                return candidates.get(i);
            }
        }
        return null;
    }

    /**
     * Refreshes the watcher on the staggered schedule and turns toward the cached one on every
     * tick between scans. Errors are logged rather than thrown, so a failure here never stops the
     * bot's tick.
     */
    private void applyLookAtTracking(Companion c) {
        try {
            if (tickCounter >= c.nextWatcherScanTick) {
                c.cachedWatcher = findWatchingPlayer(c.entity);
                long stagger = Math.floorMod(c.entity.getEntityId(), LOOK_AT_SCAN_INTERVAL_TICKS);
                c.nextWatcherScanTick = tickCounter + LOOK_AT_SCAN_INTERVAL_TICKS + stagger;
            }

            Player watcher = c.cachedWatcher;
            if (watcher != null && watcher.isValid() && !watcher.isDead()) {
                // Uses the slower look-at turn rate.
                faceTarget(c.entity, c.entity.getLocation(), watcher.getLocation(), LOOK_AT_TURN_RATE_DEGREES);
            }
        } catch (Exception e) {
            Bukkit.getLogger().severe("[RppCommand] Look-at error: " + e.getMessage());
        }
    }

    /**
     * Swings and hits once the cooldown has passed. target.damage with the bot as source raises a
     * damage event whose damager is this mannequin, which is how onCompanionDamaged, onPlayerDeath
     * and onCompanionDeath recognise bot hits.
     */
    private void maybeAttack(Companion c, Mannequin mannequin, LivingEntity target) {
        EntityEquipment equipment = mannequin.getEquipment();
        ItemStack weapon = equipment != null ? equipment.getItemInMainHand() : null;
        Material material = weapon == null ? Material.AIR : weapon.getType();
        long cooldown = attackCooldownTicks(material);

        boolean readyToAttack = c.lastAttackTick == Long.MIN_VALUE
                || tickCounter - c.lastAttackTick >= cooldown;
        if (!readyToAttack) return;

        // The swing is timed before the damage, so an exception below still uses up the cooldown.
        c.lastAttackTick = tickCounter;
        mannequin.swingMainHand();

        // Damage is derived from the item in hand rather than taken from
        // the real attack-damage attribute.
        double damage = weaponDamage(weapon);

        // Critical hit (1.5x) while airborne and falling.
        boolean critical = !mannequin.isOnGround() && mannequin.getVelocity().getY() < 0;
        // A falling airborne swing does 1.5 times damage, so an iron sword hits for 9.0.
        if (critical) {
            damage *= CRITICAL_HIT_MULTIPLIER;
            World world = mannequin.getWorld();
            if (world != null) {
                world.spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 12, 0.3, 0.3, 0.3, 0);
            }
        }

        target.damage(damage, mannequin);
    }

    /**
     * Damage comes from the material name and its tier: sword 4.0, axe 7.0, pickaxe 2.0 and shovel
     * 2.5 plus a tier bonus, hoe 1.0, trident 9.0, mace 5.0, anything else 1.0. Sharpness is added
     * on top.
     */
    private double weaponDamage(ItemStack weapon) {
        if (weapon == null || weapon.getType() == Material.AIR) return UNARMED_DAMAGE;

        Material material = weapon.getType();
        String name = material.name();
        String tier = tierOf(name);

        double damage;
        // _AXE cannot match a pickaxe name, since its last four letters are KAXE.
        if (name.endsWith("_SWORD")) {
            damage = 4.0 + TIER_DAMAGE_BONUS.getOrDefault(tier, 0.0);
        } else if (name.endsWith("_AXE")) {
            damage = 7.0 + AXE_DAMAGE_BONUS.getOrDefault(tier, 0.0);
        } else if (name.endsWith("_PICKAXE")) {
            damage = 2.0 + TIER_DAMAGE_BONUS.getOrDefault(tier, 0.0);
        } else if (name.endsWith("_SHOVEL")) {
            damage = 2.5 + TIER_DAMAGE_BONUS.getOrDefault(tier, 0.0);
        } else if (name.endsWith("_HOE")) {
            damage = 1.0;
        } else {
            damage = switch (material) {
                case TRIDENT -> 9.0;
                case MACE -> 5.0;
                default -> 1.0;
            };
        }

        // Sharpness adds 0.5 + 0.5 per level.
        int sharpness = weapon.getEnchantmentLevel(Enchantment.SHARPNESS);
        if (sharpness > 0) {
            damage += SHARPNESS_FLAT_BONUS + SHARPNESS_BONUS_PER_LEVEL * sharpness;
        }

        return damage;
    }

    /**
     * Returns the matching tier prefix, or an empty string when the name starts with none of them
     * (the Map.of tables can't be asked for null).
     */
    private String tierOf(String materialName) {
        // The tier prefixes don't overlap, so their order only fixes the search order.
        for (String tier : TOOL_TIERS) {
            if (materialName.startsWith(tier + "_")) return tier;
        }
        return "";
    }

    /**
     * The material is not consulted; every weapon gets the same cooldown.
     */
    private long attackCooldownTicks(Material material) {
        // Every weapon uses the same fixed 15-tick cooldown.
        return ATTACK_COOLDOWN_TICKS;
    }

    /**
     * Steers along the current path toward the destination. With no path, or once the path is used
     * up, it walks straight at the destination; distance to the destination drives catch-up speed
     * in every case.
     */
    private void moveAlongPath(Companion c, Mannequin mannequin, Location current, Location destination,
                              double verticalVelocity) {
        // Speed decisions are measured against the final destination, while the
        // path only supplies the local steering target.
        double distanceToGoal = flatDistance(current, destination);

        if (c.currentPath == null || c.currentPath.isEmpty()) {
            moveToward(c, mannequin, current, destination, verticalVelocity, distanceToGoal);
            return;
        }

        // An index past the end means the path is finished. The path may end a block short of the
        // destination, so the rest is walked straight and each mode's own arrival check stops it.
        if (c.pathIndex >= c.currentPath.size()) {
            moveToward(c, mannequin, current, destination, verticalVelocity, distanceToGoal);
            return;
        }

        Location waypoint = c.currentPath.get(c.pathIndex);
        // Within 0.6 blocks of the current point the next one becomes the target; at most one
        // point is skipped per tick.
        if (flatDistance(current, waypoint) < WAYPOINT_REACHED_DISTANCE) {
            c.pathIndex++;
            if (c.pathIndex >= c.currentPath.size()) {
                moveToward(c, mannequin, current, destination, verticalVelocity, distanceToGoal);
                return;
            }
            waypoint = c.currentPath.get(c.pathIndex);
        }

        // Particles show only when the path debug toggle is on.
        if (debugPathEnabled) showPathDebug(c, mannequin);

        // Steer at a point a fixed distance ahead along the path rather than
        // directly at the next waypoint.
        Location steerTarget = lookAheadPoint(c, current);
        // When the look-ahead point cannot be built, the current waypoint is the steering target.
        moveToward(c, mannequin, current, steerTarget != null ? steerTarget : waypoint, verticalVelocity, distanceToGoal);
    }

    /**
     * Walks forward along the path from {@code pathIndex}, starting at {@code current},
     * and returns the point 1.75 blocks (horizontal distance) along it. If the path is
     * shorter than that, returns its last node. Returns null if no path is active or
     * {@code pathIndex} is past its end.
     */
    private Location lookAheadPoint(Companion c, Location current) {
        List<Location> path = c.currentPath;
        if (path == null || c.pathIndex >= path.size()) return null;
        Location prev = current;
        double remaining = STEERING_LOOKAHEAD_DISTANCE;
        Location last = null;
        // With the bot at 0 and points 1 and 3 blocks ahead on a line, the first segment uses 1
        // block, 0.75 remains, and the second segment gives t = 0.375, a point 1.75 blocks ahead.
        for (int i = c.pathIndex; i < path.size(); i++) {
            Location next = path.get(i);
            double segDist = flatDistance(prev, next);
            // Points at the same horizontal spot are passed over without using up distance.
            if (segDist < 1e-6) {
                prev = next;
                last = next;
                continue;
            }
            if (segDist >= remaining) {
                double t = remaining / segDist;
                return new Location(current.getWorld(),
                        prev.getX() + (next.getX() - prev.getX()) * t,
                        prev.getY() + (next.getY() - prev.getY()) * t,
                        prev.getZ() + (next.getZ() - prev.getZ()) * t);
            }
            remaining -= segDist;
            prev = next;
            last = next;
        }
        return last;
    }

    /**
     * Every fifth tick, one flame particle is placed just above each remaining path point.
     */
    private void showPathDebug(Companion c, Mannequin mannequin) {
        if (c.currentPath == null || tickCounter % 5 != 0) return;
        World world = mannequin.getWorld();
        for (int i = c.pathIndex; i < c.currentPath.size(); i++) {
            Location point = c.currentPath.get(i).clone().add(0, 0.1, 0);
            world.spawnParticle(Particle.FLAME, point, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Sets one tick of velocity toward the destination. It opens doors on the way, jumps gaps and
     * one-block steps, refuses to step into holes, eases speed toward the target pace and turns
     * yaw toward the direction of motion.
     */
    private void moveToward(Companion c, Mannequin mannequin, Location current, Location destination,
                            double verticalVelocity, double distanceToFinalTarget) {
        double dx = destination.getX() - current.getX();
        double dz = destination.getZ() - current.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Within 0.05 blocks there is no usable direction, so the bot stops.
        if (horizontalDistance < 0.05) {
            stopMovement(c, mannequin, verticalVelocity);
            return;
        }

        // Open closed doors at the mannequin's body/head blocks and at the block it's heading toward.
        tryOpenDoorTowards(mannequin.getWorld(), current, destination);

        Vector direction = new Vector(dx, 0.0, dz).normalize();

        // A one-block gap with standable ground beyond it at the same height is jumped, as findPath
        // plans it with JUMP_OFFSETS.
        World world = mannequin.getWorld();
        // The small offset keeps a bot standing exactly on a block edge in the block it stands in.
        int feetY = (int) Math.floor(current.getY() + 0.01);
        // A gap jump needs non-solid ground 0.6 blocks ahead and a walkable cell 1.6 blocks ahead
        // at feet height.
        boolean gapJump = mannequin.isOnGround()
                && !world.getBlockAt((int) Math.floor(current.getX() + direction.getX() * 0.6), feetY - 1,
                        (int) Math.floor(current.getZ() + direction.getZ() * 0.6)).getType().isSolid()
                && isWalkable(world, (int) Math.floor(current.getX() + direction.getX() * 1.6), feetY,
                        (int) Math.floor(current.getZ() + direction.getZ() * 1.6));

        // Don't walk into a hole or hazard ahead.
        if (!gapJump && mannequin.isOnGround()
                && isHoleAhead(mannequin.getWorld(), current, direction)) {
            // At the edge of a hole or hazard the bot stops, but its mode and path remain and it
            // tries again each tick.
            stopMovement(c, mannequin, verticalVelocity);
            return;
        }

        double targetSpeed = computeTargetSpeed(c, mannequin, distanceToFinalTarget);

        // Blend the existing horizontal velocity toward the desired one
        // (`velocity * 0.78 + desired * 0.22`) to smooth direction changes,
        // then clamp to targetSpeed.
        Vector existing = mannequin.getVelocity();
        Vector currentHorizontal = new Vector(existing.getX(), 0.0, existing.getZ());
        Vector desired = direction.clone().multiply(targetSpeed);
        // Old horizontal velocity times 0.78 plus desired velocity times 0.22.
        Vector horizontalVelocity = currentHorizontal.multiply(MOVE_FRICTION).add(desired.multiply(MOVE_ACCELERATION));
        double speed = horizontalVelocity.length();
        // The blend can overshoot the target pace after a speed drop, such as starting to sneak,
        // so it is scaled back to it.
        if (speed > targetSpeed) {
            horizontalVelocity.multiply(targetSpeed / speed);
        }

        double newVerticalVelocity = verticalVelocity;
        // A step-up is needed when the steering target is more than half a block higher or a
        // one-block obstacle stands ahead.
        boolean needsStepUp = mannequin.isOnGround()
                && (destination.getY() > current.getY() + 0.5
                    || isObstacleAhead(mannequin.getWorld(), current, direction));
        // On flat ground with hopping on, each tick has a 1.5% chance of a random hop.
        boolean randomSprintJump = randomHopEnabled
                && !needsStepUp
                && mannequin.isOnGround()
                && ThreadLocalRandom.current().nextDouble() < RANDOM_JUMP_CHANCE;

        if (needsStepUp || gapJump || randomSprintJump) {
            newVerticalVelocity = JUMP_VELOCITY;
        }

        mannequin.setVelocity(new Vector(horizontalVelocity.getX(), newVerticalVelocity,
                horizontalVelocity.getZ()));

        // Yaw 0 faces +Z, and moving along +X gives -90 degrees.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
        float newYaw = turnToward(mannequin.getLocation().getYaw(), targetYaw, TURN_RATE_DEGREES);
        // Pitch is reset to level while walking.
        mannequin.setRotation(newYaw, 0);
    }

    /**
     * True only for a one-block step: a solid, non-door block at feet height ahead with two free
     * blocks above it. A wall two blocks high gives false, so the bot doesn't try to jump it.
     */
    private boolean isObstacleAhead(World world, Location current, Vector direction) {
        double aheadX = current.getX() + direction.getX() * OBSTACLE_CHECK_DISTANCE;
        double aheadZ = current.getZ() + direction.getZ() * OBSTACLE_CHECK_DISTANCE;
        int bx = (int) Math.floor(aheadX);
        int by = (int) Math.floor(current.getY() + 0.01);
        int bz = (int) Math.floor(aheadZ);

        Material feetLevel = world.getBlockAt(bx, by, bz).getType();
        if (!feetLevel.isSolid() || isOpenableDoor(feetLevel)) return false;

        Material headLevel = world.getBlockAt(bx, by + 1, bz).getType();
        Material aboveHeadLevel = world.getBlockAt(bx, by + 2, bz).getType();
        return !headLevel.isSolid() && !aboveHeadLevel.isSolid();
    }

    /**
     * Looks 0.6 blocks ahead and scans five blocks down from feet height. The first hazard means a
     * hole and the first solid block means ground; reaching the bottom without either also means a
     * hole.
     */
    private boolean isHoleAhead(World world, Location current, Vector direction) {
        double aheadX = current.getX() + direction.getX() * OBSTACLE_CHECK_DISTANCE;
        double aheadZ = current.getZ() + direction.getZ() * OBSTACLE_CHECK_DISTANCE;
        int bx = (int) Math.floor(aheadX);
        int bz = (int) Math.floor(aheadZ);
        int by = (int) Math.floor(current.getY() + 0.01);

        // Scan down from feet level ahead to the ground of the deepest drop findPath plans
        // (MAX_FALL_DISTANCE): a hazard or no solid block at all counts as a hole.
        for (int checkY = by; checkY > by - 2 - MAX_FALL_DISTANCE; checkY--) {
            Material block = world.getBlockAt(bx, checkY, bz).getType();
            if (isHazard(block)) return true;
            if (block.isSolid()) return false;
        }
        return true;
    }

    /**
     * Horizontal motion is zeroed and the given vertical velocity kept, so a falling or floating
     * bot keeps moving up or down. The sprint animation is turned off if it was on.
     */
    private void stopMovement(Companion c, Mannequin mannequin, double verticalVelocity) {
        mannequin.setVelocity(new Vector(0, verticalVelocity, 0));
        if (c.sprintingVisual) {
            c.sprintingVisual = false;
            setMannequinSprinting(mannequin, false);
        }
    }

    /**
     * Chasing bots always sprint unless sneaking; roaming, patrolling and formation bots sprint
     * only with the always-sprint toggle. A bot following at 25 blocks gets 0.629 * (1 + 0.35 * 15
     * / 20), about 0.794 per tick.
     */
    private double computeTargetSpeed(Companion c, Mannequin mannequin, double distanceToFinalTarget) {
        boolean activelyChasing = c.following || c.attacking;
        boolean sneaking = mannequin.isSneaking();

        boolean sprintPace = (activelyChasing || alwaysSprintEnabled) && !sneaking;
        // The reflective flag call runs only when the pace changes.
        if (c.sprintingVisual != sprintPace) {
            c.sprintingVisual = sprintPace;
            setMannequinSprinting(mannequin, sprintPace);
        }

        double speed = sprintPace ? SPRINT_SPEED : PLAYER_WALK_SPEED;

        // Speed up gradually when chasing a target more than 10 blocks away.
        if (activelyChasing && distanceToFinalTarget > CATCHUP_DISTANCE_THRESHOLD) {
            double overshoot = Math.min(distanceToFinalTarget - CATCHUP_DISTANCE_THRESHOLD, CATCHUP_RAMP_DISTANCE);
            double catchupProgress = overshoot / CATCHUP_RAMP_DISTANCE;
            speed *= 1 + (CATCHUP_MAX_MULTIPLIER - 1) * catchupProgress;
        }

        if (sneaking) {
            speed *= SNEAK_SPEED_MULTIPLIER;
        } else if (isInWater(mannequin)) {
            speed *= SWIM_SPEED_MULTIPLIER;
        }
        return speed;
    }

    /**
     * Calls the public no-argument getHandle method of the entity's runtime class through
     * reflection and returns its result.
     */
    private static Object craftHandle(Entity entity) throws ReflectiveOperationException {
        Method getHandle = entity.getClass().getMethod("getHandle");
        return getHandle.invoke(entity);
    }

    /**
     * Toggles the client-side sprint animation by calling setSharedFlag on the handle object. The
     * method is looked up once and cached; any failure is logged once and turns the call off for
     * the run, while movement speed is unaffected.
     */
    private void setMannequinSprinting(Mannequin mannequin, boolean sprinting) {
        if (setSharedFlagResolutionFailed) return;
        try {
            Object handle = craftHandle(mannequin);
            Method method = setSharedFlagMethod;
            if (method == null) {
                // The method may be declared on a superclass and is not public, so
                // findDeclaredMethod walks up the hierarchy and setAccessible opens it.
                method = findDeclaredMethod(handle.getClass(), "setSharedFlag", int.class, boolean.class);
                method.setAccessible(true);
                setSharedFlagMethod = method;
            }
            // Flag 3 is the sprinting flag.
            method.invoke(handle, SPRINTING_SHARED_FLAG_INDEX, sprinting);
        } catch (Exception e) {
            setSharedFlagResolutionFailed = true;
            Bukkit.getLogger().info("[RppCommand] Couldn't set the sprint animation flag on this server build ("
                    + e + ") - mannequins will still move at sprint speed, just without the client-side sprint animation.");
        }
    }

    /**
     * Tries getDeclaredMethod on the class and each superclass in turn, and throws when none
     * declares it.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?>... paramTypes)
            throws NoSuchMethodException {
        Class<?> c = type;
        while (c != null) {
            try {
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    /**
     * Counts as in water when the block at the feet or at the eyes is water; blocks that only hold
     * water are of another type and don't count.
     */
    private boolean isInWater(Mannequin mannequin) {
        Location loc = mannequin.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;

        if (world.getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()).getType() == Material.WATER) {
            return true;
        }

        Location eye = loc.clone().add(0, mannequin.getEyeHeight(), 0);
        return world.getBlockAt(eye.getBlockX(), eye.getBlockY(), eye.getBlockZ()).getType() == Material.WATER;
    }

    // In water, nudges the mannequin toward the top of the water column
    // by at most 0.04 per tick; otherwise keeps its current vertical velocity.
    private double resolveVerticalVelocity(Mannequin mannequin) {
        // Outside water the entity's own vertical velocity passes through unchanged.
        double gravityVelocity = mannequin.getVelocity().getY();
        if (!isInWater(mannequin)) return gravityVelocity;

        Location loc = mannequin.getLocation();
        World world = loc.getWorld();
        if (world == null) return gravityVelocity;

        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();

        int surfaceY = loc.getBlockY();
        while (world.getBlockAt(bx, surfaceY + 1, bz).getType() == Material.WATER) surfaceY++;
        // Feet at 60.3 with water up to y 62 give a surface target of 63, a difference of 2.7, and
        // a rise of 0.04.
        double targetY = surfaceY + 1.0;

        double diff = targetY - loc.getY();

        // Within 0.1 blocks of the target the vertical velocity is 0, so the bot floats at the
        // surface.
        if (diff > 0.1) {
            return Math.min(diff, FLOAT_RISE_SPEED);
        } else if (diff < -0.1) {
            return Math.max(diff, -FLOAT_RISE_SPEED);
        } else {
            return 0;
        }
    }

    /**
     * Turns by at most maxDelta along the shorter way. From 170 toward -170 the wrapped difference
     * is +20, within a 22-degree limit, so it lands on -170 without turning the long way.
     */
    private float turnToward(float currentYaw, float targetYaw, float maxDelta) {
        float delta = wrapDegrees(targetYaw - currentYaw);
        if (Math.abs(delta) <= maxDelta) return wrapDegrees(targetYaw);
        return wrapDegrees(currentYaw + Math.copySign(maxDelta, delta));
    }

    /**
     * Maps any angle into the range -180 inclusive to 180 exclusive; 190 becomes -170 and -200
     * becomes 160.
     */
    private float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) {
            wrapped -= 360f;
        } else if (wrapped < -180f) {
            wrapped += 360f;
        }
        return wrapped;
    }

    /**
     * Distance in the X-Z plane; heights are ignored.
     */
    private double flatDistance(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Opens doors in the bot's feet and head blocks, and, when the destination is in another
     * column, at the destination's feet and head height. The destination is often the look-ahead
     * point, which lies close ahead.
     */
    private void tryOpenDoorTowards(World world, Location current, Location destination) {
        int cx = current.getBlockX();
        int cy = current.getBlockY();
        int cz = current.getBlockZ();
        openDoorIfClosed(world, cx, cy, cz);
        openDoorIfClosed(world, cx, cy + 1, cz);
        int dx = destination.getBlockX();
        int dy = destination.getBlockY();
        int dz = destination.getBlockZ();
        if (dx != cx || dz != cz) {
            openDoorIfClosed(world, dx, dy, dz);
            openDoorIfClosed(world, dx, dy + 1, dz);
        }
    }

    /**
     * A single A* search node.
     * One search entry: g is the cost from the start, f is g plus the estimate to the goal, and
     * parent links back for path rebuilding. A new node is made for every improvement, so one cell
     * may have several nodes.
     */
    private static final class PathNode {
        final int x, y, z;
        double g; // cost from start
        double f; // g + heuristic
        PathNode parent;

        PathNode(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z;
        }
    }

    /**
     * Keeps a point 1.5 blocks inside the border, with a radius of at least 2. A border of size
     * 1000 at the origin clamps x and z to -498.5 through 498.5; the height is kept, and an inside
     * point is returned as is.
     */
    private Location clampToWorldBorder(Location loc) {
        World world = loc.getWorld();
        if (world == null) {
            return loc;
        }
        WorldBorder border = world.getWorldBorder();
        double radius = Math.max(2, (border.getSize() / 2) - 1.5);
        Location center = border.getCenter();
        double min_x = center.getX() - radius;
        double max_x = center.getX() + radius;
        double min_z = center.getZ() - radius;
        double max_z = center.getZ() + radius;

        double clamped_x = Math.min(Math.max(loc.getX(), min_x), max_x);
        double clamped_z = Math.min(Math.max(loc.getZ(), min_z), max_z);
        if (clamped_x == loc.getX() && clamped_z == loc.getZ()) {
            return loc;
        }

        return new Location(world, clamped_x, loc.getY(), clamped_z);
    }

    /**
     * A* over block cells from start to goal, both in one world. Each cell expands to eight
     * neighbours with one block up or down, four two-block gap jumps, and cardinal drops of two or
     * three blocks. It returns the smoothed point list, or null when the goal is elsewhere, too
     * far or no progress can be made.
     */
    private List<Location> findPath(Location start_loc, Location goal_loc) {
        World world = start_loc.getWorld();
        if (world == null || !world.equals(goal_loc.getWorld())) {
            return null;
        }

        // The goal is pulled inside the border before the distance check.
        goal_loc = clampToWorldBorder(goal_loc);

        // Goals over 32 blocks away give no path; maybeRecomputePath clamps them first.
        if (start_loc.distance(goal_loc) > MAX_PATH_DISTANCE) {
            return null;
        }

        int sx = start_loc.getBlockX();
        int sy = start_loc.getBlockY();
        int sz = start_loc.getBlockZ();
        int gx = goal_loc.getBlockX();
        int gy = goal_loc.getBlockY();
        int gz = goal_loc.getBlockZ();

        PathNode start_node = new PathNode(sx, sy, sz);
        start_node.g = 0;
        start_node.f = heuristic(sx, sy, sz, gx, gy, gz);

        PriorityQueue<PathNode> open_set =
                new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        // g_scores holds the best known cost per cell; closed_set holds cells already expanded.
        // Both are keyed by encode.
        Map<Long, Double> g_scores = new HashMap<>();
        Set<Long> closed_set = new HashSet<>();

        open_set.add(start_node);
        g_scores.put(encode(sx, sy, sz), 0.0);

        PathNode result = null;
        // Tracks the expanded cell nearest the goal, so a search that runs out of nodes still
        // makes progress.
        PathNode closest = start_node;
        double closest_h = heuristic(sx, sy, sz, gx, gy, gz);

        int expansions = 0;
        while (!open_set.isEmpty() && expansions < MAX_SEARCH_NODES) {
            PathNode current = open_set.poll();
            long current_key = encode(current.x, current.y, current.z);

            // A cell can be queued several times as its cost improves; older copies are skipped
            // here when polled.
            if (closed_set.contains(current_key)) {
                continue;
            }
            closed_set.add(current_key);
            expansions++;

            double h_val = heuristic(current.x, current.y, current.z, gx, gy, gz);
            if (h_val < closest_h) {
                closest_h = h_val;
                closest = current;
            }

            // Any cell within one block of the goal on every axis counts as the goal, so the path
            // may end a block short.
            boolean at_goal = Math.abs(current.x - gx) <= 1
                    && Math.abs(current.y - gy) <= 1
                    && Math.abs(current.z - gz) <= 1;
            if (at_goal) {
                result = current;
                break;
            }

            for (int[] dir : HORIZONTAL_OFFSETS) {
                int dx = dir[0];
                int dz = dir[1];

                for (int dy = -1; dy <= 1; dy++) {
                    int nx = current.x + dx;
                    int ny = current.y + dy;
                    int nz = current.z + dz;

                    if (!isWalkable(world, nx, ny, nz)) {
                        continue;
                    }

                    // Diagonal moves must not cut corners
                    if (dx != 0 && dz != 0) {
                        // A diagonal step needs both straight cells at the new height to be
                        // walkable, so paths never cut a corner.
                        if (!isWalkable(world, current.x + dx, ny, current.z)
                                || !isWalkable(world, current.x, ny, current.z + dz)) {
                            continue;
                        }
                    }

                    long neighbor_key = encode(nx, ny, nz);
                    if (closed_set.contains(neighbor_key)) {
                        continue;
                    }

                    // A diagonal step up costs 1.4142 + 0.6 = 2.0142; a straight step down costs
                    // 1.2.
                    double cost = (dx != 0 && dz != 0) ? 1.4142 : 1.0;
                    if (dy > 0) {
                        cost += 0.6;
                    } else if (dy < 0) {
                        cost += 0.2;
                    }
                    cost += terrainPenalty(world, nx, ny, nz);

                    double tentative_g = current.g + cost;
                    Double known_g = g_scores.get(neighbor_key);
                    // A route that is no cheaper than one already found is dropped.
                    if (known_g != null && tentative_g >= known_g) {
                        continue;
                    }

                    PathNode neighbor = new PathNode(nx, ny, nz);
                    neighbor.g = tentative_g;
                    neighbor.f = tentative_g + heuristic(nx, ny, nz, gx, gy, gz);
                    neighbor.parent = current;
                    g_scores.put(neighbor_key, tentative_g);
                    open_set.add(neighbor);
                }
            }

            // Jumps over a one-block gap onto ground at the same height
            for (int[] jump : JUMP_OFFSETS) {
                int mid_dx = jump[0] / 2;
                int mid_dz = jump[1] / 2;
                int mid_x = current.x + mid_dx;
                int mid_z = current.z + mid_dz;
                int nx = current.x + jump[0];
                int nz = current.z + jump[1];

                // A jump needs a middle cell that can't be stood on, with walkable or empty space
                // at head height, and a walkable landing two blocks away at the same height.
                if (isWalkable(world, mid_x, current.y, mid_z)
                        || !(isWalkable(world, mid_x, current.y + 1, mid_z)
                        || world.getBlockAt(mid_x, current.y + 1, mid_z).isEmpty())
                        || !isWalkable(world, nx, current.y, nz)) {
                    continue;
                }

                long neighbor_key = encode(nx, current.y, nz);
                if (closed_set.contains(neighbor_key)) {
                    continue;
                }

                double tentative_g =
                        current.g + JUMP_MOVE_COST + terrainPenalty(world, nx, current.y, nz);
                Double known_g = g_scores.get(neighbor_key);
                if (known_g != null && tentative_g >= known_g) {
                    continue;
                }

                PathNode neighbor = new PathNode(nx, current.y, nz);
                neighbor.g = tentative_g;
                neighbor.f = tentative_g + heuristic(nx, current.y, nz, gx, gy, gz);
                neighbor.parent = current;
                g_scores.put(neighbor_key, tentative_g);
                open_set.add(neighbor);
            }

            // Drops of two or three blocks where no ordinary step is possible
            for (int[] dir : CARDINAL_OFFSETS) {
                int dx = dir[0];
                int dz = dir[1];
                int nx = current.x + dx;
                int nz = current.z + dz;

                // Drops are tried only where no ordinary step, level, up or down, exists in that
                // direction.
                if (isWalkable(world, nx, current.y, nz)
                        || isWalkable(world, nx, current.y - 1, nz)
                        || isWalkable(world, nx, current.y + 1, nz)) {
                    continue;
                }

                for (int drop = 2; drop <= MAX_FALL_DISTANCE; drop++) {
                    int ny = current.y - drop;

                    boolean blocked = false;
                    // Every block from feet height down to the landing must be non-solid, or no
                    // deeper drop is tried.
                    for (int check_y = current.y; check_y > ny; check_y--) {
                        if (world.getBlockAt(nx, check_y, nz).getType().isSolid()) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) {
                        break;
                    }

                    if (isWalkable(world, nx, ny, nz)) {
                        long neighbor_key = encode(nx, ny, nz);
                        if (closed_set.contains(neighbor_key)) {
                            break;
                        }

                        double tentative_g =
                                current.g + 1.0 + (DROP_MOVE_COST_PER_BLOCK * drop)
                                        + terrainPenalty(world, nx, ny, nz);
                        Double known_g = g_scores.get(neighbor_key);
                        if (known_g != null && tentative_g >= known_g) {
                            break;
                        }

                        PathNode neighbor = new PathNode(nx, ny, nz);
                        neighbor.g = tentative_g;
                        neighbor.f = tentative_g + heuristic(nx, ny, nz, gx, gy, gz);
                        neighbor.parent = current;
                        g_scores.put(neighbor_key, tentative_g);
                        open_set.add(neighbor);
                        // Only the first landing found is used, so a two-block drop is preferred
                        // over a three-block one.
                        break;
                    }
                }
            }
        }

        // A partial path leads to the expanded cell nearest the goal.
        PathNode final_node = (result != null) ? result : closest;
        // When the start itself is nearest, there is no path; moveAlongPath then walks straight.
        if (final_node == start_node) {
            return null;
        }

        List<Location> path = new ArrayList<>();
        PathNode node = final_node;
        while (node != null) {
            // Points are placed at block centres at foot height.
            path.add(new Location(world, node.x + 0.5, node.y, node.z + 0.5));
            node = node.parent;
        }
        Collections.reverse(path);
        if (!path.isEmpty()) {
            // The start cell is dropped, so the path begins at the first step.
            path.remove(0);
        }

        return smoothPath(world, start_loc, path);
    }

    /**
     * Replaces runs of points with the farthest point reachable in a clear line from the last kept
     * one. If the last point is clear from the start, the path becomes that single point. Paths of
     * two points or fewer are kept as they are.
     */
    private List<Location> smoothPath(World world, Location start, List<Location> path) {
        if (path.size() <= 2) {
            return path;
        }
        List<Location> smoothed = new ArrayList<>();
        Location anchor = start;
        int i = 0;
        while (i < path.size()) {
            int farthest = i;
            for (int j = path.size() - 1; j > i; j--) {
                if (hasClearLine(world, anchor, path.get(j))) {
                    farthest = j;
                    break;
                }
            }
            smoothed.add(path.get(farthest));
            anchor = path.get(farthest);
            i = farthest + 1;
        }
        return smoothed;
    }

    /**
     * Samples every half block along the line at the lower foot height. A sample fails only when
     * neither that height nor one above is walkable; a height difference over one block is never
     * clear.
     */
    private boolean hasClearLine(World world, Location from, Location to) {
        if (Math.abs(from.getY() - to.getY()) > 1.0) {
            return false;
        }
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.000001) {
            return true;
        }

        int samples = Math.max(1, (int) Math.ceil(distance / 0.5));
        int y = (int) Math.floor(Math.min(from.getY(), to.getY()));

        for (int i = 1; i <= samples; i++) {
            double progress = (double) i / samples;
            int x = (int) Math.floor(from.getX() + dx * progress);
            int z = (int) Math.floor(from.getZ() + dz * progress);
            if (!isWalkable(world, x, y, z) && !isWalkable(world, x, y + 1, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Straight-line distance between block coordinates.
     */
    private double heuristic(int x1, int y1, int z1, int x2, int y2, int z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
    }

    /**
     * Requires loaded chunks, solid ground, a passable or openable body and head block, and no
     * hazard in the ground or body block. Unloaded chunks give false, so the search and probes
     * don't touch them.
     */
    private boolean isWalkable(World world, int x, int y, int z) {
        int cx = x >> 4;
        int cz = z >> 4;
        if (!world.isChunkLoaded(cx, cz)) {
            return false;
        }

        Material ground = world.getBlockAt(x, y - 1, z).getType();
        Material body = world.getBlockAt(x, y, z).getType();
        Material head = world.getBlockAt(x, y + 1, z).getType();

        if (!ground.isSolid()) {
            return false;
        }
        if ((body.isSolid() && !isOpenableDoor(body))
                || (head.isSolid() && !isOpenableDoor(head))) {
            return false;
        }
        if (isHazard(ground) || isHazard(body)) {
            return false;
        }
        return true;
    }

    /**
     * Decided by name: any door, fence gate or trapdoor except the iron door and iron trapdoor,
     * which a hand cannot open.
     */
    private boolean isOpenableDoor(Material material) {
        if (material == Material.IRON_DOOR || material == Material.IRON_TRAPDOOR) {
            return false;
        }
        String name = material.name();
        return name.endsWith("_DOOR") || name.endsWith("_GATE")
                || name.endsWith("_TRAPDOOR");
    }

    /**
     * Opens a closed wooden door, gate or trapdoor and plays the matching sound. For a door it
     * also opens the other half, above or below, so both halves agree.
     */
    private void openDoorIfClosed(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        if (!isOpenableDoor(block.getType())) {
            return;
        }
        BlockData block_data = block.getBlockData();
        if (!(block_data instanceof Openable openable) || openable.isOpen()) {
            return;
        }

        openable.setOpen(true);
        block.setBlockData(block_data);

        if (block_data instanceof Door && block_data instanceof Bisected bisected) {
            Block other_half =
                    (bisected.getHalf() == Bisected.Half.BOTTOM)
                            ? block.getRelative(BlockFace.UP)
                            : block.getRelative(BlockFace.DOWN);
            BlockData other_data = other_half.getBlockData();
            if (other_data instanceof Door other_door && !other_door.isOpen()) {
                other_door.setOpen(true);
                other_half.setBlockData(other_data);
            }
        }

        String name = block.getType().name();
        Sound sound =
                name.endsWith("_GATE")
                        ? Sound.BLOCK_FENCE_GATE_OPEN
                        : name.endsWith("_TRAPDOOR")
                        ? Sound.BLOCK_WOODEN_TRAPDOOR_OPEN
                        : Sound.BLOCK_WOODEN_DOOR_OPEN;
        world.playSound(block.getLocation(), sound, SoundCategory.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Sums the penalties for one cell: water body 4, leaves underfoot 2, closed door 0.5, lava
     * beside it 4. A water cell next to lava costs 8 extra.
     */
    private double terrainPenalty(World world, int x, int y, int z) {
        double penalty = 0.0;
        Material body = world.getBlockAt(x, y, z).getType();
        if (body == Material.WATER) {
            penalty += WATER_STEP_PENALTY;
        }
        if (world.getBlockAt(x, y - 1, z).getType().name().contains("LEAVES")) {
            penalty += LEAVES_UNDERFOOT_PENALTY;
        }
        if (isOpenableDoor(body)
                && world.getBlockAt(x, y, z).getBlockData() instanceof Openable openable
                && !openable.isOpen()) {
            penalty += CLOSED_DOOR_PENALTY;
        }
        for (int[] dir : CARDINAL_OFFSETS) {
            Material neighbor = world.getBlockAt(x + dir[0], y, z + dir[1]).getType();
            Material ground_near = world.getBlockAt(x + dir[0], y - 1, z + dir[1]).getType();
            if (neighbor == Material.LAVA || ground_near == Material.LAVA) {
                penalty += LAVA_ADJACENCY_PENALTY;
                break;
            }
        }
        return penalty;
    }

    /**
     * Blocks that hurt on contact; isWalkable refuses them in the ground or body block, and
     * isHoleAhead treats them as holes.
     */
    private boolean isHazard(Material material) {
        return material == Material.LAVA
                || material == Material.FIRE
                || material == Material.SOUL_FIRE
                || material == Material.MAGMA_BLOCK
                || material == Material.CACTUS
                || material == Material.CAMPFIRE
                || material == Material.SOUL_CAMPFIRE;
    }

    // Packs block coordinates into a single key, offsetting them to non-negative values
    private long encode(int x, int y, int z) {
        // Equal coordinates always give equal keys, which is what g_scores and closed_set need.
        long nx = x + 40000000L;
        long ny = y + 4096L;
        long nz = z + 40000000L;
        return ((nx * 100000L + ny) * 100000000L) + nz;
    }

    /**
     * Suggests subcommands first, then per-subcommand values at position two, network names at
     * position three of waypoint, and finally bot names for the last argument of any
     * bot-targetable subcommand.
     */
    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return SUBCOMMANDS.stream()
                    .filter(subcmd -> subcmd.startsWith(partial))
                    .toList();
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("attack")) {
                String partial = args[1].toLowerCase();
                List<String> options = new ArrayList<>();
                // Suggests @a whenever the typed text is a prefix of it, including an empty
                // prefix.
                if ("@a".startsWith(partial)) {
                    options.add("@a");
                }
                Bukkit.getOnlinePlayers()
                        .stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .forEach(options::add);
                return options;
            }
            if (args[0].equalsIgnoreCase("spawn")) {
                // Fixed suggestions; any whole number is accepted when typed.
                String partial = args[1];
                return List.of("1", "5", "10").stream()
                        .filter(option -> option.startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("roam")) {
                String partial = args[1];
                return List.of("20", "50", "100").stream()
                        .filter(option -> option.startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("waypoint")) {
                String partial = args[1].toLowerCase();
                return WAYPOINT_ACTIONS.stream()
                        .filter(action -> action.startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("patrol")) {
                String partial = args[1].toLowerCase();
                // Shows display names; the match ignores case, as the lookup does.
                return waypointNetworks.values().stream()
                        .map(network -> network.name)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("jump")) {
                String partial = args[1].toLowerCase();
                return List.of("--random").stream()
                        .filter(option -> option.startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("load")) {
                String partial = args[1].toLowerCase();
                return listPresetNames().stream()
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .toList();
            }
            if (args[0].equalsIgnoreCase("formation")) {
                String partial = args[1].toLowerCase();
                return List.of("follow", "stop").stream()
                        .filter(option -> option.startsWith(partial))
                        .toList();
            }
        }
        // Every waypoint action except create takes an existing network name as the third
        // argument.
        if (args.length == 3 && args[0].equalsIgnoreCase("waypoint")) {
            String action = args[1].toLowerCase();
            if (action.equals("delete")
                    || action.equals("addpoint")
                    || action.equals("removepoint")
                    || action.equals("connect")
                    || action.equals("disconnect")
                    || action.equals("rename")
                    || action.equals("list")) {
                String partial = args[2].toLowerCase();
                return waypointNetworks.values().stream()
                        .map(network -> network.name)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .toList();
            }
        }
        // Only reached when no branch above returned. /rpp follow Rac lists every bot whose name
        // starts with rac; /rpp jump r returns --random from its own branch instead.
        if (args.length >= 2 && BOT_TARGETABLE_SUBCOMMANDS.contains(args[0].toLowerCase())) {
            String partial = args[args.length - 1].toLowerCase();
            List<String> names =
                    companions.values().stream()
                            .map(companion -> companion.botName)
                            .filter(name -> name != null
                                    && name.toLowerCase().startsWith(partial))
                            .toList();
            // With no matching bot names, an empty list is returned.
            if (!names.isEmpty()) {
                return names;
            }
        }
        return List.of();
    }
}
