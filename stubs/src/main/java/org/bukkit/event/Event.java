// Stand-in for Paper's org.bukkit.event.Event: only what RPP calls (see README).
package org.bukkit.event;

public abstract class Event {
}
