package net.renvivel.androxplorerpro.ui;

/**
 * Told when a drop-down panel has finished opening or closing.
 */
public interface PanelListener
{
	/**
	 * Called from onAnimationEnd, and at once when setOpen does not animate.
	 */
	public void onPanelOpened(AXDropDownPanel panel);

	public void onPanelClosed(AXDropDownPanel panel);
}
