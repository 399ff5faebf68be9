// Part of the stand-in for Paper's server (not Paper): the server, and the harness the plug-in's tests drive.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.minecraft.server.MinecraftServer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * One server: worlds, entities, players, plug-ins, schedulers and a log; nothing runs unless ticked.
 * Harness surface (the rest is the Server interface):
 * <pre>
 * static StandInServer start(File folder)   a server in folder (world "world"), installed as Bukkit's server
 * Plugin loadPlugin(File jarOrClassesDir)   reads plugin.yml, loads main in a class loader of its own, enables it
 * void disablePlugins()                     disables every plug-in (onDisable, tasks and listeners ended)
 * void reload()                             disables all, then loads the same files again, as /reload does
 * void stop()                               disables all, ends the async threads, clears Bukkit's server
 * StandInPlayer addPlayer(String name, double x, double y, double z)   a player in world "world"
 * void tick() / tick(int n)                 one or n ticks; each first waits for the async tasks
 * void awaitAsync()                         waits until no async task is running
 * StandInWorld world() / addWorld(String name)
 * List&lt;String&gt; log() / broadcasts()         log lines ("WARNING: "/"SEVERE: " first) and broadcasts, plain text
 * Entity entityNamed(String name)           by custom name or player name
 * CommandSender console(); boolean dispatch(CommandSender sender, String lineWithoutSlash)
 * void echo(PrintStream out)                prints the log, broadcasts and players' messages as they happen
 * StandInPlayer: chat(line), messages(), tabComplete(partial), interact(entity), hit(entity, damage),
 *     click(slot, itemOrNull), closeInventory(), getOpenInventory(), teleport(location), setSprinting(flag)
 * StandInWorld: setType(x, y, z, material), dropItem(location, stack), unloadChunk(cx, cz)
 * </pre>
 */
public class StandInServer implements Server {
    private final File folder;
    private final Logger logger = newLogger("");
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<>());
    private final MinecraftServer handle = new MinecraftServer();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPlugins plugins = new StandInPlugins(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new ArrayList<>();
    private final CommandSender console = new ConsoleSender();
    private volatile PrintStream echo;
    private volatile long currentTick;
    private int lastEntityId;

    private StandInServer(File folder) {
        this.folder = folder;
        addWorld("world");
    }

    public static StandInServer start(File folder) {
        folder.mkdirs();
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        return server;
    }

    public Plugin loadPlugin(File jarOrClassesDir) {
        return plugins.load(jarOrClassesDir);
    }

    public void disablePlugins() {
        plugins.disableAll();
    }

    public void reload() {
        plugins.reload();
    }

    public void stop() {
        disablePlugins();
        scheduler.shutdown();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    public StandInPlayer addPlayer(String name, double x, double y, double z) {
        StandInPlayer player = new StandInPlayer(this, name, world().location(x, y, z));
        players.add(player);
        world().add(player);
        player.loadView();
        return player;
    }

    public void tick() {
        awaitAsync();
        currentTick++;
        scheduler.runDue(currentTick);
        for (StandInEntity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && entity.isLoaded()) {
                entity.tick();
            }
        }
        for (StandInPlayer player : players) {
            player.loadView();
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    public StandInWorld world() {
        return worlds.get("world");
    }

    public StandInWorld addWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n));
    }

    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    public List<String> broadcasts() {
        synchronized (broadcasts) {
            return List.copyOf(broadcasts);
        }
    }

    public Entity entityNamed(String name) {
        for (StandInEntity entity : entities.values()) {
            if (!entity.isRemoved() && entity.getName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    public CommandSender console() {
        return console;
    }

    /** Runs a command line (without the slash) as the sender; false if no enabled plug-in has the command. */
    public boolean dispatch(CommandSender sender, String line) {
        return plugins.dispatch(sender, line);
    }

    public void echo(PrintStream out) {
        echo = out;
    }

    /** The server's one MinecraftServer (the plug-in reaches it by reflection). */
    public MinecraftServer getServer() {
        return handle;
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInProfile(name);
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Entity getEntity(UUID id) {
        StandInEntity entity = entities.get(id);
        return entity != null && entity.isLoaded() ? entity : null;
    }

    @Override
    public int broadcast(Component message) {
        String text = plain(message);
        broadcasts.add(text);
        print("[broadcast] " + text);
        for (StandInPlayer player : players) {
            player.receive(text, false);
        }
        return players.size();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    // ---- for the other stand-in classes ----

    StandInScheduler scheduler() {
        return scheduler;
    }

    StandInPlugins plugins() {
        return plugins;
    }

    File folder() {
        return folder;
    }

    long currentTick() {
        return currentTick;
    }

    int nextEntityId() {
        return ++lastEntityId;
    }

    void track(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void forget(StandInEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    List<StandInEntity> entities() {
        return List.copyOf(entities.values());
    }

    /** A logger whose records go to this server's log, each line starting with the prefix. */
    Logger newLogger(String prefix) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Level level = record.getLevel();
                String head = level.intValue() >= Level.WARNING.intValue() ? level.getName() + ": " : "";
                String cause = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                String line = head + prefix + record.getMessage() + cause;
                log.add(line);
                print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return result;
    }

    void print(String line) {
        PrintStream out = echo;
        if (out != null) {
            out.println(line);
        }
    }

    /** A component as plain text: its text content, then its children's. */
    static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) {
            text.append(plain(child));
        }
        return text.toString();
    }

    /** The server console as a command sender: what it is sent goes to the log. */
    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            logger.info(plain(message));
        }
    }
}
