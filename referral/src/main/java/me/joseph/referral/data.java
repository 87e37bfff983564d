/*
 * Wraps one YAML file as a configuration: the constructor loads it, reload replaces the held
 * config with a fresh read, and save writes it back, printing I/O errors instead of throwing.
 */
package me.joseph.referral;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class data {
	
	private File file;
	private FileConfiguration config;
	
	public data(File file){
		this.file = file;
		reload();
	}
	public FileConfiguration getConfig(){
		return config;
	}
	public void save(){
		try {
			config.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void reload(){
		config = YamlConfiguration.loadConfiguration(file);
	}
}
