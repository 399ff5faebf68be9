// Stand-in for Paper's org.bukkit.event.EventPriority: only what RPP calls (see README).
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
