/*
 * Drives bots through their movement modes on the ticking test server and checks where they end
 * up. It covers following around walls, up steps, down drops, through water, over gaps, through
 * doors, past lava and across worlds; spreading apart when idle; roaming within a radius; building
 * waypoint networks and patrolling them; jumping on a timer; grid formation; and turning toward
 * Steve when he looks at them. Helpers move Steve, fill block boxes, measure horizontal distance,
 * count ticks until a bot is within 2 blocks of Steve, and record when a bot leaves the ground.
 */
package com.albemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;
import standin.StandInMannequin;

class MovementTest extends ServerTest {
    void move(double x, double y, double z, float yaw) {
        // Pitch is always 0; the yaw sets which way Steve faces, which matters in the formation
        // and look tests.
        steve.teleport(new Location(steve.getWorld(), x, y, z, yaw, 0));
    }

    /**
     * Horizontal distance only, so a bot at a different height after a step, drop or swim still
     * compares by x and z.
     */
    static double flat(Location a, double x, double z) {
        return Math.hypot(a.getX() - x, a.getZ() - z);
    }

    double gap(Entity bot) {
        Location s = steve.getLocation();
        return flat(bot.getLocation(), s.getX(), s.getZ());
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        // Both corners are inclusive, so fill(5, 64, -3, 5, 66, 3) makes a wall one block thick, 3
        // high and 7 wide.
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    server.world().setType(x, y, z, type);
    }

    void hopsOff() {
        // Flips setting 11, which the method name calls hops, before any path is measured.
        toggle(11);
    }

    /** One bot at the origin follows Steve, who goes to x 10.5 (past what a test builds at x 5). */
    StandInMannequin chase(double y) {
        spawn(1);
        hopsOff();
        run("/rpp follow");
        move(10.5, y, 0.5, 0);
        return bot("RaccoonBot1");
    }

    boolean arrives(Entity bot, int ticks) {
        // Ticking stops as soon as the bot is within 2 blocks, and the result is whether that
        // happened within the budget.
        for (int i = 0; i < ticks && gap(bot) >= 2; i++) server.tick();
        return gap(bot) < 2;
    }

    String mode() {
        // The first bot row of /rpp list, after the header; tests look for its bracketed mode.
        return run("/rpp list").get(1);
    }

