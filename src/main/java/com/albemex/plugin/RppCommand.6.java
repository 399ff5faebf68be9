package com.albemex.plugin;
import com.albemex.plugin.fakejoin.FakeJoinManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    private final Plugin plugin;
    private final FakeJoinManager fakeJoinManager;

    // ── Mannequin identity ────────────────────────────────────────────────────

    private static String MANNEQUIN_LABEL = "RPP Solos FPP";
    private boolean autoPearlEnabled    = true;
    private boolean autoPickupEnabled   = true;

    // ── Per-entity state ──────────────────────────────────────────────────────

    private final Map<UUID, Companion> companions = new HashMap<>();

    // ── Global ticker ─────────────────────────────────────────────────────────

    private boolean tickerStarted = false;
    private long    tickCounter   = 0L;

    private List<Companion> resolveTargets(String[] args) {
        // The first argument that matches a bot name, ignoring case, selects that single bot; with
        // no match, every bot is targeted. The list is a copy, so callers may modify it.
        for (String arg : args) {
            for (Companion c : companions.values()) {
                if (c.botName != null && c.botName.equalsIgnoreCase(arg)) {
                    return new ArrayList<>(List.of(c));
                }
            }
        }
        return new ArrayList<>(companions.values());
    }

    private String describeTargets(List<Companion> targets) {
        if (targets.size() == 1) {
            Companion only = targets.get(0);
            return only.botName != null ? only.botName : MANNEQUIN_LABEL;
        }
        // Naming the whole group uses the label; an empty list with no bots also lands here.
        if (targets.size() == companions.size()) return MANNEQUIN_LABEL;
        return targets.size() + " bots";
    }

    private void purgeDeadCompanions() {
        // Removed bots are also passed to the fake-join leave.
        companions.values().removeIf(c -> {
            boolean gone = c.entity.isDead() || !c.entity.isValid();
            if (gone) fakeJoinManager.leave(c.entity.getUniqueId());
            return gone;
        });
    }

    private void ensureTicker() {
        // Idempotent: only the first call schedules the repeating task, which then runs every tick
        // after a one-tick delay.
        if (tickerStarted) return;
        tickerStarted = true;
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> tick(), 1, 1);
    }

    private void tick() {
        tickCounter++;

        // Saves every 6000 ticks, before the empty check, so saving continues when no bots exist.
        if (tickCounter % 6000 == 0) {
            saveAllAsync();
        }

        if (companions.isEmpty()) return;

        // Ranks are computed once per tick, before any bot moves, so every member sees the same
        // ordering and size. Members with no formationIndex sort last. An IdentityHashMap keys by
        // instance, so equal Companions cannot collide.
        Map<Companion, Integer> formationRank = Collections.emptyMap();
        int formationSize = 0;
        List<Companion> formationMembers = new ArrayList<>();
        for (Companion c : companions.values()) {
            if (!c.formation || c.entity.isDead() || !c.entity.isValid()) continue;
            formationMembers.add(c);
        }
        if (!formationMembers.isEmpty()) {
            formationMembers.sort(Comparator.comparingInt(m -> m.formationIndex != null ? m.formationIndex : Integer.MAX_VALUE));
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
            if (c.entity.isDead() || !c.entity.isValid()) {
                iterator.remove();
                continue;
            }

            // A bot still in knockback does nothing this tick, including pearl escape, eating and
            // pickup.
            if (tickCounter < c.knockbackUntilTick) {
                continue;
            }

            try {
                // A pearl escape uses up the bot's whole tick.
                if (autoPearlEnabled && tryPearlEscape(c)) continue;
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Pearl-escape error: " + e.getMessage());
            }

            try {
                tickHunger(c);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Auto-eat error: " + e.getMessage());
            }

            try {
                if (autoPickupEnabled) tickPickup(c);
            } catch (Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Auto-pickup error: " + e.getMessage());
            }

            // While eating, horizontal movement stops but the current vertical velocity is kept,
            // so the bot still falls.
            if (tickCounter < c.eatingUntilTick) {
                Vector v = c.entity.getVelocity();
                stopMovement(c, c.entity, v.getY());
                applyLookAtTracking(c);
                continue;
            }

            // Mode precedence is roam, patrol, jump, formation, then follow or attack. Only the
            // first active mode runs, and an exception in it clears the bot's mode instead of
            // killing the ticker.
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

            if (!c.following && !c.attacking) {
                applyLookAtTracking(c);
                continue;
            }

            if (c.moveTargetId == null) continue;

            Entity targetEntity = Bukkit.getEntity(c.moveTargetId);
            if (!(targetEntity instanceof LivingEntity target) || target.isDead() || !target.isValid()) continue;

            try {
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

        // Separation runs every other tick, after all bots have moved.
        if (companions.size() > 1 && (tickCounter & 1L) == 0L) {
            applyBotSeparation();
        }
    }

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
                // Bots more than 1.5 blocks apart vertically are not pushed.
                if (Math.abs(la.getY() - lb.getY()) > 1.5) continue;
                double dx = la.getX() - lb.getX();
                double dz = la.getZ() - lb.getZ();
                double distSq = dx * dx + dz * dz;
                // Bots closer than 0.7 blocks push each other apart
                if (distSq >= 0.7 * 0.7) continue;
                double dist = Math.sqrt(distSq);
                // Bots on the same spot have no direction between them, so a random unit direction
                // is used.
                if (dist < 1.0e-4) {
                    double angle = ThreadLocalRandom.current().nextDouble(0, 2 * Math.PI);
                    dx = Math.cos(angle); dz = Math.sin(angle); dist = 1.0;
                }
                // Overlap runs from 0 when 0.7 apart to 1 when touching; 0.35 apart gives 0.5.
                // Pushes from all close neighbours add up before the 0.06 scale is applied.
                double overlap = (0.7 - dist) / 0.7;
                pushX += (dx / dist) * overlap;
                pushZ += (dz / dist) * overlap;
            }
            if (pushX != 0.0 || pushZ != 0.0) {
                Vector current = a.entity.getVelocity();
                a.entity.setVelocity(current.add(new Vector(pushX * 0.06, 0.0, pushZ * 0.06)));
            }
        }
    }

    private void maybeRecomputePath(Companion c, Location goal) {
        Location start = c.entity.getLocation();
        boolean needsRecompute = c.currentPath == null
            || c.pathIndex >= c.currentPath.size()
            || c.lastPathGoal == null
            || !c.lastPathGoal.getWorld().equals(goal.getWorld())
            || c.lastPathGoal.distance(goal) > 8.0
            || (tickCounter - c.lastPathComputeTick) >= (40 + (Math.floorMod(c.entity.getEntityId(), 20L)));

        if (!needsRecompute) return;

        c.lastPathComputeTick = tickCounter;
        c.lastPathGoal = goal.clone();
        c.currentPath = findPath(start, clampGoalToPathRange(start, goal));
        c.pathIndex = 0;
    }

    private Location clampGoalToPathRange(Location start, Location goal) {
        double distance = start.distance(goal);
        if (distance <= 32.0 || distance < 1.0e-6) return goal;

        // Plan toward a point at most 32 blocks away along the flat line to the goal; a goal 100
        // blocks away gives t = 0.32. Y comes from a ground search within 20 blocks of the start
        // height, or keeps the start Y if none is found.
        double t = 32.0 / distance;
        double x = start.getX() + (goal.getX() - start.getX()) * t;
        double z = start.getZ() + (goal.getZ() - start.getZ()) * t;
        World world = start.getWorld();
        Integer groundY = findGroundY(world, (int) Math.floor(x), (int) Math.floor(z), start.getBlockY());
        double y = groundY != null ? groundY : start.getY();
        return new Location(world, x, y, z);
    }

    private void tickFollow(Companion c, LivingEntity target) {
        Mannequin mannequin = c.entity;
        Location current    = mannequin.getLocation();
        Location targetLoc  = target.getLocation();
        // A target in another world is reached by teleport, not pathing.
        if (current.getWorld() == null || !current.getWorld().equals(targetLoc.getWorld())) {
            mannequin.teleport(targetLoc);
            return;
        }
        // Nothing moves while either chunk is unloaded, so no chunk is loaded for it.
        if (!current.getChunk().isLoaded() || !targetLoc.getChunk().isLoaded()) return;

        double distanceToTarget = flatDistance(current, targetLoc);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        // Within 2 flat blocks the bot stops and only turns to face the target.
        if (distanceToTarget < 2.0) {
            stopMovement(c, mannequin, verticalVelocity);
            faceTarget(mannequin, current, targetLoc);
            return;
        }

        moveAlongPath(c, mannequin, current, targetLoc, verticalVelocity);
    }

    private void tickFormationFollow(Companion c, Integer rank, int totalSize) {
        Mannequin mannequin = c.entity;
        // Null rank means the bot was not counted as a formation member this tick.
        if (rank == null || totalSize <= 0) return;

        Entity targetEntity = Bukkit.getEntity(c.moveTargetId);
        // A formation anchor must be a live Player; otherwise the bot stops in place.
        if (!(targetEntity instanceof Player anchor) || anchor.isDead() || !anchor.isValid()) {
            stopMovement(c, mannequin, resolveVerticalVelocity(mannequin));
            return;
        }

        Location current = mannequin.getLocation();
        Location anchorLoc = anchor.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(anchorLoc.getWorld())) {
            mannequin.teleport(anchorLoc);
            return;
        }
        if (!current.getChunk().isLoaded() || !anchorLoc.getChunk().isLoaded()) return;

        Location slot = computeFormationSlot(anchor, rank, totalSize);
        if (slot == null) return;

        double distanceToSlot  = flatDistance(current, slot);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        // Once in its slot, the bot turns toward the anchor's yaw, up to the 38 step per tick,
        // with pitch 0.
        if (distanceToSlot < 1.0) {
            stopMovement(c, mannequin, verticalVelocity);
            float newYaw = turnToward(current.getYaw(), anchorLoc.getYaw(), 38.0f);
            mannequin.setRotation(newYaw, 0.0f);
            return;
        }

        maybeRecomputePath(c, slot);
        moveAlongPath(c, mannequin, current, slot, verticalVelocity);
    }

    private Location computeFormationSlot(Player anchor, int rank, int totalSize) {
        // Slots form a square grid behind the anchor. 5 members give side 3, so rank 4 is row 1,
        // col 1: lateral offset 0 and depth 3 + 2.25 = 5.25 blocks. Rank 0 sits at col 0, 2.25
        // blocks to one side of centre.
        int side = (int) Math.ceil(Math.sqrt(totalSize));
        int row  = rank / side;
        int col  = rank % side;

        double lateral = (col - ((side - 1) / 2.0)) * 2.25;
        double depth   = 3.0 + (row * 2.25);

        Location anchorLoc = anchor.getLocation();
        double yawRad = Math.toRadians(anchorLoc.getYaw());
        // Forward vector for a Minecraft yaw, where yaw 0 faces +Z; the second vector is
        // perpendicular to it in the horizontal plane.
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double rightX   = Math.cos(yawRad);
        double rightZ   = Math.sin(yawRad);

        double x = anchorLoc.getX() - (forwardX * depth) + (rightX * lateral);
        double z = anchorLoc.getZ() - (forwardZ * depth) + (rightZ * lateral);

        World world = anchorLoc.getWorld();
        Integer groundY = findGroundY(world, (int) Math.floor(x), (int) Math.floor(z), anchorLoc.getBlockY());
        // With no walkable block within 20 blocks of the anchor's height, there is no slot and the
        // bot waits this tick.
        if (groundY == null) return null;
        return new Location(world, x, groundY, z);
    }

    private void tickRoam(Companion c) {
        Mannequin mannequin = c.entity;
        Location current = mannequin.getLocation();
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (current.getWorld() == null || !current.getChunk().isLoaded()) return;

        if (c.roamDestination == null || tickCounter < c.roamPauseUntilTick) {
            stopMovement(c, mannequin, verticalVelocity);
            // Only picks a new destination once the pause has ended; until then the bot stands
            // still.
            if (c.roamDestination == null && tickCounter >= c.roamPauseUntilTick) {
                pickNewRoamDestination(c);
            }
            return;
        }

        if (flatDistance(current, c.roamDestination) < 2.0) {
            stopMovement(c, mannequin, verticalVelocity);
            c.roamDestination = null;
            c.resetPath();
            c.roamPauseUntilTick = tickCounter + randomRoamPauseTicks();
            return;
        }

        maybeRecomputePath(c, c.roamDestination);
        moveAlongPath(c, mannequin, current, c.roamDestination, verticalVelocity);
    }

    private void pickNewRoamDestination(Companion c) {
        Location center = c.roamCenter;
        World world = center.getWorld();
        if (world == null) {
            c.roamPauseUntilTick = tickCounter + 40;
            return;
        }

        // Up to 10 random points within roamRadius of the centre. If all fail, retry after 20
        // ticks; with no world, retry after 40.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle        = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double dist         = ThreadLocalRandom.current().nextDouble(0, c.roamRadius);
            int bx  = (int) Math.floor(center.getX() + Math.cos(angle) * dist);
            int bz  = (int) Math.floor(center.getZ() + Math.sin(angle) * dist);
            Integer groundY = findGroundY(world, bx, bz, center.getBlockY());
            if (groundY != null) {
                // Destination is the centre of the block.
                c.roamDestination = new Location(world, bx + 0.5, groundY, bz + 0.5);
                c.resetPath();
                return;
            }
        }
        c.roamPauseUntilTick = tickCounter + 20;
    }

    private Integer findGroundY(World world, int x, int z, int hintY) {
        int minY = Math.max(world.getMinHeight(), hintY - 20);
        int maxY = Math.min(world.getMaxHeight() - 1, hintY + 20);
        // Scans top-down, so the highest walkable Y within 20 blocks of the hint wins. Bounds are
        // clamped to the world's height limits, and null means nothing walkable.
        for (int y = maxY; y >= minY; y--) {
            if (isWalkable(world, x, y, z)) return y;
        }
        return null;
    }

    private long randomRoamPauseTicks() {
        // Upper bound is exclusive: 40 to 140 ticks.
        return ThreadLocalRandom.current().nextLong(40, 141);
    }

    private void tickJumping(Companion c) {
        Mannequin mannequin = c.entity;
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (tickCounter >= c.nextJumpTick && mannequin.isOnGround()) {
            mannequin.setVelocity(new Vector(0.0, 0.42, 0.0));
            // Next jump comes 12 to 45 ticks later when random, otherwise every 20 ticks. Jumps
            // happen only on the ground.
            c.nextJumpTick = tickCounter + (c.jumpRandom
                ? ThreadLocalRandom.current().nextLong(12, 46)
                : 20);
            return;
        }

        stopMovement(c, mannequin, verticalVelocity);
    }

    private void tickCombat(Companion c, LivingEntity target) {
        Mannequin mannequin = c.entity;
        Location current    = mannequin.getLocation();
        Location targetLoc  = target.getLocation();
        if (current.getWorld() == null || !current.getWorld().equals(targetLoc.getWorld())) {
            mannequin.teleport(targetLoc);
            return;
        }
        if (!current.getChunk().isLoaded() || !targetLoc.getChunk().isLoaded()) return;

        // Full 3D distance, so a target well above or below also counts as out of reach.
        double distance         = current.distance(targetLoc);
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        if (distance > 3.0) {
            moveAlongPath(c, mannequin, current, targetLoc, verticalVelocity);
            return;
        }

        // Health is read as a fraction of 40, so retreat starts at 10 health or less.
        double hpRatio = mannequin.getHealth() / 40.0;
        boolean needRetreat = hpRatio <= 0.25;

        if (needRetreat) {
            retreatFrom(c, mannequin, current, targetLoc, verticalVelocity);
            faceTarget(mannequin, current, targetLoc);
            return;
        }

        strafeAroundTarget(c, mannequin, current, targetLoc, verticalVelocity);
        faceTarget(mannequin, current, targetLoc);

        maybeAttack(c, mannequin, target);
    }

    private void strafeAroundTarget(Companion c, Mannequin mannequin, Location current, Location targetLoc,
                                    double verticalVelocity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Direction and inward/outward bias are re-rolled every 6 to 26 ticks. A positive bias
        // drifts toward the target and a negative one drifts away.
        if (tickCounter >= c.nextStrafeFlipTick) {
            c.strafeDirection = random.nextBoolean() ? 1 : -1;
            c.strafeRadialBias = random.nextDouble(-0.6, 0.6);
            c.nextStrafeFlipTick = tickCounter + random.nextLong(6, 27);
        }

        double dx = targetLoc.getX() - current.getX();
        double dz = targetLoc.getZ() - current.getZ();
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

        Vector velocity = new Vector(moveX * 0.16, verticalVelocity, moveZ * 0.16);
        // About a 3% chance per grounded tick to jump while strafing.
        if (mannequin.isOnGround() && random.nextDouble() < 0.03) {
            velocity.setY(0.42);
        }
        mannequin.setVelocity(velocity);
    }

    private void retreatFrom(Companion c, Mannequin mannequin, Location current, Location targetLoc,
                             double verticalVelocity) {
        double dx = current.getX() - targetLoc.getX();
        double dz = current.getZ() - targetLoc.getZ();
        double horizontalDist = Math.sqrt((dx * dx) + (dz * dz));
        // A target on the same spot gives no away direction, so +X is used.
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
            c.nextStrafeFlipTick = tickCounter + random.nextLong(6, 27);
        }
        // A 0.35 sideways weave added to the straight retreat.
        double perpX = -awayZ * c.strafeDirection * 0.35;
        double perpZ = awayX * c.strafeDirection * 0.35;

        double moveX = awayX + perpX;
        double moveZ = awayZ + perpZ;
        double moveLen = Math.sqrt((moveX * moveX) + (moveZ * moveZ));
        if (moveLen > 1.0e-4) {
            moveX /= moveLen;
            moveZ /= moveLen;
        }

        mannequin.setVelocity(new Vector(moveX * 0.2, verticalVelocity, moveZ * 0.2));
    }

    private void faceTarget(Mannequin mannequin, Location current, Location targetLoc) {
        // Default last argument of 38, the same value used for formation turning.
        faceTarget(mannequin, current, targetLoc, 38.0f);
    }

}
