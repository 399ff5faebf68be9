package com.albemex.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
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
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Pathfinding helpers for moving companions; tab completion suggests subcommands, players,
 * waypoint networks and bot names.
 */
public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    private static final List<String> SUBCOMMANDS = List.of(
            "spawn", "follow", "stop", "sneak", "stand", "remove",
            "attack", "roam", "settings", "waypoint", "patrol", "rename", "list", "jump", "save", "load", "formation");

    /**
     * Subcommands whose later arguments complete to bot names, unless an earlier branch in
     * onTabComplete already returned for that position.
     */
    private static final Set<String> BOT_TARGETABLE_SUBCOMMANDS = Set.of(
            "follow", "stop", "sneak", "stand", "remove", "attack", "roam", "patrol", "jump", "formation");

    private static final List<String> WAYPOINT_ACTIONS = List.of(
            "create", "delete", "addpoint", "removepoint", "connect", "disconnect", "list", "rename");

    private static final int[][] CARDINAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] HORIZONTAL_OFFSETS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Two-block steps; halving each entry gives the gap block in between, so {2, 0} has its middle
     * at {1, 0}.
     */
    private static final int[][] JUMP_OFFSETS = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};

    private final Map<UUID, Companion> companions = new HashMap<>();
    private final Map<String, WaypointNetwork> waypointNetworks = new HashMap<>();

    /**
     * Keeps a target 1.5 blocks inside the border, but never with a half-width under 2. For a
     * border of size 100 the half-width is 48.5, so x stays within centre ± 48.5. Y is never
     * changed, and the same object comes back when nothing moves.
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
     * A* over block cells from start to goal. Returns null for different or null worlds, a clamped
     * goal more than 32 blocks away, or no progress at all. When the goal is not reached within
     * 3000 expansions, it returns a partial path to the explored cell nearest the goal.
     */
    private List<Location> findPath(Location start_loc, Location goal_loc) {
        World world = start_loc.getWorld();
        if (world == null || !world.equals(goal_loc.getWorld())) {
            return null;
        }

        // The 32-block limit is tested against the clamped goal, so a goal beyond the border may
        // still pass.
        goal_loc = clampToWorldBorder(goal_loc);

        if (start_loc.distance(goal_loc) > 32.0) {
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
        Map<Long, Double> g_scores = new HashMap<>();
        Set<Long> closed_set = new HashSet<>();

        open_set.add(start_node);
        g_scores.put(encode(sx, sy, sz), 0.0);

        PathNode result = null;
        PathNode closest = start_node;
        double closest_h = heuristic(sx, sy, sz, gx, gy, gz);

        int expansions = 0;
        // Only cells actually closed count toward the 3000 cap; stale queue entries skipped below
        // do not.
        while (!open_set.isEmpty() && expansions < 3000) {
            PathNode current = open_set.poll();
            long current_key = encode(current.x, current.y, current.z);

            // The queue may hold the same cell several times with older, higher costs; only the
            // first pop of a cell is expanded.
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

            // Any cell within one block of the goal on every axis counts as arrival, so the path
            // can end next to an unreachable goal block.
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

                // Each horizontal step may also climb or descend one block.
                for (int dy = -1; dy <= 1; dy++) {
                    int nx = current.x + dx;
                    int ny = current.y + dy;
                    int nz = current.z + dz;

                    if (!isWalkable(world, nx, ny, nz)) {
                        continue;
                    }

                    // Diagonal moves must not cut corners
                    if (dx != 0 && dz != 0) {
                        if (!isWalkable(world, current.x + dx, ny, current.z)
                                || !isWalkable(world, current.x, ny, current.z + dz)) {
                            continue;
                        }
                    }

                    long neighbor_key = encode(nx, ny, nz);
                    if (closed_set.contains(neighbor_key)) {
                        continue;
                    }

                    // A diagonal step up onto a water cell costs 1.4142 + 0.6 + 4.0 = 6.0142.
                    double cost = (dx != 0 && dz != 0) ? 1.4142 : 1.0;
                    if (dy > 0) {
                        cost += 0.6;
                    } else if (dy < 0) {
                        cost += 0.2;
                    }
                    cost += terrainPenalty(world, nx, ny, nz);

                    double tentative_g = current.g + cost;
                    Double known_g = g_scores.get(neighbor_key);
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

                // A jump needs a gap in the middle (not standable), an open or standable cell
                // above the gap, and standable ground two blocks away at the same height.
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
                        current.g + 1.8 + terrainPenalty(world, nx, current.y, nz);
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

                // Drops are only tried in a direction with no ordinary step at the same level or
                // one block up or down.
                if (isWalkable(world, nx, current.y, nz)
                        || isWalkable(world, nx, current.y - 1, nz)
                        || isWalkable(world, nx, current.y + 1, nz)) {
                    continue;
                }

                for (int drop = 2; drop <= 3; drop++) {
                    int ny = current.y - drop;

                    boolean blocked = false;
                    // The whole column from the current height down to just above the landing must
                    // be free of solid blocks.
                    for (int check_y = current.y; check_y > ny; check_y--) {
                        if (world.getBlockAt(nx, check_y, nz).getType().isSolid()) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) {
                        break;
                    }

                    // The first standable depth is taken; a deeper landing is never considered
                    // once a shallower one exists.
                    if (isWalkable(world, nx, ny, nz)) {
                        long neighbor_key = encode(nx, ny, nz);
                        if (closed_set.contains(neighbor_key)) {
                            break;
                        }

                        // A two-block drop costs 1.3 and a three-block drop 1.45, before terrain
                        // penalties.
                        double tentative_g =
                                current.g + 1.0 + (0.15 * drop)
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
                        break;
                    }
                }
            }
        }

        PathNode final_node = (result != null) ? result : closest;
        // Nothing was gained over standing still, so no path is returned.
        if (final_node == start_node) {
            return null;
        }

        List<Location> path = new ArrayList<>();
        PathNode node = final_node;
        while (node != null) {
            // Waypoints sit at block centres, with y at the feet level of the cell.
            path.add(new Location(world, node.x + 0.5, node.y, node.z + 0.5));
            node = node.parent;
        }
        Collections.reverse(path);
        if (!path.isEmpty()) {
            // The first entry is the start cell itself, which the walker already occupies.
            path.remove(0);
        }

        return smoothPath(world, start_loc, path);
    }

    /**
     * Greedily skips to the farthest later point reachable in a straight line from the current
     * anchor, starting with the walker's exact position. When no later point is visible, the next
     * point is kept, so the last point always survives. Lists of two or fewer are returned
     * unchanged.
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
     * Walks the straight segment in half-block samples; a 3.2-block span gives 7 samples. Every
     * sample must be standable at the lower of the two heights or one block above it. A height
     * difference over one block is always rejected.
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

        // Sampling starts one step out, so the origin cell is not checked.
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
     * Straight-line distance between cell corners, used as the A* estimate.
     */
    private double heuristic(int x1, int y1, int z1, int x2, int y2, int z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
    }

    /**
     * A cell is standable when the block below is solid and the body and head blocks are passable
     * or hand-openable doors. Neither the ground nor the body block may be a hazard.
     */
    private boolean isWalkable(World world, int x, int y, int z) {
        int cx = x >> 4;
        int cz = z >> 4;
        // Unloaded chunks count as blocked, so the search never reads blocks from them.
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
     * Matched by name suffix, so any door, gate or trapdoor type qualifies. Iron doors and
     * trapdoors are excluded, so the pathfinder treats them as walls.
     */
    private boolean isOpenableDoor(Material material) {
        if (material == Material.IRON_DOOR || material == Material.IRON_TRAPDOOR) {
            return false;
        }
        String name = material.name();
        return name.endsWith("_DOOR") || name.endsWith("_GATE")
                || name.endsWith("_TRAPDOOR");
    }

    private void openDoorIfClosed(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        if (!isOpenableDoor(block.getType())) {
            return;
        }
        // The returned BlockData has to be written back with setBlockData for the change to reach
        // the world.
        BlockData block_data = block.getBlockData();
        if (!(block_data instanceof Openable openable) || openable.isOpen()) {
            return;
        }

        openable.setOpen(true);
        block.setBlockData(block_data);

        // Doors span two blocks, and opening one half leaves the other closed unless it is set
        // too.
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
        // Anything that is not a gate or trapdoor gets the wooden door sound.
        Sound sound =
                name.endsWith("_GATE")
                        ? Sound.BLOCK_FENCE_GATE_OPEN
                        : name.endsWith("_TRAPDOOR")
                        ? Sound.BLOCK_WOODEN_TRAPDOOR_OPEN
                        : Sound.BLOCK_WOODEN_DOOR_OPEN;
        world.playSound(block.getLocation(), sound, SoundCategory.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Extra step cost for a cell: water +4, leaves underfoot +2, a closed door +0.5, and +4 once
     * if lava touches any side at body or ground level. The maximum is 10.5.
     */
    private double terrainPenalty(World world, int x, int y, int z) {
        double penalty = 0.0;
        Material body = world.getBlockAt(x, y, z).getType();
        if (body == Material.WATER) {
            penalty += 4.0;
        }
        if (world.getBlockAt(x, y - 1, z).getType().name().contains("LEAVES")) {
            penalty += 2.0;
        }
        if (isOpenableDoor(body)
                && world.getBlockAt(x, y, z).getBlockData() instanceof Openable openable
                && !openable.isOpen()) {
            penalty += 0.5;
        }
        for (int[] dir : CARDINAL_OFFSETS) {
            Material neighbor = world.getBlockAt(x + dir[0], y, z + dir[1]).getType();
            Material ground_near = world.getBlockAt(x + dir[0], y - 1, z + dir[1]).getType();
            // Only the first lava neighbour counts, so several lava sides still add 4.
            if (neighbor == Material.LAVA || ground_near == Material.LAVA) {
                penalty += 4.0;
                break;
            }
        }
        return penalty;
    }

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
        long nx = x + 40000000L;
        long ny = y + 4096L;
        long nz = z + 40000000L;
        return ((nx * 100000L + ny) * 100000000L) + nz;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String label, String[] args) {
        // The first argument completes to subcommand names.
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
                // The "@a" selector is offered alongside online player names.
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
                // Numeric suggestions are compared without lowercasing, since they are digits
                // only.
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
        // Every waypoint action except create takes an existing network name as its third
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
        // Any later argument of a bot-targetable subcommand completes to bot names; companions
        // without a name are skipped.
        if (args.length >= 2 && BOT_TARGETABLE_SUBCOMMANDS.contains(args[0].toLowerCase())) {
            String partial = args[args.length - 1].toLowerCase();
            List<String> names =
                    companions.values().stream()
                            .map(companion -> companion.botName)
                            .filter(name -> name != null
                                    && name.toLowerCase().startsWith(partial))
                            .toList();
            if (!names.isEmpty()) {
                return names;
            }
        }
        // An empty list, rather than null, keeps Bukkit from falling back to player-name
        // completion.
        return List.of();
    }

    /**
     * One search entry: g is the cost from the start, f is g plus the estimate to the goal, and
     * parent links back for path rebuilding. A new node is made for every improvement, so one cell
     * may have several nodes.
     */
    private static final class PathNode {
        final int x;
        final int y;
        final int z;
        double g;
        double f;
        PathNode parent;

        PathNode(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
