package com.albemex.plugin;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * A material's tier is the first entry whose name plus "_" prefixes the material name.
     */
    private static final String[] TOOL_TIERS = {"WOODEN", "GOLDEN", "STONE", "IRON", "DIAMOND", "NETHERITE"};
    private static final Map<String, Double> TIER_DAMAGE_BONUS = Map.of(
            "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 1.0, "IRON", 2.0,
            "DIAMOND", 3.0, "NETHERITE", 4.0);
    /**
     * Axe bonuses differ from the other tools' bonuses, so they have their own table.
     */
    private static final Map<String, Double> AXE_DAMAGE_BONUS = Map.of(
            "WOODEN", 0.0, "GOLDEN", 0.0, "STONE", 2.0, "IRON", 2.0,
            "DIAMOND", 2.0, "NETHERITE", 3.0);

    private boolean randomHopEnabled = true;
    private boolean alwaysSprintEnabled = true;
    private boolean debugPathEnabled = false;
    private long tickCounter = 0;

    /**
     * These are static and volatile because the resolved method is shared by every instance.
     */
    private static volatile Method setSharedFlagMethod;
    private static volatile boolean setSharedFlagResolutionFailed;

    private void faceTarget(Mannequin mannequin, Location current, Location targetLoc, float turnRateDegrees) {
        double dx = targetLoc.getX() - current.getX();
        double dz = targetLoc.getZ() - current.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // The two 1.4 offsets cancel, so dy is simply the difference in Y of the two locations.
        double dy = (targetLoc.getY() + 1.4) - (current.getY() + 1.4);

        // With no horizontal offset the yaw has no meaningful value, so the rotation is left
        // unchanged.
        if (dx == 0 && dz == 0) return;

        Location loc = mannequin.getLocation();

        // In Minecraft yaw, 0 faces +Z and 90 faces -X, hence atan2(-dx, dz).
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float newYaw = turnToward(loc.getYaw(), targetYaw, turnRateDegrees);

        // Negative pitch looks up, so a higher target gives a negative pitch.
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontalDist));
        targetPitch = Math.max(-90, Math.min(90, targetPitch));
        float pitchDelta = targetPitch - loc.getPitch();
        pitchDelta = Math.max(-turnRateDegrees, Math.min(turnRateDegrees, pitchDelta));
        float newPitch = loc.getPitch() + pitchDelta;

        mannequin.setRotation(newYaw, newPitch);
    }

    private Player findWatchingPlayer(Mannequin mannequin) {
        World world = mannequin.getWorld();
        if (world == null) return null;

        Location head = mannequin.getEyeLocation();

        List<Entity> nearby = mannequin.getNearbyEntities(12, 12, 12);
        List<Player> candidates = null;
        double[] angles = null;
        int count = 0;

        for (Entity e : nearby) {
            if (!(e instanceof Player)) continue;
            Player p = (Player) e;
            if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;

            Location eye = p.getEyeLocation();
            // 144 is 12 squared. It trims the cubic nearby-entity box to a sphere of radius 12
            // around the eyes.
            if (eye.distanceSquared(head) > 144) continue;

            Vector toMannequin = head.toVector().subtract(eye.toVector());
            // A zero-length vector would make the angle undefined, so players whose eyes coincide
            // with the head are skipped.
            if (toMannequin.lengthSquared() < 1e-6) continue;

            double angle = Math.toDegrees(eye.getDirection().normalize().angle(toMannequin));
            // Only players whose view direction is within 10 degrees of the mannequin's head count
            // as watching.
            if (angle >= 10) continue;

            if (candidates == null) {
                candidates = new ArrayList<>(4);
                angles = new double[4];
            }
            // The angles array is grown by hand, while the list grows itself. Index i in both
            // always refers to the same player.
            if (count == angles.length) angles = Arrays.copyOf(angles, angles.length * 2);
            candidates.add(p);
            angles[count++] = angle;
        }

        if (candidates == null) return null;

        // This is a partial selection sort. Candidates are tried nearest-angle first, and sorting
        // stops at the first one with line of sight, so fewer line-of-sight checks run.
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

    private void applyLookAtTracking(Companion c) {
        try {
            if (tickCounter >= c.nextWatcherScanTick) {
                c.cachedWatcher = findWatchingPlayer(c.entity);
                // floorMod keeps the offset in 0..3 even for negative ids, so rescans come every 4
                // to 7 ticks. This spreads scans of different mannequins over different ticks.
                long stagger = Math.floorMod((long) c.entity.getEntityId(), 4L);
                c.nextWatcherScanTick = tickCounter + 4L + stagger;
            }

            Player watcher = c.cachedWatcher;
            if (watcher != null && watcher.isValid() && !watcher.isDead()) {
                faceTarget(c.entity, c.entity.getLocation(), watcher.getLocation(), 25.0F);
            }
        } catch (Exception e) {
            Bukkit.getLogger().severe("[RppCommand] Look-at error: " + e.getMessage());
        }
    }

    private void maybeAttack(Companion c, Mannequin mannequin, LivingEntity target) {
        EntityEquipment equipment = mannequin.getEquipment();
        ItemStack weapon = equipment != null ? equipment.getItemInMainHand() : null;
        Material material = weapon == null ? Material.AIR : weapon.getType();
        long cooldown = attackCooldownTicks(material);

        // Long.MIN_VALUE marks "never attacked". Testing it first avoids the overflow that
        // tickCounter minus MIN_VALUE would cause.
        boolean readyToAttack = c.lastAttackTick == Long.MIN_VALUE
                || tickCounter - c.lastAttackTick >= cooldown;
        if (!readyToAttack) return;

        c.lastAttackTick = tickCounter;
        mannequin.swingMainHand();

        // Damage is derived from the item in hand rather than taken from
        // the real attack-damage attribute.
        double damage = weaponDamage(weapon);

        // Critical hit (1.5x) while airborne and falling.
        boolean critical = !mannequin.isOnGround() && mannequin.getVelocity().getY() < 0;
        if (critical) {
            // This multiplies the already computed damage, including the Sharpness bonus.
            damage *= 1.5;
            World world = mannequin.getWorld();
            if (world != null) {
                world.spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 12, 0.3, 0.3, 0.3, 0);
            }
        }

        target.damage(damage, mannequin);
    }

    private double weaponDamage(ItemStack weapon) {
        // An empty hand deals 1.0.
        if (weapon == null || weapon.getType() == Material.AIR) return 1.0;

        Material material = weapon.getType();
        String name = material.name();
        String tier = tierOf(name);

        double damage;
        if (name.endsWith("_SWORD")) {
            // For example, a diamond sword gives 4 + 3 = 7, and a netherite axe gives 7 + 3 = 10.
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
            // For example, Sharpness III adds 0.5 + 1.5 = 2.0.
            damage += 0.5 + 0.5 * sharpness;
        }

        return damage;
    }

    /**
     * Returns the matching tier prefix, or null when the name starts with none of them.
     */
    private String tierOf(String materialName) {
        for (String tier : TOOL_TIERS) {
            if (materialName.startsWith(tier + "_")) return tier;
        }
        return null;
    }

    private long attackCooldownTicks(Material material) {
        // Every weapon uses the same fixed 15-tick cooldown.
        return 15;
    }

    private void moveAlongPath(Companion c, Mannequin mannequin, Location current, Location destination,
                              double verticalVelocity) {
        // Speed decisions are measured against the final destination, while the
        // path only supplies the local steering target.
        double distanceToGoal = flatDistance(current, destination);

        // With no path, the mannequin walks in a straight line to the destination.
        if (c.currentPath == null || c.currentPath.isEmpty()) {
            moveToward(c, mannequin, current, destination, verticalVelocity, distanceToGoal);
            return;
        }

        // An index past the end means the path is finished, so movement stops.
        if (c.pathIndex >= c.currentPath.size()) {
            stopMovement(c, mannequin, verticalVelocity);
            return;
        }

        Location waypoint = c.currentPath.get(c.pathIndex);
        // Within 0.6 blocks a waypoint counts as reached. At most one waypoint is advanced per
        // tick.
        if (flatDistance(current, waypoint) < 0.6) {
            c.pathIndex++;
            if (c.pathIndex >= c.currentPath.size()) {
                stopMovement(c, mannequin, verticalVelocity);
                return;
            }
            waypoint = c.currentPath.get(c.pathIndex);
        }

        if (debugPathEnabled) showPathDebug(c, mannequin);

        // Steer at a point a fixed distance ahead along the path rather than
        // directly at the next waypoint.
        Location steerTarget = lookAheadPoint(c, current);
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
        double remaining = 1.75;
        Location last = null;
        for (int i = c.pathIndex; i < path.size(); i++) {
            Location next = path.get(i);
            double segDist = flatDistance(prev, next);
            // Zero-length segments are skipped so that t below never divides by zero.
            if (segDist < 1e-6) {
                prev = next;
                last = next;
                continue;
            }
            if (segDist >= remaining) {
                // t is the fraction of this segment still needed. For example, with 1.75 remaining
                // and a 3.5-block segment, t is 0.5 (the midpoint).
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

    private void showPathDebug(Companion c, Mannequin mannequin) {
        // Particles are drawn every 5th tick, for the remaining path only.
        if (c.currentPath == null || tickCounter % 5 != 0) return;
        World world = mannequin.getWorld();
        for (int i = c.pathIndex; i < c.currentPath.size(); i++) {
            Location point = c.currentPath.get(i).clone().add(0, 0.1, 0);
            world.spawnParticle(Particle.FLAME, point, 1, 0, 0, 0, 0);
        }
    }

    private void moveToward(Companion c, Mannequin mannequin, Location current, Location destination,
                            double verticalVelocity, double distanceToFinalTarget) {
        double dx = destination.getX() - current.getX();
        double dz = destination.getZ() - current.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Under 0.05 blocks counts as arrived. This also keeps normalize() from running on a
        // near-zero vector.
        if (horizontalDistance < 0.05) {
            stopMovement(c, mannequin, verticalVelocity);
            return;
        }

        // Open closed doors at the mannequin's body/head blocks and at the block it's heading toward.
        tryOpenDoorTowards(mannequin.getWorld(), current, destination);

        Vector direction = new Vector(dx, 0.0, dz).normalize();

        // Don't walk into a hole or hazard ahead.
        if (mannequin.isOnGround()
                && isHoleAhead(mannequin.getWorld(), current, direction)) {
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
        // Keeps 78% of the current horizontal velocity and adds 22% of the desired one. For
        // example, from rest toward a desired 0.6, the first tick gives 0.132. The clamp below
        // only ever slows down, never speeds up.
        Vector horizontalVelocity = currentHorizontal.multiply(0.78).add(desired.multiply(1.0 - 0.78));
        double speed = horizontalVelocity.length();
        if (speed > targetSpeed) {
            horizontalVelocity.multiply(targetSpeed / speed);
        }

        double newVerticalVelocity = verticalVelocity;
        // A step-up is needed when the target is more than half a block higher or a one-block
        // obstacle is ahead. 0.42 is the jump impulse.
        boolean needsStepUp = mannequin.isOnGround()
                && (destination.getY() > current.getY() + 0.5
                    || isObstacleAhead(mannequin.getWorld(), current, direction));
        boolean randomSprintJump = randomHopEnabled
                && !needsStepUp
                && mannequin.isOnGround()
                && ThreadLocalRandom.current().nextDouble() < 0.015;

        if (needsStepUp || randomSprintJump) {
            newVerticalVelocity = 0.42;
        }

        mannequin.setVelocity(new Vector(horizontalVelocity.getX(), newVerticalVelocity,
                horizontalVelocity.getZ()));

        float targetYaw = (float) Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
        float newYaw = turnToward(mannequin.getLocation().getYaw(), targetYaw, 22.0F);
        // Pitch is forced to 0 here. Any pitch set earlier in the same tick by look-at tracking is
        // overwritten if this runs afterwards.
        mannequin.setRotation(newYaw, 0);
    }

    private boolean isObstacleAhead(World world, Location current, Vector direction) {
        double aheadX = current.getX() + direction.getX() * 0.6;
        double aheadZ = current.getZ() + direction.getZ() * 0.6;
        int bx = (int) Math.floor(aheadX);
        // The 0.01 keeps a Y just under a whole number, such as 63.9999, from flooring into the
        // block below the feet.
        int by = (int) Math.floor(current.getY() + 0.01);
        int bz = (int) Math.floor(aheadZ);

        Material feetLevel = world.getBlockAt(bx, by, bz).getType();
        // Doors never count as obstacles because they are opened rather than jumped.
        if (!feetLevel.isSolid() || isOpenableDoor(feetLevel)) return false;

        Material headLevel = world.getBlockAt(bx, by + 1, bz).getType();
        Material aboveHeadLevel = world.getBlockAt(bx, by + 2, bz).getType();
        // The block ahead counts as climbable only if two free blocks sit above it. A wall two or
        // more blocks high returns false, so no jump is attempted.
        return !headLevel.isSolid() && !aboveHeadLevel.isSolid();
    }

    private boolean isHoleAhead(World world, Location current, Vector direction) {
        double aheadX = current.getX() + direction.getX() * 0.6;
        double aheadZ = current.getZ() + direction.getZ() * 0.6;
        int bx = (int) Math.floor(aheadX);
        int bz = (int) Math.floor(aheadZ);
        int by = (int) Math.floor(current.getY() + 0.01);

        // Scan down three blocks from feet level ahead: a hazard or no solid
        // block at all counts as a hole.
        for (int checkY = by; checkY > by - 3; checkY--) {
            Material block = world.getBlockAt(bx, checkY, bz).getType();
            if (isHazard(block)) return true;
            if (block.isSolid()) return false;
        }
        return true;
    }

    private void stopMovement(Companion c, Mannequin mannequin, double verticalVelocity) {
        // Vertical velocity is kept so gravity or swimming continues while stopped.
        mannequin.setVelocity(new Vector(0, verticalVelocity, 0));
        if (c.sprintingVisual) {
            c.sprintingVisual = false;
            setMannequinSprinting(mannequin, false);
        }
    }

    private double computeTargetSpeed(Companion c, Mannequin mannequin, double distanceToFinalTarget) {
        boolean activelyChasing = c.following || c.attacking;
        boolean sneaking = mannequin.isSneaking();

        boolean sprintPace = (activelyChasing || alwaysSprintEnabled) && !sneaking;
        // The sprint flag is only sent when the state changes.
        if (c.sprintingVisual != sprintPace) {
            c.sprintingVisual = sprintPace;
            setMannequinSprinting(mannequin, sprintPace);
        }

        // These are the walk and sprint paces.
        double speed = sprintPace ? 0.628875 : 0.3225;

        // Speed up gradually when chasing a target more than 10 blocks away.
        if (activelyChasing && distanceToFinalTarget > 10.0) {
            double overshoot = Math.min(distanceToFinalTarget - 10.0, 20.0);
            double fatigueProgress = overshoot / 20.0;
            // Extra speed ramps linearly over 10 to 30 blocks to the goal and is capped at +35%.
            // For example, at 20 blocks the progress is 0.5 and speed is multiplied by 1.175. At
            // 30 or more blocks a sprint pace of 0.628875 becomes about 0.849.
            speed *= 1 + 0.3500000000000001 * fatigueProgress;
        }

        if (sneaking) {
            speed *= 0.3;
        } else if (isInWater(mannequin)) {
            speed *= 0.3;
        }
        return speed;
    }

    private static Object craftHandle(Entity entity) throws ReflectiveOperationException {
        Method getHandle = entity.getClass().getMethod("getHandle");
        return getHandle.invoke(entity);
    }

    private void setMannequinSprinting(Mannequin mannequin, boolean sprinting) {
        // After one failure the reflection is never retried for any mannequin.
        if (setSharedFlagResolutionFailed) return;
        try {
            Object handle = craftHandle(mannequin);
            Method method = setSharedFlagMethod;
            if (method == null) {
                // getDeclaredMethod does not see inherited methods, so superclasses are searched.
                method = findDeclaredMethod(handle.getClass(), "setSharedFlag", int.class, boolean.class);
                method.setAccessible(true);
                setSharedFlagMethod = method;
            }
            // Flag 3 is the sprinting flag.
            method.invoke(handle, 3, sprinting);
        } catch (Exception e) {
            // Any exception, including one from invoke, disables the sprint animation permanently.
            setSharedFlagResolutionFailed = true;
            Bukkit.getLogger().info("[RppCommand] Couldn't set the sprint animation flag on this server build ("
                    + e + ") - mannequins will still move at sprint speed, just without the client-side sprint animation.");
        }
    }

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
        double gravityVelocity = mannequin.getVelocity().getY();
        if (!isInWater(mannequin)) return gravityVelocity;

        Location loc = mannequin.getLocation();
        World world = loc.getWorld();
        if (world == null) return gravityVelocity;

        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();

        int surfaceY = loc.getBlockY();
        while (world.getBlockAt(bx, surfaceY + 1, bz).getType() == Material.WATER) surfaceY++;
        double targetY = surfaceY + 1.0;

        double diff = targetY - loc.getY();

        // Inside ±0.1 of the surface there is no vertical motion. Otherwise the motion is capped
        // at 0.04 per tick. For example, a diff of 0.5 gives 0.04.
        if (diff > 0.1) {
            return Math.min(diff, 0.04);
        } else if (diff < -0.1) {
            return Math.max(diff, -0.04);
        } else {
            return 0;
        }
    }

    private float turnToward(float currentYaw, float targetYaw, float maxDelta) {
        float delta = wrapDegrees(targetYaw - currentYaw);
        // Within maxDelta the target is returned exactly rather than overshot.
        if (Math.abs(delta) <= maxDelta) return wrapDegrees(targetYaw);
        return wrapDegrees(currentYaw + Math.copySign(maxDelta, delta));
    }

    /**
     * Java % keeps the sign, so both ends are corrected, giving the range [-180, 180). For
     * example, 270 becomes -90 and -190 becomes 170.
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

    private double flatDistance(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void tryOpenDoorTowards(World world, Location current, Location destination) {
        int cx = current.getBlockX();
        int cy = current.getBlockY();
        int cz = current.getBlockZ();
        openDoorIfClosed(world, cx, cy, cz);
        openDoorIfClosed(world, cx, cy + 1, cz);
        int dx = destination.getBlockX();
        int dy = destination.getBlockY();
        int dz = destination.getBlockZ();
        // The destination blocks are only checked when they lie in a different column from the
        // current one.
        if (dx != cx || dz != cz) {
            openDoorIfClosed(world, dx, dy, dz);
            openDoorIfClosed(world, dx, dy + 1, dz);
        }
    }

    /**
     * A single A* search node.
     */
    private static final class PathNode {
        /**
         * Block coordinates of the node.
         */
        final int x, y, z;
        double g; // cost from start
        double f; // g + heuristic
        PathNode parent;

        PathNode(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z;
        }
    }

}
