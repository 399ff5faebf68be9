package com.albemex.plugin;
import com.albemex.plugin.fakejoin.FakeJoinManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Handles the command, its tab completion and the companion events. Companion state lives in the
 * map below.
 */
public class RppCommand implements CommandExecutor, TabCompleter, Listener {

        private static String MANNEQUIN_LABEL = "RPP Solos FPP";
        private static final Material AUTO_REFILL_FOOD = Material.BREAD;
        private boolean autoEatEnabled = true;
        private boolean autoRefillEnabled = true;
        private boolean autoHealEnabled = true;

        private final FakeJoinManager fakeJoinManager;
        private LivingEntity resolveAttacker(final Entity damager) {
            if (damager instanceof Player player) return player;
            // A mannequin counts as an attacker only if it is a tracked companion. A projectile is
            // credited to any living shooter, and anything else returns null.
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
            // Skips hits that an earlier handler already cancelled. Without this, a cancelled hit
            // could still play the block sound.
            if (event.isCancelled()) return;
            if (!(event.getEntity() instanceof Mannequin mannequin)) return;
            final Companion c = companions.get(mannequin.getUniqueId());
            // Only tracked companions that are currently attacking can block. Other mannequins are
            // ignored.
            if (c == null || !c.attacking) return;

            final EntityEquipment equipment = mannequin.getEquipment();
            if (equipment == null) return;
            if (equipment.getItemInOffHand().getType() != Material.SHIELD) return;

            // nextDouble is in [0, 1), so values below 0.35 block, a 35% chance. A 10-damage hit
            // becomes 3.
            if (ThreadLocalRandom.current().nextDouble() >= 0.35) return;

            // Blocked: reduce damage to 30% of original.
            event.setDamage(event.getDamage() * 0.3);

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
            final Location sLoc = source.getLocation();
            double dx = mLoc.getX() - sLoc.getX();
            double dz = mLoc.getZ() - sLoc.getZ();

            // Knock-back strength: base 0.4. Sprint doubles the push.
            double strength = 0.4D;
            if (isSourceSprinting(source)) strength *= 2.0D;

            // Knockback Resistance attribute reduces push. A resistance value of
            // 1.0 or more cancels the push entirely.
            final AttributeInstance kbAttr = mannequin.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
            if (kbAttr != null) {
                // A resistance of 0.5 halves the push (0.4 becomes 0.2). A resistance of 1.0 or
                // more gives 0, and the method returns without touching velocity.
                strength *= Math.max(0D, 1.0D - kbAttr.getValue());
            }
            if (strength <= 0D) return;

            // Normalize the horizontal direction. If the bodies are exactly
            // coincident (rare), fall back to the source's facing direction.
            final double horizLen = Math.sqrt(dx * dx + dz * dz);
            // Below 1e-4 the division would blow up the direction, so the source's facing is used
            // instead. If the source looks straight up or down, its flattened facing is near zero,
            // and +X is the last fallback.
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
            // Half the current horizontal velocity is kept and the push is added. For example, an
            // existing vx of 0.2 with dx = 1 and strength 0.4 gives 0.1 + 0.4 = 0.5.
            double vx = existing.getX() / 2.0D + dx * strength;
            double vz = existing.getZ() / 2.0D + dz * strength;
            // Preserve vertical velocity when airborne; add a small bump only when
            // on the ground.
            double vy = existing.getY();
            if (mannequin.isOnGround()) {
                // A grounded lift is capped at 0.4. With zero vertical speed, a normal hit (0.4)
                // and a sprint hit (0.8) both give 0.4.
                vy = Math.min(0.4D, existing.getY() / 2.0D + strength);
            }

            // Clamp total horizontal magnitude to a reasonable max so juggling
            // does not fling the companion off the map.
            final double horizMag = Math.sqrt(vx * vx + vz * vz);
            final double maxHoriz = 0.9D;
            // This scales x and z together so the direction is unchanged. For example, (0.6, 0.8)
            // has magnitude 1.0 and becomes (0.54, 0.72).
            if (horizMag > maxHoriz) {
                final double scale = maxHoriz / horizMag;
                vx *= scale;
                vz *= scale;
            }

            mannequin.setVelocity(new Vector(vx, vy, vz));

            // Mark the companion as being in knock-back for the next 6 ticks.
            c.knockbackUntilTick = tickCounter + 6;
        }

