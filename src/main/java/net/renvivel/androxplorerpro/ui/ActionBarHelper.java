/*
 * Builds and refreshes a hand-made action bar for the file-manager activity. It has a top bar
 * holding a title or left spinner, chosen options-menu icons and a right spinner, and a bottom
 * selection bar whose buttons depend on the current page's type, its selection count, whether it
 * is read-only and any pending task. create picks a subclass by platform level, and applyTheme
 * must run first because it assigns app, which almost every other method reads. Each bottom-bar
 * rebuild clears the bar, adds an exit button and the page's action buttons, then a weighted
 * filler, calls ActionBarCompat.layoutGroup and adds a fresh "more" button labelled with the
 * selection count. The shared listeners are attached to every view created here, so a click
 * handler tells the views apart by their ids.
 */
package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.ui.ActionMenu;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.FavoritesPage;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.TrashPage;
import net.renvivel.androxplorerpro.filelist.SearchFileList;
import net.renvivel.androxplorerpro.filelist.ProcessPage;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.filelist.RootFileList;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.filelist.LocalFilePage;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.phone.AXPhonePreferencesActivity;
import net.renvivel.androxplorerpro.progress.AXProgressArchiveExtract;
import net.renvivel.androxplorerpro.progress.CopyProgress;
import net.renvivel.androxplorerpro.progress.DeleteProgress;
import net.renvivel.androxplorerpro.progress.ListProgress;
import net.renvivel.androxplorerpro.progress.MoveProgress;
import net.renvivel.androxplorerpro.progress.PasteProgress;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.progress.RenameProgress;
import net.renvivel.androxplorerpro.progress.ShareProgress;

public abstract class ActionBarHelper {
	/**
	 * Owning activity; used to inflate views, find the two bar containers and read resources and
	 * display metrics.
	 */
	protected Activity activity;
	/**
	 * Application object, null until applyTheme runs; used for settings, the file manager's
	 * current page and pending task, and string resources.
	 */
	protected AndroXplorerApp app;
	/**
	 * Shared click listener attached to the logo, title, spinners and every bottom-bar button; a
	 * null value leaves those views without a click handler.
	 */
	protected View.OnClickListener clickListener = null;
	/**
	 * Shared long-click listener; setOnLongClickListener is called only when it is non-null,
	 * except in createActionButton, which always passes it on.
	 */
	protected View.OnLongClickListener longClickListener = null;
	/**
	 * Label of the right spinner on the top bar; addRightSpinner does nothing when it is null.
	 */
	protected String subtitle;
	protected String title;
	/**
	 * Selects the top-bar layout in buildTopBar: true builds the left-spinner bar, false the
	 * logo-and-title bar.
	 */
	protected boolean homeEnabled;
	/**
	 * Created by buildSpinnerBar and replaced on each rebuild; stays null while only the title bar
	 * has been built.
	 */
	protected Button leftSpinner = null;
	/**
	 * Created by addRightSpinner, and only when it gets a non-null label and a non-null group.
	 */
	protected Button rightSpinner = null;
	/**
	 * Replaced by every bottom-bar rebuild that gets past its early returns; onSelectionChanged
	 * and updateBarForState relabel it with the current selection count.
	 */
	protected Button moreSpinner = null;
	/**
	 * When true, buildTopBar adds the right spinner with the subtitle as its label.
	 */
	protected boolean enabled = true;
	/**
	 * Ids of the options-menu items that buildTopBar copies onto the top bar. It starts empty, and
	 * while empty no menu icons are added. It is a raw Set, so the lookup in buildTopBar matches
	 * only entries stored as Integer.
	 */
	protected Set visibleItemIds = new HashSet();
	/**
	 * Held for subclasses; none of the methods here read or write it.
	 */
	protected Menu menu;

	/**
	 * Reorders the arguments for ActionBarCompat.addActionButton and returns the new view so that
	 * callers can give it an id. Within this file the separator argument is 1 for the exit button
	 * and -1 for every other button.
	 */
	private View createActionButton(ViewGroup bar, int iconResId,
			int textResId, View.OnClickListener clickListener,
			View.OnLongClickListener longClickListener, int separator) {
		return ActionBarCompat.addActionButton(iconResId, textResId, separator,
				clickListener, longClickListener, activity, bar);
	}

	/**
	 * Stores only the activity; app stays null until applyTheme is called.
	 */
	public ActionBarHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Tests isIcs before supportsActionBar, so a device that passes both checks gets the ICS
	 * helper; only a device that fails both gets the legacy helper.
	 */
	public static ActionBarHelper create(Activity activity) {
		return UiUtils.isIcs() ? new ActionBarHelperIcs(activity)
				: UiUtils.supportsActionBar() ? new ActionBarHelperHoneycomb(
						activity) : new ActionBarHelperLegacy(activity);
	}

