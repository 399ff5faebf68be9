// Part of the stand-in for Paper's server (not Paper): a player, moved and driven by the person (or test).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Not moved by ticks; keeps what he is sent as plain text; loads the chunks within 3 of his own. */
public class StandInPlayer extends StandInLiving implements Player {
    private static final int VIEW_RADIUS = 3;

    private final String name;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private Inventory openInventory;
    private boolean sprinting;

    StandInPlayer(StandInServer server, String name, Location at) {
        super(server, EntityType.PLAYER, StandInProfile.offlineId(name), at);
        this.name = name;
    }

    /** A line as typed in chat: a "/" line runs the command; false if it is not a known command. */
    public boolean chat(String line) {
        return line.startsWith("/") && server.dispatch(this, line.substring(1));
    }

    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    /** What Tab offers for a partial command line without the slash, e.g. "rpp spawn ". */
    public List<String> tabComplete(String partial) {
        return server.plugins().complete(this, partial);
    }

    /** A right click on the entity with the main hand. */
    public void interact(Entity entity) {
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND));
    }

    public void hit(Entity entity, double damage) {
        swingMainHand();
        if (entity instanceof LivingEntity living) {
            living.damage(damage, this);
        }
    }

    /** A click on a slot of the open screen; unless cancelled the slot then holds the item (null: empty). */
    public void click(int slot, ItemStack item) {
        if (openInventory == null) {
            throw new IllegalStateException(name + " has no screen open");
        }
        Inventory screen = openInventory;
        InventoryClickEvent event = new InventoryClickEvent(this, screen, slot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && slot >= 0 && slot < screen.getSize()) {
            screen.setItem(slot, item);
        }
    }

    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
            ((StandInInventory) closed).viewers.remove(this);
        }
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    void receive(String text, boolean echo) {
        messages.add(text);
        if (echo) {
            server.print("[to " + name + "] " + text);
        }
    }

    void loadView() {
        Location at = getLocation();
        StandInWorld world = (StandInWorld) at.getWorld();
        for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) {
            for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) {
                world.loadChunk((at.getBlockX() >> 4) + dx, (at.getBlockZ() >> 4) + dz);
            }
        }
    }

    @Override
    void tick() {
    }

    @Override
    String defaultName() {
        return name;
    }

    /** "&lt;name&gt; died" by default; the message (if any) is broadcast. */
    @Override
    EntityDeathEvent deathEvent(List<ItemStack> drops) {
        return new PlayerDeathEvent(this, drops, Component.text(name + " died"));
    }

    /** He is shown to all how he died, then respawns at full health at the spawn of world "world". */
    @Override
    void afterDeath(EntityDeathEvent event) {
        Component message = ((PlayerDeathEvent) event).deathMessage();
        if (message != null) {
            server.broadcast(message);
        }
        respawn(server.world().getSpawnLocation());
    }

    // ---- Player ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandInServer.plain(message), true);
    }

    @Override
    public boolean teleport(Location location) {
        boolean moved = super.teleport(location);
        loadView();
        return moved;
    }

    /** Opening a screen closes the one open before (InventoryCloseEvent). */
    @Override
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        if (inventory instanceof StandInInventory screen) {
            screen.viewers.add(this);
            screen.describe().forEach(server::print);
        }
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }
}
