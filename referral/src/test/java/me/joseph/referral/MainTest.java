/*
 * Tests the plugin end to end on the stub server. start roots a new Server in a temporary folder
 * and enables a fresh Main, and run feeds it console lines (join, op, quit, wait, click, look and
 * player commands) and returns only the output those lines added. Files can be written or edited
 * before or between starts to act as an admin. The @After stop disables whatever server is still
 * running.
 */
package me.joseph.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each command played on the stand-in server, as its players and admin would
public class MainTest {
	/**
	 * Each test gets an empty root, so the plugins/Referrals data folder holds only what the test
	 * writes before start.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	private Main main;

	/**
	 * The data folder the tests expect the plugin to use, under the temporary root.
	 */
	private File file(String name) {
		return new File(folder.getRoot(), "plugins/Referrals/" + name);
	}

	// An admin's edit of a file in the data folder
	private void edit(String name, String path, Object value) throws IOException {
		// An absent file loads as an empty configuration, so edit can also create a file, while
		// keeping any other keys.
		YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file(name));
		yaml.set(path, value);
		yaml.save(file(name));
	}

	private void write(String name, String text) throws IOException {
		// The data folder may not exist yet when a test writes a file before the first start.
		// Unlike edit, write replaces the whole file.
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void start() {
		// A new server on each start, so a test can disable, change files and start again to see
		// what is re-read on enable.
		server = new Server(folder.getRoot());
		main = new Main();
		server.enable(main);
	}

	@After
	public void stop() {
		// Skipped when start never ran or failed, or when mysqlStorage has already disabled the
		// server and set it to null.
		if (server != null) {
			server.disable();
		}
	}

	// The lines that these console lines printed
	private String run(String... lines) {
		// Output lines printed before this call are skipped: with 3 lines already printed and 2
		// new ones, subList(3, 5) is returned.
		int from = server.output.size();
		for (String line : lines) {
			// CODE is filled in when its own line runs, so a create earlier in the same call is
			// already counted. Before Steve has a code, getcode gives 0 and CODE becomes "0".
			server.console(line.contains("CODE") ? line.replace("CODE", String.valueOf(main.getcode("Steve"))) : line);
		}
		return String.join("\n", server.output.subList(from, server.output.size()));
	}

	private String message(String key) {
		// The plugin's messages carry § colour codes where the config has &, so comparisons need
		// the same conversion.
		return main.getConfig().getString(key).replaceAll("&", "§");
	}

	// Steve creates a code and Alex redeems it
	private void referral() {
		// Steve must be an operator to create a code: createCode shows a non-operator being
		// refused.
		run("join Steve", "op Steve", "Steve /referrals create", "join Alex", "Alex /referrals redeem CODE");
	}

	@Test
	public void enableWritesDefaultsAndRewards() throws IOException {
		start();
		// Enabling prints exactly these three console lines and nothing else.
		assertEquals(Arrays.asList("[Server] §aReferrals", "[Server] §eCreated by SamRiver", "[Server] §eVersion: §71.0"), server.output);
		YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
		assertEquals("Claim Referral Rewards", config.getString("claim-inventory-name"));
		// 342 is the id that the claim menu shows as STORAGE_MINECART for a reward that is not yet
		// claimed.
		assertEquals(342, config.getInt("non-claimed-reward-id"));
		assertFalse(config.getBoolean("mysql"));
		assertEquals(13, config.getStringList("help-message").size());
		assertTrue(file("data/data.yml").exists());
		YamlConfiguration rewards = YamlConfiguration.loadConfiguration(file("rewards/data.yml"));
		assertEquals("VIP RANK", rewards.getString("Rewards.0.reward-name"));
		assertEquals(2, rewards.getInt("Rewards.0.reward-cost"));
		assertEquals(Arrays.asList("pex user %player% group set vip"), rewards.getStringList("Rewards.0.reward-commands"));

		// An admin's own rewards are kept, without the default one
		server.disable();
		// A rewards file that already has a Rewards section gets no default reward 0 added, so
		// only key 3 remains.
		write("rewards/data.yml", "Rewards:\n  '3':\n    reward-name: Diamonds\n    reward-cost: 5\n");
		start();
		assertEquals("[3]", main.rewards.getConfig().getConfigurationSection("Rewards").getKeys(false).toString());
	}

	@Test
	public void helpMessage() {
		start();
		String out = run("join Steve", "Steve /referrals");
		assertTrue(out.contains("[Steve] §a[Referrals] §fCreated by §eSamRiver!"));
		assertTrue(out.contains("[Steve] §b/referrals create §eCreate your referral code"));
	}

	@Test
	public void createCode() {
		start();
		assertTrue(run("join Alex", "Alex /referrals create").contains("[Alex] " + message("referral-create-code-error")));
		assertEquals(0, main.getcode("Alex"));

		String out = run("join Steve", "op Steve", "Steve /referrals create");
		int code = main.getcode("Steve");
		// Codes fall in 10000 to 90000, both ends included.
		assertTrue(code >= 10000 && code <= 90000);
		assertTrue(out.contains("[Steve] " + message("code-created").replace("%code%", String.valueOf(code))));
		// data.yml maps each code, as a string key, to its owner's name.
		assertEquals("Steve", main.data.getConfig().getString(String.valueOf(code)));
		assertEquals(Arrays.asList(code), main.getCodes());

		// A second create keeps the first code.
		assertTrue(run("Steve /referrals create").contains("[Steve] " + message("code-already-created")));
		assertEquals(code, main.getcode("Steve"));
	}

	@Test
	public void redeemCode() {
		start();
		run("join Steve", "op Steve", "Steve /referrals create", "join Alex");
		// Checked in this order: missing argument, non-numeric code, unknown code, then the
		// player's own code, which earns no points.
		assertTrue(run("Alex /referrals redeem").contains("[Alex] " + message("redeem-error-args")));
		assertTrue(run("Alex /referrals redeem abc").contains("[Alex] " + message("wrong-code-format")));
		assertTrue(run("Alex /referrals redeem 99999").contains("[Alex] " + message("redeem-error-not-exits")));
		assertTrue(run("Steve /referrals redeem CODE").contains("[Steve] " + message("redeem-error-own-code")));
		assertEquals(0, main.getpoints("Steve"));

		String out = run("Alex /referrals redeem CODE");
		assertTrue(out.contains("[Alex] " + message("success-redeem").replace("%target%", "Steve")));
		assertTrue(out.contains("[Steve] " + message("redeem-notify").replace("%redeemer%", "Alex")));
		// Each redeem gives the redeemer 3 points and the owner 10.
		assertEquals(3, main.getpoints("Alex"));
		assertEquals(10, main.getpoints("Steve"));
		assertEquals(Arrays.asList("Alex"), main.getReferrals("Steve"));
		// A player can redeem a code only once: the refusal leaves the owner at 10.
		assertTrue(run("Alex /referrals redeem CODE").contains("[Alex] " + message("already-redeemed")));
		assertEquals(10, main.getpoints("Steve"));

		// The owner is offline: no one to tell, the points are theirs all the same
		out = run("quit Steve", "join Bob", "Bob /referrals redeem CODE");
		// An offline owner gets no message, yet still gains 10 points (20 in all), and referrals
		// stay in redeem order.
		assertFalse(out.contains("[Steve]"));
		assertEquals(20, main.getpoints("Steve"));
		assertEquals(Arrays.asList("Alex", "Bob"), main.getReferrals("Steve"));
	}

	@Test
	public void stats() {
		start();
		assertTrue(run("join Alex", "Alex /referrals stats").contains("[Alex] " + message("stats-error")));
		referral();
		String out = run("Steve /referrals stats");
		assertTrue(out.contains("[Steve] §bYour code: §e" + main.getcode("Steve")));
		assertTrue(out.contains("[Steve] §bPoints: §e10"));
		// Uses is the number of referrals, here 1 from Alex.
		assertTrue(out.contains("[Steve] §bUses: §e1"));
	}

	@Test
	public void rewardsMessageIsAddedToAnOlderConfig() throws IOException {
		// An older config without rewards-message: start adds the 5-line default while keeping the
		// admin's own title.
		write("config.yml", "claim-inventory-name: Rewards\nhelp-message:\n- Help\n");
		start();
		String out = run("join Steve", "Steve /referrals rewards");
		assertTrue(out.contains("[Steve] §bVIP RANK §eCosts 2 points"));
		assertTrue(out.contains("[Steve] §fDo §b/referrals claim §fto claim a reward"));
		YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
		assertEquals(5, config.getStringList("rewards-message").size());
		assertEquals("Rewards", config.getString("claim-inventory-name"));
	}

	@Test
	public void claimReward() {
		start();
		referral();
		// Right after claim the menu has its title but no items; they appear only once a wait has
		// passed.
		assertEquals("Claim Referral Rewards", run("Steve /referrals claim", "look Steve"));
		// Look prints the title, then each filled slot as index, type, name and lore.
		assertEquals("Claim Referral Rewards\n0: STORAGE_MINECART §aVIP RANK [, §fClick to claim §bVIP RANK, §fCosts: §e2]", run("wait 1", "look Steve"));

		// The reward's command is sent to the server with %player% replaced; the stub server
		// answers Unknown command.
		String out = run("click Steve 0", "look Steve");
		assertTrue(out.contains("[Server] Unknown command: pex user Steve group set vip"));
		assertTrue(out.contains("[Steve] " + message("reward-claimed").replace("%reward%", "VIP RANK")));
		assertTrue(out.endsWith("Steve has no inventory open"));
		// 10 points minus the cost of 2 leaves 8, and the menu closes after the claim.
		assertEquals(8, main.getpoints("Steve"));

		// A claimed reward shows as a plain MINECART with a red name, and clicking it again costs
		// nothing.
		assertEquals("Claim Referral Rewards\n0: MINECART §cVIP RANK [, §7You have claimed this reward!]", run("Steve /referrals claim", "wait 1", "look Steve"));
		assertTrue(run("click Steve 0").contains("[Steve] " + message("already-claimed")));
		assertEquals(8, main.getpoints("Steve"));

		// Bob has 0 points against a cost of 2, so no command is sent, and the menu still closes.
		out = run("join Bob", "Bob /referrals claim", "wait 1", "click Bob 0", "look Bob");
		assertTrue(out.contains("[Bob] " + message("not-enough-points")));
		assertFalse(out.contains("[Server]"));
		assertTrue(out.endsWith("Bob has no inventory open"));
	}

	@Test
	public void reloadIsForOperators() throws IOException {
		start();
		run("join Steve", "join Alex");
		edit("config.yml", "wrong-code-format", "Numbers only");
		edit("rewards/data.yml", "Rewards.0.reward-name", "Gold");
		// A non-operator's reload prints nothing and changes nothing: the old message is still
		// used.
		assertEquals("", run("Alex /referrals reload"));
		assertEquals("[Steve] " + message("wrong-code-format"), run("Steve /referrals redeem abc"));

		// An operator's reload re-reads both config.yml and the rewards file.
		assertEquals("[Steve] §aReloaded config!", run("op Steve", "Steve /referrals reload"));
		assertEquals("[Steve] Numbers only", run("Steve /referrals redeem abc"));
		assertTrue(run("Steve /referrals claim", "wait 1", "look Steve").contains("0: STORAGE_MINECART §aGold"));
	}

	@Test
	public void playTimeEndsRedeeming() throws IOException {
		// With a 2-second limit, one wait gives 1 second of play time and a second wait reaches
		// the limit.
		write("config.yml", "seconds: 2\n");
		start();
		run("join Steve", "op Steve", "Steve /referrals create", "join Alex", "wait 1");
		assertEquals(1, main.getPlayTime("Alex"));
		String out = run("wait 1", "Alex /referrals redeem CODE");
		assertEquals(2, main.data.getConfig().getInt("times.Alex.time"));
		// At the limit a redeem is refused and no points are given.
		assertTrue(out.contains("[Alex] " + message("not-allowed")));
		assertEquals(0, main.getpoints("Alex"));
		run("quit Alex", "wait 3");
		// Time is not counted after quit: three more waits leave it at 2.
		assertEquals(2, main.getPlayTime("Alex"));
	}

	@Test
	public void mysqlStorage() throws Exception {
		// A database that can't be reached stops the start
		write("config.yml", "mysql: true\ndatabase: test\nport: 1\n");
		try {
			start();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		write("config.yml", "mysql: true\ndatabase: test\n");
		start();
		// Rows left by earlier runs would change the ordered rows read below.
		main.sql.update("DELETE FROM `referralsdata`");
		main.sql.update("DELETE FROM `Codes`");
		run("join Steve", "op Steve", "Steve /referrals create", "quit Steve", "join Alex");
		int code = main.getcode("Steve");
		assertEquals(Arrays.asList(code), main.getCodes());

		// Steve is offline when Alex redeems his code
		assertTrue(run("Alex /referrals redeem CODE").contains("[Alex] " + message("success-redeem").replace("%target%", "Steve")));
		String out = run("join Steve", "Steve /referrals stats");
		assertTrue(out.contains("[Steve] §bPoints: §e10"));
		assertTrue(out.contains("[Steve] §bUses: §e1"));

		run("Steve /referrals claim", "wait 1", "click Steve 0");
		ResultSet rows = main.sql.Query("SELECT playername, points, code, referrals FROM `referralsdata` ORDER BY playername");
		assertTrue(rows.next());
		// Alex has 3 points, code 0 and empty referrals, while Steve has 10 minus 2, his code and
		// "Alex," with a trailing comma.
		assertEquals("Alex 3 0 ", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3) + " " + rows.getString(4));
		assertTrue(rows.next());
		assertEquals("Steve 8 " + code + " Alex,", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getInt(3) + " " + rows.getString(4));
		assertFalse(rows.next());
		ResultSet codes = main.sql.Query("SELECT codes FROM `Codes`");
		assertTrue(codes.next());
		// The Codes row holds the code list in the same comma-ended form.
		assertEquals(code + ",", codes.getString(1));

		server.disable();
		server = null;
		// Disabling the server closes the MySQL connection.
		assertTrue(main.sql.getConnection().isClosed());
	}
}
