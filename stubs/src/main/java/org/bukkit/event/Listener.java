// Stand-in for Paper's org.bukkit.event.Listener: only what RPP calls (see README).
package org.bukkit.event;

public interface Listener {
}
