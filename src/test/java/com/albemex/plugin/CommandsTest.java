/*
 * Tests the /rpp command surface end to end: enable and disable logging and saving, usage and
 * error replies, spawning, the server player-list entries that mirror bots, stop, sneak and stand,
 * remove, rename, paged listing, presets and tab completion. Each test sends commands through run,
 * steve.chat or the console and compares the exact reply lines. It then inspects the bots, files
 * in the plugin folder or the server's player list. One test reloads the plugin from a copy of
 * target/classes whose plugin.yml is cut short, to check that a missing command declaration
 * disables it.
 */
package com.albemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandInMannequin;

class CommandsTest extends ServerTest {
    /**
     * Reads the server's internal player list, where each bot also has a ServerPlayer entry; with
     * two bots spawned it holds exactly two, so Steve isn't among them.
     */
    private List<ServerPlayer> fakePlayers() {
        return server.getServer().getPlayerList().getPlayers();
    }

    @Test
    void enableLogsDisableSavesAndAPluginYmlWithoutRppIsDisabled() throws IOException {
        // settings.yml doesn't exist while the plugin runs; disabling writes the settings,
        // waypoints and mannequins files.
        assertTrue(server.log().contains("[RPP] RPP enabled."));
        assertFalse(file("settings.yml").exists());
        server.disablePlugins();
        for (String name : new String[] {"settings.yml", "waypoints.yml", "mannequins.yml"}) {
            assertTrue(file(name).isFile(), name);
        }
        assertTrue(server.log().contains("[RPP] RPP disabled."));

        // Files.walk lists each directory before its contents, so every directory already exists
        // when files are copied into it.
        Path source = new File("target/classes").toPath();
        Path copy = new File(folder, "broken").toPath();
        try (var paths = Files.walk(source)) {
            for (Path p : paths.toList()) {
                Path to = copy.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        String yml = Files.readString(copy.resolve("plugin.yml"));
        // Cuts plugin.yml just before "commands:", which drops the rpp command declaration.
        Files.writeString(copy.resolve("plugin.yml"), yml.substring(0, yml.indexOf("commands:")));
        // Only log lines written during this load are checked, so messages from the first enable
        // don't count.
        int before = server.log().size();
        server.loadPlugin(copy.toFile());
        List<String> log = server.log().subList(before, server.log().size());
        int severe = log.indexOf("SEVERE: [RPP] Could not find the 'rpp' command - check plugin.yml.");
        assertTrue(severe >= 0, log.toString());
        // The disabled message must come after the severe one, and the plugin never reports itself
        // enabled; /rpp then isn't handled at all.
        assertTrue(log.subList(severe, log.size()).contains("[RPP] RPP disabled."), log.toString());
        assertFalse(log.contains("[RPP] RPP enabled."));
        assertFalse(steve.chat("/rpp"));
    }

    @Test
    void usageUnknownOptionAndConsole() {
        List<String> usage = run("/rpp");
        assertEquals(2, usage.size());
        assertTrue(usage.get(0).startsWith("Usage: /rpp <spawn [amount]|follow|"));
        assertTrue(usage.get(1).startsWith("Add a bot's name (e.g. RaccoonBot3)"));
        assertTrue(run("/rpp nonsense").get(0).startsWith("Unknown option. Use spawn, follow,"));
        // The console sends the command without a slash; the refusal goes to the server log, and
        // no bot is spawned.
        server.dispatch(server.console(), "rpp spawn");
        assertTrue(server.log().contains("Only players can use this"));
        assertTrue(mannequins().isEmpty());
    }

    @Test
    void spawnChecksAmountNumbersOnAndAppliesSkin() {
        // Bad amounts are rejected before anything spawns.
        assertEquals(List.of("Amount must be a whole number."), run("/rpp spawn abc"));
        assertEquals(List.of("Amount must be at least 1."), run("/rpp spawn 0"));
        assertTrue(mannequins().isEmpty());
        // Numbering carries on across spawns, so two bots and then one give a third named
        // RaccoonBot3.
        spawn(2);
        spawn(1);
        StandInMannequin third = bot("RaccoonBot3");
        assertNotNull(third);
        assertEquals(3, mannequins().size());
        // Spawned bots get knockback resistance 0.4 and the configured skin's profile name and
        // textures.
        assertEquals(0.4, third.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue());
        assertEquals("SampleSkinUser", third.getProfile().name());
        assertTrue(third.getProfile().properties().stream().anyMatch(p -> p.getName().equals("textures")));
    }

    @Test
    void fakePlayersJoinWithSkinAndLeaveOnRemoveDeathAndDisable() {
        // Completes a profile so the test has the textures value that every player-list entry must
        // carry.
        var skin = Bukkit.createProfile("ExampleSkinUser");
        assertTrue(skin.complete());
        String textures = skin.getProperties().stream()
                .filter(p -> p.getName().equals("textures")).findFirst().orElseThrow().getValue();
        spawn(2);
        assertEquals(2, fakePlayers().size());
        for (ServerPlayer fake : fakePlayers()) {
            GameProfile profile = fake.getGameProfile();
            // Entry names are the first 12 letters of the skin profile name plus four digits, 16
            // characters in all, and each carries exactly that textures value.
            assertTrue(profile.getName().matches("ExampleSkinU\\d{4}"), profile.getName());
            assertEquals(List.of(textures),
                    profile.getProperties().get("textures").stream().map(Property::value).toList());
        }
        run("/rpp remove RaccoonBot1");
        assertEquals(1, fakePlayers().size());
        // A bot spawned with run and removed before any tick still leaves just one entry 2 ticks
        // later, so removing it straight after spawning leaves nothing behind.
        run("/rpp spawn 1");
        run("/rpp remove RaccoonBot3");
        server.tick(2);
        assertEquals(1, fakePlayers().size());
        spawn(1);
        assertEquals(2, fakePlayers().size());
        // Killing a bot also removes its entry, and disabling the plugin clears all of them.
        steve.hit(bot("RaccoonBot4"), 100);
        assertNull(bot("RaccoonBot4"));
        assertEquals(1, fakePlayers().size());
        server.disablePlugins();
        assertTrue(fakePlayers().isEmpty());
    }

    @Test
    void stopClearsFollowing() {
        spawn(2);
        Location one = bot("RaccoonBot1").getLocation();
        Location two = bot("RaccoonBot2").getLocation();
        run("/rpp follow");
        assertEquals(List.of("RPP Solos FPP stopped."), run("/rpp stop"));
        // After stop, Steve moves 8 blocks away, but neither bot drifts even 0.05 in 30 ticks, so
        // stop has cleared following.
        steve.teleport(new Location(server.world(), 8.5, 64, 0.5));
        server.tick(30);
        assertTrue(bot("RaccoonBot1").getLocation().distance(one) < 0.05);
        assertTrue(bot("RaccoonBot2").getLocation().distance(two) < 0.05);
    }

    @Test
    void sneakByNameCaseInsensitiveSlowsToSneakPaceAndStandUndoes() {
        spawn(2);
        StandInMannequin one = bot("RaccoonBot1");
        StandInMannequin two = bot("RaccoonBot2");
        // The lowercase name still matches RaccoonBot2, and only that bot sneaks.
        assertEquals(List.of("RaccoonBot2 is now sneaking."), run("/rpp sneak raccoonbot2"));
        assertTrue(two.isSneaking());
        assertEquals(Pose.SNEAKING, two.getPose());
        assertFalse(one.isSneaking());
        assertEquals(Pose.STANDING, one.getPose());

        run("/rpp follow");
        steve.teleport(new Location(server.world(), -7.5, 64, 0.5));
        // Cap on a sneaking bot's horizontal step per tick: 0.3 × 0.628875, about 0.189 blocks.
        double sneakPace = 0.3 * 0.628875;
        double maxOne = 0;
        double maxTwo = 0;
        Location start = two.getLocation();
        // Records each bot's largest one-tick horizontal step over 40 ticks of following; the
        // sneaking bot must stay under the cap yet cover more than a block, and the standing one
        // must go over it.
        for (int i = 0; i < 40; i++) {
            Location a = one.getLocation();
            Location b = two.getLocation();
            server.tick();
            maxOne = Math.max(maxOne, Math.hypot(one.getLocation().getX() - a.getX(), one.getLocation().getZ() - a.getZ()));
            maxTwo = Math.max(maxTwo, Math.hypot(two.getLocation().getX() - b.getX(), two.getLocation().getZ() - b.getZ()));
        }
        assertTrue(maxTwo <= sneakPace + 1e-9, "sneaking pace " + maxTwo);
        assertTrue(two.getLocation().distance(start) > 1, "the sneaking bot follows");
        assertTrue(maxOne > sneakPace, "the standing bot sprints: " + maxOne);

        // Without a name, stand applies to the whole squad, and the reply uses the squad name.
        assertEquals(List.of("RPP Solos FPP is now standing."), run("/rpp stand"));
        assertFalse(two.isSneaking());
        assertEquals(Pose.STANDING, two.getPose());
    }

    @Test
    void removeOneThenSquadThenNone() {
        spawn(4);
        assertEquals(List.of("RaccoonBot2 removed."), run("/rpp remove RaccoonBot2"));
        assertNull(bot("RaccoonBot2"));
        assertEquals(3, mannequins().size());
        // Remove with no name takes every remaining bot and reports the count; a second call finds
        // none.
        assertEquals(List.of("3x RPP Solos FPP removed."), run("/rpp remove"));
        assertTrue(mannequins().isEmpty());
        assertEquals(List.of("RPP Solos FPP doesn't exist."), run("/rpp remove"));
    }

    @Test
    void renameTakesSeveralWordsAndShowsInLaterMessages() {
        assertEquals(List.of("Usage: /rpp rename <name>"), run("/rpp rename"));
        // All words after rename become the name, and later list headers use it.
        assertEquals(List.of("Renamed \"RPP Solos FPP\" to \"Night Watch\"."), run("/rpp rename Night Watch"));
        spawn(1);
        assertEquals("Night Watch (1 active) - page 1/1", run("/rpp list").get(0));
    }

    @Test
    void listPagesOfEightWithModeHealthAndBlockPosition() {
        assertEquals(List.of("RPP Solos FPP doesn't exist."), run("/rpp list"));
        // Nine bots give two pages of eight, and only RaccoonBot9 is set to follow.
        spawn(9);
        run("/rpp follow RaccoonBot9");
        // A row is two spaces, #index, name, [mode], hp=40.0, two spaces, then the block
        // coordinates in parentheses.
        Pattern row = Pattern.compile("  #(\\d+) (RaccoonBot\\d) \\[(\\w+)\\] hp=40\\.0  \\((-?\\d+), (-?\\d+), (-?\\d+)\\)");
        Set<String> seen = new HashSet<>();
        // Page 0 shows page 1 and page 99 shows page 2, so out-of-range pages are clamped to the
        // first or last.
        List<String> rows = new ArrayList<>(run("/rpp list 0"));
        assertEquals("RPP Solos FPP (9 active) - page 1/2", rows.remove(0));
        assertEquals(8, rows.size());
        List<String> last = new ArrayList<>(run("/rpp list 99"));
        assertEquals("RPP Solos FPP (9 active) - page 2/2", last.remove(0));
        rows.addAll(last);
        // Across both pages the indexes run 1 to 9 without a break, each name appears once, and
        // the coordinates equal each bot's block position.
        for (int i = 0; i < rows.size(); i++) {
            Matcher m = row.matcher(rows.get(i));
            assertTrue(m.matches(), rows.get(i));
            assertEquals(i + 1, Integer.parseInt(m.group(1)));
            assertTrue(seen.add(m.group(2)));
            assertEquals(m.group(2).equals("RaccoonBot9") ? "following" : "idle", m.group(3));
            Location at = bot(m.group(2)).getLocation();
            assertEquals(List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), List.of(
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))));
        }
        assertEquals(9, seen.size());
        assertEquals(List.of("Page must be a whole number."), run("/rpp list x"));
    }

    @Test
    void presetSavesAndLoadsCountEquipmentAndStorageSlots() throws IOException {
        // The sword has a custom name and an enchantment, so an equal sword after loading shows
        // that presets keep item meta and not only the type.
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.displayName(Component.text("Fang"));
        meta.addEnchant(Enchantment.SHARPNESS, 3, true);
        sword.setItemMeta(meta);
        ItemStack bread = new ItemStack(Material.BREAD, 5);
        spawn(2);
        steve.interact(bot("RaccoonBot1"));
        // Items go into the bot's slots 0, 11 and 12, and the screen is closed before saving.
        steve.click(0, sword);
        steve.click(11, bread);
        steve.click(12, new ItemStack(Material.GOLDEN_APPLE));
        steve.closeInventory();
        bot("RaccoonBot1").setHealth(14);
        server.tick(2);

        // A dot isn't allowed in a preset name; a valid save writes the count, equipment and
        // storage to presets/squad.yml.
        assertEquals(List.of("That preset name isn't valid - use letters, numbers, - or _."), run("/rpp save a.b"));
        assertEquals(List.of("Saved current squad (2 bots) as preset \"squad\"."), run("/rpp save squad"));
        String file = Files.readString(file("presets/squad.yml").toPath());
        assertTrue(file.contains("bot-count: 2") && file.contains("equipment:") && file.contains("storage:"), file);

        run("/rpp remove");
        // Loading after removal spawns new bots numbered on from 3. Exactly one holds an equal
        // sword, its screen shows the bread in slot 11, and slot 9 stays empty.
        assertEquals(List.of("Loaded preset \"squad\" (2 bots)."), run("/rpp load squad"));
        server.tick(2);
        assertEquals(2, mannequins().size());
        List<StandInMannequin> armed = new ArrayList<>();
        for (String name : new String[] {"RaccoonBot3", "RaccoonBot4"}) {
            if (bot(name).getEquipment().getItemInMainHand().getType() != Material.AIR) {
                armed.add(bot(name));
            }
        }
        assertEquals(1, armed.size());
        assertEquals(sword, armed.get(0).getEquipment().getItemInMainHand());
        steve.interact(armed.get(0));
        Inventory screen = steve.getOpenInventory();
        assertEquals(bread, screen.getItem(11));
        assertNull(screen.getItem(9));

        assertEquals(List.of("No preset named \"nope\" was found."), run("/rpp load nope"));
        // A preset file that exists but has a count of 0 gets its own reply, distinct from a
        // missing preset.
        Files.writeString(file("presets/empty.yml").toPath(), "bot-count: 0\n");
        assertEquals(List.of("Preset \"empty\" doesn't have any bots saved."), run("/rpp load empty"));
    }

    @Test
    void tabCompletesSubcommandsArgumentsAndBotNames() throws IOException {
        // Alex, one bot, the network Base and the preset alpha give the completer names of each
        // kind to offer.
        server.addPlayer("Alex", 3.5, 64, 0.5);
        spawn(1);
        run("/rpp waypoint create Base");
        Files.writeString(file("presets/alpha.yml").toPath(), "bot-count: 1\n");
        // Suggestions come in the order asserted here rather than sorted, and prefixes match
        // regardless of case: "a" gives Alex, "b" gives Base and "r" gives RaccoonBot1.
        assertEquals(List.of("spawn", "stop", "sneak", "stand", "settings", "save"), steve.tabComplete("rpp s"));
        assertEquals(List.of("@a", "Steve", "Alex"), steve.tabComplete("rpp attack "));
        assertEquals(List.of("Alex"), steve.tabComplete("rpp attack a"));
        assertEquals(List.of("1", "10"), steve.tabComplete("rpp spawn 1"));
        assertEquals(List.of("20", "50", "100"), steve.tabComplete("rpp roam "));
        assertEquals(List.of("removepoint", "rename"), steve.tabComplete("rpp waypoint re"));
        assertEquals(List.of("Base"), steve.tabComplete("rpp waypoint addpoint b"));
        assertEquals(List.of("Base"), steve.tabComplete("rpp patrol "));
        assertEquals(List.of("--random"), steve.tabComplete("rpp jump -"));
        assertEquals(List.of("alpha"), steve.tabComplete("rpp load "));
        assertEquals(List.of("follow", "stop"), steve.tabComplete("rpp formation "));
        assertEquals(List.of("RaccoonBot1"), steve.tabComplete("rpp stop r"));
        // A bot name is still offered after the --random flag, while rename offers nothing.
        assertEquals(List.of("RaccoonBot1"), steve.tabComplete("rpp patrol Base --random R"));
        assertEquals(List.of(), steve.tabComplete("rpp rename R"));
    }
}
