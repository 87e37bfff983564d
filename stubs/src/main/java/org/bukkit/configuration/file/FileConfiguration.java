// Stand-in for the Bukkit API: a configuration kept in a file, whose defaults can be saved with it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
	private boolean copyDefaults;

	protected FileConfiguration(Map<String, Object> values) {
		super(values);
	}

	public void addDefault(String path, Object value) {
		if (defaults == null) {
			defaults = new ConfigurationSection(new LinkedHashMap<String, Object>());
		}
		defaults.set(path, value);
	}

	/**
	 * This stub gives back the configuration itself, whereas Bukkit gives a separate options
	 * object. Chained copyDefaults calls still work the same way.
	 */
	public FileConfiguration options() {
		return this;
	}

	public FileConfiguration copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	public void save(File file) throws IOException {
		if (copyDefaults && defaults != null) {
			copy(defaults.getValues(false), getValues(false));
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static void copy(Map<String, Object> from, Map<String, Object> to) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			String key = entry.getKey();
			if (entry.getValue() instanceof Map) {
				if (!to.containsKey(key)) {
					to.put(key, new LinkedHashMap<String, Object>());
				}
				if (to.get(key) instanceof Map) {
					copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) to.get(key));
				}
			} else if (!to.containsKey(key)) {
				to.put(key, entry.getValue());
			}
		}
	}

	public abstract String saveToString();
}
