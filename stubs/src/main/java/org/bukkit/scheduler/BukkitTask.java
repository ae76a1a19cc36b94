// Stand-in of the Paper API (org.bukkit.scheduler.BukkitTask), written from this plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
