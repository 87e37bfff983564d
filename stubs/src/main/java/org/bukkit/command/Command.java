// Stand-in for the Bukkit API: a command that plugin.yml declares; the plugin reads only its label.
package org.bukkit.command;

public class Command {

	public Command(String name) {
	}
}
