// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: only what RPP calls (see README).
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * getEntity() is inherited and typed LivingEntity here; Paper overrides it to return Player.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private final Player player;
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage) {
        super(player, drops);
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getPlayer() {
        return player;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }
}
