/*
 * Holds one JDBC connection to a MySQL database built from host, port, database name and
 * credentials, and creates the referralsdata table (player name, points, code, referrals text) and
 * the Codes table when they are missing. A failed connection throws IllegalStateException wrapping
 * the SQLException, while later statement failures are only printed.
 */
package me.joseph.referral;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQL {
	
	private Connection connection;
	
	public MySQL(String host, String port, String database, String username, String password){
		try {
			connection = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/"+database, username, password);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not connect to MySQL", e);
		}
		update("CREATE TABLE IF NOT EXISTS `referralsdata` (playername VARCHAR(16), points INT, code INT, referrals TEXT)");
		update("CREATE TABLE IF NOT EXISTS `Codes` (codes TEXT)");
	}
	public Connection getConnection(){
		return connection;
	}
	public void update(String statement){
		try (Statement s = connection.createStatement()) {
			s.executeUpdate(statement);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gives null when the query fails, so callers must check before reading rows.
	 */
	public ResultSet Query(String query){
		try {
			return connection.createStatement().executeQuery(query);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	public void closeinstantly(){
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
