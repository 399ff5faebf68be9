// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: only what RPP calls (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Saved as block-style YAML. ItemStack, ItemMeta and Location are written as maps whose "==" key
 * names the type; Components keep their text, colour, decorations and children.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";
    private static final String ITEM_META = "ItemMeta";
    private static final String LOCATION = "org.bukkit.Location";

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toYaml(this), writer);
        }
    }

    /** The configuration in {@code file}; empty (no exception) if it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (root instanceof Map<?, ?> map) {
                fill(config, map);
            } else if (root != null) {
                throw new IllegalArgumentException("top level is not a map");
            }
            return config;
        } catch (Exception e) {
            // Logs through a plain Java logger at WARNING, where Bukkit logs a failed load through
            // the server logger at SEVERE with the exception attached.
            Logger.getLogger(YamlConfiguration.class.getName())
                    .log(Level.WARNING, "Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    // ---- writing ----

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key)));
            }
            return map;
        }
        if (value instanceof ItemStack item) {
            return itemToYaml(item);
        }
        if (value instanceof Location location) {
            return locationToYaml(location);
        }
        if (value instanceof Collection<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object element : list) {
                out.add(toYaml(element));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
            return out;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        return value.toString();
    }

    private static Map<String, Object> itemToYaml(ItemStack item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, ITEM_STACK);
        map.put("type", item.getType().name());
        if (item.getAmount() != 1) {
            map.put("amount", item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && !meta.equals(new ItemMeta())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(TYPE_KEY, ITEM_META);
            if (meta.displayName() != null) {
                m.put("display-name", componentToYaml(meta.displayName()));
            }
            if (meta.lore() != null) {
                List<Object> lore = new ArrayList<>();
                meta.lore().forEach(line -> lore.add(componentToYaml(line)));
                m.put("lore", lore);
            }
            if (!meta.getEnchants().isEmpty()) {
                Map<String, Object> enchants = new LinkedHashMap<>();
                meta.getEnchants().forEach((enchantment, level) -> enchants.put(enchantment.name(), level));
                m.put("enchants", enchants);
            }
            if (!meta.getItemFlags().isEmpty()) {
                List<Object> flags = new ArrayList<>();
                meta.getItemFlags().forEach(flag -> flags.add(flag.name()));
                m.put("ItemFlags", flags);
            }
            map.put("meta", m);
        }
        return map;
    }

    private static Map<String, Object> locationToYaml(Location location) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, LOCATION);
        if (location.getWorld() != null) {
            map.put("world", location.getWorld().getName());
        }
        map.put("x", location.getX());
        map.put("y", location.getY());
        map.put("z", location.getZ());
        map.put("pitch", (double) location.getPitch());
        map.put("yaw", (double) location.getYaw());
        return map;
    }

    /** Plain text as a string; otherwise a map of text, color, decorations and children. */
    private static Object componentToYaml(Component component) {
        String text = component instanceof TextComponent t ? t.content() : "";
        if (component.style().isEmpty() && component.children().isEmpty()) {
            return text;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", text);
        if (component.color() != null) {
            map.put("color", component.color().asHexString());
        }
        Map<String, Object> decorations = new LinkedHashMap<>();
        for (TextDecoration decoration : TextDecoration.values()) {
            TextDecoration.State state = component.decoration(decoration);
            if (state != TextDecoration.State.NOT_SET) {
                decorations.put(decoration.name(), state == TextDecoration.State.TRUE);
            }
        }
        if (!decorations.isEmpty()) {
            map.put("decorations", decorations);
        }
        if (!component.children().isEmpty()) {
            List<Object> children = new ArrayList<>();
            component.children().forEach(child -> children.add(componentToYaml(child)));
            map.put("children", children);
        }
        return map;
    }

    // ---- reading ----

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object element : list) {
                out.add(fromYaml(element));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Object type = map.get(TYPE_KEY);
            if (ITEM_STACK.equals(type)) {
                return itemFromYaml(map);
            }
            if (LOCATION.equals(type)) {
                return locationFromYaml(map);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
            return out;
        }
        return value;
    }

    private static ItemStack itemFromYaml(Map<?, ?> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack item = new ItemStack(type, amount);
        if (map.get("meta") instanceof Map<?, ?> m) {
            ItemMeta meta = new ItemMeta();
            if (m.containsKey("display-name")) {
                meta.displayName(componentFromYaml(m.get("display-name")));
            }
            if (m.get("lore") instanceof List<?> lines) {
                List<Component> lore = new ArrayList<>();
                lines.forEach(line -> lore.add(componentFromYaml(line)));
                meta.lore(lore);
            }
            if (m.get("enchants") instanceof Map<?, ?> enchants) {
                enchants.forEach((name, level) -> meta.addEnchant(
                        Enchantment.valueOf(String.valueOf(name)), ((Number) level).intValue(), true));
            }
            if (m.get("ItemFlags") instanceof List<?> flags) {
                flags.forEach(flag -> meta.addItemFlags(ItemFlag.valueOf(String.valueOf(flag))));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The world is looked up by name on the current server; null if unknown or no server. */
    private static Location locationFromYaml(Map<?, ?> map) {
        Object worldName = map.get("world");
        // An unknown world name, or no server, gives a null world here; Bukkit's Location
        // deserializer throws IllegalArgumentException for a world name it cannot find.
        return new Location(
                worldName == null || Bukkit.getServer() == null ? null : Bukkit.getWorld(worldName.toString()),
                number(map, "x"), number(map, "y"), number(map, "z"),
                (float) number(map, "yaw"), (float) number(map, "pitch"));
    }

    private static double number(Map<?, ?> map, String key) {
        return map.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    private static Component componentFromYaml(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return Component.text(String.valueOf(value));
        }
        TextComponent.Builder builder = Component.text().content(String.valueOf(map.get("text")));
        if (map.get("color") instanceof String hex) {
            TextColor color = TextColor.fromHexString(hex);
            NamedTextColor named = color == null ? null : NamedTextColor.namedColor(color.value());
            builder.color(named != null ? named : color);
        }
        if (map.get("decorations") instanceof Map<?, ?> decorations) {
            decorations.forEach((name, on) -> builder.decoration(
                    TextDecoration.valueOf(String.valueOf(name)), Boolean.TRUE.equals(on)));
        }
        if (map.get("children") instanceof List<?> children) {
            children.forEach(child -> builder.append(componentFromYaml(child)));
        }
        return builder.build();
    }
}
