// Part of the stand-in for Paper's server (not Paper): a screen of slots.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** AIR or null empties a slot; an empty slot reads null. A closing viewer still counts during its close event. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    final List<HumanEntity> viewers = new ArrayList<>();

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    /** The title, then each non-empty slot: number, type, amount, display name and lore, as plain text. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("[screen] " + StandInServer.plain(title));
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                ItemMeta meta = slots[slot].getItemMeta();
                StringBuilder line = new StringBuilder("  " + slot + ": " + slots[slot].getType() + " x" + slots[slot].getAmount());
                if (meta.displayName() != null) {
                    line.append(" \"").append(StandInServer.plain(meta.displayName())).append('"');
                }
                if (meta.lore() != null) {
                    meta.lore().forEach(lore -> line.append(" | ").append(StandInServer.plain(lore)));
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
