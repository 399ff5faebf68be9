/*
 * Tests the bots' combat by sending /rpp commands and ticking the server that ServerTest provides.
 * It covers chasing and hitting the player, weapon damage and the gap between hits, critical hits,
 * backing off at low health, free-for-all targets, knockback, shield blocks, and death drops and
 * messages. Most tests spawn bots, start an attack, advance a known number of ticks, then compare
 * health, distance or velocity with worked values. Two helpers are shared: one counts the ticks
 * until a bot's next swing, and one reads each bot's mode from /rpp list.
 */
package com.albemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.StandInMannequin;

class CombatTest extends ServerTest {
    /**
     * Coordinates ending in .5 are block centres, and y 64 is the height Steve and the bots stand
     * at in these tests.
     */
    Location at(double x, double z) {
        return new Location(server.world(), x, 64, z);
    }

    /** Ticks until the bot swings (at most 60 ticks); returns the ticks waited. */
    int nextSwing(StandInMannequin bot) {
        // Compares against the swing count read now, so only a new swing ends the wait; if none
        // comes, the loop stops after 60 ticks and returns 60.
        int swings = bot.swings();
        int waited = 0;
        while (bot.swings() == swings && waited < 60) {
            server.tick();
            waited++;
        }
        return waited;
    }

    String modes() {
        // Skips the header row of /rpp list and keeps the bracketed mode of each bot row, so "  #1
        // RaccoonBot1 [idle] hp=40.0 ..." gives "idle"; two attacking bots give
        // "attacking,attacking".
        return run("/rpp list").stream().skip(1).map(l -> l.replaceAll(".*\\[(.*)].*", "$1"))
                .collect(Collectors.joining(","));
    }

    @Test
    void attackChasesAndHitsThePlayer() {
        spawn(1);
        // Without a target the reply is the usage line, and a name that isn't online is refused by
        // name.
        assertEquals(List.of("Usage: /rpp attack <player|@a>"), run("/rpp attack"));
        assertEquals(List.of("Player \"Alex\" isn't online."), run("/rpp attack Alex"));
        StandInMannequin bot = bot("RaccoonBot1");
        // The bot starts 8 blocks along +X from Steve, so it must chase before any hit can land.
        bot.teleport(at(8.5, 0.5));
        assertEquals(List.of("RaccoonBot1 is now attacking Steve."), run("/rpp attack Steve"));
        // Sixty ticks are enough to close the gap and swing; ending within 3.5 blocks shows the
        // bot stays at melee range.
        server.tick(60);
        assertTrue(steve.getHealth() < 20);
        assertTrue(bot.getLocation().distance(steve.getLocation()) <= 3.5);
    }

