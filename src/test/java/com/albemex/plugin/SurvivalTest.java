/*
 * Drives the plugin as a player would, through Steve's clicks and commands plus server ticks, and
 * checks bot inventories, eating, healing, pearling, pickup and the yml files across restarts.
 * Most helpers open a bot's screen with interact, read or click slots, then close it, which writes
 * the screen back to the bot. Settings are flipped by slot through toggle, with slots 9 to 17 in
 * KEYS order.
 */
package com.albemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.StandInInventory;
import standin.StandInMannequin;
import standin.StandInPlayer;

class SurvivalTest extends ServerTest {
    /**
     * These are the settings.yml keys in the order of settings slots 9 to 17, so slot 14 is
     * auto-refill and slot 17 auto-pickup; all start enabled except debug-path.
     */
    static final String[] KEYS = {"auto-eat", "auto-pvp", "random-hop", "always-sprint", "debug-path",
        "auto-refill", "auto-heal", "auto-pearl", "auto-pickup"};

    /** The settings screen's line for a slot: type, name and lore. */
    String settingsLine(int slot) {
        // The colon keeps slot 1 from matching lines for slots 10 to 19; no match gives an empty
        // string, which fails the contains checks.
        return ((StandInInventory) steve.getOpenInventory()).describe().stream()
                .filter(l -> l.startsWith("  " + slot + ":")).findFirst().orElse("");
    }

    /** What the bot's screen shows in a slot (the screen is closed again at once). */
    ItemStack shown(StandInMannequin bot, int slot) {
        steve.interact(bot);
        ItemStack item = steve.getOpenInventory().getItem(slot);
        steve.closeInventory();
        return item;
    }

    void give(StandInMannequin bot, int slot, Material type, int amount) {
        steve.interact(bot);
        steve.click(slot, new ItemStack(type, amount));
        steve.closeInventory();
    }

