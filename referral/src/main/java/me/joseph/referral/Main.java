/*
 * A Bukkit plugin that lets players create numeric referral codes, redeem another player's code
 * for points, and spend points on configured rewards in a 36-slot menu. The one class is both the
 * plugin and its event listener. onEnable writes config defaults, loads the data and rewards YAML
 * files, connects to MySQL when the "mysql" flag is set, and starts a per-second play-time
 * counter. That flag picks whether points, codes and referral lists live in data.yml or in the
 * referralsdata and Codes tables, but the code-to-owner lookup in redeem always reads data.yml,
 * which Register fills from the database. The claim menu and the click handler share the opened
 * list and the hash map.
 */
package me.joseph.referral;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Plugin entry point and listener for join, inventory click and inventory close events; onEnable
 * registers this same object for events.
 */
public class Main extends JavaPlugin implements Listener{
	 
	/**
	 * Wrapper for data/data.yml. The code writes "<name>.code", a reverse key "<code>" holding the
	 * owner's name, "all-codes", "<name>.referrals", "times.<name>.time", "points.<name>.point"
	 * and "Rewards.<name>" (the reward keys a player has claimed).
	 */
	public data data;
	/**
	 * Wrapper for rewards/data.yml, whose "Rewards.<key>" sections give each reward's cost, name,
	 * lore and console commands; the key is also the menu slot.
	 */
	public rewards rewards;
	/**
	 * Assigned near the end of onEnable, so getInstance returns null until then.
	 */
	public static Main instance;
	
