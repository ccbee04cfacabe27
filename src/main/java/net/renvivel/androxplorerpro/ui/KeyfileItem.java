package net.renvivel.androxplorerpro.ui;

/**
 * A key file offered by KeyfileAdapter.
 */
public class KeyfileItem {
	public String path;
	/**
	 * Changed only through KeyfileAdapter.select, which keeps at most one selected.
	 */
	public boolean selected;

	public KeyfileItem(String path) {
		this.path = path;
	}
}
