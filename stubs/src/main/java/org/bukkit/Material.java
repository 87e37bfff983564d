// Stand-in for the Bukkit API: the item types that the plugin uses, with their old numeric ids.
package org.bukkit;

public enum Material {
	AIR(0), MINECART(328), STORAGE_MINECART(342);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) {
				return material;
			}
		}
		return null;
	}
}
