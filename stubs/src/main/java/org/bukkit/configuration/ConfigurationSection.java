// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: only what RPP calls (see README).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.bukkit.Location;

/** Paths are keys joined by '.'; a missing key gives the default shown. */
public interface ConfigurationSection {
    /** Keys in insertion order; {@code deep} adds the full paths of nested keys. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    /** null if absent. */
    Object get(String path);

    /** Null removes the key; missing parent sections are created. */
    void set(String path, Object value);

    /** Creates (or replaces) an empty section at {@code path}. */
    ConfigurationSection createSection(String path);

    /** null if absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** null if absent. */
    String getString(String path);

    String getString(String path, String def);

    /** 0 if absent. */
    int getInt(String path);

    int getInt(String path, int def);

    /** false if absent. */
    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** 0.0 if absent. */
    double getDouble(String path);

    double getDouble(String path, double def);

    /** null if absent or not a list. */
    List<?> getList(String path);

    /** The numbers of the list at {@code path}; empty (never null) if absent. */
    List<Integer> getIntegerList(String path);

    /** null if absent or not a Location. */
    Location getLocation(String path);
}
