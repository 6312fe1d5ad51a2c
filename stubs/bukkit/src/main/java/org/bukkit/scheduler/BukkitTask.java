// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitTask: the handle of a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
}