        /**
         * Returns true if the given attacker entity is sprinting. For player
         * attackers, checks {@link Player#isSprinting()}. For mannequin attackers,
         * uses the cosmetic sprint flag. Anything else is treated as not-sprinting.
         */
        private boolean isSourceSprinting(final LivingEntity source) {
            if (source instanceof Player player) {
                return player.isSprinting();
            }
            if (source instanceof Mannequin mannequin) {
                final Companion sourceCompanion = companions.get(mannequin.getUniqueId());
                // A mannequin source counts as sprinting only through its companion's visual
                // sprint flag. An untracked mannequin never counts.
                return sourceCompanion != null && sourceCompanion.sprintingVisual;
            }
            return false;
        }


        /**
         * Keyed by the mannequin's UUID. Every lookup in this class goes through this id.
         */
        private final Map<UUID, Companion> companions = new HashMap<>();

        private long tickCounter = 0L;

        /**
         * When a Player is killed by one of our Mannequin companions, replace the
         * death message with "Player was slain by <KillerBot>".
         *
         * Other death causes are left untouched.
         */
        @EventHandler
        public void onPlayerDeath(final PlayerDeathEvent event) {
            final Player victim = event.getPlayer();
            if (!(victim.getLastDamageCause() instanceof EntityDamageByEntityEvent dmg)) return;
            // Only direct melee from a tracked companion is renamed. Projectile deaths and other
            // causes keep the server's message.
            if (!(dmg.getDamager() instanceof Mannequin mannequin)) return;

            final Companion killerCompanion = companions.get(mannequin.getUniqueId());
            if (killerCompanion == null) return;

            final String killerName = (killerCompanion.botName != null)
                    ? killerCompanion.botName
                    : "SampleBot";
            event.deathMessage(net.kyori.adventure.text.Component
                    .text(victim.getName() + " was slain by " + killerName)
                    .color(net.kyori.adventure.text.format.NamedTextColor.WHITE));
        }

        /**
         * When the companion dies, drop its equipment, inventory and stored XP and
         * broadcast a vanilla-style death message.
         */
        @EventHandler
        public void onCompanionDeath(final EntityDeathEvent event) {
            if (!(event.getEntity() instanceof Mannequin mannequin)) return;
            // Removed before the killer lookup. A companion whose last damage came from itself
            // therefore finds no slayer entry and gets the "died." message.
            final Companion c = companions.remove(mannequin.getUniqueId());
            if (c == null) return;
            fakeJoinManager.leave(mannequin.getUniqueId());

            // Drop failures are logged rather than thrown, so the death message below is still
            // broadcast.
            try {
                dropCompanionInventory(event, c);
            } catch (final Exception e) {
                Bukkit.getLogger().severe("[RppCommand] Failed to drop mannequin inventory: " + e.getMessage());
            }

            // Determine who killed the companion (Player or another companion Mannequin).
            final Player killerPlayer = mannequin.getKiller();
            // A player killer takes precedence. A companion is credited only when there is no
            // player killer and it dealt the last direct damage.
            String killerName = (killerPlayer != null) ? killerPlayer.getName() : null;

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
            final net.kyori.adventure.text.Component deathMsg;
            if (killerName != null) {
                deathMsg = Component
                        .text(deadName + " was slain by " + killerName)
                        .color(NamedTextColor.WHITE);
            } else {
                deathMsg = Component
                        .text(deadName + " died.")
                        .color(NamedTextColor.WHITE);
            }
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
            if (autoHealEnabled && c.entity.getHealth() <= 14.0D && tryEmergencyHeal(c)) {
                return;
            }

            if (!autoEatEnabled) return;

            // Drain hunger by 1/300 point per call.
            final double drainPerCall = (5.0D / 1500.0D);
            c.hunger = Math.max(0.0D, c.hunger - drainPerCall);

            if (c.hunger > 6.0D) return;

            // Try to find food in the inventory and start eating.
            tryStartEating(c);
        }

