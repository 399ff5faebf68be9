// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: only what RPP calls (see README).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
