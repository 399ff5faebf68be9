// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler: only what RPP calls (see README).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
