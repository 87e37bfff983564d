// Stand-in for the Bukkit API: a task that the server runs later or every so many ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
	private long delay;
	private long period;
	private boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public void runTaskLater(JavaPlugin plugin, long delay) {
		runTaskTimer(plugin, delay, 0);
	}

	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		this.delay = delay;
		this.period = period;
		Bukkit.getServer().schedule(this);
	}

	// Called by the server each tick; true once the task is over
	public boolean tick() {
		if (!cancelled && --delay <= 0) {
			run();
			delay = period;
		}
		return cancelled || period <= 0 && delay <= 0;
	}
}
