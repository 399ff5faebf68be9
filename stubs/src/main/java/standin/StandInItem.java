// Part of the stand-in for Paper's server (not Paper): an item on the ground.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    StandInItem(StandInServer server, Location at, ItemStack stack) {
        super(server, EntityType.ITEM, UUID.randomUUID(), at);
        this.stack = stack.clone();
    }

    @Override
    void tick() {
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        super.tick();
    }

    @Override
    String defaultName() {
        // This gives the material's enum name, such as DIAMOND, where Paper gives the item's name,
        // such as Diamond.
        return stack.getType().name();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }
}
