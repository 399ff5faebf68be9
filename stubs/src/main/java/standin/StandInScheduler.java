// Part of the stand-in for Paper's server (not Paper): the global, entity and async schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Tick tasks run on the tick thread when the server ticks; async tasks run at once on daemon threads. */
final class StandInScheduler implements AsyncScheduler, GlobalRegionScheduler {
    /** A task of a plug-in; an entity's task runs {@code retired} instead if the entity is gone by then. */
    static final class Task implements ScheduledTask {
        private final Plugin owner;
        private final Consumer<ScheduledTask> body;
        private final StandInEntity entity;
        private final Runnable retired;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin owner, Consumer<ScheduledTask> body, StandInEntity entity, Runnable retired, long period) {
            this.owner = owner;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private int running;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(new Task(plugin, task, null, null, 0), 1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        return schedule(new Task(plugin, task, null, null, Math.max(1, periodTicks)), Math.max(1, initialDelayTicks));
    }

    /** The entity scheduler's run: next tick; null if the entity is already gone. */
    ScheduledTask runFor(StandInEntity entity, Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return entity.isRemoved() ? null : schedule(new Task(plugin, task, entity, retired, 0), 1);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(plugin, task, null, null, 0);
        synchronized (this) {
            running++;
        }
        async.execute(() -> {
            try {
                if (!scheduled.cancelled) {
                    task.accept(scheduled);
                }
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Async task of " + plugin.getName() + " failed", e);
            } finally {
                synchronized (this) {
                    running--;
                    notifyAll();
                }
            }
        });
        return scheduled;
    }

    synchronized void awaitAsync() {
        while (running > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the tasks due at this tick; those they schedule run on a later tick. */
    void runDue(long tick) {
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(task -> task.due <= tick).toList();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.due = tick + task.period;
            } else {
                task.cancel();
            }
            try {
                if (task.entity != null && task.entity.isRemoved()) {
                    if (task.retired != null) {
                        task.retired.run();
                    }
                } else {
                    task.body.accept(task);
                }
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Task of " + task.owner.getName() + " failed", e);
            }
        }
        synchronized (this) {
            tasks.removeIf(task -> task.cancelled);
        }
    }

    synchronized void cancel(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
        tasks.removeIf(task -> task.cancelled);
    }

    void shutdown() {
        awaitAsync();
        async.shutdown();
    }

    private synchronized Task schedule(Task task, long delay) {
        task.due = server.currentTick() + delay;
        tasks.add(task);
        return task;
    }
}
