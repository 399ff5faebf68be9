// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: only what RPP calls (see README).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);
}
