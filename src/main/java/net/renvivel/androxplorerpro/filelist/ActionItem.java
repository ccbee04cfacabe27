package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.common.BaseMenuItem;

/**
 *         Wraps menu items for Menu creation.
 * 
 * 
 */

public class ActionItem extends BaseMenuItem {

	/**
	 * The item name.
	 */
	private String title;
	/**
	 * The item enabled status.
	 */
	private boolean enabled = true;
	/**
	 * The item checkable status.
	 */
	private boolean checkable = false;
	/**
	 * The item checked status.
	 */
	private boolean checked = false;

	/**
	 * Constructor for the {@link ActionItem}
	 * 
	 * @param aId
	 *            The item icon.
	 * @param aTitle
	 *            The item name.
	 * @param aIconPath
	 *            The path the item opens.
	 */
	public ActionItem(int aId, String aTitle, String aIconPath) {
		// Items start visible, enabled, not checkable and not checked; only the title can be
		// changed after construction.
		setIconResId(aId);
		setVisible(true);
		setIconPath(aIconPath);
		setTitle(aTitle);
	}

	/**
	 * Set the item name.
	 * 
	 * @param aTitle
	 *            The name to be set.
	 */
	public void setTitle(String aTitle) {
		this.title = aTitle;
	}

	/**
	 * Test if the item is a menu entry.
	 * 
	 * @return True if it is.
	 */
	public boolean isMenuEntry() {
		// Always true, so every ActionItem is treated as a menu entry.
		return true;
	}

	/**
	 * Test if the item is enabled.
	 * 
	 * @return True if it is.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Test if the item is checkable
	 * 
	 * @return True if it is.
	 */
	public boolean isCheckable() {
		return checkable;
	}

	/**
	 * Test if the item is checked
	 * 
	 * @return True if it is.
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Get the item name.
	 * 
	 * @return The item name.
	 */
	public String getTitle() {
		return title;
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getPath() {
		return iconPath;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}
}
