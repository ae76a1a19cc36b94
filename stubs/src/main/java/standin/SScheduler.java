// Stand-in of the Paper scheduler (org.bukkit.scheduler.BukkitScheduler): a tick counter, sync tasks on the ticking thread, async ones on a small pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs due sync tasks on whichever thread calls tick and async ones on four daemon pool threads;
 * nothing advances time on its own, so tasks run only when tick is called, unlike Paper, whose
 * server loop ticks twenty times a second.
 */
final class SScheduler implements BukkitScheduler {
    private final SServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int nextId = 1;
    private final long[] tickTimes = new long[18000]; // when the last 15 minutes' worth of ticks ran, for getTPS

    SScheduler(SServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable task;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable task, boolean sync, long due, long period) {
            this.id = id; this.owner = owner; this.task = task; this.sync = sync; this.due = due; this.period = period;
        }

        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; cancelTask(id); }

        void run() {
            try {
                task.run();
            } catch (Throwable t) {
                server.log().log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        // A null or disabled plugin gets an IllegalStateException here, whereas Bukkit throws
        // IllegalArgumentException for a null plugin and IllegalPluginAccessException for a
        // disabled one.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, r, sync, tick + Math.max(1, delay), period < 0 ? -1 : Math.max(1, period));
        tasks.add(t);
        return t;
    }

    // A task of the server itself for the next tick (work handed over from other threads).
    synchronized void sync(Runnable r) { tasks.add(new Task(nextId++, null, r, true, tick + 1, -1)); }

    synchronized long currentTick() { return tick; }

    // Advances one tick: the players' connections are served, due sync tasks run here, due async tasks start on the pool.
    void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++tick;
            tickTimes[(int) (tick % tickTimes.length)] = System.nanoTime();
            for (Task t : tasks) if (t.due <= tick && !t.cancelled) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.due = tick + t.period; else tasks.remove(t);
            }
        }
        for (SPlayer p : server.online) p.keepAlive(now);
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else synchronized (running) { running.add(pool.submit(t::run)); }
        }
    }

    // Ticks per second measured over the last n ticks, at most 20 as Paper reports it.
    synchronized double tps(int n) {
        int k = (int) Math.min(n, Math.min(tick, tickTimes.length)) - 1;
        if (k < 1) return 20;
        double secs = (tickTimes[(int) (tick % tickTimes.length)] - tickTimes[(int) ((tick - k) % tickTimes.length)]) / 1e9;
        return secs <= 0 ? 20 : Math.min(20, k / secs);
    }

    // Waits (a little) for the async tasks started so far, so a console line's output is complete.
    void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            Future<?> f;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return;
                f = running.get(0);
            }
            try {
                f.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                if (System.currentTimeMillis() >= end) return;
            }
        }
    }

    void shutdown() {
        pool.shutdownNow();
        synchronized (this) { tasks.clear(); }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, period); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, period); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, period).id; }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(t -> {
            if (t.id != taskId) return false;
            t.cancelled = true;
            return true;
        });
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.owner != plugin) return false;
            t.cancelled = true;
            return true;
        });
    }

}