    /** Restarts RPP with the bot's saved hunger set to the value. */
    void restartWithHunger(StandInMannequin bot, double hunger) throws IOException {
        // The file is edited only while the plugin is disabled, so the fresh load reads the new
        // hunger.
        server.disablePlugins();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("mannequins.yml"));
        yaml.set("mannequins." + bot.getUniqueId() + ".hunger", hunger);
        yaml.save(file("mannequins.yml"));
        server.loadPlugin(new File("target/classes"));
    }

    Material hand(StandInMannequin bot, boolean main) {
        return (main ? bot.getEquipment().getItemInMainHand() : bot.getEquipment().getItemInOffHand()).getType();
    }

    @Test
    void rightClickOpensTheBotsInventoryAndClosingWritesItBack() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        steve.interact(bot);
        Inventory screen = steve.getOpenInventory();
        // Slot 0 mirrors the main hand, slot 3 takes the helmet and slot 9 is the first storage
        // slot.
        assertEquals(54, screen.getSize());
        assertEquals(Material.IRON_SWORD, screen.getItem(0).getType());
        ItemStack filler = screen.getItem(2);
        // Slot 2 is filler: clicking bread into it leaves the same item there.
        steve.click(2, new ItemStack(Material.BREAD));
        assertEquals(filler, screen.getItem(2));
        steve.click(9, new ItemStack(Material.BREAD));
        steve.click(3, new ItemStack(Material.IRON_HELMET));
        steve.closeInventory();
        assertEquals(Material.IRON_HELMET, bot.getEquipment().getHelmet().getType());
        assertEquals(new ItemStack(Material.BREAD), shown(bot, 9));
        // Alex opens a screen while the sword is still shown; Steve takes it and closes first, and
        // Alex closing last must not put the sword back.
        StandInPlayer alex = server.addPlayer("Alex", 2.5, 64, 0.5);
        alex.interact(bot);
        steve.interact(bot);
        steve.click(0, null);
        steve.closeInventory();
        alex.closeInventory();
        assertEquals(Material.AIR, hand(bot, true));
    }

    @Test
    void settingsScreenFlipsEachToggleAndSavesIt() {
        run("/rpp settings");
        assertEquals(27, steve.getOpenInventory().getSize());
        ItemStack header = steve.getOpenInventory().getItem(4);
        // Header slot 4 and filler slot 0 ignore clicks, and no settings.yml is written until a
        // toggle is clicked.
        steve.click(4, null);
        steve.click(0, null);
        assertEquals(header, steve.getOpenInventory().getItem(4));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, steve.getOpenInventory().getItem(0).getType());
        assertFalse(file("settings.yml").exists());
        for (int i = 0; i < 9; i++) {
            boolean wasOn = !KEYS[i].equals("debug-path");
            assertTrue(settingsLine(9 + i).contains(wasOn ? "| ENABLED |" : "| DISABLED |"), settingsLine(9 + i));
            steve.click(9 + i, null);
            assertTrue(settingsLine(9 + i).contains(wasOn ? "| DISABLED |" : "| ENABLED |"), settingsLine(9 + i));
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("settings.yml"));
            // After clicking slot 9 + i, keys up to index i hold the opposite of their default and
            // the rest keep it; for example after slot 11, auto-eat, auto-pvp and random-hop read
            // false.
            for (int k = 0; k < 9; k++) {
                boolean on = !KEYS[k].equals("debug-path");
                assertEquals(k <= i ? !on : on, yaml.getBoolean(KEYS[k]), KEYS[k] + " after clicking slot " + (9 + i));
            }
        }
    }

    @Test
    void hungryBotEatsOffHandThenMainHandThenStorageThenGetsBread() throws IOException {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        steve.interact(bot);
        steve.click(0, new ItemStack(Material.SWEET_BERRIES));
        steve.click(1, new ItemStack(Material.COOKIE));
        steve.click(9, new ItemStack(Material.COOKIE));
        steve.closeInventory();
        restartWithHunger(bot, 0);
        // Food goes at 16 ticks, then every 32: off-hand, then main hand, then the cookie moved
        // from storage slot 9 into the main hand.
        server.tick(16);
        assertEquals(Material.AIR, hand(bot, false));
        assertEquals(Material.COOKIE, hand(bot, true));
        server.tick(32);
        assertEquals(Material.AIR, hand(bot, true));
        assertEquals(Material.COOKIE, shown(bot, 9).getType());
        server.tick(32);
        assertNull(shown(bot, 9));
        assertEquals(Material.COOKIE, hand(bot, true));
        // With auto-refill off for 32 ticks no food appears; back on, slot 9 gets 7 bread within 2
        // ticks and the main hand holds bread.
        toggle(14);
        server.tick(32);
        assertNull(shown(bot, 9));
        toggle(14);
        server.tick(2);
        assertEquals(new ItemStack(Material.BREAD, 7), shown(bot, 9));
        assertEquals(Material.BREAD, hand(bot, true));
    }

    @Test
    void hungerDrainsOnlyWhileAutoEatIsOn() throws IOException {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInOffHand(new ItemStack(Material.COOKIE));
        toggle(9);
        restartWithHunger(bot, 6.1);
        // Starting from 6.1, the cookie stays through 60 ticks with auto-eat off and goes only 25
        // to 35 ticks after it is back on, so hunger did not drain while it was off.
        server.tick(60);
        assertEquals(Material.COOKIE, hand(bot, false));
        toggle(9);
        server.tick(25);
        assertEquals(Material.COOKIE, hand(bot, false));
        server.tick(10);
        assertEquals(Material.AIR, hand(bot, false));
    }

    @Test
    void hurtBotEatsGoldenApplesForTheirEffects() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInOffHand(new ItemStack(Material.GOLDEN_APPLE));
        give(bot, 9, Material.ENCHANTED_GOLDEN_APPLE, 1);
        // With auto-heal off the hurt bot keeps its golden apple for 40 ticks; back on, it eats
        // that within 34 ticks and the stored enchanted apple within 33 more.
        toggle(15);
        bot.setHealth(14);
        server.tick(40);
        assertEquals(Material.GOLDEN_APPLE, hand(bot, false));
        toggle(15);
        server.tick(34);
        assertEquals(Material.AIR, hand(bot, false));
        // PotionEffect equality covers duration and amplifier, so each set pins the exact effects;
        // the second set has none of the first's weaker ones left.
        assertEquals(Set.of(new PotionEffect(PotionEffectType.REGENERATION, 100, 1),
                new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0)), Set.copyOf(bot.getActivePotionEffects()));
        server.tick(33);
        assertNull(shown(bot, 9));
        assertEquals(Set.of(new PotionEffect(PotionEffectType.REGENERATION, 400, 3),
                new PotionEffect(PotionEffectType.ABSORPTION, 2400, 3),
                new PotionEffect(PotionEffectType.RESISTANCE, 6000, 0),
                new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 6000, 0)), Set.copyOf(bot.getActivePotionEffects()));
    }

    @Test
    void lowBotPearlsTenBlocksAwayOnlyWhenItCanLand() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        bot.getEquipment().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 2));
        // At 10 health on a lone stone block at y 99, with auto-pearl on, the bot throws nothing
        // for 10 ticks.
        server.world().setType(0, 99, 0, Material.STONE);
        Location pillar = new Location(server.world(), 0.5, 100, 0.5);
        bot.teleport(pillar);
        bot.setHealth(10);
        server.tick(10);
        assertTrue(bot.getLocation().distance(pillar) < 1);
        // On the ground with auto-pearl off both pearls stay; once it is on, 2 ticks carry the bot
        // 9 to 11 blocks for one pearl.
        toggle(16);
        Location ground = new Location(server.world(), 0.5, 64, 3.5);
        bot.teleport(ground);
        server.tick(10);
        assertTrue(bot.getLocation().distance(ground) < 1);
        assertEquals(2, bot.getEquipment().getItemInMainHand().getAmount());
        toggle(16);
        server.tick(2);
        double moved = bot.getLocation().distance(ground);
        assertTrue(moved > 9 && moved < 11, "pearled " + moved);
        assertEquals(1, bot.getEquipment().getItemInMainHand().getAmount());
    }

    @Test
    void botPicksUpItemsAndOrbsIntoFullStacksWhilePickupIsOn() {
        spawn(1);
        StandInMannequin bot = bot("RaccoonBot1");
        // With auto-pickup off for 20 ticks both stacks and the 30-point orb stay on the ground.
        toggle(17);
        server.world().dropItem(bot.getLocation(), new ItemStack(Material.ENDER_PEARL, 10));
        server.world().dropItem(bot.getLocation(), new ItemStack(Material.ENDER_PEARL, 10));
        server.world().spawn(bot.getLocation(), ExperienceOrb.class, o -> o.setExperience(30));
        server.tick(20);
        assertEquals(3, server.world().getEntities().stream().filter(e -> e instanceof Item || e instanceof ExperienceOrb).count());
        toggle(17);
        server.tick(2);
        // The 20 pearls fill slot 9 to the ender pearl stack limit of 16 and put 4 in slot 10.
        assertEquals(new ItemStack(Material.ENDER_PEARL, 16), shown(bot, 9));
        assertEquals(new ItemStack(Material.ENDER_PEARL, 4), shown(bot, 10));
        assertTrue(server.world().getEntities().stream().noneMatch(e -> e instanceof Item || e instanceof ExperienceOrb));
        steve.interact(bot);
        // The bread drops while Steve has the screen open; closing it must not wipe the bread,
        // which ends in slot 11.
        server.world().dropItem(bot.getLocation(), new ItemStack(Material.BREAD));
        server.tick(20);
        steve.closeInventory();
        server.tick(2);
        assertEquals(new ItemStack(Material.BREAD), shown(bot, 11));
    }

    @Test
    void restartKeepsSettingsNetworksAndBots() {
        spawn(2);
        toggle(10);
        // The node lands at Steve's block, 0.5 64 0.5 floored to (0, 64, 0).
        run("/rpp waypoint create base");
        run("/rpp follow");
        StandInMannequin bot = bot("RaccoonBot1");
        give(bot, 9, Material.BREAD, 3);
        server.world().spawn(bot.getLocation(), ExperienceOrb.class, o -> o.setExperience(30));
        server.tick(300);
        server.reload();
        assertEquals(List.of("\"base\" - 1 node(s):", "  #1 (0, 64, 0) -> []"), run("/rpp waypoint list base"));
        run("/rpp settings");
        assertTrue(settingsLine(10).contains("| DISABLED |"));
        steve.closeInventory();
        List<String> list = run("/rpp list");
        assertTrue(list.stream().anyMatch(l -> l.contains("RaccoonBot1 [following]")), list.toString());
        assertTrue(list.stream().anyMatch(l -> l.contains("RaccoonBot2 [following]")), list.toString());
        assertEquals(new ItemStack(Material.BREAD, 3), shown(bot, 9));
        server.reload();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("mannequins.yml"));
        double hunger = yaml.getDouble("mannequins." + bot.getUniqueId() + ".hunger");
        assertTrue(hunger > 18.9 && hunger < 19.05, "hunger " + hunger);
        // Either bot may have taken the orb, so stored-xp is summed over every saved bot.
        assertEquals(30, yaml.getConfigurationSection("mannequins").getKeys(false).stream()
                .mapToInt(id -> yaml.getInt("mannequins." + id + ".stored-xp")).sum());
        // Numbering goes past the two restored bots rather than reusing their names.
        spawn(1);
        assertTrue(bot("RaccoonBot3") != null);
    }

    @Test
    void botInAnUnloadedChunkIsRestoredWhenItLoads() {
        spawn(1);
        run("/rpp follow");
        server.disablePlugins();
        steve.teleport(new Location(server.world(), 500.5, 64, 500.5));
        // Chunk 0,0 holds the following bot, so the plugin loads while the bot is not in a loaded
        // chunk.
        server.world().unloadChunk(0, 0);
        server.loadPlugin(new File("target/classes"));
        assertEquals(List.of("RPP Solos FPP doesn't exist."), run("/rpp list"));
        // A second restart before the chunk loads must keep the bot; returning to 0.5 64 3.5 loads
        // the chunk and lists it as following.
        server.disablePlugins();
        server.loadPlugin(new File("target/classes"));
        steve.teleport(new Location(server.world(), 0.5, 64, 3.5));
        assertTrue(run("/rpp list").toString().contains("RaccoonBot1 [following]"));
    }

    @Test
    void allIsSavedEvery6000Ticks() {
        spawn(1);
        run("/rpp remove");
        // the ticker has run twice by now
        for (int round = 0; round < 2; round++) {
            // Two ticker runs plus 5997 make 5999, so the save appears on run 6000; then 6000 +
            // 5999 = 11999 and run 12000 saves again.
            server.tick(round == 0 ? 5997 : 5999);
            // awaitAsync lets any off-thread save finish before the folder is checked.
            server.awaitAsync();
            assertFalse(file("mannequins.yml").exists());
            server.tick();
            server.awaitAsync();
            for (String name : new String[] {"settings.yml", "waypoints.yml", "mannequins.yml"}) {
                // Deleting each file resets the next round's absence check, and true proves all
                // three were written.
                assertTrue(file(name).delete(), name);
            }
        }
    }
}
