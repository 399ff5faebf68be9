package com.albemex.plugin;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point.
 *
 * <p>Instantiates {@link RppCommand} and wires it up as the executor, tab
 * completer and event listener of the {@code rpp} command, and shuts it down
 * again when the plugin is disabled.
 */
public final class RppPlugin extends JavaPlugin {

    /**
     * Null only until onEnable reaches the constructor call below, which onDisable checks before
     * shutting down.
     */
    private RppCommand rppCommand;

    @Override
    public void onEnable() {
        rppCommand = new RppCommand(this);

        PluginCommand command = getCommand("rpp");
        if (command == null) {
            getLogger().severe("Could not find the 'rpp' command - check plugin.yml.");
            // Disabling here also runs onDisable, so shutdown is called on the command object even
            // though it was never registered.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        command.setExecutor(rppCommand);
        command.setTabCompleter(rppCommand);
        Bukkit.getPluginManager().registerEvents(rppCommand, this);

        getLogger().info("RPP enabled.");
    }

    @Override
    public void onDisable() {
        if (rppCommand != null) {
            rppCommand.shutdown();
        }
        getLogger().info("RPP disabled.");
    }
}
