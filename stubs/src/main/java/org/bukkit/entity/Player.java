// Stand-in for the Bukkit API: an online player, with the inventory that they have open.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player extends CommandSender {
	private Inventory open;

	public Player(String name) {
		super(name);
	}

	public Inventory getOpenInventory() {
		return open;
	}

	public void openInventory(Inventory inventory) {
		open = inventory;
	}

	public void closeInventory() {
		if (open != null) {
			Inventory inventory = open;
			open = null;
			Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, inventory));
		}
	}
}
