package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Before Honeycomb: the title, the menu actions and the sort spinner are drawn in the compat top
 * bar of the layout.
 */
public class ActionBarHelperLegacy extends ActionBarHelper {

	public ActionBarHelperLegacy(Activity activity) {
		super(activity);
	}

	@Override
	public MenuInflater wrapMenuInflater(MenuInflater inflater) {
		// Records the items shown as actions, which buildTopBar puts on the bar.
		return new WrappedMenuInflater(this, activity, inflater);
	}

	@Override
	public void setupActions(String subtitle, View.OnClickListener clickListener,
			View.OnLongClickListener longClickListener) {
		// The listeners are set before the rebuild so the new buttons get them.
		setSubtitle(subtitle);
		setClickListener(clickListener);
		setLongClickListener(longClickListener);
		onActionsChanged();
	}

	@Override
	public void onLayoutChanged(int mode, int density) {
		// Both bars are rebuilt; mode and density are not used here.
		refreshTopBar();
		refreshBottomBar();
	}

	@Override
	public void onNavigationChanged(boolean enabled) {
		setHomeEnabled(enabled);
		onActionsChanged();
	}

	@Override
	public void onSelectionToggled(boolean selected) {
		updateBarForState(selected);
	}

	@Override
	public void onActionsChanged() {
		refreshTopBar();
	}

	@Override
	public void refreshTopBar() {
		buildTopBar();
	}

	@Override
	public void refreshBottomBar() {
		ViewGroup bar = getBottomBar();
		// A missing or hidden bottom bar counts as no selection.
		updateBarForState(bar != null && bar.getVisibility() == View.VISIBLE);
	}

	@Override
	public void refreshMenu() {
		buildTopBar();
	}

	@Override
	public void onReset() {
		// Clears per-page state; listeners and the menu are kept.
		subtitle = null;
		leftSpinner = null;
		rightSpinner = null;
	}

	@Override
	public void release() {
		// Clears the menu and listeners; the top bar has none until setupActions is called again.
		menu = null;
		clickListener = null;
		longClickListener = null;
	}
}
