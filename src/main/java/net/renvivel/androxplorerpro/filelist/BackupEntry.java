package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * An entry of the tools page: its path is one of the fixed tool paths.
 */
public class BackupEntry extends ListItem {

	private String path;

	public BackupEntry(String aPath, String aLabel, int aIconId) {
		this.path = aPath;
		this.name = aLabel;
		this.iconResId = aIconId;
	}

	@Override
	public String getPath() {
		return path;
	}
}
