/*
 * Adds nothing to data: the same loading, reloading and saving of one YAML file.
 */
package me.joseph.referral;

import java.io.File;

public class rewards extends data {
	
	public rewards(File file){
		super(file);
	}
}
