package com.albemex.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    private final Plugin plugin;
    private final File settingsFile;
    private final File waypointsFile;
    private final File mannequinsFile;

    private final Map<UUID, MannequinRecord> pendingMannequinRestores = new HashMap<>();

    private static String MANNEQUIN_LABEL = "RPP Solos FPP";

    private int nextBotNumber = 1;
    private boolean autoPvpEnabled = true;
    private boolean randomHopEnabled = true;
    private boolean alwaysSprintEnabled = true;
    private boolean debugPathEnabled = false;
    private boolean autoEatEnabled = true;
    private boolean autoRefillEnabled = true;
    private boolean autoHealEnabled = true;
    private boolean autoPearlEnabled = true;
    private boolean autoPickupEnabled = true;

    private final Map<UUID, Companion> companions = new HashMap<>();
    private final Map<String, WaypointNetwork> waypointNetworks = new HashMap<>();

    private static final class WaypointNode {
        final int id;
        Location location;
        /**
         * Connections hold the ids of other nodes in the same network. They are not checked
         * against the network's node set.
         */
        final Set<Integer> connections = new HashSet<>();
        WaypointNode(int id, Location location) { this.id = id; this.location = location; }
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
        double hunger = 20.0;
        ItemStack[] storageContents;
        int storedXp;
        String botName;
    }

    private record SettingsToggle(int slot, Material icon, String label, String description, boolean enabled) {}

    private void openSettingsGui(Player player) {
        SettingsGuiHolder holder = new SettingsGuiHolder();
        // 27 slots make three rows. The slot numbers used by refreshSettingsGui and
        // onSettingsClick assume this size.
        Inventory gui = Bukkit.createInventory(holder, 27, Component.text(MANNEQUIN_LABEL + " - Settings"));
        holder.setInventory(gui);

        refreshSettingsGui(gui);

        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, SoundCategory.MASTER, 0.6f, 1.2f);
    }

    private void refreshSettingsGui(Inventory gui) {
        List<SettingsToggle> toggles = settingsToggles();
        Set<Integer> used = new HashSet<>();
        // Slot 4 is kept for the header, so the filler pass below never covers it.
        used.add(4);

        gui.setItem(4, settingsHeaderItem());

        for (SettingsToggle toggle : toggles) {
            gui.setItem(toggle.slot(), settingsToggleItem(toggle));
            used.add(toggle.slot());
        }

        ItemStack filler = fillerPane();
        for (int slot = 0; slot < 27; slot++) {
            if (!used.contains(slot)) {
                gui.setItem(slot, filler);
            }
        }
    }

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

    private ItemStack settingsToggleItem(SettingsToggle toggle) {
        ItemStack item = new ItemStack(toggle.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(toggle.label())
                    .color(toggle.enabled() ? NamedTextColor.GREEN : NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            // Each newline in the description becomes its own lore line. Italic is switched off
            // because item names and lore otherwise render in italics by default.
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
                // The enchantment only adds the glint that marks an enabled toggle. HIDE_ENCHANTS
                // keeps it out of the tooltip.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onSettingsClick(InventoryClickEvent event) {
        // The click handler is keyed to the holder type, not the title, so a changed label never
        // breaks it. Any click is cancelled while this view is open, including clicks in the
        // player's own inventory below it.
        if (!(event.getInventory().getHolder() instanceof SettingsGuiHolder)) return;
        event.setCancelled(true);

        // Raw slots 0-26 are this 27-slot view; clicks in the player's inventory below get higher
        // raw slots and fall through to the return. The header in slot 4 and filler panes do
        // nothing either.
        int slot = event.getRawSlot();
        // This slot-to-flag mapping is hard-coded and must match the slots that settingsToggles()
        // gives the icons, or clicks will flip a different setting than the one shown.
        if (slot == 9) autoEatEnabled = !autoEatEnabled;
        else if (slot == 10) autoPvpEnabled = !autoPvpEnabled;
        else if (slot == 11) randomHopEnabled = !randomHopEnabled;
        else if (slot == 12) alwaysSprintEnabled = !alwaysSprintEnabled;
        else if (slot == 13) debugPathEnabled = !debugPathEnabled;
        else if (slot == 14) autoRefillEnabled = !autoRefillEnabled;
        else if (slot == 15) autoHealEnabled = !autoHealEnabled;
        else if (slot == 16) autoPearlEnabled = !autoPearlEnabled;
        else if (slot == 17) autoPickupEnabled = !autoPickupEnabled;
        else return;

        // Redraw first so the icon shows the new state, then persist it. A failed save is only
        // logged, so the change still holds in memory.
        refreshSettingsGui(event.getInventory());
        saveSettings();
        if (event.getWhoClicked() instanceof Player p) {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.5f, 1.4f);
        }
    }

    private static final class SettingsGuiHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        private void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    private void saveAll() {
        saveSettings();
        saveWaypoints();
        saveMannequins();
    }

    // Snapshots all three yml files on the calling thread, then writes them off-thread.
    private void saveAllAsync() {
        // Snapshots are built on the calling thread so that the async task never reads the live
        // maps while they are being changed. Only the finished YamlConfiguration objects cross
        // threads.
        YamlConfiguration settingsSnapshot = buildSettingsYaml();
        YamlConfiguration waypointsSnapshot = buildWaypointsYaml();
        YamlConfiguration mannequinsSnapshot = buildMannequinsYaml();
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            writeYamlQuietly(settingsSnapshot, settingsFile, "settings.yml");
            writeYamlQuietly(waypointsSnapshot, waypointsFile, "waypoints.yml");
            writeYamlQuietly(mannequinsSnapshot, mannequinsFile, "mannequins.yml");
        });
    }

    private void writeYamlQuietly(YamlConfiguration yaml, File file, String label) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            // Failures are logged, never thrown, so one failed file does not stop the other files
            // from being written.
            Bukkit.getLogger().severe("[RppCommand] Failed to save " + label + ": " + e.getMessage());
        }
    }

    private void loadSettings() {
        if (!settingsFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(settingsFile);
        // A key missing from the file keeps the field's current value, so an older file with fewer
        // keys still loads.
        autoEatEnabled       = yaml.getBoolean("auto-eat", autoEatEnabled);
        autoPvpEnabled       = yaml.getBoolean("auto-pvp", autoPvpEnabled);
        randomHopEnabled     = yaml.getBoolean("random-hop", randomHopEnabled);
        alwaysSprintEnabled  = yaml.getBoolean("always-sprint", alwaysSprintEnabled);
        debugPathEnabled     = yaml.getBoolean("debug-path", debugPathEnabled);
        autoRefillEnabled    = yaml.getBoolean("auto-refill", autoRefillEnabled);
        autoHealEnabled      = yaml.getBoolean("auto-heal", autoHealEnabled);
        autoPearlEnabled     = yaml.getBoolean("auto-pearl", autoPearlEnabled);
        autoPickupEnabled    = yaml.getBoolean("auto-pickup", autoPickupEnabled);
        // MANNEQUIN_LABEL is static, so the loaded label is shared by every instance and is used
        // in all later GUI titles.
        MANNEQUIN_LABEL      = yaml.getString("label", MANNEQUIN_LABEL);
        // The counter is saved with the settings so bot numbering can go on after a restart.
        nextBotNumber        = yaml.getInt("next-bot-number", nextBotNumber);
    }

    private void saveSettings() {
        writeYamlQuietly(buildSettingsYaml(), settingsFile, "settings.yml");
    }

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

    private void loadWaypoints() {
        if (!waypointsFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(waypointsFile);
        ConfigurationSection root = yaml.getConfigurationSection("networks");
        if (root == null) return;

        for (String netName : root.getKeys(false)) {
            ConfigurationSection netSection = root.getConfigurationSection(netName);
            if (netSection == null) continue;
            WaypointNetwork network = new WaypointNetwork(netSection.getString("name", netName));
            ConfigurationSection nodesSection = netSection.getConfigurationSection("nodes");
            int maxId = 0;
            if (nodesSection != null) {
                for (String idStr : nodesSection.getKeys(false)) {
                    int id;
                    // Node ids are map keys, so YAML stores them as strings. Keys that do not
                    // parse, and nodes without a location, are skipped. Connections that point at
                    // a skipped node are kept as they are.
                    try { id = Integer.parseInt(idStr); } catch (NumberFormatException e) { continue; }
                    ConfigurationSection nodeSection = nodesSection.getConfigurationSection(idStr);
                    if (nodeSection == null) continue;
                    Location loc = nodeSection.getLocation("location");
                    if (loc == null) continue;
                    WaypointNode node = new WaypointNode(id, loc);
                    node.connections.addAll(nodeSection.getIntegerList("connections"));
                    network.nodes.put(id, node);
                    maxId = Math.max(maxId, id);
                }
            }
            // New ids continue after the highest loaded one. For example, nodes 3 and 7 give
            // nextId 8, and an empty network gives 1. Gaps are never reused.
            network.nextId = maxId + 1;
            // The map key is the section key, which may differ from the stored display name.
            waypointNetworks.put(netName, network);
        }
    }

    private void saveWaypoints() {
        writeYamlQuietly(buildWaypointsYaml(), waypointsFile, "waypoints.yml");
    }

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
                nodeSection.set("connections", new ArrayList<>(node.connections));
            }
        }
        return yaml;
    }

    private Map<UUID, MannequinRecord> loadMannequinRecords() {
        Map<UUID, MannequinRecord> records = new HashMap<>();
        if (!mannequinsFile.exists()) return records;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(mannequinsFile);
        ConfigurationSection root = yaml.getConfigurationSection("mannequins");
        if (root == null) return records;

        for (String key : root.getKeys(false)) {
            UUID id;
            // Sections whose key is not a UUID are dropped without a message.
            try { id = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;

            MannequinRecord r = new MannequinRecord();
            r.following = s.getBoolean("following");
            r.attacking = s.getBoolean("attacking");
            r.roaming = s.getBoolean("roaming");
            String targetStr = s.getString("move-target");
            if (targetStr != null) {
                // A malformed target is treated as no target, not as a failure of the whole
                // record.
                try { r.moveTargetId = UUID.fromString(targetStr); } catch (IllegalArgumentException ignored) {}
            }
            if (s.isSet("roam-center")) {
                r.roamCenter = s.getLocation("roam-center");
                r.roamRadius = s.getDouble("roam-radius");
            }
            r.patrolling = s.getBoolean("patrolling");
            r.patrolNetwork = s.getString("patrol-network");
            // contains() tells a missing key apart from node 0, because getInt returns 0 for both.
            r.patrolCurrentNodeId = s.contains("patrol-current-node") ? s.getInt("patrol-current-node") : null;
            r.patrolTargetNodeId = s.contains("patrol-target-node") ? s.getInt("patrol-target-node") : null;
            r.patrolRandom = s.getBoolean("patrol-random");
            r.jumping = s.getBoolean("jumping");
            r.jumpRandom = s.getBoolean("jump-random");
            r.formation = s.getBoolean("formation");
            r.formationIndex = s.contains("formation-index") ? s.getInt("formation-index") : null;
            // Defaults to full when the key is missing.
            r.hunger = s.getDouble("hunger", 20.0);

            List<?> rawStorage = s.getList("storage");
            if (rawStorage != null) {
                // Stored items are always placed in 45 slots. Longer lists are cut to 45, shorter
                // ones leave nulls, and entries that are not ItemStacks become empty slots.
                ItemStack[] storage = new ItemStack[45];
                for (int i = 0; i < Math.min(45, rawStorage.size()); i++) {
                    if (rawStorage.get(i) instanceof ItemStack item) storage[i] = item;
                }
                r.storageContents = storage;
            }
            r.storedXp = s.getInt("stored-xp", 0);
            r.botName = s.getString("bot-name");
            records.put(id, r);
        }
        return records;
    }

    private void saveMannequins() {
        writeYamlQuietly(buildMannequinsYaml(), mannequinsFile, "mannequins.yml");
    }

    private YamlConfiguration buildMannequinsYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("mannequins");
        for (Companion c : companions.values()) {
            ConfigurationSection s = root.createSection(c.entity.getUniqueId().toString());
            s.set("following", c.following);
            s.set("attacking", c.attacking);
            s.set("roaming", c.roaming);
            // Setting null removes the key in Bukkit config sections, so on load a missing target
            // reads back as null.
            s.set("move-target", c.moveTargetId != null ? c.moveTargetId.toString() : null);
            if (c.roamCenter != null) {
                s.set("roam-center", c.roamCenter);
                s.set("roam-radius", c.roamRadius);
            }
            s.set("patrolling", c.patrolling);
            s.set("patrol-network", c.patrolNetwork);
            // Null node ids and a null formation index are left out of the file. Loading uses
            // contains() to restore them as null.
            s.set("patrol-current-node", c.patrolCurrentNodeId);
            s.set("patrol-target-node", c.patrolTargetNodeId);
            s.set("patrol-random", c.patrolRandom);
            s.set("jumping", c.jumping);
            s.set("jump-random", c.jumpRandom);
            s.set("formation", c.formation);
            s.set("formation-index", c.formationIndex);
            s.set("hunger", c.hunger);
            // The array goes in as a list, with null entries for empty slots. Loading depends on
            // list positions matching slot numbers.
            s.set("storage", new ArrayList<>(Arrays.asList(c.storageContents)));
            s.set("stored-xp", c.storedXp);
            s.set("bot-name", c.botName);
        }
        return yaml;
    }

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
            // Copies only as many slots as both arrays hold, so a record longer than the live
            // storage is cut short, not overflowed.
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
        // The bot must be registered before ensureTicker so the ticker sees it.
        companions.put(entity.getUniqueId(), c);
        ensureTicker();
    }

    private void attemptPendingMannequinRestores() {
        if (pendingMannequinRestores.isEmpty()) return;
        Iterator<Map.Entry<UUID, MannequinRecord>> it = pendingMannequinRestores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MannequinRecord> entry = it.next();
            // Records whose entity is not loaded yet stay pending and are tried again on the next
            // chunk load. Removing through the iterator avoids a ConcurrentModificationException.
            if (Bukkit.getEntity(entry.getKey()) instanceof Mannequin mannequin) {
                restoreMannequin(mannequin, entry.getValue());
                it.remove();
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Every chunk load scans all pending records, not only those in the loaded chunk, so the
        // cost grows with the number of bots still unrestored.
        attemptPendingMannequinRestores();
    }

    // Applies knockback to a hit bot and, with auto PvP on, makes it attack whoever hit it.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCompanionDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Mannequin mannequin)) return;
        Companion c = companions.get(mannequin.getUniqueId());
        if (c == null) return;

        LivingEntity attacker = resolveAttacker(event.getDamager());
        // Cancellation is checked here because MONITOR handlers still receive cancelled events.
        // Only non-cancelled hits from a resolvable living attacker cause knockback or
        // retargeting.
        if (attacker == null || event.isCancelled()) return;

        applyCombatKnockback(c, mannequin, attacker);

        if (!autoPvpEnabled) return;
        // When the bot is already attacking this attacker, further hits leave its state alone and
        // do not call resetMode again.
        if (c.attacking && attacker.getUniqueId().equals(c.moveTargetId)) return;

        // resetMode runs before the attack is set so that no other mode stays active next to the
        // attack.
        c.resetMode();
        c.attacking = true;
        c.moveTargetId = attacker.getUniqueId();
        ensureTicker();
    }

}
