// Stand-in for the Bukkit API: whoever sends a command, a player or the console.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class CommandSender {
	private final String name;

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		Bukkit.getServer().print("[" + name + "] " + message);
	}

	public boolean isOp() {
		return Bukkit.getServer().isOp(name);
	}

	// No permission is declared, so only operators have it
	public boolean hasPermission(String permission) {
		return isOp();
	}
}
