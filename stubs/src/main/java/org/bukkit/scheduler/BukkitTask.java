// Stand-in for the Bukkit API (not served here): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();
}
