// Stand-in for Paper's org.bukkit.command.CommandSender: only what RPP calls (see README).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Messages arrive through Audience's sendMessage(Component), which implementations override. */
public interface CommandSender extends Audience {
    String getName();
}