        /**
         * Consume the first golden/enchanted golden apple found in the companion's
         * inventory (off-hand → main-hand → storage). Used as an emergency self-heal
         * when the companion is low on health.
         */
        private boolean tryEmergencyHeal(final Companion c) {
            return consumeFirstMatching(c, this::isGoldenApple);
        }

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
            if (consumeFirstMatching(c, this::isEdible)) return;

            // Nothing edible found. Top the inventory up with a single stack of bread so
            // the companion never gets stuck without food while auto-refill is on.
            if (autoRefillEnabled) {
                // Uses only a slot that is null. After the bread is placed, the recursive call
                // finds it in storage, so the recursion goes one level deep at most.
                for (int i = 0; i < c.storageContents.length; i++) {
                    if (c.storageContents[i] == null) {
                        c.storageContents[i] = new ItemStack(AUTO_REFILL_FOOD, 8);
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
            final EntityEquipment equipment = c.entity.getEquipment();
            if (equipment == null) return false;

            final ItemStack off = equipment.getItemInOffHand();
            // startEating must run before the slot is shrunk. It reads the food type and saves the
            // current main hand, and both are needed before the stack changes.
            if (filter.test(off)) {
                startEating(c, off.getType(), /* alreadyInMainHand= */false);
                equipment.setItemInOffHand(shrink(off));
                return true;
            }
            final ItemStack main = equipment.getItemInMainHand();
            if (filter.test(main)) {
                // The food is already in the main hand, so nothing is saved for restoring. The
                // hand is left holding the shrunk stack, which is empty if this was the last item.
                startEating(c, main.getType(), /* alreadyInMainHand= */true);
                equipment.setItemInMainHand(shrink(main));
                return true;
            }
            for (int i = 0; i < c.storageContents.length; i++) {
                final ItemStack stored = c.storageContents[i];
                if (filter.test(stored)) {
                    // For storage food, startEating puts a single food item in the main hand, and
                    // finishEating later puts the saved item back.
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
            final EntityEquipment equipment = c.entity.getEquipment();
            if (!alreadyInMainHand && equipment != null) {
                // Save whatever was already in the mainhand and replace with the food.
                c.preEatMainHand = equipment.getItemInMainHand();
                equipment.setItemInMainHand(new ItemStack(foodType));
            } else {
                c.preEatMainHand = null;
            }

            c.eatingFoodType = foodType;
            // Food types missing from the table restore 3.0 points.
            c.pendingHungerRestore = FOOD_RESTORE_AMOUNTS.getOrDefault(foodType, 3.0D);
            // The meal completes when tickHunger sees tickCounter reach this value, 32 ticks after
            // starting.
            c.eatingUntilTick = tickCounter + 32L;
            // Swing the main hand as a visible eating cue.
            c.entity.swingMainHand();
        }

        /**
         * Apply the meal: add hunger points, restore the mainhand, and grant any potion
         * effects for golden apples.
         */
        private void finishEating(final Companion c) {
            final EntityEquipment equipment = c.entity.getEquipment();
            if (equipment != null && c.preEatMainHand != null) {
                equipment.setItemInMainHand(c.preEatMainHand);
            }
            // Hunger is capped at 20.
            c.hunger = Math.min(20.0D, c.hunger + c.pendingHungerRestore);

            // Golden-apple effects.
            if (c.eatingFoodType == Material.GOLDEN_APPLE) {
                // Potion amplifiers are zero-based, so regen 1 is Regeneration II and regen 3 is
                // Regeneration IV.
                applyGoldenAppleEffects(c, /* regen= */1, /* regenTicks= */100,
                        /* absorp= */0, /* absorpTicks= */2400,
                        /* resist= */0);
            } else if (c.eatingFoodType == Material.ENCHANTED_GOLDEN_APPLE) {
                applyGoldenAppleEffects(c, /* regen= */3, /* regenTicks= */400,
                        /* absorp= */3, /* absorpTicks= */2400,
                        /* resist= */6000);
            }

            c.preEatMainHand = null;
            c.eatingFoodType = null;
            c.pendingHungerRestore = 0.0D;
            // Long.MIN_VALUE marks that no meal is in progress, which tickHunger checks before
            // anything else.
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
            // Only the enchanted apple passes a non-zero duration, so only it grants Resistance
            // and Fire Resistance.
            if (resistDurationTicks > 0) {
                c.entity.addPotionEffect(new PotionEffect(
                        PotionEffectType.RESISTANCE, resistDurationTicks, 0));
                c.entity.addPotionEffect(new PotionEffect(
                        PotionEffectType.FIRE_RESISTANCE, resistDurationTicks, 0));
            }
        }

        private boolean isEdible(final ItemStack item) {
            return item != null
                    && item.getType() != Material.AIR
                    && item.getType().isEdible();
        }

        private ItemStack shrink(final ItemStack item) {
            // Returns null rather than an empty stack for the last item, because the storage scans
            // treat null as an empty slot. The clone keeps the caller's stack unchanged.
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
            for (final Entity nearby : c.entity.getNearbyEntities(1.5, 1.5, 1.5)) {
                if (nearby instanceof Item item) {
                    if (!item.isValid()) continue;
                    // Items with a pickup delay, such as fresh drops, are skipped until the delay
                    // runs out.
                    if (item.getPickupDelay() > 0) continue;
                    final ItemStack dropped = item.getItemStack();
                    final ItemStack leftover = tryStoreItem(c, dropped);
                    if (leftover == null) {
                        playPickupFeedback(c);
                        item.remove();
                    } else if (leftover.getAmount() != dropped.getAmount()) {
                        playPickupFeedback(c);
                        item.setItemStack(leftover);
                    }
                } else if (nearby instanceof ExperienceOrb orb) {
                    if (!orb.isValid()) continue;
                    c.storedXp += orb.getExperience();
                    playPickupFeedback(c);
                    orb.remove();
                }
            }
        }

        private ItemStack tryStoreItem(final Companion c, final ItemStack stack) {
            // Works on a clone so the dropped entity's stack is changed only through setItemStack
            // in the caller.
            final ItemStack remaining = stack.clone();

            // First pass: top up existing stacks of the same type, capped at the
            // material's max stack size (so 16-stack items like ender pearls
            // never overflow past 16).
            for (int i = 0; i < c.storageContents.length && remaining.getAmount() > 0; i++) {
                final ItemStack existing = c.storageContents[i];
                if (existing == null) continue;
                // isSimilar compares everything but the amount, so only identical items merge.
                if (!existing.isSimilar(remaining)) continue;
                final int room = existing.getMaxStackSize() - existing.getAmount();
                if (room <= 0) continue;
                final int move = Math.min(room, remaining.getAmount());
                existing.setAmount(existing.getAmount() + move);
                remaining.setAmount(remaining.getAmount() - move);
            }

            // Second pass: place the remainder into the first empty slot.
            for (int i = 0; i < c.storageContents.length && remaining.getAmount() > 0; i++) {
                // The loop condition ends the pass once remaining hits 0, so the remainder fills
                // one slot only.
                if (c.storageContents[i] == null) {
                    c.storageContents[i] = remaining.clone();
                    remaining.setAmount(0);
                }
            }

            return remaining.getAmount() > 0 ? remaining : null;
        }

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
            // Items are added to the event's drop list rather than spawned, so the server drops
            // them together with the normal death drops.
            final List<ItemStack> drops = event.getDrops();
            final EntityEquipment equipment = c.entity.getEquipment();
            if (equipment != null) {
                addIfPresent(drops, equipment.getItemInMainHand());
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
                final Location loc = c.entity.getLocation();
                final World world = c.entity.getWorld();
                int remaining = c.storedXp;
                while (remaining > 0) {
                    // nextInt(5, 26) yields 5 to 25. The final orb takes whatever is left and can
                    // be smaller than 5. For example, 32 XP could split into 20 and then 12.
                    final int orbSize = Math.min(remaining, ThreadLocalRandom.current().nextInt(5, 26));
                    world.spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(orbSize));
                    remaining -= orbSize;
                }
            }
        }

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
            final Mannequin mannequin = c.entity;
            // 10 health is 5 hearts. Any higher and no escape is tried.
            if (mannequin.getHealth() > 10.0D) return false;
            if (tickCounter < c.pearlEscapeCooldownUntilTick) return false;

            // Find a safe landing spot first.
            final Location origin = mannequin.getLocation();
            // The landing spot is found before a pearl is consumed, so no pearl is lost when no
            // spot exists.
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
            mannequin.teleport(dest);
            if (world != null) {
                world.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT,
                        SoundCategory.PLAYERS, 1.0f, 1.0f);
                world.spawnParticle(Particle.PORTAL, dest, 32, 0.3, 0.5, 0.3, 0.05);
            }
            // 10 * 20 = 200 ticks.
            c.pearlEscapeCooldownUntilTick = tickCounter + 10L * 20L;
            c.resetPath();
            return true;
        }

