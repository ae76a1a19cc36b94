/*
 * Opens one SQLite connection to data.db in the plug-in's data folder, creates the tables listed
 * in SCHEMA, and runs write tasks on a single daemon thread. init must run first, because
 * connection() gives null until a connection has opened. Callers take the shared connection from
 * connection() and pass write tasks to submitWrite. close stops the queue, waits for it, then
 * closes and clears the connection. Errors while opening are logged, not thrown.
 */
package com.quavora.megaessentials.db;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * SQLite storage (data.db in the data folder): one shared connection and an ordered write queue.
 */
public final class Database {

    /**
     * Each statement uses IF NOT EXISTS, so init can run against an existing data.db without
     * error. A table that already exists is never altered, so a changed column list here does not
     * reach an older file.
     */
    private static final List<String> SCHEMA = List.of(
            "CREATE TABLE IF NOT EXISTS spawn(id INTEGER PRIMARY KEY, world TEXT NOT NULL, x REAL, y REAL, z REAL, yaw REAL, pitch REAL)",
            "CREATE TABLE IF NOT EXISTS warps(name TEXT PRIMARY KEY, world TEXT NOT NULL, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, created_ms INTEGER)",
            "CREATE TABLE IF NOT EXISTS homes(uuid TEXT NOT NULL, name TEXT NOT NULL, world TEXT NOT NULL, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, PRIMARY KEY(uuid,name))",
            "CREATE TABLE IF NOT EXISTS last_locations(uuid TEXT PRIMARY KEY, world TEXT NOT NULL, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, updated INTEGER)",
            "CREATE TABLE IF NOT EXISTS mutes(uuid TEXT PRIMARY KEY, until_ms INTEGER, reason TEXT, muted_by TEXT)",
            "CREATE TABLE IF NOT EXISTS toggles(uuid TEXT PRIMARY KEY, fly INTEGER NOT NULL DEFAULT 0, god INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS discord_links(uuid TEXT PRIMARY KEY, discord_id INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS dimension_locks(id TEXT PRIMARY KEY, start_ms INTEGER NOT NULL DEFAULT 0, enabled_last INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS playtime(uuid TEXT PRIMARY KEY, seconds INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS ignores(uuid TEXT NOT NULL, target_uuid TEXT NOT NULL, PRIMARY KEY(uuid,target_uuid))",
            "CREATE TABLE IF NOT EXISTS warns(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, reason TEXT, by_name TEXT, timestamp INTEGER, active INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS reports(id INTEGER PRIMARY KEY AUTOINCREMENT, reporter_uuid TEXT NOT NULL, target_uuid TEXT NOT NULL, reason TEXT, timestamp INTEGER, resolved INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS inv_snapshots(uuid TEXT NOT NULL, name TEXT NOT NULL, contents BLOB, timestamp INTEGER, PRIMARY KEY(uuid,name))",
            "CREATE TABLE IF NOT EXISTS nicks(uuid TEXT PRIMARY KEY, nick TEXT)",
            "CREATE TABLE IF NOT EXISTS maintenance_states(scope_key TEXT PRIMARY KEY, type TEXT, target TEXT, enabled INTEGER NOT NULL DEFAULT 1, until_ms INTEGER, reason TEXT, updated_by TEXT, updated_ms INTEGER)");

    private final MegaEssentialsLite plugin;
    /**
     * A single-thread executor runs its tasks one at a time in FIFO order, and that is what keeps
     * writes in submission order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MegaEssentialsLite-DB");
        // A daemon thread does not keep the JVM alive if close is never reached.
        t.setDaemon(true);
        return t;
    });
    /**
     * The field is volatile so every thread sees the connection that init sets and the null that
     * close sets.
     */
    private volatile Connection connection;

    public Database(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    public void init() {
        try {
            File file = new File(plugin.getDataFolder(), "data.db");
            // Creates the data folder on first start. Its boolean result is ignored, and a folder
            // that already exists is fine.
            file.getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // Statements run in list order. If one throws, the ones after it are skipped and
                // only the log line below follows, while the connection stays set.
                for (String sql : SCHEMA) st.executeUpdate(sql);
            }
        } catch (Exception e) {
            // Any failure is logged at SEVERE and swallowed. If the open itself failed, connection
            // stays null.
            plugin.getLogger().severe("Failed to open the database: " + e.getMessage());
        }
    }

    /**
     * Gives null before init, after close, or when opening failed. Every caller shares this one
     * connection.
     */
    public Connection connection() {
        return connection;
    }

    // Writes run one after another on the queue thread, in the order they were submitted.
    public void submitWrite(Runnable task) {
        try {
            // Once close has shut the executor, execute throws RejectedExecutionException, which
            // is caught below.
            writer.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Closed: the write is dropped.
        }
    }

    // Drains the write queue, then closes the connection.
    public void close() throws InterruptedException, SQLException {
        // shutdown lets queued tasks finish but refuses new ones. awaitTermination waits at most
        // 30 seconds, and its result is not checked, so the connection is closed even if a write
        // is still running.
        writer.shutdown();
        writer.awaitTermination(30, TimeUnit.SECONDS);
        Connection c = connection;
        // The field is cleared before the close call, so later connection() calls get null rather
        // than a closed connection.
        connection = null;
        if (c != null) c.close();
    }
}
