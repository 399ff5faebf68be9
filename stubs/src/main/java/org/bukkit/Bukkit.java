// Stand-in for Paper's org.bukkit.Bukkit: only what RPP calls (see README).
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Installs (or replaces, or with null clears) the server the statics delegate to. */
    public static void setServer(Server newServer) {
        // Replacing or clearing an installed server is allowed here, unlike Bukkit, whose
        // setServer throws UnsupportedOperationException once a server is set.
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static PlayerProfile createProfile(String name) {
        return server.createProfile(name);
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static int broadcast(Component message) {
        return server.broadcast(message);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
