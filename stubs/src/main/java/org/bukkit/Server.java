// Stand-in for the Bukkit server: one plugin, its players, commands, events and 20 ticks a second.
// Its console program (main) starts a plugin jar and reads the lines that README.md lists from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
	// Every line printed: players' messages as [Name] text, the console's as [Server] text
	public final List<String> output = new ArrayList<>();
	private final File folder;
	private final PluginManager pluginManager = new PluginManager();
	private final CommandSender console = new CommandSender("Server") {
		@Override
		public boolean isOp() {
			return true;
		}
	};
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Set<String> operators = new HashSet<>();
	private final List<BukkitRunnable> tasks = new ArrayList<>();
	private JavaPlugin plugin;

	public Server(File folder) {
		this.folder = folder;
		Bukkit.setServer(this);
	}

	// java -jar server.jar <plugin jar>
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		Server server = new Server(new File("."));
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader());
		PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
		server.enable((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.console(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.disable();
	}

	public void enable(JavaPlugin plugin) {
		this.plugin = plugin;
		plugin.onEnable();
	}

	public void disable() {
		plugin.onDisable();
	}

	// One line of the console program
	public void console(String line) {
		String[] words = line.trim().split("\\s+");
		if (words.length > 1 && words[1].startsWith("/")) {
			Player player = online(words[0]);
			if (player != null) {
				dispatchCommand(player, line.substring(line.indexOf('/') + 1));
			}
			return;
		}
		switch (words[0]) {
		case "":
			return;
		case "join":
			Player joined = new Player(words[1]);
			players.put(words[1].toLowerCase(), joined);
			pluginManager.callEvent(new PlayerJoinEvent(joined));
			return;
		case "op":
			operators.add(words[1].toLowerCase());
			return;
		case "wait":
			// Ticks run back to back with no pause here, whereas a Bukkit server spaces them about
			// 20 a second.
			for (int tick = 0; tick < Integer.parseInt(words[1]) * 20; tick++) {
				for (BukkitRunnable task : new ArrayList<>(tasks)) {
					if (task.tick()) {
						tasks.remove(task);
					}
				}
			}
			return;
		case "quit":
		case "look":
		case "click":
		case "close":
			Player player = online(words[1]);
			if (player != null) {
				act(player, words);
			}
			return;
		default:
			dispatchCommand(console, line.trim());
		}
	}

	private void act(Player player, String[] words) {
		Inventory inventory = player.getOpenInventory();
		if (words[0].equals("quit")) {
			player.closeInventory();
			// Only the inventory is closed and the player dropped; Bukkit also calls a
			// PlayerQuitEvent when a player leaves.
			players.remove(player.getName().toLowerCase());
		} else if (inventory == null) {
			print(player.getName() + " has no inventory open");
		} else if (words[0].equals("close")) {
			player.closeInventory();
		} else if (words[0].equals("click")) {
			int slot = Integer.parseInt(words[2]);
			pluginManager.callEvent(new InventoryClickEvent(player, inventory, inventory.getItem(slot)));
		} else {
			print(inventory.getTitle());
			for (int slot = 0; slot < inventory.getSize(); slot++) {
				ItemStack item = inventory.getItem(slot);
				if (item != null) {
					print(slot + ": " + item.getType() + " " + item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore());
				}
			}
		}
	}

	private Player online(String name) {
		Player player = getPlayer(name);
		if (player == null) {
			print(name + " is not online");
		}
		return player;
	}

	public void print(String line) {
		output.add(line);
		System.out.println(line);
	}

	// A command from plugin.yml goes to the plugin
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String label = words[0].toLowerCase();
		// Only the plugin's own plugin.yml commands are known here, whereas Bukkit also runs its
		// built-in commands.
		if (!plugin.getDescription().getCommands().contains(label)) {
			sender.sendMessage("Unknown command: " + commandLine);
			return false;
		}
		return plugin.onCommand(sender, new Command(label), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public void schedule(BukkitRunnable task) {
		tasks.add(task);
	}

	public File getFolder() {
		return folder;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public boolean isOp(String name) {
		return operators.contains(name.toLowerCase());
	}

	/**
	 * Only a whole name, ignoring case, matches here; Bukkit's getPlayer also falls back to an
	 * online name beginning with the text.
	 */
	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<>(players.values());
	}
}