    List<Integer> takeOffs(Entity bot, int ticks) {
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            // A take-off is a tick that starts on the ground and ends in the air; entries are loop
            // indexes, so the gaps between them are jump intervals.
            boolean was = bot.isOnGround();
            server.tick();
            if (was && !bot.isOnGround()) at.add(i);
        }
        return at;
    }

    @Test
    void followBotPathsToSteveSprintingThenStopsAndFacesHim() {
        spawn(2);
        StandInMannequin one = bot("RaccoonBot1");
        StandInMannequin two = bot("RaccoonBot2");
        Location oneAt = one.getLocation();
        // Following by name moves only RaccoonBot2, and the other bot must stay put.
        assertEquals(List.of("RaccoonBot2 is now finding its way to you."), run("/rpp follow RaccoonBot2"));
        move(14.5, 64, 0.5, 0);
        server.tick(10);
        // Shared flag 3 is what the messages call sprinting: on while chasing Steve 14 blocks
        // away, off 5 ticks after arriving.
        assertTrue(two.getHandle().getSharedFlag(3), "sprints while chasing");
        assertTrue(arrives(two, 150));
        server.tick(5);
        assertTrue(gap(two) < 2);
        assertFalse(two.getHandle().getSharedFlag(3), "sprint ends once stopped");
        assertTrue(one.getLocation().distance(oneAt) < 0.01, "the other bot stays");
        // Steve now stands 1.5 blocks on the bot's +Z side; the bot stays close and turns to yaw
        // 0, which faces +Z.
        move(two.getLocation().getX(), 64, two.getLocation().getZ() + 1.5, 0);
        server.tick(10);
        assertTrue(gap(two) < 2);
        assertEquals(0, two.getLocation().getYaw(), 1, "faces Steve, who is at +Z");
    }

    @Test
    void followGoesRoundAWall() {
        // The wall lies across the straight line from the origin to x 10.5, so the bot must walk
        // round one end.
        fill(5, 64, -3, 5, 66, 3, Material.STONE);
        assertTrue(arrives(chase(64), 200));
    }

    @Test
    void followClimbsAOneBlockStep() {
        // Stone at y 64 from x 5 onward raises the ground one block, so Steve stands at 65.
        fill(5, 64, -6, 16, 64, 6, Material.STONE);
        assertTrue(arrives(chase(65), 200));
    }

    @Test
    void followDropsDownTwoBlocks() {
        // Clearing y 62 to 63 from x 5 to 16 lowers the ground two blocks, so Steve stands at 62.
        fill(5, 62, -6, 16, 63, 6, Material.AIR);
        assertTrue(arrives(chase(62), 200));
    }

    @Test
    void followSwimsUpAndSlowsInWater() {
        // The water fills x 3 to 14, y 59 to 63, and the bot starts at the bottom. After 20
        // settling ticks, the next 10 must lift it above 59.5 and move it more than 0.5 but at
        // most 10 × 0.3 × 0.628875 ≈ 1.887 along +X.
        fill(3, 59, -6, 14, 63, 6, Material.WATER);
        StandInMannequin bot = chase(64);
        bot.teleport(new Location(server.world(), 4.5, 59, 0.5));
        server.tick(20);
        double x = bot.getLocation().getX();
        server.tick(10);
        assertTrue(bot.getLocation().getY() > 59.5, "rises toward the surface");
        double swum = bot.getLocation().getX() - x;
        assertTrue(swum > 0.5 && swum <= 10 * 0.3 * 0.628875 + 1e-6, "swims at 0.3 pace: " + swum);
    }

    @Test
    void followJumpsAOneBlockGap() {
        // A one-wide trench 3 deep at x 5, running z -30 to 30, is too long to walk round, so the
        // bot must jump it.
        fill(5, 61, -30, 5, 63, 30, Material.AIR);
        assertTrue(arrives(chase(64), 200));
    }

    void room(Material door) {
        // Walls at x 5, x 15, z -5 and z 5, 3 high, enclose Steve at x 10.5; the door at (5,
        // 64..65, 0) replaces part of the wall and is the only way in.
        fill(5, 64, -5, 5, 66, 5, Material.STONE);
        fill(15, 64, -5, 15, 66, 5, Material.STONE);
        fill(5, 64, -5, 15, 66, -5, Material.STONE);
        fill(5, 64, 5, 15, 66, 5, Material.STONE);
        fill(5, 64, 0, 5, 65, 0, door);
    }

    @Test
    void followOpensAWoodenDoor() {
        room(Material.OAK_DOOR);
        assertTrue(arrives(chase(64), 200));
        // The door's lower block must be open after the bot arrives.
        assertTrue(((Openable) server.world().getBlockAt(5, 64, 0).getBlockData()).isOpen());
    }

    @Test
    void followStaysBehindAnIronDoor() {
        room(Material.IRON_DOOR);
        StandInMannequin bot = chase(64);
        // After 60 ticks the bot is still on the x < 5 side of the iron door.
        server.tick(60);
        assertTrue(bot.getLocation().getX() < 5, "stays outside, at x " + bot.getLocation().getX());
    }

    @Test
    void followWalksAroundLavaWithoutSteppingOnIt() {
        // A single lava block on the straight path; on every tick neither the bot's block nor the
        // one beneath it may be lava.
        server.world().setType(5, 64, 0, Material.LAVA);
        StandInMannequin bot = chase(64);
        World world = server.world();
        for (int i = 0; i < 200 && gap(bot) >= 2; i++) {
            server.tick();
            Location at = bot.getLocation();
            assertFalse(world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()).getType() == Material.LAVA
                    || world.getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType() == Material.LAVA);
        }
        assertTrue(gap(bot) < 2);
    }

    @Test
    void followReachesATargetInAnotherWorldByTeleport() {
        spawn(1);
        run("/rpp follow");
        // Steve moves to a new world. Within 3 ticks the bot is in that world and within 2 blocks
        // of him, which walking could not achieve.
        World nether = server.addWorld("nether");
        steve.teleport(new Location(nether, 0.5, 64, 0.5));
        server.tick(3);
        assertSame(nether, bot("RaccoonBot1").getWorld());
        assertTrue(gap(bot("RaccoonBot1")) < 2);
    }

    @Test
    void bunchedIdleBotsDriftApart() {
        // Two single spawns put two bots close together, and Steve then moves 20 blocks off. Forty
        // ticks later they must be at least 0.5 apart.
        run("/rpp spawn 1");
        run("/rpp spawn 1");
        move(20.5, 64, 0.5, 0);
        server.tick(40);
        assertTrue(bot("RaccoonBot1").getLocation().distance(bot("RaccoonBot2").getLocation()) >= 0.5);
    }

    @Test
    void followRunsFasterWhenSteveIsFar() {
        // Compares x progress over 5 ticks while Steve is 40 blocks ahead with progress while he
        // is 9 ahead; the far run must be more than 20% longer.
        spawn(1);
        hopsOff();
        run("/rpp follow");
        StandInMannequin bot = bot("RaccoonBot1");
        move(40.5, 64, 0.5, 0);
        server.tick(10);
        double from = bot.getLocation().getX();
        server.tick(5);
        double far = bot.getLocation().getX() - from;
        move(bot.getLocation().getX() + 9, 64, 0.5, 0);
        server.tick(5);
        from = bot.getLocation().getX();
        server.tick(5);
        double near = bot.getLocation().getX() - from;
        assertTrue(far > near * 1.2, "far " + far + " near " + near);
    }

    @Test
    void roamWalksToPointsWithinTheRadiusOfWhereSteveStood() {
        spawn(6);
        // Non-numbers and radii under 1 are refused, and 500 is clamped to 200.
        assertEquals(List.of("Radius must be a number."), run("/rpp roam x"));
        assertEquals(List.of("Radius must be at least 1."), run("/rpp roam 0.5"));
        assertEquals(List.of("RPP Solos FPP is now roaming within 200 blocks."), run("/rpp roam 500"));
        // With radius 6, Steve then walks to x 30.5. Every bot must stay within 8 of the point
        // (0.5, 0.5) where he stood, 2 blocks of slack, and some bot must move more than a block
        // from its start.
        run("/rpp roam 6");
        List<Mannequin> bots = mannequins();
        List<Location> starts = bots.stream().map(Entity::getLocation).toList();
        move(30.5, 64, 0.5, 0);
        double moved = 0;
        for (int t = 0; t < 300; t++) {
            server.tick();
            for (int i = 0; i < bots.size(); i++) {
                Location at = bots.get(i).getLocation();
                assertTrue(flat(at, 0.5, 0.5) <= 8, "left the radius: " + at);
                moved = Math.max(moved, at.distance(starts.get(i)));
            }
        }
        assertTrue(moved > 1);
    }

    @Test
    void waypointNetworkIsBuiltListedRenamedAndDeleted() {
        // Node #1 is at Steve's block; lists show block coordinates, so a node placed at (5.5,
        // 7.5) lists as (5, 64, 7).
        assertEquals(List.of("Created waypoint network \"loop\" with node #1 at your location."),
                run("/rpp waypoint create loop"));
        move(5.5, 64, 0.5, 0);
        assertEquals(List.of("Added node #2 to \"loop\" at your location."), run("/rpp waypoint addpoint loop"));
        move(5.5, 64, 7.5, 0);
        run("/rpp waypoint addpoint loop");
        // Links go both ways: connect 3 2 shows under both nodes. Disconnect echoes the ids in the
        // order given, and a pair already unlinked is reported as not connected.
        assertEquals(List.of("Connected #1 <-> #2."), run("/rpp waypoint connect loop 1 2"));
        run("/rpp waypoint connect loop 3 2");
        assertEquals(List.of("\"loop\" - 3 node(s):", "  #1 (0, 64, 0) -> [2]", "  #2 (5, 64, 0) -> [1, 3]",
                "  #3 (5, 64, 7) -> [2]"), run("/rpp waypoint list loop"));
        assertEquals(List.of("Disconnected #2 <-> #1."), run("/rpp waypoint disconnect loop 2 1"));
        assertEquals(List.of("Those nodes weren't connected."), run("/rpp waypoint disconnect loop 1 2"));
        // Removing #2 drops its links and keeps the other ids, so the list shows #1 and #3 with no
        // links.
        assertEquals(List.of("Removed node #2 from \"loop\"."), run("/rpp waypoint removepoint loop 2"));
        assertEquals(List.of("Renamed waypoint network to \"ring\"."), run("/rpp waypoint rename loop ring"));
        assertEquals(List.of("\"ring\" - 2 node(s):", "  #1 (0, 64, 0) -> []", "  #3 (5, 64, 7) -> []"),
                run("/rpp waypoint list ring"));
        assertEquals(List.of("Waypoint networks:", "  ring (2 nodes)"), run("/rpp waypoint list"));
        assertEquals(List.of("Deleted waypoint network \"ring\"."), run("/rpp waypoint delete ring"));
        assertEquals(List.of("No waypoint networks yet. Use /rpp waypoint create <name>."), run("/rpp waypoint list"));
    }

    @Test
    void waypointAnswersEveryMissingOrBadArgument() {
        run("/rpp waypoint create loop");
        run("/rpp waypoint create other");
        // Each case expects one reply line, and the empty action trims to "/rpp waypoint". "create
        // LOOP" and "rename loop Other" clash with loop and other, so network names compare
        // ignoring case; linking a node to itself is refused like an unknown id.
        String[][] cases = {
            {"", "Usage: /rpp waypoint <create|delete|addpoint|removepoint|connect|disconnect|list|rename> ..."},
            {"frob", "Unknown waypoint action. Use create, delete, addpoint, removepoint, connect, disconnect, list, or rename."},
            {"create", "Usage: /rpp waypoint create <name>"},
            {"create LOOP", "A waypoint network named \"LOOP\" already exists."},
            {"addpoint", "Missing waypoint network name."},
            {"delete nope", "No waypoint network named \"nope\"."},
            {"list nope", "No waypoint network named \"nope\"."},
            {"removepoint loop", "Missing node id."},
            {"removepoint loop x", "Node id must be a whole number."},
            {"removepoint loop 9", "No node #9 on that network."},
            {"connect loop 1", "Missing node id."},
            {"connect loop 1 9", "Couldn't connect those nodes - check the ids."},
            {"connect loop 1 1", "Couldn't connect those nodes - check the ids."},
            {"disconnect loop 1 x", "Node id must be a whole number."},
            {"disconnect loop 1 9", "Those nodes weren't connected."},
            {"rename loop", "Usage: /rpp waypoint rename <name> <new name>"},
            {"rename loop Other", "A waypoint network named \"Other\" already exists."},
        };
        for (String[] c : cases) {
            assertEquals(List.of(c[1]), run(("/rpp waypoint " + c[0]).trim()), c[0]);
        }
        // Compared as a set because the order of the network list isn't tested.
        assertEquals(Set.of("Waypoint networks:", "  loop (1 nodes)", "  other (1 nodes)"),
                Set.copyOf(run("/rpp waypoint list")));
    }

    /** Nodes at the given x, z points, made by Steve walking there. */
    void network(String name, double... xz) {
        // Reads x, z pairs; the first point creates the network and each later one adds a node.
        for (int i = 0; i < xz.length; i += 2) {
            move(xz[i], 64, xz[i + 1], 0);
            run("/rpp waypoint " + (i == 0 ? "create " : "addpoint ") + name);
        }
    }

    /** Ids of the nodes the bot comes within 1.25 of, in order, repeats collapsed. */
    List<Integer> visits(double[] xz, int ticks) {
        List<Integer> seen = new ArrayList<>();
        Entity bot = bot("RaccoonBot1");
        for (int t = 0; t < ticks; t++) {
            server.tick();
            for (int n = 0; n < xz.length / 2; n++) {
                // Passing within 1.25 blocks counts as a visit; only back-to-back repeats are
                // dropped, so a loop still reads 3, 1, 2, 3, 1.
                if (flat(bot.getLocation(), xz[2 * n], xz[2 * n + 1]) < 1.25
                        && (seen.isEmpty() || seen.get(seen.size() - 1) != n + 1)) seen.add(n + 1);
            }
        }
        return seen;
    }

    @Test
    void patrolStartsAtTheNearestNodeAndTakesTheNextHigherConnection() {
        spawn(1);
        hopsOff();
        assertEquals(List.of("No waypoint network named \"route\"."), run("/rpp patrol route"));
        // The nodes are 1 at (10.5, 0.5), 2 at (7.5, 6.5) and 3 at (4.5, 0.5), all linked in a
        // triangle. The bot near the origin starts at node 3, 4 blocks away. From 3 no link is
        // higher, so it wraps to 1; from 1 the next higher is 2; from 2 it is 3.
        double[] nodes = {10.5, 0.5, 7.5, 6.5, 4.5, 0.5};
        network("route", nodes);
        run("/rpp waypoint connect route 1 2");
        run("/rpp waypoint connect route 2 3");
        run("/rpp waypoint connect route 3 1");
        assertEquals(List.of("RaccoonBot1 is now patrolling \"route\"."), run("/rpp patrol route"));
        List<Integer> seen = visits(nodes, 250);
        assertEquals(List.of(3, 1, 2, 3, 1), seen.subList(0, Math.min(5, seen.size())));
        // Removing the only node of a new network leaves it empty, and patrol refuses an empty
        // network.
        run("/rpp waypoint create empty");
        run("/rpp waypoint removepoint empty 1");
        assertEquals(List.of("\"empty\" has no nodes yet."), run("/rpp patrol empty"));
    }

    @Test
    void randomPatrolPicksAmongConnections() {
        spawn(1);
        hopsOff();
        // Node 1 links to 2 and 3, which aren't linked to each other; a random patrol must reach
        // both within 300 ticks.
        double[] star = {4.5, 0.5, 7.5, 0.5, 4.5, 3.5};
        network("star", star);
        run("/rpp waypoint connect star 1 2");
        run("/rpp waypoint connect star 1 3");
        assertEquals(List.of("RaccoonBot1 is now patrolling \"star\" (random)."), run("/rpp patrol star --random"));
        List<Integer> seen = visits(star, 300);
        assertTrue(seen.contains(2) && seen.contains(3), "visited " + seen);
    }

    @Test
    void renamingOrDeletingTheNetworkEndsThePatrol() {
        spawn(1);
        run("/rpp waypoint create a");
        run("/rpp patrol a");
        server.tick(2);
        assertTrue(mode().contains("[patrolling]"));
        // Renaming or deleting the network being patrolled puts the bot back to idle within 2
        // ticks.
        run("/rpp waypoint rename a b");
        server.tick(2);
        assertTrue(mode().contains("[idle]"));
        run("/rpp patrol b");
        server.tick(2);
        run("/rpp waypoint delete b");
        server.tick(2);
        assertTrue(mode().contains("[idle]"));
    }

    @Test
    void jumpHopsEveryTwentyTicks() {
        spawn(1);
        assertEquals(List.of("RaccoonBot1 is now jumping."), run("/rpp jump"));
        // Over 100 ticks there are exactly 5 take-offs, each 20 ticks after the last.
        List<Integer> at = takeOffs(bot("RaccoonBot1"), 100);
        assertEquals(5, at.size(), "take-offs at " + at);
        for (int i = 1; i < at.size(); i++) assertEquals(20, at.get(i) - at.get(i - 1), "take-offs at " + at);
    }

    @Test
    void randomJumpHopsEveryTwelveToFortyFiveTicks() {
        spawn(1);
        assertEquals(List.of("RaccoonBot1 is now jumping (randomized)."), run("/rpp jump --random"));
        // Random gaps must fall between 12 and 46 ticks, with at least 6 take-offs in 300 ticks
        // and not every gap equal to the first.
        List<Integer> at = takeOffs(bot("RaccoonBot1"), 300);
        boolean varied = false;
        for (int i = 1; i < at.size(); i++) {
            int wait = at.get(i) - at.get(i - 1);
            assertTrue(wait >= 12 && wait <= 46, "take-offs at " + at);
            varied |= wait != at.get(1) - at.get(0);
        }
        assertTrue(at.size() >= 6 && varied, "take-offs at " + at);
    }

    /**
     * Steve stands at (0.5, 0.5) facing the given yaw. After 80 ticks every grid point must have a
     * bot within 1 block, and every bot must face his yaw within 1 degree.
     */
    void formsUp(float yaw, double[] xs, double[] zs) {
        move(0.5, 64, 0.5, yaw);
        server.tick(80);
        for (double x : xs) {
            for (double z : zs) {
                assertTrue(mannequins().stream().anyMatch(m -> flat(m.getLocation(), x, z) < 1),
                        "yaw " + yaw + ": a bot at " + x + ", " + z);
            }
        }
        for (Mannequin m : mannequins()) assertEquals(yaw, m.getLocation().getYaw(), 1);
    }

    @Test
    void formationTakesGridSlotsBehindSteveAndFacesHisWay() {
        spawn(4);
        // An unknown formation action gets the usage line.
        assertEquals(List.of("Usage: /rpp formation <follow|stop> [<BotName>]  (beta)"), run("/rpp formation dance"));
        run("/rpp formation follow");
        // Slots 3 and 5.25 behind him (on the + or - side of the axis he faces along), 1.125 to each side.
        double[] plus = {3.5, 5.75};
        double[] minus = {-2.5, -4.75};
        double[] sides = {-0.625, 1.625};
        // Yaw 90 faces -X, so behind Steve is +X; yaw 0 faces +Z, so behind is -Z; -90 and -180
        // mirror these. The side offsets 0.5 ± 1.125 give -0.625 and 1.625.
        formsUp(90, plus, sides);
        formsUp(0, sides, minus);
        formsUp(-90, minus, sides);
        formsUp(-180, sides, plus);
        assertEquals(List.of("RPP Solos FPP broke formation."), run("/rpp formation stop"));
        assertTrue(mode().contains("[idle]"));
    }

    @Test
    void idleBotTurnsToSteveOnlyWhenHeLooksAtItFromWithinTwelveBlocks() {
        spawn(1);
        // Steve moves between spawns, so the bots stand at (0.5, 0.5), (0.5, 8.5) and (-6.5, 0.5).
        // At (8.5, 0.5) facing yaw 90 (-X), he looks along z 0.5: RaccoonBot1, 8 blocks away,
        // turns to -90 to face him. RaccoonBot3 is on that line but 15 blocks away, and
        // RaccoonBot2 is off it, so both keep yaw 0.
        move(0.5, 64, 8.5, 0);
        spawn(1);
        move(-6.5, 64, 0.5, 0);
        spawn(1);
        move(8.5, 64, 0.5, 90);
        server.tick(20);
        assertEquals(-90, bot("RaccoonBot1").getLocation().getYaw(), 1, "looked at: turns to +X");
        assertEquals(0, bot("RaccoonBot2").getLocation().getYaw(), "not looked at");
        assertEquals(0, bot("RaccoonBot3").getLocation().getYaw(), "looked at from 15 blocks");
    }
}