	/**
	 * Shows the export entry only for database pages, as set by updateMenuItems; a menu without
	 * that item is left unchanged.
	 */
	private void setExportVisible(boolean visible, Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_export);
		if (item != null)
			item.setVisible(visible);
	}

	/**
	 * Toggles restore-all and delete-all together, since both belong to the trash page; each item
	 * is skipped if the menu does not contain it.
	 */
	private void setRestoreDeleteVisible(boolean visible, Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_restore_all);
		if (item != null)
			item.setVisible(visible);

		item = menu.findItem(R.id.menu_delete_all);
		if (item != null)
			item.setVisible(visible);
	}

	/**
	 * Toggles the mount entry, which updateMenuItems shows for local file pages; a missing item is
	 * ignored.
	 */
	private void setMountVisible(boolean visible, Menu menu) {
		MenuItem item = null;

		item = menu.findItem(R.id.menu_mount);
		if (item != null)
			item.setVisible(visible);
	}

	/**
	 * Returns null when the current layout has no compat top bar, and each caller checks for that
	 * before adding views.
	 */
	private ViewGroup getTopBar() {
		return (ViewGroup) activity
				.findViewById(R.id.actionbar_compat_top);
	}

	/**
	 * Replaces the top bar's contents with a logo button followed by the title. The title has
	 * width 0 and weight 1, so it takes whatever space the logo leaves, and any menu icons or
	 * right spinner added later by buildTopBar end up at the right edge. Both views use the shared
	 * click listener.
	 */
	private void buildTitleBar() {
		ViewGroup group;
		LinearLayout.LayoutParams titleParams;
		ImageButton logo;

		group = getTopBar();
		if (group != null) {
			// The bar is rebuilt from scratch on each call, so old children are removed first to
			// avoid duplicate views.
			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			logo = new ImageButton(activity, null,
					R.attr.actionbarCompatLogoStyle);
			if (this.longClickListener != null)
				logo.setOnLongClickListener(this.longClickListener);
			logo.setOnClickListener(this.clickListener);

			group.addView(logo);

			titleParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			TextView titleView = new TextView(activity, null,
					R.attr.actionbarCompatTitleStyle);
			titleView.setLayoutParams(titleParams);
			titleView.setText(title);
			titleView.setOnClickListener(this.clickListener);

			group.addView(titleView);
		}
	}
	
	/**
	 * Hook for subclasses when the screen layout mode or density changes; nothing in this class
	 * calls it.
	 */
	public abstract void onLayoutChanged(int mode, int density);

	/**
	 * Replaces the top bar's contents with a fixed-width left spinner that shows the title,
	 * followed by an empty weighted view. The filler takes the space left over, so the menu icons
	 * and right spinner added afterwards by buildTopBar sit at the right edge. The left spinner
	 * gets id left_spinner_id so the shared click handler can recognise it.
	 */
	private void buildSpinnerBar() {
		ViewGroup group;
		LinearLayout.LayoutParams titleParams;
		LinearLayout.LayoutParams rightParams;
		View expand;
		int h;

		group = getTopBar();
		if (group != null) {
			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}
			// The width leaves room for the right spinner, two action buttons and a margin;
			// computeLeftSpinnerWidth shows the arithmetic.
			h = computeLeftSpinnerWidth();
			titleParams = new LinearLayout.LayoutParams(h,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Right Params
			rightParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

			leftSpinner = new Button(activity, null,
					R.attr.actionbarLeftSpinnerStyle);
			leftSpinner.setLayoutParams(titleParams);
			leftSpinner.setOnClickListener(this.clickListener);
			leftSpinner.setText(title);
			leftSpinner.setId(R.id.left_spinner_id);
			group.addView(leftSpinner);

			expand = new View(activity);
			expand.setLayoutParams(rightParams);

			group.addView(expand);
		}
	}

	/**
	 * Returns the inflater as given; subclasses can override it to supply a wrapping inflater.
	 */
	public MenuInflater wrapMenuInflater(MenuInflater inflater) {
		return inflater;
	}

	/**
	 * Adds one options-menu item to the given bar as an image button and returns it, or returns
	 * null when parent is null. The home item gets its own style and width. The refresh item's
	 * button gets the fixed id actionbar_compat_item_refresh instead of its menu id, and a hidden
	 * progress indicator is placed next to it. setRefreshing looks up both views by those ids to
	 * swap them.
	 */
	public View addMenuItem(MenuItem item, ViewGroup parent) {
		ImageButton button;

		if (parent == null) {
			button = null;
		} else {
			// layoutGroup is run before every button except home, and then once more after the
			// refresh indicator is added.
			if (item.getItemId() != android.R.id.home)
				ActionBarCompat.layoutGroup(activity, parent);
			button = new ImageButton(
					activity,
					null,
					item.getItemId() == android.R.id.home ? R.attr.actionbarCompatItemHomeStyle
							: R.attr.actionbarCompatItemStyle);
			button.setLayoutParams(new ViewGroup.LayoutParams((int) activity
					.getResources().getDimension(
							item.getItemId() == android.R.id.home ? R.dimen.actionbar_compat_button_home_width
									: R.dimen.actionbar_compat_button_width),
					ViewGroup.LayoutParams.MATCH_PARENT));

			// A fixed id, rather than the menu item's own id, lets setRefreshing find the refresh
			// button.
			if (item.getItemId() == R.id.menu_refresh) {
				button.setId(R.id.actionbar_compat_item_refresh);
			} else {
				button.setId(item.getItemId());
			}

			button.setImageDrawable(item.getIcon());
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setContentDescription(item.getTitle());
			// Menu icons get a per-item listener instead of the shared clickListener, so each
			// button is tied to its own MenuItem; long clicks still go to the shared listener.
			button.setOnClickListener(new MenuItemClickListener(this, item));

			if (this.longClickListener != null)
				button.setOnLongClickListener(this.longClickListener);

			parent.addView(button);
			

			if (item.getItemId() == R.id.menu_refresh) {
				// item has a progress indicator
				ProgressBar progress = new ProgressBar(activity, null,
						R.attr.actionbarCompatProgressIndicatorStyle);
				int progressPadding;

				int buttonWidth = activity.getResources().getDimensionPixelSize(
						R.dimen.actionbar_compat_button_width);
				int buttonHeight = activity.getResources()
						.getDimensionPixelSize(R.dimen.actionbar_compat_height);
				// buttonWidth / 2 is integer division, so Math.round has no effect. For a 48px
				// button the indicator is 24px with 12px of side padding. For 49px it is 24px, and
				// the padding (49 - 24) / 2 is 12 because the half pixel is dropped.
				int progressIndicatorWidth = Math.round(buttonWidth / 2);
				progressPadding = (buttonWidth - progressIndicatorWidth) / 2;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						progressIndicatorWidth, progressIndicatorWidth);
				// Centres the indicator vertically: with a 48px bar height and a 24px indicator,
				// the top margin is (48 - 24) / 2 = 12; the bottom margin is 0.
				lp.setMargins(progressPadding,
						(buttonHeight - progressIndicatorWidth) / 2,
						progressPadding, 0);
				progress.setLayoutParams(lp);
				// Starts hidden; setRefreshing(true) shows it and hides the refresh button.
				progress.setVisibility(View.GONE);
				progress.setId(R.id.actionbar_compat_item_refresh_progress);
				progress.setOnClickListener(clickListener);
				parent.addView(progress);

				ActionBarCompat.layoutGroup(activity, parent);
			}
		}
		return button;
	}

	/**
	 * Null until applyTheme has run.
	 */
	public AndroXplorerApp getApp() {
		return app;
	}

	/**
	 * Must be called before any method that reads app, because app is assigned here. Settings are
	 * initialised on first use when the app has none yet, and the theme resource is looked up from
	 * the theme name held in settings.
	 */
	public void applyTheme(Bundle savedInstanceState) {
		app = (AndroXplorerApp) activity.getApplicationContext();
		if (app.getSettings() == null)
			app.initSettings();

		activity.setTheme(app
				.getSettings().getThemeResource(app.getSettings().getThemeName()));
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Subclasses apply the subtitle and listeners to their own bar.
	 */
	public abstract void setupActions(String subtitle,
			View.OnClickListener clickListener, View.OnLongClickListener longClickListener);

	/**
	 * Adds the right spinner to the given bar, with a width from getRightSpinnerWidth. A null
	 * label or null group adds nothing, and in that case rightSpinner keeps its previous value.
	 * The button gets id right_spinner_id for the shared click handler.
	 */
	public void addRightSpinner(String label,
			View.OnClickListener clickListener, ViewGroup group) {
		LinearLayout.LayoutParams rightParams;
		int w;

		if (label == null)
			return;

		if (group != null) {

			w = getRightSpinnerWidth();

			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// The ICSNM style is chosen only when all three hold: no navigation bar, ICS or later,
			// and no permanent menu key; every other device gets the normal style.
			if (!UiUtils.hasNavigationBar(activity) && UiUtils.isIcs() && !ViewConfiguration.get(activity).hasPermanentMenuKey())
				rightSpinner = new Button(activity, null,
						R.attr.actionbarRightSpinnerStyleICSNM);
			else
				rightSpinner = new Button(activity, null,
						R.attr.actionbarRightSpinnerStyle);

			rightSpinner.setLayoutParams(rightParams);
			rightSpinner.setOnClickListener(clickListener);
			// Labels longer than 10 characters can wrap and are top-aligned. For example, a
			// 7-character label stays on one line, while a 12-character label may use two.
			if (label.length() > 10) {
				rightSpinner.setGravity(Gravity.TOP | Gravity.CENTER);
				rightSpinner.setSingleLine(false);
			}
			rightSpinner.setText(label);
			rightSpinner.setId(R.id.right_spinner_id);
			group.addView(rightSpinner);
		}
	}

	/**
	 * Read by buildTopBar through isEnabled to decide whether the right spinner is added.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Bottom bar for the trash page, with exit, restore, cut, delete, and properties when exactly
	 * one item is checked. When visible is false the bar is hidden and the method returns before
	 * clearing, so the old buttons remain but are not shown. The more button is labelled with
	 * count 0 here; onSelectionChanged and updateBarForState relabel it afterwards.
	 */
	public void updateTrashBar(boolean visible, ItemProvider provider) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		View expand;
		boolean dark;
		int w;
		String title;

		group = getBottomBar();
		// A layout without the compat bottom bar makes the method a no-op.
		if (group != null) {
			group.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (!visible)
				return;

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			// Light icon variants are used on the dark theme so that they contrast with it; the
			// same choice is made in every bar builder.
			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);
			
			createActionButton(group,dark ? R.drawable.ic_action_recycle_light : R.drawable.ic_action_recycle, R.string.action_bar_recycle,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_restore);

			createActionButton(group, dark ? R.drawable.ic_action_cut_light
					: R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener, -1).setId(
					R.id.actionbar_compat_cut);
			
			createActionButton(group,
					dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete,R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
					R.id.actionbar_compat_delete);
					
			
			// Properties describes a single entry, so it appears only when exactly one item is
			// checked.
			if(provider.getCheckedCount() == 1){
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
			}

			// Width 0 with weight 1 makes this filler take the remaining width, which keeps the
			// more button at the right edge.
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			// Initial label for a count of 0; callers overwrite it with the real count.
			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, 0, 0);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);
			group.addView(moreSpinner);

		}

	}

	/**
	 * Base helper creates no menu itself and returns false.
	 */
	public boolean onCreateMenu(Menu menu) {
		return false;
	}

	/**
	 * Base helper handles no menu selection and returns false.
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		return false;
	}

	public Button getLeftSpinner() {
		return leftSpinner;
	}

	/**
	 * Rebuilds the bottom bar for the current page after the selection changes, but only when the
	 * bar is already visible. The page is passed selected > 0 as its visibility, so clearing the
	 * selection hides most bars; the bars that track a pending paste can stay up. Afterwards the
	 * more button is relabelled with the new count.
	 */
	public void onSelectionChanged(int selected, int total) {
		boolean bottom_visible;
		String title;
		ItemProvider provider;

		bottom_visible = getBottomBar().getVisibility() == View.VISIBLE;
		if (bottom_visible) {
			// getCurrentPage can be null, for example while no page is shown; the bar is then
			// hidden.
			provider = app.getFileManager().getCurrentPage();

			if (provider == null)
				setBottomVisible(false);
			else {
				// The type order differs from updateBarForState, where ShortcutsPage, ProcessPage
				// and StoragePage are tested before RemotePage, FolderOperations and
				// LocalFilePage. A page that matches several types can therefore get a different
				// bar from each of the two paths.
				if (provider instanceof TrashPage) {
					updateTrashBar(selected > 0,provider);
				} else if (provider instanceof SearchFileList) {
					// A SearchFileList is tested before RemotePage and FolderOperations, so it always
					// gets the share bar.
					updateSearchBar(selected > 0,provider);
				} else if (provider instanceof RemotePage) {
					updateRemoteBar(selected > 0,provider);
				} else if (provider instanceof FolderOperations) {
					updateFolderBar(selected > 0,provider);
				} else if (provider instanceof LocalFilePage) {
					updateTransferBar(selected > 0,provider);
				} else if (provider instanceof ShortcutsPage){
					updateShortcutsBar(selected >0);
				} else if (provider instanceof ProcessPage){
					updateProcessBar(selected > 0,provider);
				} else if (provider instanceof StoragePage){
					updateStorageBar(selected>0,provider);
				} else if (provider instanceof ArchivePage){
					updateArchiveBar(selected>0,provider);
				} else if (provider instanceof DbLoadable)
					updateDatabaseBar(selected > 0,provider);

				// Picks the plural form for the count and inserts the number. For example,
				// selected = 3 selects the "other" form and fills in 3.
				title = app.getResources().getQuantityString(
						R.plurals.menu_select_items, selected, selected);

				moreSpinner.setText(title);
			}
		}
	}

	/**
	 * Base helper restores nothing from the saved state.
	 */
	public void onRestoreState(Bundle savedInstanceState) {
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Puts the top bar back to a plain title. onReset runs first so that the subclass clears its
	 * state before the new values are set. Home and enabled are turned off, so buildTopBar builds
	 * the title bar with no right spinner. onActionsChanged runs last so the rebuild sees all of
	 * the new values.
	 */
	public void resetTitle(String title, View.OnClickListener clickListener,
			View.OnLongClickListener longClickListener) {
		onReset();
		this.setHomeEnabled(false);
		this.setEnabled(false);
		this.setTitle(title);
		this.setClickListener(clickListener);
		this.setLongClickListener(longClickListener);
		this.onActionsChanged();
	}

	public void setHomeEnabled(boolean visible) {
		homeEnabled = visible;
	}

	/**
	 * Bottom bar for the storage page, with exit, delete, and properties for a single checked
	 * item. It hides and returns early when visible is false, just as updateTrashBar does.
	 */
	public void updateStorageBar(boolean visible, ItemProvider provider) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		View expand;
		boolean dark;
		int w;
		String title;

		group = getBottomBar();
		if (group != null) {
			group.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (!visible)
				return;

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);			

			createActionButton(group,
					dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete,R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
					R.id.actionbar_compat_delete);
					
			
			// Properties only makes sense for one entry, so it is shown only when exactly one item
			// is checked.
			if(provider.getCheckedCount() == 1){
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
			}

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, 0, 0);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);
			group.addView(moreSpinner);

		}

	
	}

	/**
	 * Base helper returns true and leaves the menu unchanged.
	 */
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	public Button getRightSpinner() {
		return rightSpinner;
	}

	/**
	 * Adjusts options-menu entries for the current page. "New" is shown unless the page is
	 * read-only or one of the listed page types. With no current page, virtual stays true, so New
	 * is shown, and every instanceof test below is false, so restore/delete-all, mount and export
	 * are all hidden.
	 */
	public void updateMenuItems(Menu menu) {
		ItemProvider provider;
		MenuItem item;
		boolean virtual;
		
		virtual = true;
		
		provider = app.getFileManager().getCurrentPage();
		if(provider != null){
			// Each of these page types, and any read-only page, has New hidden.
			if(provider instanceof RootFileList || provider.isReadOnly() 
					|| provider instanceof ProcessPage 
					|| provider instanceof TrashPage  
					|| provider instanceof SearchFileList 
					|| provider instanceof ShortcutsPage 
					|| provider instanceof ArchivePage){
				virtual = false;
			}
			else
				virtual = true;
		}
		item = menu.findItem(R.id.menu_new);
		if(item != null)
			item.setVisible(virtual);

		setRestoreDeleteVisible(provider instanceof TrashPage, menu);
		setMountVisible(provider instanceof LocalFilePage, menu);
		setExportVisible(provider instanceof DbLoadable, menu);

	}

	/**
	 * Swaps the refresh button and its progress indicator that addMenuItem created; either view
	 * being absent is ignored, so this is safe to call on a bar without a refresh item.
	 */
	public void setRefreshing(boolean running) {
		View refreshButton = activity
				.findViewById(R.id.actionbar_compat_item_refresh);
		View refreshIndicator = activity
				.findViewById(R.id.actionbar_compat_item_refresh_progress);
		if (refreshButton != null) {
			refreshButton.setVisibility(running ? View.GONE : View.VISIBLE);
		}
		if (refreshIndicator != null) {
			refreshIndicator.setVisibility(running ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Bottom bar for remote pages. The bar is built when items are selected or when a copy or move
	 * is pending for a writable page. Delete, cut and rename need a writable page. Shortcuts,
	 * properties and rename appear only on tablets with exactly one item checked, so a phone gets
	 * exit, delete, paste, copy and cut at most.
	 */
	public void updateRemoteBar(boolean visible, ItemProvider provider) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			// paste ends true only when a pending task exists, the page is writable, and the
			// registry finds a CopyProgress or MoveProgress for it; a task missing from the
			// registry clears it.
			paste = false;
			tb = provider.isReadOnly();
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			if(tb)
				paste = false;
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				if(progressItem != null){
					if ((progressItem instanceof CopyProgress) || (progressItem instanceof MoveProgress))
						paste = true;
					else
						paste = false;
				}
				else
					paste = false;
			}
			if(tb)
				paste = false;

			
			// With no selection and nothing to paste, the bar is hidden and left unbuilt. For
			// example, a pending MoveProgress on a writable page with nothing selected still shows
			// a bar holding exit and paste.
			if(!visible && !paste){
				setBottomVisible(false);
				return;
			}
			
			group.setVisibility(View.VISIBLE);

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);			
					
			
			if(visible && !tb)
			createActionButton(group,dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
					R.id.actionbar_compat_delete);
			
			
			if(paste)
			createActionButton(group,dark ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener, -1).setId(
						R.id.actionbar_compat_paste);

			if(visible){			
			createActionButton(group,dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_copy);

			if(!tb)
			createActionButton(group,dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_cut);

			// Checks the tablet state of the app's current activity rather than this helper's
			// activity.
			if(UiUtils.isTablet(app.getCurrentActivity()) && provider.getCheckedCount() == 1){
				
	        	
	        	createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, R.string.action_bar_shortcuts,
	            		clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);

			createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_properties);
			
			if(!tb)
			createActionButton(group,
					dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_rename);
			}
			}

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, 0, 0);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);
			group.addView(moreSpinner);

		}

	
	}

	/**
	 * Subclasses react to navigation being enabled or disabled; nothing in this class calls it.
	 */
	public abstract void onNavigationChanged(boolean enabled);

	/**
	 * Bottom bar for the process page. It hides and returns early when visible is false, and
	 * otherwise shows exit, delete and copy, plus properties and a market button when exactly one
	 * item is checked. The market icon has no light variant, so the same icon is used on both
	 * themes.
	 */
	public void updateProcessBar(boolean visible, ItemProvider provider) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		View expand;
		boolean dark;
		int w, count;
		String title;

		group = getBottomBar();
		if (group != null) {
			group.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (!visible)
				return;

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);
			if(visible){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
			createActionButton(group,
					dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_copy);
			// The count decides the extra buttons and also supplies the more button's label.
			count = provider.getCheckedCount();
			if(count == 1){
			createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_properties);
			createActionButton(group, R.drawable.ic_action_market, R.string.action_bar_market,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_market);
			}

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);
			group.addView(moreSpinner);
			}

		}

	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Subclasses update their UI when selection mode is switched on or off; setActionModeEnabled
	 * and showDefaultTitle call it.
	 */
	public abstract void onSelectionToggled(boolean selected);

	/**
	 * Bottom bar for search results, with exit, delete, copy and cut. A tablet also gets share and
	 * shortcuts, plus properties and extract when one item is checked; a phone gets only share.
	 * The checked count is read before the bar lookup, so a null provider fails even when the
	 * layout has no bottom bar.
	 */
	public void updateSearchBar(boolean visible, ItemProvider provider) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		View expand;
		boolean dark, tablet;
		int w, count;
		String title;
		ListItem item;

		count = provider.getCheckedCount();

		group = getBottomBar();
		if (group != null) {
			group.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (!visible)
				return;

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);
			if(visible)
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
			if(visible){
			createActionButton(group,
					dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_copy);
			createActionButton(group, dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_cut);
			tablet = UiUtils.isTablet(activity);
			// The first checked entry is refreshed before its name is tested for an archive type.
			item = provider.getFirstChecked();
			if(item != null)
				item.refresh();

			
			if(tablet){
			createActionButton(group,dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_share);
			createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, R.string.action_bar_shortcuts,
            		clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);
			if (count == 1) {
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
				// Extract appears only when ArchiveUtils.getArchiveType returns a value above 0
				// for the entry's name, with an empty second argument.
				if(item != null)
					if(ArchiveUtils.getArchiveType(item.getName(), "") > 0)
			createActionButton(group, dark ? R.drawable.ic_action_extract_light : R.drawable.ic_action_extract, R.string.action_bar_extract,
					clickListener, longClickListener, -1).setId(
					R.id.actionbar_compat_extract);
			}
			}
			else
				createActionButton(group, dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_share);
			}
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}

	}

	public boolean isHomeEnabled() {
		return homeEnabled;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Rebuilds the bottom bar for the current page, using the given flag as its visibility. The
	 * root list and the favourites page, or having no page at all, hide the bar with no rebuild.
	 * After dispatching, the more button, if one has been built, is relabelled with the current
	 * checked count. A page matching none of the listed types keeps its previous bar but still
	 * gets the relabel.
	 */
	public void updateBarForState(boolean enabled) {
		ItemProvider provider;

		provider = app.getFileManager().getCurrentPage();
		if (provider == null || provider instanceof RootFileList || provider instanceof FavoritesPage) {
			setBottomVisible(false);
			return;
		}

		if (provider instanceof TrashPage) {
			updateTrashBar(enabled,provider);
		} else if (provider instanceof ShortcutsPage) {
			updateShortcutsBar(enabled);
		} else if (provider instanceof SearchFileList) {
			updateSearchBar(enabled,provider);
		} else if (provider instanceof ProcessPage){
			updateProcessBar(enabled,provider);
		} else if (provider instanceof StoragePage){
			updateStorageBar(enabled,provider);
		} else if (provider instanceof RemotePage) {
			updateRemoteBar(enabled,provider);
		} else if (provider instanceof FolderOperations) {
			updateFolderBar(enabled,provider);			
		} else if (provider instanceof LocalFilePage) {
			updateTransferBar(enabled,provider);
		} else if (provider instanceof ArchivePage){
			updateArchiveBar(enabled,provider);
		} else if (provider instanceof DbLoadable) {
				updateDatabaseBar(enabled,provider);
		}


		if(moreSpinner != null){
			int count = provider.getCheckedCount();			
			String title = app.getResources()
					.getQuantityString(R.plurals.menu_select_items, count, count);
			moreSpinner.setText(title);
		}
	}

	/**
	 * Bottom bar for database pages. The more counter starts at 1 for the exit button and goes up
	 * with each button added. On phones, properties is added only for a writable page while the
	 * counter is below 5. For example: writable, one item checked, paste pending gives exit 1,
	 * delete 2, paste 3, copy 4, cut 5, so properties is left out; without the paste the counter
	 * stands at 4 and properties is added.
	 */
	public void updateDatabaseBar(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;
		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w, more;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			dark = app.getSettings().isDarkTheme();
			
			paste = false;
			
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			// A registry entry that is a PasteProgress or ShareProgress keeps paste true (the
			// first branch is empty), any other entry clears it, and a task the registry cannot
			// find leaves paste true.
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				if(progressItem != null){
					if ((progressItem instanceof PasteProgress) || (progressItem instanceof ShareProgress)) {
					}
					else
						paste = false;
				}
			}

			// Visibility is set before the read-only check below clears paste, so the bar's shown
			// state uses the unadjusted flag.
			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);
			
			tb = provider.isReadOnly();
			if(tb)
				paste = false;

			if(visible || paste){

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			more = 1;
			
			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			if(visible && !tb){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
				more++;
			}
			
			if(paste){
				createActionButton(group, dark ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener, -1).setId(
						R.id.actionbar_compat_paste);
				more++;
			}
			if(visible){
			createActionButton(group, dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_copy);
			more++;
			createActionButton(group, dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_cut);
			more++;
			}
			
			if(count == 1){
				// Tablets get properties and, for writable pages, rename, without the counter
				// limit.
				if(UiUtils.isTablet(activity)){
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
				more++;
				if(!tb){
				createActionButton(group,
						dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_rename);
				more++;
				}
			}
				else if(!tb && more < 5){
					createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
							clickListener, longClickListener, -1).setId(R.id.actionbar_compat_properties);
					more++;
				}
			}
			
		

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Rebuild hook that resetTitle, showDefaultTitle and showSortTitle call after changing title,
	 * home and enabled state.
	 */
	public abstract void onActionsChanged();

	/**
	 * Hides or shows the bottom bar without rebuilding it; a layout without the bar is ignored.
	 */
	protected void setBottomVisible(boolean visible) {
		ViewGroup bar = getBottomBar();
		
		if(bar != null)
			bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Bottom bar for archive pages. Paste is offered only for a pending copy or move whose source
	 * is not blank, and never for a listing task or on a read-only page. With one item checked,
	 * properties is always added. Rename follows on tablets for writable pages, and on phones only
	 * while the counter is below 5. For example, on a phone: exit 1, delete 2, copy 3, properties
	 * 4 gives rename; with a paste present properties reaches 5 and rename is left out.
	 */
	public void updateArchiveBar(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;
		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w, more;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			dark = app.getSettings().isDarkTheme();
			
			paste = false;
			
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				if(progressItem != null){
					// A pending ListProgress never offers paste; it is checked before the copy and
					// move case.
					if ((progressItem instanceof ListProgress)){
						paste = false;
					}
					else if ((progressItem instanceof CopyProgress) || (progressItem instanceof MoveProgress)) {
						// A copy or move counts only when DateFormatter.isBlank reports its source
						// as not blank.
						paste = !(DateFormatter.isBlank(progressItem.getSource())); 
					}
					else
						paste = false;
				}
				else
					paste = false;
			}

			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);
			
			tb = provider.isReadOnly();
			if(tb)
				paste = false;

			if(visible || paste){

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

		more = 1;
			
			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			if(visible && !tb){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
				more++;
			}
			
			if(paste){
				createActionButton(group,dark ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener, -1).setId(
						R.id.actionbar_compat_paste);
				more++;
			}
			if(visible){
			createActionButton(group, dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_copy);
			more++;
			}
			
			if(count == 1){
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
				more++;
				if(UiUtils.isTablet(activity)){
				if(!tb){
				createActionButton(group,
						dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_rename);
				more++;
				}
			}
				else if(!tb && more < 5){
					createActionButton(group,dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
							clickListener, longClickListener, -1).setId(R.id.actionbar_compat_rename);
					more++;
				}
			}			
		

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Multiplies the bar height, truncated to int first, by 3 on tablets and 2 on phones. For
	 * example, 48.7px becomes 48, giving 144 or 96. computeLeftSpinnerWidth and addRightSpinner
	 * both use this width.
	 */
	public int getRightSpinnerWidth() {
		int h;
		// Right Spinner				
		if(UiUtils.isTablet(activity))
		h= (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height) * 3;
		else
		h= (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height) * 2;
		return h;
	}

	/**
	 * Bottom bar for the shortcuts page, with exit, delete, and properties for a single checked
	 * item. The page is read again from the file manager because no provider is passed in, and a
	 * missing page counts as zero checked items.
	 */
	public void updateShortcutsBar(boolean visible) {
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		View expand;
		boolean dark;
		int w, count;
		String title;
		ItemProvider provider;

		group = getBottomBar();
		if (group != null) {
			group.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (!visible)
				return;

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			dark = app.getSettings().isDarkTheme();

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			provider = app.getFileManager().getCurrentPage();
			count = provider == null ? 0 : provider.getCheckedCount();
			if(visible){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
			if (count == 1) {
				createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
						clickListener, longClickListener, -1).setId(
								R.id.actionbar_compat_properties);
			}
			}

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}

	}

	/**
	 * Phone bottom bar for folder pages. A read-only page with a selection gets shortcuts, and
	 * properties for a single item. Writable pages get delete, paste, copy and cut. Extract and
	 * share are added only while the counter is below 5, in that order. For example, writable with
	 * one archive checked and no paste gives exit 1, delete 2, copy 3, cut 4, extract 5, so share
	 * is left out.
	 */
	public void updateFolderBarPhone(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;

		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w, more;
		String title;
		ProgressHolder ph;
		ListItem li;

		group = getBottomBar();
		if (group != null) {
			paste = false;
			
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;

			// On a read-only page, paste is cleared before the registry lookup, so the archive
			// check below does not run there.
			tb = provider.isReadOnly();
			if(tb)
				paste = false;

			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				// A pending extraction is kept only while its source archive is still open in
				// EntryCache under the source's path key. Otherwise the task is cancelled in the
				// registry and the file manager's pending task is cleared, so this method can
				// change global state. Any other task, including one the registry cannot find,
				// keeps paste.
				if(progressItem instanceof AXProgressArchiveExtract){
					ItemProvider archive = EntryCache.get(PathKey.fromPath(progressItem.getSource()));
					// The cached provider is cast to ArchivePage, so an entry cached under that
					// key must be an archive page.
					if(archive == null || ((ArchivePage) archive).getArchiveFile() == null){
						// the source archive is gone, so the pending extraction is dropped
						paste = false;
						ProgressRegistry.cancel(progressItem.getItem());
						app.getFileManager()
						.setPendingTask(null);
					}
					else
						paste = true;
				}
				else
					paste = true;
			}

			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);

			if(visible || paste){
			dark = app.getSettings().isDarkTheme();

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			more = 1;
			
			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			if(count > 0 && tb){
				createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, 
						R.string.action_bar_shortcuts,
		            	clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);
				more++;
			
				if(count == 1){
					createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, 
							R.string.action_bar_properties,
							clickListener, longClickListener, -1).setId(
									R.id.actionbar_compat_properties);	
					more++;
				}
			}

			if(visible && !tb){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
				more++;
			}
			
			if(paste && !tb){
			createActionButton(group,dark? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_paste);
			more++;
		}

			if(provider.getCheckedCount() > 0){
			createActionButton(group, dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_copy);
			more++;
			if(!tb){
			createActionButton(group,dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_cut);
			more++;
			}
			}
							
			if(count == 1){
				li = provider.getFirstChecked();
				if(li != null)
					if(ArchiveUtils.getArchiveType(li.getName(), "") > 0)
						if(more < 5){
						createActionButton(group, dark ? R.drawable.ic_action_extract_light : R.drawable.ic_action_extract, 
								R.string.action_bar_extract,
								clickListener, longClickListener,-1).setId(
										R.id.actionbar_compat_extract);
							more++;
					}
			}

			// Remote pages never get share; on other pages it is added only while fewer than five
			// buttons are present.
			if(count > 0 && !(provider instanceof RemotePage)){
				if(more < 5){
			createActionButton(group, dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_share);
			more++;
				}
			}
		
		
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Returns null when the layout has no compat bottom bar; the rebuild methods test for that,
	 * but onSelectionChanged dereferences the result directly.
	 */
	public ViewGroup getBottomBar() {
		return (ViewGroup) activity
				.findViewById(R.id.actionbar_compat_bottom);
	}

	/**
	 * Phone bottom bar for local file pages. Paste is offered for a pending copy, move, delete or
	 * rename on a writable page. Copy and cut need a writable page, while read-only pages get
	 * shortcuts and single-item properties instead. Share is added while the counter is below 5.
	 * For example: writable, two checked, no paste gives exit 1, delete 2, copy 3, cut 4, so share
	 * is added; with a paste the counter reaches 5 and share is left out.
	 */
	public void updateTransferBarPhone(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;

		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w, more;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			dark = app.getSettings().isDarkTheme();
			
			paste = false;
			
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				if(progressItem != null){
					if ((progressItem instanceof CopyProgress) || (progressItem instanceof MoveProgress) 
							|| (progressItem instanceof DeleteProgress) || (progressItem instanceof RenameProgress))
						paste = true;
					else
						paste = false;
				}
				else
					paste = false;
			}
			
			tb = provider.isReadOnly();
			
			if(tb)
				paste= false;

			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);

			if(visible || paste){

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			more = 1;
			
			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);
			
			
			
			if(count > 0 && tb){
				createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, 
						R.string.action_bar_shortcuts,
		            	clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);
				more++;
			
				if(count == 1){
					createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, 
							R.string.action_bar_properties,
							clickListener, longClickListener, -1).setId(
									R.id.actionbar_compat_properties);	
					more++;
				}
			}

			if(visible && !tb){
			createActionButton(group, dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
				more++;
			}
			
			if(paste && !tb){
			createActionButton(group,dark? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_paste);
			more++;
		}

			if(provider.getCheckedCount() > 0 && !tb){
			createActionButton(group, dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_copy);
			more++;
			if(!tb){
			createActionButton(group,dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener,-1).setId(
							R.id.actionbar_compat_cut);
			more++;
			}
			}

			if(count > 0 && !(provider instanceof RemotePage)){
				if(more < 5){
			createActionButton(group, dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_share);
			more++;
				}
			}
		
		
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Width of the left spinner: screen width minus the right spinner, two action-button widths
	 * and an 8dp margin. For example, a 720px screen at density 2.0 with a 96px bar height (right
	 * spinner 192) and 112px buttons gives 720 - 192 - 224 - 16 = 288.
	 */
	public int computeLeftSpinnerWidth() {
		DisplayMetrics display = new DisplayMetrics();
		int buttonWidth, width, margin, screenWidth;

		activity.getWindowManager().getDefaultDisplay().getMetrics(display);

		buttonWidth = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_button_width);

		screenWidth = display.widthPixels;
		// 8dp converted to pixels and rounded; at density 1.5 that is 12px.
		margin = Math.round(8 * display.density);

		width = screenWidth - getRightSpinnerWidth() - (buttonWidth * 2) - margin;
		return width;
	}

	/**
	 * Tablet bottom bar for folder pages, which has no button counter because a tablet bar has
	 * room. With a selection it adds extract for a single archive, share except on remote pages,
	 * shortcuts, properties for one item, and rename for writable pages. Delete, paste and cut
	 * need a writable page.
	 */
	public void updateFolderBarTablet(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;
		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			dark = app.getSettings().isDarkTheme();
			
			paste = false;
			
			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				if(progressItem != null){
					// Only pending extractions are validated here. When the source archive is no
					// longer open in EntryCache, the task is cancelled and cleared. Every other
					// pending task keeps paste true, even when the registry does not find it.
					if ((progressItem instanceof AXProgressArchiveExtract)) {
						ItemProvider it;
						long pk;
						
						pk = PathKey.fromPath(progressItem.getSource());
						it = EntryCache.get(pk);
						ArchivePage ap = (ArchivePage)it;
						if(ap != null && ap.getArchiveFile() != null)
						paste = true;
						else{
							paste = false;
							ProgressRegistry.cancel(progressItem.getItem());
							app.getFileManager()
							.setPendingTask(null);
						}
					}
				}
			}
			
			tb = provider.isReadOnly();
			
			if(tb)
				paste = false;

			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);

			if(visible || paste){
			tb = provider.isReadOnly();

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			if(visible && !tb){
			createActionButton(group,dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
			}
			
			if(paste && !tb){
			createActionButton(group,dark ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener, -1).setId(
						R.id.actionbar_compat_paste);
			}

			if(provider.getCheckedCount() > 0){
			createActionButton(group,dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_copy);

			if(!tb)
			createActionButton(group,dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_cut);
			}
			
			if(count > 0){
				if(count == 1){
					ListItem li = provider.getFirstChecked();
					if(li != null){
						if(ArchiveUtils.getArchiveType(li.getName(), "") > 0){
							createActionButton(group,dark ? R.drawable.ic_action_extract_light : R.drawable.ic_action_extract, R.string.action_bar_extract,
									clickListener, longClickListener,-1).setId(
											R.id.actionbar_compat_extract);
						}
					}
				}				
				
			if(!(provider instanceof RemotePage))
			createActionButton(group, dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_share);
			
			
				createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, R.string.action_bar_shortcuts,
		            	clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);
				
				if(count == 1){
			createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_properties);
			
			if(!tb){
			createActionButton(group,
					dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_rename);
				}
			}
			}
			
		

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Subclasses redraw the top bar, typically through buildTopBar.
	 */
	public abstract void refreshTopBar();

	/**
	 * Tablet bottom bar for local file pages. Paste is offered for a pending copy, move, delete or
	 * rename; the read-only check is applied only when each button is added, after visibility has
	 * been set. Copy, cut, share and rename need a writable page. Shortcuts is added for any
	 * selection, and properties when exactly one item is checked.
	 */
	public void updateTransferBarTablet(boolean visible, ItemProvider provider) {
		if(provider == null)
			return;
		int count = provider.getCheckedCount();
		ViewGroup group;
		LinearLayout.LayoutParams rightParams;
		LinearLayout.LayoutParams params;
		ProgressItem progressItem;
		View expand;
		boolean dark, paste,tb;
		int w;
		String title;
		ProgressHolder ph;

		group = getBottomBar();
		if (group != null) {
			dark = app.getSettings().isDarkTheme();

			paste = false;

			ph = app.getFileManager().getPendingTask();
			if(ph != null)
				paste = true;
			if(paste){
				progressItem = ProgressRegistry.find(ph.getItem());
				// A pending task missing from the registry, or of any other progress type, offers
				// no paste.
				if(progressItem != null && ((progressItem instanceof CopyProgress) || (progressItem instanceof MoveProgress)
						|| (progressItem instanceof DeleteProgress) || (progressItem instanceof RenameProgress)))
					paste = true;
				else
					paste = false;
			}

			group.setVisibility((visible || paste) ? View.VISIBLE : View.GONE);

			if(visible || paste){
			tb = provider.isReadOnly();

			if (group.getChildCount() > 0) {
				group.removeAllViews();
			}

			createActionButton(
					group,
					dark ? R.drawable.ic_title_cancel_light
							: R.drawable.ic_title_cancel,
					R.string.action_bar_exit,
					clickListener, longClickListener, 1).setId(
					R.id.actionbar_compat_exit);

			if(visible && !tb){
			createActionButton(group,dark ? R.drawable.ic_action_delete_light : R.drawable.ic_action_delete, R.string.action_bar_delete,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_delete);
			}

			if(paste && !tb){
			createActionButton(group,dark ? R.drawable.ic_action_paste_light : R.drawable.ic_action_paste, R.string.action_bar_paste,
					clickListener, longClickListener, -1).setId(
						R.id.actionbar_compat_paste);
			}

			if(provider.getCheckedCount() > 0 && !tb){
			createActionButton(group,dark ? R.drawable.ic_action_copy_light : R.drawable.ic_action_copy, R.string.action_bar_copy,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_copy);

			if(!tb)
			createActionButton(group,dark ? R.drawable.ic_action_cut_light : R.drawable.ic_action_cut, R.string.action_bar_cut,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_cut);
			}

			if(count > 0){
			if(!(provider instanceof RemotePage) && !tb)
			createActionButton(group, dark ? R.drawable.ic_action_share_light : R.drawable.ic_action_share, R.string.action_bar_share,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_share);

				createActionButton(group, dark ? R.drawable.ic_action_shortcuts_light : R.drawable.ic_action_shortcuts, R.string.action_bar_shortcuts,
		            	clickListener, longClickListener, -1).setId(R.id.actionbar_compat_shortcuts);

				if(count == 1){
			createActionButton(group,dark ? R.drawable.ic_action_properties_light : R.drawable.ic_action_properties, R.string.action_bar_properties,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_properties);

			if(!tb){
			createActionButton(group,
					dark ? R.drawable.ic_action_rename_light : R.drawable.ic_action_rename, R.string.action_bar_rename,
					clickListener, longClickListener, -1).setId(
							R.id.actionbar_compat_rename);
				}
			}
			}

			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			expand = new View(activity);
			expand.setLayoutParams(params);

			group.addView(expand);

			ActionBarCompat.layoutGroup(activity, group);

			// Right Spinner

			w = getMoreSpinnerWidth();
			rightParams = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.MATCH_PARENT);

			title = app.getResources().getQuantityString(
					R.plurals.menu_select_items, count, count);

			moreSpinner = new Button(activity, null,
					R.attr.actionbarRightBottomSpinnerStyle);
			moreSpinner.setLayoutParams(rightParams);
			moreSpinner.setOnClickListener(clickListener);
			moreSpinner.setText(title);
			moreSpinner.setId(R.id.more_spinner_id);

			group.addView(moreSpinner);

		}
		}
	}

	/**
	 * Subclasses redraw the bottom bar.
	 */
	public abstract void refreshBottomBar();

	// Tablets get the wider layout, phones the compact one.
	public void updateTransferBar(boolean visible, ItemProvider provider) {
		if (UiUtils.isTablet(activity))
			updateTransferBarTablet(visible, provider);
		else
			updateTransferBarPhone(visible, provider);
	}

	/**
	 * Subclasses rebuild or invalidate the options menu.
	 */
	public abstract void refreshMenu();

	// Tablets get the wider layout, phones the compact one.
	public void updateFolderBar(boolean visible, ItemProvider provider) {
		if (UiUtils.isTablet(activity))
			updateFolderBarTablet(visible, provider);
		else
			updateFolderBarPhone(visible, provider);
	}

	/**
	 * Called first by resetTitle so that the subclass clears its state before new title values are
	 * set.
	 */
	public abstract void onReset();

	/**
	 * Subclasses free the views and resources they hold.
	 */
	public abstract void release();

	/**
	 * Makes the first layer of the window background repeat in both directions. The decor
	 * background is cast to LayerDrawable, and only a BitmapDrawable first layer is changed.
	 * mutate is called on both drawables so that the tile mode change stays within this window
	 * rather than applying to every user of the shared drawable state.
	 */
	public void applyTiledBackground() {
		View decorView = activity.getWindow().getDecorView();
		if (decorView != null) {
			LayerDrawable background = (LayerDrawable) decorView.getBackground();
			if (background != null) {
				background.mutate();
				Drawable first = background.getDrawable(0);
				if (first != null && first instanceof BitmapDrawable) {
					BitmapDrawable bitmap = (BitmapDrawable) first;
					bitmap.mutate();
					bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
	}

	/**
	 * Base helper does nothing on pause.
	 */
	public void onPause() {
	}

	/**
	 * Opens the preferences screen. overridePendingTransition has to follow startActivity to
	 * replace its animation, and it is applied only when animations are enabled in settings.
	 */
	public void openPreferences() {
		Intent intent = new Intent(activity, AXPhonePreferencesActivity.class);
		activity.startActivity(intent);
		if (app.getSettings().isAnimationEnabled())
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Truncates the bar height to int, then halves it with integer division and multiplies by 3. A
	 * height of 96px gives 144; 97px also gives 144, since 97 / 2 is 48.
	 */
	public int getMoreSpinnerWidth() {
		return (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height) / 2 * 3;
	}

	/**
	 * Builds the whole top bar. It first builds either the spinner bar or the title bar, then adds
	 * the visible menu items whose ids are in visibleItemIds, and, when enabled, adds the subtitle
	 * spinner last. Because it starts from the state fields, setTitle, setSubtitle, setHomeEnabled
	 * and setEnabled only take effect after this runs again.
	 */
	public void buildTopBar() {
		ActionMenu actionMenu;

		if (isHomeEnabled())
			buildSpinnerBar();
		else
			buildTitleBar();

		// Collect the options menu items, only the chosen ones go on the bar.
		actionMenu = new ActionMenu(activity);
		// Panel 0 is the options-menu panel, so the activity fills this menu as it would its own
		// options menu, and then prepares it for the current state.
		activity.onCreatePanelMenu(0, actionMenu);
		activity.onPrepareOptionsMenu(actionMenu);
		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem item = actionMenu.getItem(i);
			// The int id is autoboxed to Integer, so visibleItemIds must hold Integer values for
			// the match to succeed.
			if (visibleItemIds.contains(item.getItemId()) && item.isVisible())
				addMenuItem(item, getTopBar());
		}

		// Added after the menu icons so that the subtitle spinner is the rightmost view.
		if (isEnabled())
			addRightSpinner(getSubtitle(), clickListener, getTopBar());
	}

	/**
	 * Shows the app name as a plain title with no spinners, ends selection mode through
	 * onSelectionToggled, then asks the subclass to rebuild.
	 */
	protected void showDefaultTitle() {
		setTitle(app.getString(R.string.app_name));
		setHomeEnabled(false);
		setEnabled(false);
		onSelectionToggled(false);
		onActionsChanged();
	}

	/**
	 * Switches to the spinner layout with "sort by" as the right spinner's label; the title itself
	 * is left as it was.
	 */
	protected void showSortTitle() {
		setHomeEnabled(true);
		setEnabled(true);
		setSubtitle(app.getString(R.string.sortby));
		onActionsChanged();
	}

	// Called by the pager: a page switch ends the selection mode and hides its bar.
	public void setActionModeEnabled(boolean enabled) {
		// The cast requires the host to be AndroXplorerHomeActivity. Selection mode is turned off
		// only when disabling and the activity is currently in it; enabling does not switch it on
		// here.
		if (!enabled && ((AndroXplorerHomeActivity) activity).isSelectionMode())
			((AndroXplorerHomeActivity) activity).setSelectionMode(false);
		onSelectionToggled(enabled);
	}

	// The home list has no sort, so it shows the plain title; any other page gets the sort
	// spinner.
	public void onRootPageEntered() {
		showDefaultTitle();
	}

	/**
	 * Leaving the home list switches to the sort layout.
	 */
	public void onRootPageLeft() {
		showSortTitle();
	}

}