	/**
	 * Handles only the "referrals" label and picks the branch by argument count: 0 shows help, 2
	 * handles redeem, 1 handles the other subcommands. It returns true on every path, so Bukkit
	 * never prints a usage message.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		if(label.equalsIgnoreCase("referrals")){
			Player p = (Player)sender;
		
			// HELP
			if(args.length == 0){
				// Twenty empty lines push earlier chat out of view before the block of text is
				// shown.
				for(int i = 0; i < 20; i++){
					p.sendMessage("");
				}
				
				p.sendMessage(ChatColor.GREEN+"[Referrals] " + ChatColor.WHITE + "Created by "+ChatColor.YELLOW+"SamRiver!");
				p.sendMessage("");
				List<String> list = getConfig().getStringList("help-message");
				for(String s : list){
					// Every "&" becomes "§", the section sign Minecraft reads as a colour code;
					// the same replace is done on every configured message.
					p.sendMessage(s.replaceAll("&", "§"));
				}	
			}
			
			// REDEEM
			if(args.length == 2){
				if(args[0].equalsIgnoreCase("redeem")){
					
					// Play time grows by one each second (see addtime), so with the default of
					// 7200 only players with under two hours on the server may redeem.
					if( getPlayTime(p.getName()) >= getConfig().getInt("seconds")){
						p.sendMessage(getConfig().getString("not-allowed").replaceAll("&", "§"));
						return true;
					}
					
					// isInt rejects any text that Integer.parseInt cannot read, for example
					// "12a45".
					if(!isInt(args[1])){
						p.sendMessage(getConfig().getString("wrong-code-format").replaceAll("&", "§"));
						return true;
					}
					
					if(isInt(args[1])){
						int code = Integer.parseInt(args[1]);
						// Zero is the code stored for players without one (getcode's default and
						// the database insert), so it is dropped without a message.
						if(code == 0){
							return true;
						}
						
						// File mode: the reverse key "<code>" in data.yml must exist, must not
						// name the redeemer, and the owner's referral list must not already hold
						// the redeemer.
						if(!getConfig().getBoolean("mysql")){
							if(!data.getConfig().contains(String.valueOf(code))){
								p.sendMessage(getConfig().getString("redeem-error-not-exits").replaceAll("&", "§"));
								return true;
							}
							// The owner comparison ignores case, so "Alex" cannot redeem a code
							// stored under "alex".
							if(data.getConfig().getString(String.valueOf(code)).equalsIgnoreCase(p.getName())){
								p.sendMessage(getConfig().getString("redeem-error-own-code").replaceAll("&", "§"));
								return true;
							}
							if(getReferrals(data.getConfig().getString(String.valueOf(code))).contains(p.getName())){
								p.sendMessage(getConfig().getString("already-redeemed").replaceAll("&", "§"));
								return true;
							}
							// The redeemer is added to the owner's list before points are given,
							// so a second redeem of the same code hits the already-redeemed check.
							addPlayer(data.getConfig().getString(String.valueOf(code)),p.getName());
							
							// With the defaults the redeemer gets 3 points and the owner 10;
							// addpoints messages whichever of them is online.
							addpoints(p.getName(),getConfig().getInt("points-on-redeem-code"));
							addpoints(data.getConfig().getString(String.valueOf(code)),getConfig().getInt("points-on-someone-redeem"));
							p.sendMessage(getConfig().getString("success-redeem").replaceAll("&", "§").replaceAll("%target%",data.getConfig().getString(String.valueOf(code))));
							
							// The owner is notified only if online; an offline owner still gets
							// the points.
							if(Bukkit.getPlayer(data.getConfig().getString(String.valueOf(code))) != null){
								Player target = Bukkit.getPlayer(data.getConfig().getString(String.valueOf(code)));
								target.sendMessage(getConfig().getString("redeem-notify").replaceAll("&", "§").replaceAll("%redeemer%",p.getName()));
							}
						}
						
						// MySQL mode checks existence against the Codes list, then reads the
						// owner's name from the data.yml reverse key that create or Register
						// wrote.
						if(getConfig().getBoolean("mysql")){
							List<Integer> list = getCodes();
							
							if(!list.contains(code)){
								p.sendMessage(getConfig().getString("redeem-error-not-exits").replaceAll("&", "§"));
								return true;
							}
							if(data.getConfig().getString(String.valueOf(code)).equalsIgnoreCase(p.getName())){
								p.sendMessage(getConfig().getString("redeem-error-own-code").replaceAll("&", "§"));
								return true;
							}
							if(getReferrals(data.getConfig().getString(String.valueOf(code))).contains(p.getName())){
								p.sendMessage(getConfig().getString("already-redeemed").replaceAll("&", "§"));
								return true;
							}
							addPlayer(data.getConfig().getString(String.valueOf(code)),p.getName());
							
							// Owner is paid before the redeemer here, the reverse of file mode;
							// only the order of the two point messages differs.
							addpoints(data.getConfig().getString(String.valueOf(code)),getConfig().getInt("points-on-someone-redeem"));
							addpoints(p.getName(),getConfig().getInt("points-on-redeem-code"));
							p.sendMessage(getConfig().getString("success-redeem").replaceAll("&", "§").replaceAll("%target%",data.getConfig().getString(String.valueOf(code))));
							
							if(Bukkit.getPlayer(data.getConfig().getString(String.valueOf(code))) != null){
								Player target = Bukkit.getPlayer(data.getConfig().getString(String.valueOf(code)));
								target.sendMessage(getConfig().getString("redeem-notify").replaceAll("&", "§").replaceAll("%redeemer%",p.getName()));
							}
						}
					}
					
					
					
				}
			}
			
			// ARGS 1
			if(args.length == 1){
				
				// "redeem" with no code only gets the argument error text.
				if(args[0].equalsIgnoreCase("redeem")){
					p.sendMessage(getConfig().getString("redeem-error-args").replaceAll("&", "§"));
				}
				
				if(args[0].equalsIgnoreCase("claim")){
					openInventory(p);
				}
				
				if(args[0].equalsIgnoreCase("stats")){
					List<String> list = getConfig().getStringList("stats-message");
					// Stats need both a "<name>" entry in data.yml and a non-zero code, so a
					// player who never ran create sees stats-error.
					if(data.getConfig().contains(p.getName()) && getcode(p.getName()) != 0){
						for(int i = 0; i < 20; i++){
							p.sendMessage("");
						}
					 for(String s : list){
					// %uses% is the size of the player's referral list, %points% the current
					// balance and %code% the code stored in data.yml.
					p.sendMessage(s.replaceAll("&", "§").replaceAll("%uses%", String.valueOf(getReferrals(p.getName()).size())).replaceAll("%points%", String.valueOf(getpoints(p.getName()))).replaceAll("%code%", data.getConfig().getString(p.getName()+".code")));
					 	}
					}else{
						p.sendMessage(getConfig().getString("stats-error").replaceAll("&", "§"));
						return true;
					}
				}
				
				// Non-op players get no reply at all; ops reload config.yml and both data files.
				if(args[0].equalsIgnoreCase("reload")){
					if(!p.isOp()){
						return true;
					}
					reloadConfig();
					data.reload();
					rewards.reload();
					p.sendMessage(ChatColor.GREEN+"Reloaded config!");
				}
				
				if(args[0].equalsIgnoreCase("rewards")){
					for(int i = 0; i < 20; i++){
						p.sendMessage("");
					}
					List<String> list = getConfig().getStringList("rewards-message");
					for(String s : list){
						p.sendMessage(s.replaceAll("&", "§"));
					}	
				}
				
				// Creating a code needs the referral.create permission.
				if(args[0].equalsIgnoreCase("create")){
					if(!p.hasPermission("referral.create")){
						p.sendMessage(getConfig().getString("referral-create-code-error").replaceAll("&", "§"));
						return true;
					}
					
					if(!getConfig().getBoolean("mysql")){
					// A player may hold only one code; the check reads data.yml in both modes.
					if(data.getConfig().contains(p.getName()+".code")){
						p.sendMessage(getConfig().getString("code-already-created").replaceAll("&", "§"));
						return true;
					}
					List<Integer> list = data.getConfig().getIntegerList("all-codes");
					// getRandom(10000, 90000) gives a five-digit code from 10000 to 90000
					// inclusive. On a clash with an existing code the player is asked to retry
					// instead of a new draw being made.
					int code = getRandom(10000,90000);
					if(list.contains(code)){
						p.sendMessage(getConfig().getString("try-again").replaceAll("&", "§"));
						return true;
					}
					// The code is written three ways: into all-codes for clash checks, as
					// "<name>.code", and as the reverse key "<code>" that redeem uses to find the
					// owner; one save stores all three.
					list.add(code);
					data.getConfig().set("all-codes", list);
					data.getConfig().set(p.getName()+".code", code);
					data.getConfig().set(String.valueOf(code), String.valueOf(p.getName()));
					data.save();
					p.sendMessage(getConfig().getString("code-created").replaceAll("&", "§").replaceAll("%code%", String.valueOf(code)));
					}
					
					// MySQL mode keeps the same duplicate and clash checks but takes the existing
					// codes from the Codes table.
					if(getConfig().getBoolean("mysql")){
					if(data.getConfig().contains(p.getName()+".code")){
						p.sendMessage(getConfig().getString("code-already-created").replaceAll("&", "§"));
						return true;
					}
					List<Integer> list = getCodes();
					int code = getRandom(10000,90000);
					if(list.contains(code)){
						p.sendMessage(getConfig().getString("try-again").replaceAll("&", "§"));
						return true;
					}
					list.add(code);
					// addCode appends the code to the Codes row and setcode stores it in the
					// player's referralsdata row.
					addCode(String.valueOf(code));
					setcode(p.getName(),code);
					
					
					
					// The data.yml copy is what redeem and the duplicate check read, so it is
					// written in MySQL mode too.
					data.getConfig().set(p.getName()+".code", code);
					data.getConfig().set(String.valueOf(code), String.valueOf(p.getName()));
					data.save();
					p.sendMessage(getConfig().getString("code-created").replaceAll("&", "§").replaceAll("%code%", String.valueOf(code)));
					}
					
				}
				
			}
		}	
		return true;	
	}
	/**
	 * nextInt(upper - lower + 1) gives 0..(upper - lower); adding lower shifts it. For 10000 and
	 * 90000 that is nextInt(80001), so 0..80000 becomes 10000..90000.
	 */
	public int getRandom(int lower , int upper){
		Random rand = new Random();
		return rand.nextInt((upper - lower) + 1) + lower;
	}
	public static Main getInstance(){
		return instance;
	}
	/**
	 * Stays null unless "mysql" was true during onEnable; every database helper below calls into
	 * it.
	 */
	MySQL sql = null;
	/**
	 * Looks up the player's referralsdata row by name and returns true if at least one row comes
	 * back; an SQLException is printed and counts as false.
	 */
	public boolean existsInDatabase(String p) {
		Connection connection = sql.getConnection();
		try {
			PreparedStatement select = connection.prepareStatement("SELECT * FROM `referralsdata` WHERE playername=?");
			select.setString(1, p);
			ResultSet result = select.executeQuery();
			if (!result.next())
				return false;
			CloseResultSet(result);
			ClosePreparedStatement(select);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * New rows start with points '0', code '0' and an empty referrals string, which getReferrals
	 * reads as an empty list.
	 */
	public void createreferralsdata(String p) {
		updateReferralsData("INSERT INTO `referralsdata` (playername, points, code, referrals) VALUES (?, '0','0', '');", p);
	}

	/**
	 * The statement's close is put off 100 ticks, because closing a JDBC statement also closes its
	 * result set, which the caller still has to read.
	 */
	private ResultSet selectReferralsData(String p) throws SQLException {
		PreparedStatement select = sql.getConnection().prepareStatement("SELECT * FROM `referralsdata` WHERE playername=?");
		select.setString(1, p);
		ResultSet result = select.executeQuery();
		ClosePreparedStatement(select);
		return result;
	}

	/**
	 * Binds each parameter as a string in the order given, at 1-based JDBC indexes, then runs the
	 * update and closes the statement right away.
	 */
	private void updateReferralsData(String statement, String... params) {
		try {
			PreparedStatement update = sql.getConnection().prepareStatement(statement);
			for (int i = 0; i < params.length; i++) {
				update.setString(i + 1, params[i]);
			}
			update.executeUpdate();
			update.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the statement 100 ticks later (five seconds at 20 ticks a second) on the main thread
	 * instead of now.
	 */
	public void ClosePreparedStatement(final PreparedStatement s) {
		new BukkitRunnable() {
			@Override
			public void run() {
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}.runTaskLater(this, 100);
	}

	/**
	 * Same delayed close as above, for a result set.
	 */
	public void CloseResultSet(final ResultSet s) {
		new BukkitRunnable() {
			@Override
			public void run() {
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}.runTaskLater(this, 100);
	}
	
	/**
	 * Seeds the Codes table with a single row whose codes value is the text 'codes'; that value
	 * has no comma, so getCodes reads it as an empty list.
	 */
	public void createreferralsdata() {
		sql.update("INSERT INTO `Codes` (codes) VALUES ('codes');");
	}
	
	/**
	 * True when the Codes table has any row; a query error counts as false.
	 */
	public boolean existsInDatabase() {
		ResultSet result = sql.Query("SELECT * FROM `Codes`");
		try {
			if (!result.next())
				return false;
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * Closing the claim menu takes the player out of opened, and the refresh task for that menu
	 * cancels itself on its next run.
	 */
	@EventHandler
	public void InventoryClose(InventoryCloseEvent e){
		Player p = (Player)e.getPlayer();
		if(e.getInventory().getTitle().equalsIgnoreCase(getConfig().getString("claim-inventory-name").replaceAll("&", "§"))){
			if(opened.contains(p.getName())){
				opened.remove(p.getName());
			}
		}
	}
	
	/**
	 * Maps a reward's plain display name to its reward key; the refresh task fills it and the
	 * click handler reads it. It is shared by all players and only the first key seen for a name
	 * is kept.
	 */
	HashMap<String, String> hash = new HashMap<>();
	/**
	 * Opens at most one menu per player at a time; 9*4 gives 36 slots, 0 to 35.
	 */
	public void openInventory(Player p){
		if(opened.contains(p.getName())){
			return;
		}
		Inventory inv = Bukkit.createInventory(null, 9*4, getConfig().getString("claim-inventory-name").replaceAll("&", "§"));
		opened.add(p.getName());
		
		// Refreshes the reward items every second while the inventory is open
		new BukkitRunnable(){
			// First runs 20 ticks after opening and then every 20 ticks, so the menu is empty for
			// its first second and shows new claims within a second.
			public void run() {
				if(!opened.contains(p.getName())){
					cancel();
					return;
				}
			
				// With no Rewards section, or an empty one, the menu stays empty.
				if(rewards.getConfig().getConfigurationSection("Rewards") != null && rewards.getConfig().getConfigurationSection("Rewards").getKeys(false).size() > 0){
				for(String string : rewards.getConfig().getConfigurationSection("Rewards").getKeys(false)) {
					// Reward keys this player has already claimed, read again for each reward.
					List<String> list = data.getConfig().getStringList("Rewards."+p.getName());
					
					if(!hash.containsKey(rewards.getConfig().getString("Rewards."+string+".reward-name"))){
					hash.put(rewards.getConfig().getString("Rewards."+string+".reward-name"), string);
					}
					
					if(!list.contains(string)){
					// Material.getMaterial(int) takes the legacy numeric item id from config (342
					// and 328 by default), with the damage value as data.
					ItemStack item = new ItemStack(Material.getMaterial(getConfig().getInt("non-claimed-reward-id")), 1,(short)getConfig().getInt("non-claimed-reward-damage"));
					ItemMeta meta = item.getItemMeta();
					meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
					meta.addItemFlags(ItemFlag.HIDE_DESTROYS);
					meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
					meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);
					meta.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
					meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);	
					// The name is green here and red when claimed; the click handler strips
					// colours, so both map to the same hash entry.
					meta.setDisplayName(ChatColor.GREEN+rewards.getConfig().getString("Rewards."+string+".reward-name"));
						
					List<String> lore =  rewards.getConfig().getStringList("Rewards."+string+".reward-lore-not-claimed");
					ArrayList<String> loreLines = new ArrayList<String>();
					for(String s : lore){		
						// %points% in the unclaimed lore becomes the reward's cost, for example 2
						// for the default reward.
						loreLines.add(s.replaceAll("&","§").replaceAll("%points%",String.valueOf(rewards.getConfig().getInt("Rewards."+string+".reward-cost"))));
						}
					meta.setLore(loreLines);
					item.setItemMeta(meta);
					
					// The reward key is also the slot, so key "0" fills the first slot; keys must
					// be integers that fit the 36 slots.
					inv.setItem(Integer.parseInt(string), item);
					}
					
					
					
					// IF ALREADY CLAIMED====================================
					if(list.contains(string)){
						ItemStack item = new ItemStack(Material.getMaterial(getConfig().getInt("claimed-reward-id")), 1,(short)getConfig().getInt("claimed-reward-damage"));
						ItemMeta meta = item.getItemMeta();
						meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
						meta.addItemFlags(ItemFlag.HIDE_DESTROYS);
						meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
						meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);
						meta.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
						meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);	
						meta.setDisplayName(ChatColor.RED+rewards.getConfig().getString("Rewards."+string+".reward-name"));
							
						List<String> lore =  rewards.getConfig().getStringList("Rewards."+string+".reward-lore-claimed");
						ArrayList<String> loreLines = new ArrayList<String>();
						for(String s : lore){
							loreLines.add(s.replaceAll("&","§"));
							}
						meta.setLore(loreLines);
						item.setItemMeta(meta);
						
						inv.setItem(Integer.parseInt(string), item);
						}
				}
			}
		}
		}.runTaskTimer(this, 20, 20);
		
		// The menu opens at once, before the first refresh has filled it.
		p.openInventory(inv);
	}
	/**
	 * Names of players whose claim menu is open; it blocks a second menu and tells refresh tasks
	 * when to stop.
	 */
	ArrayList<String> opened = new ArrayList<>();
	public void onEnable(){
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		Bukkit.getServer().getConsoleSender().sendMessage(ChatColor.GREEN+"Referrals");
		Bukkit.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW+"Created by SamRiver");
		Bukkit.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW+"Version: "+ChatColor.GRAY+this.getDescription().getVersion());
		// Data file sits at data/data.yml in the plugin folder; rewards use rewards/data.yml.
		data = new data(new File(getDataFolder()+"/data/data.yml"));
		
		data.save();
		data.getConfig().options().copyDefaults(true);
		data.save();
		
		rewards = new rewards(new File(getDataFolder()+"/rewards/data.yml"));
		rewards.save();
		
		// The sample reward is only added when the file has no Rewards section: slot 0, costing 2
		// points, with one console command and lore for both states.
		if(!rewards.getConfig().contains("Rewards")){
			rewards.getConfig().addDefault("Rewards.0.reward-cost", 2);
			rewards.getConfig().addDefault("Rewards.0.reward-name", "VIP RANK");
			
			// getStringList returns an empty list for a missing path, so each default list starts
			// empty before its lines are added.
			List<String> rewardCommands = rewards.getConfig().getStringList("Rewards.0.reward-commands");
			rewardCommands.add("pex user %player% group set vip");
			
			List<String> loreNotClaimed = rewards.getConfig().getStringList("Rewards.0.reward-lore-not-claimed");
			loreNotClaimed.add("");
			loreNotClaimed.add("&fClick to claim &bVIP RANK");
			loreNotClaimed.add("&fCosts: &e%points%");
			
			rewards.getConfig().addDefault("Rewards.0.reward-commands",rewardCommands);
			rewards.getConfig().addDefault("Rewards.0.reward-lore-not-claimed",loreNotClaimed);
			
			List<String> loreClaimed = rewards.getConfig().getStringList("Rewards.0.reward-lore-claimed");
			loreClaimed.add("");
			loreClaimed.add("&7You have claimed this reward!");
			
			rewards.getConfig().addDefault("Rewards.0.reward-lore-claimed",loreClaimed);
			
		}
		
		// copyDefaults(true) then save writes the defaults into the file, leaving keys that are
		// already set alone.
		rewards.getConfig().options().copyDefaults(true);
		rewards.save();
		
		getConfig().addDefault("non-claimed-reward-id", 342);
		getConfig().addDefault("non-claimed-reward-damage", 0);
		
		getConfig().addDefault("claimed-reward-id", 328);
		getConfig().addDefault("claimed-reward-damage", 0);
		
		getConfig().addDefault("claim-inventory-name", "Claim Referral Rewards");
		
		getConfig().addDefault("points-receive-message","&a[Referrals] &eYou have received &6%amount% referral points, &eYou have &6%points% &epoints now!");
		getConfig().addDefault("already-claimed","&a[Referrals] &7You have already claimed this reward!");
		getConfig().addDefault("reward-claimed","&a[Referrals] &eYou have claimed reward &b(%reward%)&e!");
		getConfig().addDefault("not-enough-points","&a[Referrals] &7You dont have enough points to claim this reward!");
		
		getConfig().addDefault("points-on-redeem-code", 3);
		getConfig().addDefault("points-on-someone-redeem", 10);
		// Play-time limit for redeeming, in seconds.
		getConfig().addDefault("seconds", 7200);
		getConfig().addDefault("not-allowed", "&a[Referrals] &7You are not allowed to redeem codes because you are too old member on the server we love you <3!");
		
		getConfig().addDefault("redeem-notify", "&a[Referrals] &eUser &b%redeemer%'s &ehas redeemed you code!");
		getConfig().addDefault("success-redeem", "&a[Referrals] &eYou have successfully redeemed &b%target%'s &ecode!");
		getConfig().addDefault("already-redeemed", "&a[Referrals] &7You have already redeemed this code!");
		getConfig().addDefault("wrong-code-format", "&a[Referrals] &7The code must be all in numbers!");
		getConfig().addDefault("redeem-error-own-code", "&a[Referrals] &7You cant redeem your own code!");
		getConfig().addDefault("redeem-error-not-exits", "&a[Referrals] &7This code does not exits!");
		getConfig().addDefault("redeem-error-args", "&a[Referrals] &7Check your arguments: &c/referrals redeem <code>&7!");
		
		getConfig().addDefault("referral-create-code-error", "&a[Referrals] &7You don't have permissions to create a referral code!");
		getConfig().addDefault("code-already-created", "&a[Referrals] &7You have already created a referral code!");
		getConfig().addDefault("try-again", "&a[Referrals] &7Failed to create a code try again!");
		getConfig().addDefault("code-created", "&a[Referrals] &eYou have successfully created a referral code your code is &b(%code%)&e!");
		getConfig().addDefault("stats-error", "&a[Referrals] &7You did not create a code to view your stats!");
		// MySQL is off by default; host, port, database, username and password are read only when
		// it is on.
		getConfig().addDefault("mysql",false);
		getConfig().addDefault("host","localhost");
		getConfig().addDefault("port","3306");
		getConfig().addDefault("database","testdb");
		getConfig().addDefault("username","root");
		getConfig().addDefault("password","");
		List<String> info = getConfig().getStringList("help-message");
		info.add("&a&lReferrals Help");
		info.add("&7&m---------------------------------------------");
		info.add("&fCreate and share your referral code to get points");
		info.add("&fCan be used to claim many ingame rewards!");
		info.add("&fRanks coins and a lot more!!!");
		info.add("&fWhen someone use your code you will get &e10 points");
		info.add("&fAnd the user will get &e3 points &fdo /referral claim");
		info.add("");
		info.add("&b/referrals &eMain command for help");
		info.add("&b/referrals create &eCreate your referral code");
		info.add("&b/referrals stats &eTo view your referral stats");
		info.add("&b/referrals claim &eTo claim a reward");
		info.add("&7&m---------------------------------------------");
		getConfig().addDefault("help-message", info);
		
		List<String> info3 = getConfig().getStringList("rewards-message");
		info3.add("&a&lReferrals Rewards");
		info3.add("&7&m---------------------------------------------");
		info3.add("&bVIP RANK &eCosts 2 points");
		info3.add("&fDo &b/referrals claim &fto claim a reward");
		info3.add("&7&m---------------------------------------------");
		getConfig().addDefault("rewards-message", info3);
		
		List<String> info2 = getConfig().getStringList("stats-message");
		info2.add("&a&lYour Referrals Stats");
		info2.add("&7&m------------------------------------------");
		info2.add("&bYour code: &e%code%");
		info2.add("&bPoints: &e%points%");
		info2.add("&bUses: &e%uses%");
		info2.add("&7&m------------------------------------------");
		getConfig().addDefault("stats-message", info2);
		
		// Writes every default above into config.yml where the key is missing.
		getConfig().options().copyDefaults(true);
		
		saveConfig();
		instance = this;
		
		// The connection details are read once here; after changing them, the plugin has to be
		// enabled again, since the reload command does not rebuild sql.
		if(getConfig().getBoolean("mysql")){
			String host, port, database, username, password;
			host = getConfig().getString("host");
			port = getConfig().getString("port");
			database = getConfig().getString("database");
			username = getConfig().getString("username");
			password = getConfig().getString("password");
			sql = new MySQL(host, port, database, username, password);	
		}
		// Registers players who are already online, since no join event fires for them.
		for(Player p : Bukkit.getOnlinePlayers()){
			Register(p.getName());
		}
		// Counts each online player's play time in seconds
		new BukkitRunnable(){
			public void run() {
				for(Player p : Bukkit.getOnlinePlayers()){
					// addtime saves data.yml on every call, so the file is written once per online
					// player every second.
					addtime(p.getName(),1);
				}
			}
		}.runTaskTimer(this, 20,20);
	}
	/**
	 * The connection is closed only if MySQL is on and sql was built.
	 */
	public void onDisable(){
		   if(getConfig().getBoolean("mysql") && sql != null)
	            sql.closeinstantly();
	}
	/**
	 * Does nothing in file mode. In MySQL mode it makes sure the player has a row, then copies a
	 * non-zero code into data.yml as "<name>.code" and the reverse key so redeem and create can
	 * find it.
	 */
	public void Register(String p){
		if(getConfig().getBoolean("mysql")){
			if(!existsInDatabase(p)){
				createreferralsdata(p);	
			}	
				if(getcode(p) != 0){
				data.getConfig().set(p+".code", getcode(p));
				data.getConfig().set(String.valueOf(getcode(p)), String.valueOf(p));
				data.save();
			}
	  	}
	}
	@EventHandler
	public void onJoin(PlayerJoinEvent e){
		Register(e.getPlayer().getName());
	}
	/**
	 * Returns 0 for players with no recorded time, since getInt defaults to 0.
	 */
	public int getPlayTime(String p){
		return data.getConfig().getInt("times."+p+".time");
	}
	public void setPlayTime(String p,int number){
		data.getConfig().set("times."+p+".time", number);
		data.save();
	}
	/**
	 * File mode reads "points.<name>.point". MySQL mode parses the row's points column and returns
	 * 0 when there is no row or the query fails.
	 */
	public int getpoints(String p){
		if(!getConfig().getBoolean("mysql")){
			return data.getConfig().getInt("points."+p+".point");
		}
		if(getConfig().getBoolean("mysql")){
		int res = 0;
		ResultSet result;
			try {
				result = selectReferralsData(p);
				if (result.next()) {			
								res = Integer.parseInt(result.getString("points"));
				
				}
			} catch (SQLException e) {
			}
		
		return res;
	    }
		return 0;
	}
	public void setpoints(String p, int number){
		if(!getConfig().getBoolean("mysql")){
				data.getConfig().set("points."+p+".point", number);
				data.save();
		}
		if(getConfig().getBoolean("mysql")){
			// Points are stored as text and sent as a string parameter.
			updateReferralsData("UPDATE `referralsdata` SET points=? WHERE playername=?", String.valueOf(number), p);
	    }
	}
	/**
	 * Same pattern as getpoints, for the code column; 0 means no code.
	 */
	public int getcode(String p){
		if(!getConfig().getBoolean("mysql")){
			return data.getConfig().getInt(p+".code");
		}
		if(getConfig().getBoolean("mysql")){
		int res = 0;
		ResultSet result;
			try {
				result = selectReferralsData(p);
				if (result.next()) {			
								res = Integer.parseInt(result.getString("code"));
				
				}
			} catch (SQLException e) {
			}
		
		return res;
	    }
		return 0;
	}
	/**
	 * Writes only in MySQL mode; in file mode onCommand stores the code in data.yml itself.
	 */
	public void setcode(String p, int number){
	
		if(getConfig().getBoolean("mysql")){
			updateReferralsData("UPDATE `referralsdata` SET code=? WHERE playername=?", String.valueOf(number), p);
	    }
	}
	/**
	 * Reads the balance, adds, writes, then reads again for the message. For example 5 points plus
	 * 10 stores 15, and the message shows %amount% 10 and %points% 15.
	 */
	public void addpoints(String p, int number){
		if(!getConfig().getBoolean("mysql")){
			data.getConfig().set("points."+p+".point", getpoints(p) + number);
			data.save();
		}
		if(getConfig().getBoolean("mysql")){
			int newAmount = getpoints(p) + number;
			this.setpoints(p, newAmount);
		}
		if(Bukkit.getPlayer(p) != null){
			Bukkit.getPlayer(p).sendMessage(getConfig().getString("points-receive-message").replaceAll("&", "§").replaceAll("%amount%", number+"").replaceAll("%points%", getpoints(p) + ""));
		}
	}
	/**
	 * Adds to the stored seconds and saves at once.
	 */
	public void addtime(String p, int number){
		data.getConfig().set("times."+p+".time", getPlayTime(p) + number);
		data.save();
	}
	/**
	 * No lower bound is applied here; the click handler checks the balance against the cost before
	 * calling this.
	 */
	public void removepoints(String p, int number){
		if(!getConfig().getBoolean("mysql")){
		data.getConfig().set("points."+p+".point", getpoints(p) - number);
		data.save();
		}
		if(getConfig().getBoolean("mysql")){
			int newAmount = getpoints(p) - number;
			this.setpoints(p, newAmount);
		}
	}
	/**
	 * File mode returns a copy of "<name>.referrals", or falls through to null when the player has
	 * no entry. MySQL mode creates the row if needed and splits the comma-separated referrals
	 * column.
	 */
	public List<String> getReferrals(String p){
		if(!getConfig().getBoolean("mysql") ){
			if(data.getConfig().contains(p)){
			List<String> info = data.getConfig().getStringList(p + ".referrals");
			ArrayList<String> s = new ArrayList<>();
			for(String i : info){
				s.add(i);
			}
			return s;
			}
		}
		if(getConfig().getBoolean("mysql")){
			if(!existsInDatabase(p)){
				createreferralsdata(p);
			}
			if(existsInDatabase(p)){
			
		String str = "";
		try {
			ResultSet rs = selectReferralsData(p);
			if (rs.next()) {
				
				if (rs.getString("referrals") == null) {
				}			
			}
			str = rs.getString("referrals");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Entries are stored with a trailing comma, so "Alex,Sam," splits to [Alex, Sam] because
		// split drops trailing empty strings. An empty string has no comma and gives an empty
		// list.
		if (!str.contains(",")) {
			return new ArrayList<>();
		}
		List<String> logs = new ArrayList<>();
		String[] parts = str.split(",");
		int length = parts.length;
		for (int i = 0; i < length; i++) {
			String log = parts[i];
			logs.add(log);
		}
		return logs;
		
		}	
		}
		// Reached in file mode when the player has no data.yml entry.
		return null;
	}
	/**
	 * Adds pn to p's referral list unless already there. MySQL mode rebuilds the whole string with
	 * a comma after each name, so ["Alex"] plus "Sam" becomes "Alex,Sam,".
	 */
	public void addPlayer(String p,String pn){
		if(!getConfig().getBoolean("mysql")){
			List<String> info = data.getConfig().getStringList(p + ".referrals");
			if(!info.contains(pn)){
			info.add(pn);
			data.getConfig().set(p + ".referrals", info);
			data.save();
			}
		}
		if(getConfig().getBoolean("mysql")){
		
			if(!existsInDatabase(p)){
				createreferralsdata(p);
			}
			if(existsInDatabase(p)){
			
			List<String> logs = getReferrals(p);
			if (!logs.contains(pn)) {
				logs.add(pn);
			}
			String all = "";
			for (String alle : logs) {
				all = all + alle + ",";
			}
			updateReferralsData("UPDATE `referralsdata` SET referrals=? WHERE playername=?", all, p);

		}
	}
	}
	/**
	 * Accepts anything Integer.parseInt accepts, including signed values such as "-5"; these pass
	 * the format check but fail the existence check in redeem.
	 */
	public static boolean isInt(String s) {
	    try {
	        Integer.parseInt(s);
	    } catch(NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
	/**
	 * File mode returns the all-codes list. MySQL mode reads the codes column of the first Codes
	 * row, laid out with trailing commas like the referral list, and parses each part as an int.
	 */
	public List<Integer> getCodes() {
		if (!getConfig().getBoolean("mysql")) {
			List<Integer> list = data.getConfig().getIntegerList("all-codes");
			ArrayList<Integer> logs = new ArrayList<>();
			for(Integer s : list){
				logs.add(s);
			}
			return list;
		}
		if (getConfig().getBoolean("mysql")) {

			if (!existsInDatabase()) {
				createreferralsdata();
			}
			if (existsInDatabase()) {

				String str = "";
				try {
					ResultSet rs = sql.Query("SELECT * FROM `Codes`");
					if (rs.next()) {

						if (rs.getString("codes") == null) {
						}
					}
					str = rs.getString("codes");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// The seed value 'codes' has no comma, so it returns here before any parseInt
				// could throw on it.
				if (!str.contains(",")) {
					return new ArrayList<>();
				}
				List<Integer> logs = new ArrayList<>();
				String[] parts = str.split(",");
				int length = parts.length;
				for (int i = 0; i < length; i++) {
					String log = parts[i];
					logs.add(Integer.parseInt(log));
				}
				return logs;

			}
		}
		return null;
	}
	@EventHandler
	public void InventoryClickEvent(InventoryClickEvent e) {
		Player p = (Player) e.getWhoClicked();
		if (e.getInventory().getTitle().equalsIgnoreCase(getConfig().getString("claim-inventory-name").replaceAll("&", "§"))) {
			if (e.getCurrentItem() != null&& e.getCurrentItem().getType() != Material.AIR) {
				e.setCancelled(true);
			}
			if (e.getCurrentItem() != null && e.getCurrentItem().getType() != Material.AIR) {
			 if(hash.containsKey(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()))){
			List<String> list = data.getConfig().getStringList("Rewards."+p.getName());
			
			
			// A reward already in the player's claimed list only gets a message, and the menu
			// closes.
			if(list.contains(hash.get(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName())))){
				p.sendMessage(getConfig().getString("already-claimed").replaceAll("&", "§"));
				p.closeInventory();
				return;
			}
			// The balance must be at least the reward-cost from the rewards file.
			if(this.getpoints(p.getName()) < rewards.getConfig().getInt("Rewards."+hash.get(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()))+".reward-cost")){
				p.sendMessage(getConfig().getString("not-enough-points").replaceAll("&", "§"));
				p.closeInventory();
				return;
			}
			// The key is parsed as an int and turned back into a string to build the rewards-file
			// paths.
			int code = Integer.parseInt(hash.get(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName())));
			// The claim is recorded and saved before points are taken and commands run.
			list.add(String.valueOf(code));
			data.getConfig().set("Rewards."+ p.getName(), list);
			data.save();
			
			this.removepoints(p.getName(), rewards.getConfig().getInt("Rewards."+String.valueOf(code)+".reward-cost"));
			
		     for(String s : rewards.getConfig().getStringList("Rewards."+String.valueOf(code)+".reward-commands")){   
		    	 // Each command runs as the console, with %player% replaced by the claimer's name.
		    	 Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), s.replaceAll("%player%", p.getName()));
		     }
		     p.sendMessage(getConfig().getString("reward-claimed").replaceAll("&", "§").replaceAll("%reward%",rewards.getConfig().getString("Rewards."+String.valueOf(code)+".reward-name")));
				p.closeInventory();
		     return;
			}
			} 
		}
	}
	/**
	 * MySQL only: adds the code to the list from getCodes and writes the whole string back with a
	 * trailing comma after each code. For example "12345," plus 54321 becomes "12345,54321,".
	 */
	public void addCode(String pn) {
		if (getConfig().getBoolean("mysql")) {

			if (!existsInDatabase()) {
				createreferralsdata();
			}
			if (existsInDatabase()) {
				List<Integer> logs = getCodes();
				if (!logs.contains(pn)) {
					logs.add(Integer.parseInt(pn));
				}
				String all = "";
				for (Integer alle : logs) {
					all = all + alle + ",";
				}
				// The update has no WHERE clause, so every row in Codes gets the same string.
				sql.update("UPDATE `Codes` SET codes='" + all + "'");

			}
		}
	}

}
