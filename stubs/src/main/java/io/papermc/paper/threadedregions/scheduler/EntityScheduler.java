// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: only what RPP calls (see README).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Null if the entity is already gone; {@code retired} (nullable) runs if it goes before the task. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
