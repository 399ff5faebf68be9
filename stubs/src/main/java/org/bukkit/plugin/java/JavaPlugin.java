// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: only what RPP calls (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();

    /** Called by the server before onEnable. */
    public final void init(String name, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands == null ? Map.of() : commands;
    }

    /** The command declared for this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
