package com.albemex.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RppCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Top-row slots in the companion inventory that a player is allowed to put items into. Slots 0 and 1
     * are Main Hand / Off Hand; slots 3-6 are Helmet / Chestplate / Leggings / Boots. The other top-row
     * slots (2, 7 and 8) hold filler panes and are locked; every slot below the top row is storage.
     */
    private static final Set<Integer> HEADER_EDITABLE_SLOTS = Set.of(0, 1, 3, 4, 5, 6);

    /**
     * Used as the display name in every player-facing message.
     */
    private static String MANNEQUIN_LABEL = "RPP Solos FPP";
    private boolean autoPvpEnabled = true;
    private boolean randomHopEnabled = true;
    private boolean alwaysSprintEnabled = true;
    private boolean debugPathEnabled = false;
    private boolean autoEatEnabled = true;
    private boolean autoRefillEnabled = true;
    private boolean autoHealEnabled = true;
    private boolean autoPearlEnabled = true;
    private boolean autoPickupEnabled = true;

    /** Currently spawned companions, keyed by their mannequin's UUID. */
    private final Map<UUID, Companion> companions = new HashMap<>();

    private long tickCounter = 0L;

    /** Lower-cased name -> waypoint network, shared by every mannequin's patrol command. */
    private final Map<String, WaypointNetwork> waypointNetworks = new HashMap<>();

    /**
     * Connections hold the ids of linked nodes in the same network, not node references.
     */
    private static final class WaypointNode {
        final int id;
        Location location;
        final Set<Integer> connections = new HashSet<>();

        WaypointNode(int id, Location location) {
            this.id = id;
            this.location = location;
        }
    }

    private void listMannequins(Player player, String[] args) {
        purgeDeadCompanions();
        if (companions.isEmpty()) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + " doesn't exist.").color(NamedTextColor.RED));
            return;
        }

        final int perPage = 8;
        // Rounds up and never drops below 1. For example, 17 companions at 8 per page gives 3
        // pages.
        int totalPages = Math.max(1, (int) Math.ceil(companions.size() / (double) perPage));
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("Page must be a whole number.").color(NamedTextColor.RED));
                return;
            }
        }
        // Out-of-range page numbers are clamped rather than rejected. For example, 0 shows page 1
        // and 99 shows the last page.
        page = Math.max(1, Math.min(page, totalPages));

        player.sendMessage(Component.text(MANNEQUIN_LABEL + " (" + companions.size() + " active) - page " + page + "/" + totalPages)
                .color(NamedTextColor.GOLD));

        // HashMap iteration order is not stable, so the #n numbering can change when companions
        // are added or removed. Numbers count across pages, so page 2 starts at #9.
        List<Companion> ordered = new ArrayList<>(companions.values());
        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, ordered.size());
        for (int i = start; i < end; i++) {
            Companion c = ordered.get(i);
            Location loc = c.entity.getLocation();
            String mode;
            // Only the first set mode flag is shown, in this order of precedence.
            if (c.attacking) {
                mode = "attacking";
            } else if (c.following) {
                mode = "following";
            } else if (c.formation) {
                mode = "formation (beta)";
            } else if (c.roaming) {
                mode = "roaming";
            } else if (c.patrolling) {
                mode = "patrolling";
            } else if (c.jumping) {
                mode = "jumping";
            } else {
                mode = "idle";
            }
            player.sendMessage(Component.text(String.format("  #%d %s [%s] hp=%.1f  (%d, %d, %d)",
                    i + 1, c.botName != null ? c.botName : "?", mode, c.entity.getHealth(),
                    loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())).color(NamedTextColor.GRAY));
        }
    }

    private void startJumping(Player player, String[] args) {
        if (!hasMannequins(player)) {
            return;
        }
        boolean random = hasFlag(args, "--random");
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.jumping = true;
            c.jumpRandom = random;
            // The next jump is set to the current tick rather than a later one, so jumping is not
            // delayed by any earlier schedule.
            c.nextJumpTick = tickCounter;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now jumping" + (random ? " (randomized)." : ".")).color(NamedTextColor.GREEN));
    }

    /** Whether a flag like {@code --random} appears anywhere in the args (case-insensitive). */
    private boolean hasFlag(String[] args, String flag) {
        // The whole args array is scanned, including the subcommand, so the flag may appear in any
        // position.
        for (String arg : args) {
            if (arg.equalsIgnoreCase(flag)) {
                return true;
            }
        }
        return false;
    }

    private void handleWaypointCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp waypoint <create|delete|addpoint|removepoint|connect|disconnect|list|rename> ...").color(NamedTextColor.YELLOW));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "create" -> {
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /rpp waypoint create <name>").color(NamedTextColor.YELLOW));
                    return;
                }
                String name = args[2];
                // Network names are unique regardless of case. The map key is lower-cased, while
                // network.name keeps the casing as typed for display.
                if (waypointNetworks.containsKey(name.toLowerCase())) {
                    player.sendMessage(Component.text("A waypoint network named \"" + name + "\" already exists.").color(NamedTextColor.RED));
                    return;
                }
                WaypointNetwork network = new WaypointNetwork(name);
                // A new network always gets its first node at the player's location, so it is
                // never created empty.
                network.addPoint(player.getLocation());
                waypointNetworks.put(name.toLowerCase(), network);
                player.sendMessage(Component.text("Created waypoint network \"" + name + "\" with node #1 at your location.").color(NamedTextColor.GREEN));
            }
            case "delete" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                // Companions patrolling this network are not touched here. Their next tickPatrol
                // finds no network and resets them.
                waypointNetworks.remove(network.name.toLowerCase());
                player.sendMessage(Component.text("Deleted waypoint network \"" + network.name + "\".").color(NamedTextColor.GREEN));
            }
            case "addpoint" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                WaypointNode node = network.addPoint(player.getLocation());
                player.sendMessage(Component.text("Added node #" + node.id + " to \"" + network.name + "\" at your location.").color(NamedTextColor.GREEN));
            }
            case "removepoint" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                Integer id = parseNodeId(player, args, 3);
                if (id == null) {
                    return;
                }
                if (network.removePoint(id)) {
                    player.sendMessage(Component.text("Removed node #" + id + " from \"" + network.name + "\".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("No node #" + id + " on that network.").color(NamedTextColor.RED));
                }
            }
            case "connect" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                // Both ids are parsed before either is checked, so two bad ids send the player two
                // messages.
                Integer a = parseNodeId(player, args, 3);
                Integer b = parseNodeId(player, args, 4);
                if (a == null || b == null) {
                    return;
                }
                if (network.connect(a, b)) {
                    player.sendMessage(Component.text("Connected #" + a + " <-> #" + b + ".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("Couldn't connect those nodes - check the ids.").color(NamedTextColor.RED));
                }
            }
            case "disconnect" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                Integer a = parseNodeId(player, args, 3);
                Integer b = parseNodeId(player, args, 4);
                if (a == null || b == null) {
                    return;
                }
                if (network.disconnect(a, b)) {
                    player.sendMessage(Component.text("Disconnected #" + a + " <-> #" + b + ".").color(NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("Those nodes weren't connected.").color(NamedTextColor.RED));
                }
            }
            case "rename" -> {
                WaypointNetwork network = requireNetwork(player, args, 2);
                if (network == null) {
                    return;
                }
                if (args.length < 4) {
                    player.sendMessage(Component.text("Usage: /rpp waypoint rename <name> <new name>").color(NamedTextColor.YELLOW));
                    return;
                }
                String newName = args[3];
                if (waypointNetworks.containsKey(newName.toLowerCase())) {
                    player.sendMessage(Component.text("A waypoint network named \"" + newName + "\" already exists.").color(NamedTextColor.RED));
                    return;
                }
                // The old key is removed before the new one is put, because the key is derived
                // from the name and would otherwise stay behind as a stale entry.
                waypointNetworks.remove(network.name.toLowerCase());
                network.name = newName;
                waypointNetworks.put(newName.toLowerCase(), network);
                player.sendMessage(Component.text("Renamed waypoint network to \"" + newName + "\".").color(NamedTextColor.GREEN));
            }
            case "list" -> {
                if (args.length >= 3) {
                    WaypointNetwork network = requireNetwork(player, args, 2);
                    if (network == null) {
                        return;
                    }
                    player.sendMessage(Component.text("\"" + network.name + "\" - " + network.nodes.size() + " node(s):").color(NamedTextColor.GOLD));
                    for (WaypointNode node : network.nodes.values()) {
                        Location l = node.location;
                        player.sendMessage(Component.text("  #" + node.id + " (" + l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ() + ") -> " + node.connections).color(NamedTextColor.GRAY));
                    }
                } else {
                    if (waypointNetworks.isEmpty()) {
                        player.sendMessage(Component.text("No waypoint networks yet. Use /rpp waypoint create <name>.").color(NamedTextColor.YELLOW));
                        return;
                    }
                    player.sendMessage(Component.text("Waypoint networks:").color(NamedTextColor.GOLD));
                    for (WaypointNetwork network : waypointNetworks.values()) {
                        player.sendMessage(Component.text("  " + network.name + " (" + network.nodes.size() + " nodes)").color(NamedTextColor.GRAY));
                    }
                }
            }
            default -> player.sendMessage(Component.text("Unknown waypoint action. Use create, delete, addpoint, removepoint, connect, disconnect, list, or rename.").color(NamedTextColor.RED));
        }
    }

    /**
     * Returns null after messaging the player, whether the name is missing or unknown, so callers
     * only need to return.
     */
    private WaypointNetwork requireNetwork(Player player, String[] args, int index) {
        if (args.length <= index) {
            player.sendMessage(Component.text("Missing waypoint network name.").color(NamedTextColor.YELLOW));
            return null;
        }
        WaypointNetwork network = waypointNetworks.get(args[index].toLowerCase());
        if (network == null) {
            player.sendMessage(Component.text("No waypoint network named \"" + args[index] + "\".").color(NamedTextColor.RED));
        }
        return network;
    }

    /** Parses a node id from {@code args[index]}, or returns null after messaging the player. */
    private Integer parseNodeId(Player player, String[] args, int index) {
        if (args.length <= index) {
            player.sendMessage(Component.text("Missing node id.").color(NamedTextColor.YELLOW));
            return null;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("Node id must be a whole number.").color(NamedTextColor.RED));
            return null;
        }
    }

    private void startPatrolling(Player player, String[] args) {
        if (!hasMannequins(player)) {
            return;
        }
        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /rpp patrol <waypoint> [--random]").color(NamedTextColor.YELLOW));
            return;
        }
        WaypointNetwork network = waypointNetworks.get(args[1].toLowerCase());
        if (network == null) {
            player.sendMessage(Component.text("No waypoint network named \"" + args[1] + "\".").color(NamedTextColor.RED));
            return;
        }
        // An empty network has no node to start from. Networks made by "create" always begin with
        // one node, but removepoint can empty them.
        if (network.nodes.isEmpty()) {
            player.sendMessage(Component.text("\"" + network.name + "\" has no nodes yet.").color(NamedTextColor.RED));
            return;
        }
        boolean random = hasFlag(args, "--random");
        List<Companion> targets = resolveTargets(args);
        for (Companion c : targets) {
            c.resetMode();
            c.patrolling = true;
            // Stores the lower-cased map key, not the display name. A later rename or delete
            // leaves this key unmatched, and tickPatrol then resets the companion.
            c.patrolNetwork = network.name.toLowerCase();
            // Both ids start as null so the first tick picks the nearest node as the start.
            c.patrolCurrentNodeId = null;
            c.patrolTargetNodeId = null;
            c.patrolRandom = random;
        }
        ensureTicker();
        player.sendMessage(Component.text(describeTargets(targets) + " is now patrolling \"" + network.name + "\""
                + (random ? " (random)." : ".")).color(NamedTextColor.GREEN));
    }

    /**
     * Advances a patrolling mannequin one tick: picks a node to start from (the last one reached,
     * or the nearest), then walks node to node through the network. Reaching a node (within 1.25
     * blocks horizontally) immediately picks the next one.
     */
    private void tickPatrol(Companion c) {
        WaypointNetwork network = waypointNetworks.get(c.patrolNetwork);
        // A deleted, renamed or emptied network makes the lookup fail, and the companion drops out
        // of patrol mode.
        if (network == null || network.nodes.isEmpty()) {
            c.resetMode();
            return;
        }
        Mannequin mannequin = c.entity;
        Location current = mannequin.getLocation();
        // While the mannequin's chunk is unloaded the tick is skipped and all patrol state is
        // kept, so patrolling resumes where it left off.
        if (current.getWorld() == null || !current.getChunk().isLoaded()) {
            return;
        }

        if (c.patrolTargetNodeId == null) {
            // No target yet: head for the last reached node, or the one nearest to us.
            WaypointNode start = c.patrolCurrentNodeId != null
                    ? network.nodes.get(c.patrolCurrentNodeId)
                    : network.nearest(current);
            if (start == null) {
                c.resetMode();
                return;
            }
            c.patrolTargetNodeId = start.id;
            // The path is cleared whenever the target changes, so the mannequin never keeps
            // following a route to the old node.
            c.resetPath();
        }

        WaypointNode targetNode = network.nodes.get(c.patrolTargetNodeId);
        // The target node was removed from the network while walking to it. Clearing the target
        // makes the next tick start again from the last reached node, or reset if that node is
        // gone too.
        if (targetNode == null) {
            c.patrolTargetNodeId = null;
            return;
        }

        // Read once before branching because both stopping and moving need the current vertical
        // velocity.
        double verticalVelocity = resolveVerticalVelocity(mannequin);

        // Arrival is measured horizontally only, so a node placed slightly above or below the
        // walkable surface still counts as reached. Reaching it records it as the current node and
        // picks the next target at once.
        if (flatDistance(current, targetNode.location) < 1.25) {
            stopMovement(c, mannequin, verticalVelocity);
            c.patrolCurrentNodeId = targetNode.id;
            WaypointNode next = network.nextNode(targetNode.id, c.patrolRandom);
            // When nextNode gives nothing, the target is cleared. The next tick then restarts from
            // the current node, which is already within reach, so the arrival check runs again on
            // that tick.
            c.patrolTargetNodeId = next != null ? next.id : null;
            c.resetPath();
            return;
        }

        maybeRecomputePath(c, targetNode.location);
        moveAlongPath(c, mannequin, current, targetNode.location, verticalVelocity);
    }

    @EventHandler
    public void onMannequinInteract(PlayerInteractEntityEvent event) {
        // The interact event fires once per hand. Only the main-hand call is handled, so the GUI
        // opens once per click.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof Mannequin clicked) || !companions.containsKey(clicked.getUniqueId())) {
            return;
        }
        // Cancelling the event suppresses the mannequin's default right-click behaviour.
        event.setCancelled(true);
        openInventoryGui(event.getPlayer(), clicked);
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        // The holder type is how this listener tells the companion GUI apart from every other
        // inventory, so openInventoryGui must always create it with a CompanionGuiHolder.
        if (!(event.getInventory().getHolder() instanceof CompanionGuiHolder)) {
            return;
        }
        int slot = event.getRawSlot();
        // Raw slots 0-53 are the 54-slot companion inventory; anything at 54 or above is the
        // player's own inventory below it. Only clicks on the locked top-row fillers (2, 7, 8) are
        // cancelled, so they can't be taken or replaced.
        if (slot < 0 || slot >= 54) {
            return;   // clicks in the player's own inventory are fine
        }
        if (!isEditableSlot(slot)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onGuiClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof CompanionGuiHolder holder)) {
            return;
        }
        Companion c = companions.get(holder.mannequinId);
        // Write-back happens only while the companion is still tracked and its entity is alive and
        // valid; otherwise the GUI contents are not copied anywhere.
        if (c == null || c.entity.isDead() || !c.entity.isValid()) {
            return;
        }
        // The GUI is written back in the same layout openInventoryGui filled: slots 0, 1 and 3-6
        // to equipment, and slots 9-53 to storageContents[0-44]. Slots 2, 7 and 8 hold filler and
        // are never copied.
        Inventory gui = event.getInventory();
        EntityEquipment equipment = c.entity.getEquipment();
        equipment.setItemInMainHand(gui.getItem(0));
        equipment.setItemInOffHand(gui.getItem(1));
        equipment.setHelmet(gui.getItem(3));
        equipment.setChestplate(gui.getItem(4));
        equipment.setLeggings(gui.getItem(5));
        equipment.setBoots(gui.getItem(6));
        for (int i = 0; i < 45; i++) {
            c.storageContents[i] = gui.getItem(9 + i);
        }
        if (event.getPlayer() instanceof Player player) {
            player.sendMessage(Component.text(MANNEQUIN_LABEL + "'s inventory updated.").color(NamedTextColor.GREEN));
        }
    }

    /**
     * Every slot from 9 up is storage and editable; in the top row, only the equipment slots are.
     */
    private boolean isEditableSlot(int slot) {
        return HEADER_EDITABLE_SLOTS.contains(slot) || slot >= 9;
    }

    private void openInventoryGui(Player player, Mannequin target) {
        Companion c = companions.get(target.getUniqueId());
        if (c == null) {
            return;
        }
        // The holder keeps only the UUID, so the close handler re-resolves the companion and finds
        // nothing once it has been removed.
        CompanionGuiHolder holder = new CompanionGuiHolder(target.getUniqueId());
        Inventory gui = Bukkit.createInventory(holder, 54, Component.text(MANNEQUIN_LABEL + " - Inventory"));
        // The inventory is created with the holder, and only then can the holder be given it back;
        // getInventory returns null until this call.
        holder.setInventory(gui);

        EntityEquipment equipment = target.getEquipment();
        gui.setItem(0, equipment.getItemInMainHand());
        gui.setItem(1, equipment.getItemInOffHand());
        gui.setItem(3, equipment.getHelmet());
        gui.setItem(4, equipment.getChestplate());
        gui.setItem(5, equipment.getLeggings());
        gui.setItem(6, equipment.getBoots());

        for (int i = 0; i < 45; i++) {
            gui.setItem(9 + i, c.storageContents[i]);
        }

        // Fillers are placed only in the locked top-row slots, after the equipment, so they never
        // overwrite a real item.
        ItemStack filler = fillerPane();
        for (int slot = 0; slot < 9; slot++) {
            if (!HEADER_EDITABLE_SLOTS.contains(slot)) {
                gui.setItem(slot, filler);
            }
        }

        player.openInventory(gui);
        player.sendMessage(Component.text("Top row: Main Hand, Off Hand, (gap), Helmet, Chestplate, Leggings, Boots. Everything below is general storage.")
                .color(NamedTextColor.GRAY));
    }

    private ItemStack fillerPane() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single-space name keeps the pane's hover tooltip blank.
            meta.displayName(Component.text(" "));
            pane.setItemMeta(meta);
        }
        return pane;
    }

    private static final class CompanionGuiHolder implements InventoryHolder {
        private final UUID mannequinId;
        private Inventory inventory;

        private CompanionGuiHolder(UUID mannequinId) {
            this.mannequinId = mannequinId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    private record SettingsToggle(int slot, Material icon, String label, String description, boolean enabled) {
    }

    /**
     * Each call builds a snapshot of the toggle fields at that moment. Slots 9-17 are the second
     * row of a 9-wide menu.
     */
    private List<SettingsToggle> settingsToggles() {
        return List.of(
                new SettingsToggle(9, Material.COOKED_BEEF, "Auto-Eat", "Eats food from inventory when hungry.", autoEatEnabled),
                new SettingsToggle(10, Material.DIAMOND_SWORD, "Auto PvP", "Fights back immediately when attacked.", autoPvpEnabled),
                new SettingsToggle(11, Material.RABBIT_FOOT, "Random Hop", "Occasionally hops while moving, like a real player.", randomHopEnabled),
                new SettingsToggle(12, Material.FEATHER, "Always Sprint", "Sprint speed while roaming/patrolling. Follow and attack\nalways sprint regardless of this toggle.", alwaysSprintEnabled),
                new SettingsToggle(13, Material.MAP, "Path Debug View", "Shows a particle trail along each mannequin's path.", debugPathEnabled),
                new SettingsToggle(14, Material.HOPPER, "Auto-Refill", "Conjures food into storage when a hungry\nmannequin has none.", autoRefillEnabled),
                new SettingsToggle(15, Material.GOLDEN_APPLE, "Auto-Heal (Golden Apple)", "Eats a golden apple when critically hurt.", autoHealEnabled),
                new SettingsToggle(16, Material.ENDER_PEARL, "Auto-Pearl (Escape)", "Teleports away with an ender pearl at low health.", autoPearlEnabled),
                new SettingsToggle(17, Material.HOPPER_MINECART, "Auto-Pickup", "Picks up nearby dropped items and XP orbs.\nDrops everything it's carrying on death.", autoPickupEnabled)
        );
    }

}
