package com.albemex.plugin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    private final Plugin plugin;
    private final File presetsDir;

    /**
     * This label is static, so a rename changes it for every instance. It lives only in memory and
     * goes back to the default after a restart.
     */
    private static String MANNEQUIN_LABEL = "RPP Solos FPP";

    // All currently spawned squad members
    private final Map<UUID, Companion> companions = new HashMap<>();

    /**
     * Serves as the time base for tick-based waits such as roamPauseUntilTick.
     */
    private long tickCounter = 0;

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
            // The subcommand is matched case-insensitively. Each handler reads any trailing bot
            // name from args itself.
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
            // Always returns true, so Bukkit never prints the plugin.yml usage text. Every error
            // is reported by the handlers themselves.
            return true;
        }
        sender.sendMessage(Component.text("Only players can use this").color(NamedTextColor.RED));
        return true;
    }

    // -------------------------------------------------------------------------
    // Spawning
    // -------------------------------------------------------------------------

    private void spawnMannequins(Player player, String[] args) {
        int amount = 1;
        // With no amount given, a single bot is spawned.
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

    private List<Companion> spawnSquad(Player player, int amount) {
        // Dead entries are purged first so that name allocation and the squad map only reflect
        // living members.
        purgeDeadCompanions();
        List<Mannequin> spawned = new ArrayList<>();
        List<Companion> spawnedCompanions = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            Location loc = spawnLocationFor(player, i);
            Entity entity = loc.getWorld().spawnEntity(loc, EntityType.MANNEQUIN);
            if (entity instanceof Mannequin mannequin) {
                mannequin.setImmovable(false);
                String botName = allocateBotName();
                mannequin.customName(Component.text(botName));
                mannequin.setCustomNameVisible(true);
                mannequin.setDescription(null);
                mannequin.setCollidable(false);

                AttributeInstance maxHealthAttr = mannequin.getAttribute(Attribute.MAX_HEALTH);
                if (maxHealthAttr != null) {
                    // The max-health base value has to be raised to 40 before setHealth(40),
                    // because Bukkit rejects a health value above the current maximum.
                    maxHealthAttr.setBaseValue(20.0 * 2.0);
                }
                mannequin.setHealth(20.0 * 2.0);

                AttributeInstance knockbackAttr = mannequin.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
                if (knockbackAttr != null) knockbackAttr.setBaseValue(0.4);
                Companion companion = new Companion(mannequin, botName);
                companions.put(mannequin.getUniqueId(), companion);
                spawned.add(mannequin);
                spawnedCompanions.add(companion);
            }
        }
        // When nothing spawned, the ticker is not started.
        if (spawned.isEmpty()) return spawnedCompanions;
        // Skins are requested only after every member exists, and each member does its own profile
        // lookup.
        for (Mannequin mannequin : spawned) {
            applySkin(mannequin, player);
        }

        ensureTicker();
        return spawnedCompanions;
    }

    // Writes the current squad to a preset file - bot count, per-bot equipment
    // (armor/weapons/offhand) and stored inventory, so `/rpp load` can bring the
    // squad back.
    private void saveSquadPreset(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp save <name>").color(NamedTextColor.YELLOW));
            return;
        }
        String presetName = args[1];
        File file = presetFile(presetName);
        if (file == null) {
            player.sendMessage(Component.text("That preset name isn't valid - use letters, numbers, - or _.").color(NamedTextColor.RED));
            return;
        }

        // The whole squad is saved, not only named bots. HashMap order is not stable, so a bot's
        // index in the file needn't match any earlier save.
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
                eq.set("mainhand", equipment.getItemInMainHand());
                eq.set("offhand", equipment.getItemInOffHand());
                eq.set("helmet", equipment.getHelmet());
                eq.set("chestplate", equipment.getChestplate());
                eq.set("leggings", equipment.getLeggings());
                eq.set("boots", equipment.getBoots());
            }
            // The storage array is copied into a list so it can be serialised as a YAML sequence.
            s.set("storage", new ArrayList<ItemStack>(Arrays.asList(c.storageContents)));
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
        // An invalid name and a missing file give the same "not found" reply.
        if (file == null || !file.exists()) {
            player.sendMessage(Component.text("No preset named \"" + presetName + "\" was found.").color(NamedTextColor.RED));
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection botsSection = yaml.getConfigurationSection("bots");
        // "bot-count" takes priority. Older or hand-edited files without it fall back to the
        // number of saved bot sections, and to 0 when there is no "bots" section.
        int botCount = yaml.getInt("bot-count", botsSection == null ? 0 : botsSection.getKeys(false).size());

        if (botCount < 1) {
            player.sendMessage(Component.text("Preset \"" + presetName + "\" doesn't have any bots saved.").color(NamedTextColor.RED));
            return;
        }

        List<Companion> spawned = spawnSquad(player, botCount);
        if (spawned.isEmpty()) {
            player.sendMessage(Component.text("Failed to spawn any mannequins.").color(NamedTextColor.RED));
            return;
        }

        if (botsSection != null) {
            // Sections are matched to spawned bots by list position. If some spawns didn't produce
            // a mannequin, the later saved sections shift onto the wrong bots, and the trailing
            // sections are never read.
            for (int i = 0; i < spawned.size(); i++) {
                ConfigurationSection s = botsSection.getConfigurationSection(String.valueOf(i));
                // A bot with no matching saved section keeps its fresh spawn equipment.
                if (s == null) continue;
                Companion c = spawned.get(i);
                ConfigurationSection eq = s.getConfigurationSection("equipment");
                EntityEquipment equipment = c.entity.getEquipment();
                if (eq != null && equipment != null) {
                    // A missing key or a non-item value reaches the setter as null.
                    equipment.setItemInMainHand(getItemStack(eq, "mainhand"));
                    equipment.setItemInOffHand(getItemStack(eq, "offhand"));
                    equipment.setHelmet(getItemStack(eq, "helmet"));
                    equipment.setChestplate(getItemStack(eq, "chestplate"));
                    equipment.setLeggings(getItemStack(eq, "leggings"));
                    equipment.setBoots(getItemStack(eq, "boots"));
                }
                List<?> rawStorage = s.getList("storage");
                if (rawStorage != null) {
                    // Only the first 45 storage slots are restored. Entries that aren't
                    // ItemStacks, including saved empty slots, leave that slot as it already was.
                    for (int slot = 0; slot < Math.min(45, rawStorage.size()); slot++) {
                        if (rawStorage.get(slot) instanceof ItemStack item) {
                            c.storageContents[slot] = item;
                        }
                    }
                }
            }
        }

        player.sendMessage(Component.text("Loaded preset \"" + presetName + "\" (" + spawned.size() + " bot" + (spawned.size() == 1 ? "" : "s") + ").").color(NamedTextColor.GREEN));
    }

    private ItemStack getItemStack(ConfigurationSection section, String key) {
        Object raw = section.get(key);
        return raw instanceof ItemStack item ? item : null;
    }

    private File presetFile(String presetName) {
        // The pattern allows no separators and no dots, so the preset always resolves to a single
        // .yml file directly inside presetsDir. Callers treat null as an invalid name.
        if (presetName == null || !presetName.matches("[A-Za-z0-9_-]+")) return null;
        return new File(presetsDir, presetName + ".yml");
    }

    private List<String> listPresetNames() {
        // listFiles returns null when the directory is missing or can't be read. That case is
        // reported as having no presets.
        File[] files = presetsDir.listFiles((dir, fileName) -> fileName.endsWith(".yml"));
        if (files == null) return List.of();
        List<String> names = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            names.add(name.substring(0, name.length() - ".yml".length()));
        }
        return names;
    }

    private Location spawnLocationFor(Player player, int index) {
        Location base = player.getLocation();
        if (index == 0) return base;
        // Members after the first sit on rings of eight around the player, 45 degrees apart, and
        // each full ring adds one block of radius. Index 0 is the player's own spot, indexes 1-7
        // sit at radius 1.5, and index 9 lands at 45 degrees with radius 2.5, because index / 8 is
        // integer division.
        double angle = (Math.PI / 4.0) * (index % 8);
        double radius = 1.5 + (index / 8) * 1.0;
        Location loc = base.clone();
        loc.setX(base.getX() + Math.cos(angle) * radius);
        loc.setZ(base.getZ() + Math.sin(angle) * radius);
        return loc;
    }

    private void applySkin(Mannequin target, Player notify) {
        PlayerProfile profile = Bukkit.createProfile("SampleSkinUser");
        // profile.complete() may block on a remote name lookup, so it runs on the async scheduler
        // and never on a region or main thread.
        Bukkit.getAsyncScheduler().runNow(plugin, asyncTask -> {
            boolean resolved;
            try {
                resolved = profile.complete();
            } catch (Exception e) {
                Bukkit.getLogger().warning("[RppCommand] Skin lookup failed: " + e.getMessage());
                resolved = false;
            }
            // This copy exists because the entity-task lambda can only capture effectively final
            // locals.
            boolean finalResolved = resolved;
            // The profile is applied on the entity's own scheduler, not from the async task.
            target.getScheduler().run(plugin, entityTask -> {
                // The entity may have died or been removed while the lookup was running.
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
        if (args.length >= 2 && (args[1].equalsIgnoreCase("follow") || args[1].equalsIgnoreCase("stop"))) {
            // "stop" and "follow" are matched case-insensitively. Anything else falls through to
            // the usage line.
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
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        int index = 0;
        for (Companion c : targets) {
            c.resetMode();
            c.formation = true;
            // Formation slots are numbered from 0 in the order resolveTargets returns the bots.
            c.formationIndex = index++;
            c.moveTargetId = player.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now forming up behind you. (formation is in beta - let me know if it does anything weird!)")
                .color(NamedTextColor.GREEN));
    }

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
        // "@a" is matched case-insensitively and switches to a free-for-all with a random target
        // per bot.
        if (args[1].equalsIgnoreCase("@a")) {
            startChaosAttack(player, args);
            return;
        }
        // Only exact, online player names are accepted.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(Component.text("Player \"" + args[1] + "\" isn't online.").color(NamedTextColor.RED));
            return;
        }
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
        List<Companion> targets = resolveTargets(args);
        // The pool holds every squad bot, not only the selected ones, plus every online player,
        // including the one issuing the command. Two entries are the minimum so that any member
        // has someone other than itself to pick.
        List<LivingEntity> pool = new ArrayList<>();
        for (Companion c : companions.values()) {
            pool.add(c.entity);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            pool.add(online);
        }
        if (pool.size() < 2) {
            player.sendMessage(Component.text("Not enough targets around for a free-for-all - spawn more bots or get more players online.").color(NamedTextColor.RED));
            return;
        }
        for (Companion c : targets) {
            LivingEntity chosen = pickChaosTarget(pool, c.entity);
            // A member whose only candidate would be itself keeps its current mode.
            if (chosen == null) continue;
            c.resetMode();
            c.attacking = true;
            c.moveTargetId = chosen.getUniqueId();
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now in a free-for-all - everyone's got a different target, including each other.")
                .color(NamedTextColor.GREEN));
    }

    private LivingEntity pickChaosTarget(List<LivingEntity> pool, LivingEntity self) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity e : pool) {
            // Self is matched by UUID, so a bot never targets itself.
            if (!e.getUniqueId().equals(self.getUniqueId())) candidates.add(e);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    private void startRoaming(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        double radius = 20.0;
        if (args.length >= 2) {
            try {
                radius = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Radius must be a number.").color(NamedTextColor.RED));
                return;
            }
            if (radius < 1.0) {
                player.sendMessage(Component.text("Radius must be at least 1.").color(NamedTextColor.RED));
                return;
            }
        }
        // Radius is capped at 200 blocks. The message casts it to int, so 12.7 is shown as 12.
        final double finalRadius = Math.min(radius, 200.0);
        Location center = player.getLocation();
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.roaming = true;
            // Each member gets its own clone of the centre, so later changes to one member's
            // centre don't move the others.
            c.roamCenter = center.clone();
            c.roamRadius = finalRadius;
            // Setting the pause to the current tick means roaming starts on the next tick and not
            // after a wait.
            c.roamPauseUntilTick = tickCounter;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now roaming within " + (int) finalRadius + " blocks.")
                .color(NamedTextColor.GREEN));
    }

    private void stopAll(Player player, String[] args) {
        if (!hasMannequins(player)) return;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
        }
        player.sendMessage(Component.text(describeTargets(targets) + " stopped.").color(NamedTextColor.YELLOW));
    }

    private void setSneaking(Player player, boolean sneak, String[] args) {
        if (!hasMannequins(player)) return;
        Pose targetPose = sneak ? Pose.SNEAKING : Pose.STANDING;
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.entity.setSneaking(sneak);
            // The pose is only changed when mannequins accept it. The sneaking flag is set either
            // way.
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
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp rename <name>").color(NamedTextColor.YELLOW));
            return;
        }
        // Everything after "rename" is joined with single spaces, so multi-word names work.
        String newName = String.join(" ", java.util.Arrays.asList(args).subList(1, args.length)).trim();
        if (newName.isEmpty()) {
            player.sendMessage(Component.text("Name can't be empty.").color(NamedTextColor.RED));
            return;
        }
        String old = MANNEQUIN_LABEL;
        // Only the label changes here. Bots keep the custom names they got from allocateBotName at
        // spawn.
        MANNEQUIN_LABEL = newName;
        player.sendMessage(Component.text("Renamed \"" + old + "\" to \"" + MANNEQUIN_LABEL + "\".")
                .color(NamedTextColor.GREEN));
    }
}