        private Location findPearlEscapeDestination(final Location origin) {
            final World world = origin.getWorld();
            if (world == null) return null;
            // Tries up to 8 random directions on a circle of radius 10 and returns null if none
            // yields a walkable spot.
            for (int attempt = 0; attempt < 8; attempt++) {
                final double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                Location candidate = origin.clone().add(
                        Math.cos(angle) * 10.0D,
                        0,
                        Math.sin(angle) * 10.0D);
                candidate = clampToWorldBorder(candidate);
                final int x = candidate.getBlockX();
                final int z = candidate.getBlockZ();
                // Scans from 3 above to 3 below the origin's height, so the highest walkable block
                // in that range wins.
                for (int dy = 3; dy >= -3; dy--) {
                    final int y = origin.getBlockY() + dy;
                    // Candidate heights are kept between the world's minimum height and maxHeight
                    // - 2.
                    if (y < world.getMinHeight() || y > world.getMaxHeight() - 2) continue;
                    if (isWalkable(world, x, y, z)) {
                        // Centres the destination on the block and keeps the companion's yaw and
                        // pitch.
                        return new Location(world, x + 0.5, y, z + 0.5,
                                origin.getYaw(), origin.getPitch());
                    }
                }
            }
            return null;
        }

        private boolean consumeOneItem(final Companion c, final Material material) {
            final EntityEquipment equipment = c.entity.getEquipment();
            if (equipment == null) return false;
            final ItemStack off = equipment.getItemInOffHand();
            // Checks slots in the same off-hand, main-hand, storage order as consumeFirstMatching,
            // but only removes one item and starts no meal.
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
            // Dead entries are purged first so that they neither count nor get removed twice.
            purgeDeadCompanions();
            if (companions.isEmpty()) {
                player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist.").color(NamedTextColor.RED));
                return;
            }

            final List<Companion> targets = resolveTargets(args);
            final int removed = targets.size();
            // The description is built before the loop removes the targets from the map and the
            // world.
            final String removedList = describeTargets(targets);
            for (final Companion c : targets) {
                fakeJoinManager.leave(c.entity.getUniqueId());
                companions.remove(c.entity.getUniqueId());
                c.entity.remove();
            }
            // A single target is named from its description. Any other count, including 0, is
            // reported as "Nx" plus the label.
            final String single = (removed == 1) ? removedList : removed + "x " + MANNEQUIN_LABEL;
            player.sendMessage(Component.text(single + " removed.").color(NamedTextColor.GREEN));
        }

        /**
         * If there are no companions, sends a "doesn't exist" message and returns
         * false.
         */
        private boolean hasMannequins(final Player player) {
            // Purges first so that a map holding only dead companions counts as empty.
            purgeDeadCompanions();
            if (companions.isEmpty()) {
                player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist. Use /rpp spawn first.")
                        .color(NamedTextColor.RED));
                return false;
            }
            return true;
        }

    }
