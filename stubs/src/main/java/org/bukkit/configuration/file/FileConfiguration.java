// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: only what RPP calls (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    /** Writes this configuration to {@code file}, creating its parent folders. */
    public abstract void save(File file) throws IOException;
}
