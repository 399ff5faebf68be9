// Stand-in for Paper's org.bukkit.plugin.Plugin: only what RPP calls (see README).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
