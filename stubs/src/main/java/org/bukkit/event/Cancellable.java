// Stand-in for Paper's org.bukkit.event.Cancellable: only what RPP calls (see README).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