    @Test
    void hitDamageFollowsTheWeaponWithFifteenTicksBetweenHits() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        ItemStack sharp = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sharp.getItemMeta();
        meta.addEnchant(Enchantment.SHARPNESS, 3, true);
        sharp.setItemMeta(meta);
        // Expected damage for each held item. A hit may instead be critical at 1.5 times that
        // value, so the diamond sword gives 7 or 10.5 and Sharpness III raises it to 9 or 13.5.
        Map<ItemStack, Double> table = Map.ofEntries(Map.entry(new ItemStack(Material.AIR), 1.0),
                Map.entry(new ItemStack(Material.WOODEN_SWORD), 4.0), Map.entry(new ItemStack(Material.IRON_SWORD), 6.0),
                Map.entry(new ItemStack(Material.DIAMOND_SWORD), 7.0), Map.entry(new ItemStack(Material.NETHERITE_SWORD), 8.0),
                Map.entry(new ItemStack(Material.COPPER_SWORD), 4.0),
                Map.entry(new ItemStack(Material.STONE_AXE), 9.0), Map.entry(new ItemStack(Material.DIAMOND_AXE), 9.0),
                Map.entry(new ItemStack(Material.NETHERITE_AXE), 10.0), Map.entry(new ItemStack(Material.TRIDENT), 9.0),
                Map.entry(new ItemStack(Material.MACE), 5.0), Map.entry(sharp, 9.0));
        run("/rpp attack Steve");
        // The first swing after the attack starts can come at any time, so waiting for it makes
        // each loop round begin right after a hit.
        nextSwing(bot);
        int shortest = 99;
        for (Map.Entry<ItemStack, Double> weapon : table.entrySet()) {
            bot.getEquipment().setItemInMainHand(weapon.getKey());
            // Health is reset before each swing so that the loss measures that one hit only.
            steve.setHealth(20);
            int waited = nextSwing(bot);
            // No swing may come sooner than 15 ticks after the last, and the shortest wait seen
            // must be exactly 15.
            assertTrue(waited >= 15, "hit after " + waited + " ticks");
            shortest = Math.min(shortest, waited);
            double damage = 20 - steve.getHealth();
            double expected = weapon.getValue();
            assertTrue(Math.abs(damage - expected) < 1e-9 || Math.abs(damage - 1.5 * expected) < 1e-9,
                    weapon.getKey() + " dealt " + damage);
        }
        assertEquals(15, shortest);
    }

    @Test
    void aHitWhileFallingIsCritical() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        run("/rpp attack Steve");
        nextSwing(bot);
        // Thirteen ticks after a swing the bot is just short of its 15-tick wait; lifting it 2
        // blocks makes it fall as the next swing lands, so 7 becomes 10.5 and Steve keeps 20 -
        // 10.5 = 9.5.
        server.tick(13);
        steve.setHealth(20);
        bot.teleport(bot.getLocation().add(0, 2, 0));
        nextSwing(bot);
        assertEquals(20 - 7 * 1.5, steve.getHealth(), 1e-9);
    }

    @Test
    void botAtTenHealthBacksOffInsteadOfHitting() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.teleport(at(2, 0.5));
        // At 10 health the bot stays more than 2.2 blocks away and lands nothing in 60 ticks; at
        // 10.5 it hits within 30, so it backs off at 10 but not above.
        bot.setHealth(10);
        run("/rpp attack Steve");
        server.tick(5);
        assertTrue(bot.getLocation().distance(steve.getLocation()) > 2.2);
        server.tick(55);
        assertEquals(20, steve.getHealth());
        bot.setHealth(10.5);
        server.tick(30);
        assertTrue(steve.getHealth() < 20);
    }

    @Test
    void freeForAllGivesEachBotATargetOtherThanItself() {
        spawn(2);
        assertEquals(List.of("RPP Solos FPP is now in a free-for-all - everyone's got a different target, including each other."),
                run("/rpp attack @a"));
        assertEquals("attacking,attacking", modes());
        // Each round re-issues the free-for-all and ticks 10; any bot whose last damage came from
        // an entity must not have been its own damager.
        for (int round = 0; round < 8; round++) {
            run("/rpp attack @a");
            steve.setHealth(20);
            server.tick(10);
            for (String name : new String[] {"RaccoonBot1", "RaccoonBot2"}) {
                if (bot(name).getLastDamageCause() instanceof EntityDamageByEntityEvent hit) {
                    assertNotEquals(bot(name), hit.getDamager(), name + " hit itself");
                }
            }
        }
    }

    @Test
    void hitBotIsKnockedAwayAndFightsBack() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        // The bot stands 2 blocks along +X from Steve. A 2-damage hit leaves 38 and pushes it 0.24
        // along +X with no Z part, and within 30 ticks it is attacking Steve back.
        bot.teleport(at(2.5, 0.5));
        server.tick();
        steve.hit(bot, 2);
        assertEquals(38, bot.getHealth());
        assertEquals(0.24, bot.getVelocity().getX(), 1e-9);
        assertEquals(0, bot.getVelocity().getZ(), 1e-9);
        server.tick(30);
        assertEquals("attacking", modes());
        assertTrue(steve.getHealth() < 20);
    }

    @Test
    void sprintDoublesKnockbackAndItIsCapped() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        // The bot is on Steve's -Z side, so a sprinting hit drives it 0.48 along -Z, twice the
        // 0.24 of a plain hit.
        bot.teleport(at(0.5, -2.5));
        server.tick();
        steve.setSprinting(true);
        steve.hit(bot, 1);
        assertEquals(-0.48, bot.getVelocity().getZ(), 1e-9);
        assertEquals(0, bot.getVelocity().getX(), 1e-9);
        // With the bot already moving at -2 along Z, the next hit leaves -0.9 rather than adding
        // to it, so the knockback result is capped.
        bot.setVelocity(new Vector(0, 0, -2));
        steve.hit(bot, 1);
        assertEquals(-0.9, bot.getVelocity().getZ(), 1e-9);
    }

    @Test
    void withAutoPvpOffAHitBotStaysIdle() {
        spawn(1);
        // toggle(10) flips the setting the test name calls Auto PvP; with it off, the hit bot
        // stays idle and Steve keeps 20 health.
        toggle(10);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.teleport(at(2.5, 0.5));
        steve.hit(bot, 2);
        server.tick(30);
        assertEquals("idle", modes());
        assertEquals(20, steve.getHealth());
    }

    /**
     * The bot is reset to 40 before each 10-damage hit, so 3 taken counts as a block and 10 as a
     * clean hit; any other amount fails.
     */
    int blockedOf(StandInMannequin bot, int hits) {
        int blocked = 0;
        for (int i = 0; i < hits; i++) {
            bot.setHealth(40);
            steve.hit(bot, 10);
            double taken = 40 - bot.getHealth();
            if (Math.abs(taken - 3) < 1e-9) {
                blocked++;
            } else {
                assertEquals(10, taken, 1e-9);
            }
        }
        return blocked;
    }

    @Test
    void attackingBotWithShieldBlocksAboutAThirdOfHits() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInOffHand(new ItemStack(Material.SHIELD));
        // With Auto PvP off and no command, the idle bot blocks none of 20 hits. Once it is
        // attacking, blocks out of 60 must fall between 6 and 38, a wide band around a third (20).
        toggle(10);
        assertEquals(0, blockedOf(bot, 20));
        run("/rpp attack Steve");
        int blocked = blockedOf(bot, 60);
        assertTrue(blocked >= 6 && blocked <= 38, blocked + " blocked");
    }

    @Test
    void deadBotDropsItsThingsAndXpAndAllAreTold() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        // Steve opens the bot's screen and places a sword, a helmet, bread and a golden apple in
        // slots 0, 3, 9 and 10.
        steve.interact(bot);
        steve.click(0, new ItemStack(Material.IRON_SWORD));
        steve.click(3, new ItemStack(Material.IRON_HELMET));
        steve.click(9, new ItemStack(Material.BREAD, 3));
        steve.click(10, new ItemStack(Material.GOLDEN_APPLE));
        steve.closeInventory();
        // A 30-point orb at the bot's feet is gone within 2 ticks, so the bot absorbed it; that XP
        // must come back out when it dies.
        server.world().spawn(bot.getLocation(), ExperienceOrb.class, o -> o.setExperience(30));
        server.tick(2);
        assertTrue(server.world().getEntities().stream().noneMatch(e -> e instanceof ExperienceOrb));
        // At 14 health the bot holds the golden apple within 2 ticks, while its screen still shows
        // the sword in slot 0.
        bot.setHealth(14);
        server.tick(2);
        assertEquals(Material.GOLDEN_APPLE, bot.getEquipment().getItemInMainHand().getType());
        steve.interact(bot);
        assertEquals(Material.IRON_SWORD, steve.getOpenInventory().getItem(0).getType());
        // A 40-damage hit kills it: Steve's screen closes, the death is broadcast, no bots remain,
        // the bread, helmet and sword drop, and the orbs add up to 30.
        steve.hit(bot, 40);
        assertNull(steve.getOpenInventory());
        assertTrue(server.broadcasts().contains("RaccoonBot1 was slain by Steve"));
        assertTrue(mannequins().isEmpty());
        assertEquals(List.of("BREAD x3", "IRON_HELMET x1", "IRON_SWORD x1"), server.world().getEntities().stream()
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack())
                .map(s -> s.getType() + " x" + s.getAmount()).sorted().toList());
        assertEquals(30, server.world().getEntities().stream().filter(e -> e instanceof ExperienceOrb)
                .mapToInt(e -> ((ExperienceOrb) e).getExperience()).sum());
    }

    @Test
    void botKillingThePlayerIsNamedInHisDeathMessage() {
        spawn(1);
        run("/rpp attack Steve");
        // At 1 health Steve dies to the bot's next hit within 2 ticks; the broadcast names the
        // bot, and he is back at 20 afterwards.
        steve.setHealth(1);
        server.tick(2);
        assertTrue(server.broadcasts().contains("Steve was slain by RaccoonBot1"), server.broadcasts().toString());
        assertEquals(20, steve.getHealth());
    }

    @Test
    void botDeathIsCreditedToTheSlayingBotOrToNobody() {
        spawn(2);
        StandInMannequin first = bot("RaccoonBot1");
        StandInMannequin second = bot("RaccoonBot2");
        first.setHealth(5);
        // The netherite axe deals 10 per the damage table, which is more than the 5 health the
        // first bot has left once the second turns on it.
        second.getEquipment().setItemInMainHand(new ItemStack(Material.NETHERITE_AXE));
        // RaccoonBot1's punch makes RaccoonBot2 (Auto PvP) turn on it
        second.damage(1, first);
        // Twenty ticks give the second bot time to swing and kill the first, and the broadcast
        // credits it.
        server.tick(20);
        assertTrue(server.broadcasts().contains("RaccoonBot1 was slain by RaccoonBot2"), server.broadcasts().toString());
        // Damage with no source gives the plain "died." message, and no broadcast in this test
        // mentions Steve.
        second.damage(50, null);
        assertTrue(server.broadcasts().contains("RaccoonBot2 died."));
        assertFalse(server.broadcasts().stream().anyMatch(b -> b.contains("Steve")));
    }
}
