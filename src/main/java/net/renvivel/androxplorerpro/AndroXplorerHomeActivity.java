/*
 * Runs the file browser's main screen: it builds up to three FolderGridFragment panes and keeps
 * them, the path bar and the action bar in step with the file manager's active pane and current
 * page. Most actions read the current page from the app's file manager, act on its checked items,
 * then end selection mode so the bars and the action mode fall back together. Most navigation goes
 * through openFolder or showPage, which set the file manager's path or active pane before the pane
 * reloads and the path bar and title are redrawn. Names, passwords and addresses are asked for
 * through askText, whose answer runs the follow-up work in a callback. The activity registers
 * itself with the app as the current activity, and as the picker caller in pick mode, and on
 * destroy clears each slot only if it still holds it.
 */
package net.renvivel.androxplorerpro;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.renvivel.androxplorerbase.listing.ItemListView;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.listing.ServerUpdateListener;
import net.renvivel.androxplorerbase.model.ProgressHolder;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.util.Settings;
import net.renvivel.androxplorerbase.util.UrlUtils;
import net.renvivel.androxplorerpro.filelist.AppItem;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.filelist.DirectoryItem;
import net.renvivel.androxplorerpro.filelist.FolderOperations;
import net.renvivel.androxplorerpro.filelist.RootFileList;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.SortPanelController;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.filelist.TopFolderAdapter;
import net.renvivel.androxplorerpro.progress.RestoreTask;
import net.renvivel.androxplorerpro.provider.ServerProvider;
import net.renvivel.androxplorerpro.provider.ShortcutProviderContract;
import net.renvivel.androxplorerpro.security.KeyEntry;
import net.renvivel.androxplorerpro.security.KeyStore;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;
import net.renvivel.androxplorerpro.tasks.CreateFileTask;
import net.renvivel.androxplorerpro.tasks.CreateItemTask;
import net.renvivel.androxplorerpro.tasks.DeleteTask;
import net.renvivel.androxplorerpro.tasks.FileListTask;
import net.renvivel.androxplorerpro.tasks.OpenPathTask;
import net.renvivel.androxplorerpro.tasks.RemountTask;
import net.renvivel.androxplorerpro.tasks.SaveEntryTask;
import net.renvivel.androxplorerpro.tasks.StatFileTask;
import net.renvivel.androxplorerpro.tasks.WifiServerUpdateTask;
import net.renvivel.androxplorerpro.ui.AXFragmentTextFile;
import net.renvivel.androxplorerpro.ui.ActionBarHelper;
import net.renvivel.androxplorerpro.ui.EmptyCallback;
import net.renvivel.androxplorerpro.ui.ExtractOptionsFragment;
import net.renvivel.androxplorerpro.ui.FileActionModeCallback;
import net.renvivel.androxplorerpro.ui.FolderGridFragment;
import net.renvivel.androxplorerpro.ui.HomePageListener;
import net.renvivel.androxplorerpro.ui.NewPasswordDatabaseFragment;
import net.renvivel.androxplorerpro.ui.OpenAsFragment;
import net.renvivel.androxplorerpro.ui.ProgressManagerFragment;
import net.renvivel.androxplorerpro.ui.PropertiesFragment;

/**
 * The main screen: the action bar, the path bar, the sort panel and up to three panes, each a
 * FolderGridFragment showing the page of its path. Started with GET_CONTENT/PICK it picks a file
 * for the caller; started with VIEW it opens the given file.
 */
public class AndroXplorerHomeActivity extends FragmentActivity implements ListingListenerProvider,
		ServerUpdateListener, View.OnClickListener, View.OnLongClickListener, ItemListView {
	/**
	 * Container view ids indexed by pane number; onCreate, showPanes and focusPanel all use the
	 * same index i as the panes array and the "pane"+i fragment tags, so the order matters.
	 */
	private static final int[] PANE_IDS = { R.id.pane_first, R.id.pane_second, R.id.pane_third };

	private AndroXplorerApp app;
	private ActionBarHelper actionBarHelper;
	private SortPanelController sortPanel;
	private TopFolderAdapter topFolderAdapter;
	private LinearLayout pathBar;
	private HomePageListener pageListener;
	/**
	 * One fragment per pane index, created fresh in onCreate or looked up by tag after a restore;
	 * several callers check an entry for null before use.
	 */
	private final FolderGridFragment[] panes = new FolderGridFragment[FileManager.PANE_COUNT];
	/**
	 * Set only when selection mode starts where UiUtils.isIcs() holds; onActionModeEnd clears it
	 * again.
	 */
	private ActionMode actionMode;
	/**
	 * setSelectionMode returns early when this already matches, so the bars are rebuilt only on a
	 * real change.
	 */
	private boolean selectionMode = false;
	private boolean pickMode = false;
	/**
	 * While false, onPrepareOptionsMenu returns false so the options menu does not show;
	 * openStartPath turns it off before starting OpenPathTask.
	 */
	private boolean menuEnabled = true;
	/**
	 * Non-null while the progress pane holds a fragment; whether it is null decides if a tap opens
	 * or closes that pane.
	 */
	private ProgressManagerFragment progressManager;
	// the theme the activity was made with
	private String themeName;

	/**
	 * The theme is applied and recorded before super.onCreate and setContentView; panes are only
	 * created on a fresh start, because after a restore the fragment manager has re-added them and
	 * adding them again would duplicate them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AndroXplorerApp) getApplicationContext();
		actionBarHelper = ActionBarHelper.create(this);
		// the theme goes before the content views are made
		actionBarHelper.applyTheme(savedInstanceState);
		// Recorded after the theme is applied so onResume can compare it with the setting and
		// recreate when the user picked another theme.
		themeName = app.getSettings().getThemeName();
		super.onCreate(savedInstanceState);
		// the panes start loading before onResume: their tasks report to this activity
		app.setCurrentActivity(this);
		setContentView(R.layout.activity_home);
		actionBarHelper.applyTiledBackground();
		actionBarHelper.setTitle(getString(R.string.app_name));
		actionBarHelper.setupActions(null, this, this);

		Intent intent = getIntent();
		String action = intent.getAction();
		// GET_CONTENT and PICK both put the screen in pick mode; a VIEW intent carrying data
		// instead queues the file's path as the pending path, and any other action does neither.
		pickMode = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action);
		if (pickMode)
			app.setPickerCaller(this);
		else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
			app.setPendingPath(intent.getData().getPath());

		pathBar = (LinearLayout) findViewById(R.id.path_bar);
		topFolderAdapter = new TopFolderAdapter(this);
		sortPanel = new SortPanelController(this, new AccelerateInterpolator());
		pageListener = new HomePageListener(this);

		// A null bundle means a fresh start: every pane gets a new fragment added in one
		// transaction.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < panes.length; i++) {
				panes[i] = FolderGridFragment.newInstance(i);
				// The tag "pane"+i is what the restore branch below looks up, so the two forms
				// must stay identical.
				transaction.add(PANE_IDS[i], panes[i], "pane" + i);
			}
			transaction.commit();
		} else {
			for (int i = 0; i < panes.length; i++)
				panes[i] = (FolderGridFragment) getSupportFragmentManager().findFragmentByTag("pane" + i);
		}
		// Visibility is set from the active pane once the panes exist, for both the fresh and the
		// restored case.
		showPanes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current-activity slot is shared app-wide, so it is claimed again on every resume.
		app.setCurrentActivity(this);
		// a theme chosen in the settings shows on a new activity
		if (!themeName.equals(app.getSettings().getThemeName()))
			recreate();
	}

	@Override
	protected void onPause() {
		actionBarHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both app-wide slots are cleared only when they still point here, so a newer activity
		// that has already registered is not unset by this one's later destroy.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		if (app.getPickerCaller() == this)
			app.setPickerCaller(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		actionBarHelper.wrapMenuInflater(getMenuInflater()).inflate(R.menu.home, menu);
		// The helper's answer wins; otherwise the framework decides whether the menu is shown.
		return actionBarHelper.onCreateMenu(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		actionBarHelper.updateMenuItems(menu);
		// The items are still updated, but a false return keeps the menu hidden while menuEnabled
		// is off.
		return menuEnabled && super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true at once; any other id goes to the action bar helper and
		// then to the framework.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// On the servers page the saved servers are looked up again; on any page the active
			// pane is then listed afresh.
			refreshServerNames();
			reloadActivePane();
			return true;
		case android.R.id.home:
			openStartPath();
			return true;
		case R.id.menu_new:
			onNew();
			return true;
		case R.id.menu_view:
			toggleViewMode();
			return true;
		case R.id.menu_settings:
			actionBarHelper.openPreferences();
			return true;
		case R.id.menu_help:
		case R.id.menu_about:
			showAbout(item.getItemId());
			return true;
		case R.id.menu_export:
			editDatabase();
			return true;
		case R.id.menu_restore_all:
			// Restore all and delete all first check every item on the current page, so the
			// ordinary selection actions then run on the whole list.
			selectAll();
			onRestore();
			return true;
		case R.id.menu_delete_all:
			selectAll();
			onDelete();
			return true;
		case R.id.menu_mount:
			new RemountTask(app, getCurrentPage()).execute(new Void[0]);
			return true;
		case R.id.menu_search:
			// The search query cannot be blank, because this askText call uses the default that
			// drops empty answers.
			askText(R.string.menu_search, "", false, new TextAnswer() {
				public void onAnswer(String query) {
					getActivePane().openSearch(query);
				}
			});
			return true;
		case R.id.menu_list_files:
			new FileListTask(app, this).execute(new Void[0]);
			return true;
		}
		return actionBarHelper.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
	}

	// clicks of the compat top and bottom bars
	public void onClick(View v) {
		// Dispatches by view id; an id not listed here does nothing.
		switch (v.getId()) {
		case R.id.actionbar_compat_exit:
			setSelectionMode(false);
			break;
		case R.id.actionbar_compat_restore:
			onRestore();
			break;
		case R.id.actionbar_compat_cut:
			onCut();
			break;
		case R.id.actionbar_compat_delete:
			onDelete();
			break;
		case R.id.actionbar_compat_properties:
			onProperties();
			break;
		case R.id.actionbar_compat_paste:
			onPaste();
			break;
		case R.id.actionbar_compat_copy:
			onCopy();
			break;
		case R.id.actionbar_compat_shortcuts:
			onShortcuts();
			break;
		case R.id.actionbar_compat_rename:
			rename(1);
			break;
		case R.id.actionbar_compat_market:
			openMarket();
			break;
		case R.id.actionbar_compat_share:
			onShare();
			break;
		case R.id.actionbar_compat_extract:
			onExtract();
			break;
		case R.id.more_spinner_id:
			showSelectionMenu();
			break;
		case R.id.left_spinner_id:
			// the pane button: go to the next pane
			showPage((getFileManager().getActivePane() + 1) % getPaneCount());
			break;
		case R.id.right_spinner_id:
			// The panel contents are refreshed before it opens so they show the current sort; the
			// same tap closes it when it is already open.
			sortPanel.refresh();
			sortPanel.setPanelState(!sortPanel.isPanelOpen(), app.getSettings().isAnimationEnabled());
			break;
		case R.id.actionbar_compat_item_refresh_progress:
			// A null progressManager means the pane is closed, so the tap opens it; otherwise it
			// closes it.
			showProgressManager(progressManager == null);
			break;
		case View.NO_ID:
			// the logo and the title of the compat bar
			openStartPath();
			break;
		}
	}

	// the selection count button of the bottom bar: select all, none, or the others
	private void showSelectionMenu() {
		// The order of the choices fixes the meaning of which: 0 checks all, 1 unchecks all,
		// anything else inverts.
		String[] choices = { getString(R.string.menu_select_all), getString(R.string.menu_deselect_all),
				getString(R.string.menu_invert_select) };
		new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					selectAll();
				else if (which == 1)
					deselectAll();
				else
					invertSelection();
			}
		}).show();
	}

	// a long press on the refresh button opens the progress manager too
	public boolean onLongClick(View v) {
		// Only the refresh button is consumed; for any other view false is returned so its default
		// handling goes on.
		if (v.getId() != R.id.actionbar_compat_item_refresh)
			return false;
		showProgressManager(progressManager == null);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes the nearest layer first: an open sort panel, then a visible properties pane,
		// and only then moves up in the folder tree.
		if (sortPanel.isPanelOpen()) {
			closePopups();
			return;
		}
		if (findViewById(R.id.properties_pane).getVisibility() == View.VISIBLE) {
			setPropertiesVisible(false);
			return;
		}
		// up one level; from the home list the activity closes
		ItemProvider page = getCurrentPage();
		String path = getFileManager().getCurrentPath();
		// The home list is the top level, so back there goes to the default handling, which
		// finishes the activity.
		if (Constants.HOME_PATH.equals(path)) {
			super.onBackPressed();
			return;
		}
		// Database and archive pages hold their own inner levels; when their openParent handles
		// the step, the panels and path bar are simply redrawn instead of opening a new folder.
		if (page instanceof DbLoadable && ((DbLoadable) page).openParent(app)
				|| page instanceof ArchivePage && ((ArchivePage) page).openParent(app)) {
			refreshPanels();
			updatePath((String) null);
			return;
		}
		// A missing page or an empty parent falls back to the home list; for example a page whose
		// parent path is "" goes home.
		String parent = (page == null) ? null : page.getParentPath();
		if (parent == null || parent.length() == 0)
			parent = Constants.HOME_PATH;
		openFolder(parent);
	}

	// ---- panes and navigation

	private DatabaseHandler getFileManager() {
		return app.getFileManager();
	}

	private ItemProvider getCurrentPage() {
		return getFileManager().getCurrentPage();
	}

	private FolderGridFragment getActivePane() {
		// Indexes panes by the file manager's active pane number; the result is not checked for
		// null here.
		return panes[getFileManager().getActivePane()];
	}

	// a phone goes through the three panes one at a time
	private int getPaneCount() {
		// On a dual-pane screen only two panes take part, so the pane button never moves to the
		// third there.
		return UiUtils.isTabletLandscape(this) ? 2 : FileManager.PANE_COUNT;
	}

	// a phone shows the active pane only, a dual-pane screen the first two
	private void showPanes() {
		// Example: on a phone with pane 1 active only the second container is visible; on a
		// dual-pane screen panes 0 and 1 show whichever is active and pane 2 stays hidden.
		int active = getFileManager().getActivePane();
		boolean dual = UiUtils.isTabletLandscape(this);
		for (int i = 0; i < PANE_IDS.length; i++) {
			boolean visible = dual ? i < 2 : i == active;
			findViewById(PANE_IDS[i]).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public ListingListener getListingListener() {
		// Listing callbacks go to whichever pane is active when this is called, so a pane switch
		// redirects later callbacks.
		return getActivePane();
	}

	public void refreshPanels() {
		// Only fragments attached to the activity are told to redraw; the bars then follow the
		// current selection mode and the menu is rebuilt.
		for (int i = 0; i < panes.length; i++)
			if (panes[i] != null && panes[i].isAdded())
				panes[i].notifyDataChanged();
		actionBarHelper.updateBarForState(selectionMode);
		invalidateOptionsMenu();
	}

	// redraws the pane (and the bars, for the active one)
	public void refreshPane(int pane) {
		if (panes[pane] != null && panes[pane].isAdded())
			panes[pane].notifyDataChanged();
		// Bars and menu belong to the active pane, so redrawing another pane leaves them as they
		// are.
		if (pane == getFileManager().getActivePane()) {
			actionBarHelper.updateBarForState(selectionMode);
			invalidateOptionsMenu();
		}
	}

	// lists the active pane's folder again, not from the cache
	private void reloadActivePane() {
		ItemProvider page = getCurrentPage();
		// The page's timestamp is reset to 0 before the forced reload; with no page the pane still
		// reloads.
		if (page != null)
			page.setTimestamp(0);
		getActivePane().reload(true);
	}

	public void focusPanel(int pane) {
		// The active pane is changed first, then its container takes focus when the view exists.
		getFileManager().setActivePane(pane);
		View view = findViewById(PANE_IDS[pane]);
		if (view != null)
			view.requestFocus();
	}

	public void showPage(int page) {
		int old = getFileManager().getActivePane();
		// The page listener hears only about a real change; the active pane is then set before
		// showPanes, which reads it to decide what is visible, and the shown pane reloads with
		// false.
		if (old != page)
			pageListener.onPageChanged(old, page);
		getFileManager().setActivePane(page);
		showPanes();
		if (panes[page] != null)
			panes[page].reload(false);
	}

	public void updateForPage(int page) {
		// Path bar and title are both rebuilt from the file manager's current page.
		updatePath((String) null);
		updateStatus((String) null);
	}

	public void onPageChanging() {
		// Leaving a page ends selection and closes the sort panel so neither carries over to the
		// next pane.
		setSelectionMode(false);
		closePopups();
	}

	public void handleTouchEvent(MotionEvent event) {
		// Only the start of a touch closes popups; moves and releases do nothing here.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			closePopups();
	}

	// the path bar: one entry per folder of TopFolderAdapter, a tap opens it
	public void updatePath(String path) {
		// The adapter is refreshed first, then every entry view it returns is added with a handler
		// that opens that entry's folder; a null view is skipped. The pane button then shows the
		// active pane's name.
		topFolderAdapter.refresh();
		pathBar.removeAllViews();
		for (int i = 0; i < topFolderAdapter.getCount(); i++) {
			View entry = topFolderAdapter.getView(i, null, pathBar);
			if (entry == null)
				continue;
			// Copied into a final local so each handler keeps the path of its own entry rather
			// than reading the loop index later.
			final String target = topFolderAdapter.folders[i].path;
			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openFolder(target);
				}
			});
			pathBar.addView(entry);
		}
		updatePaneButton(getFileManager().getActivePaneName(), getFileManager().getActivePane(), true);
	}

	// the title shows the page's title, or the given status
	public void updateStatus(String status) {
		ItemProvider page = getCurrentPage();
		// A given status wins; otherwise the page's title is used, and a null page gives "".
		if (status == null)
			status = (page == null) ? "" : page.getTitle(app);
		// pages without a title of their own (the home list) show the app's name
		if (status == null || status.length() == 0)
			status = getString(R.string.app_name);
		// the home list shows the logo, any other page the sort spinner
		if (page instanceof RootFileList)
			actionBarHelper.onRootPageEntered();
		else
			actionBarHelper.onRootPageLeft();
		actionBarHelper.setTitle(status);
		actionBarHelper.buildTopBar();
	}

	public void updateListingCount(String path, int count, boolean success) {
		// Counts for any path other than the current one are ignored, so a late result for a
		// folder that is no longer shown does not change the title.
		if (!path.equals(getFileManager().getCurrentPath()))
			return;
		// on a dual-pane screen some loaders tell only the activity
		if (UiUtils.isTabletLandscape(this))
			getActivePane().onFolderLoaded(path, count, false);
		updateStatus((String) null);
	}

	public void leaveRootList() {
		actionBarHelper.onRootPageLeft();
	}

	public void onFolderShown() {
		sortPanel.refresh();
		updateStatus((String) null);
	}

	public void showLoadError() {
		// The refresh indicator and the pane's loading view are both stopped before the error
		// notice, so neither keeps spinning after a failed load.
		setLoading(false);
		getActivePane().hideLoading(false);
		Notifier.from(this).show(getString(R.string.error_loading_folder), 0);
	}

	public void setLoading(boolean loading) {
		actionBarHelper.setRefreshing(loading);
	}

	// is the path shown by one of the panes
	public boolean isPathOpen(String path) {
		FileManager fm = getFileManager();
		// Every pane's provider is checked, not only the visible ones; null providers are skipped.
		for (int i = 0; i < FileManager.PANE_COUNT; i++) {
			ItemProvider page = fm.getProvider(i);
			if (page != null && path.equals(page.getPath()))
				return true;
		}
		return false;
	}

	public void openFolder(String path) {
		// Properties, sort panel and selection are cleared before switching so nothing refers to
		// the old folder's items; the path is set on the file manager before the active pane
		// reloads with true.
		setPropertiesVisible(false);
		closePopups();
		setSelectionMode(false);
		getFileManager().setCurrentPath(path);
		getActivePane().reload(true);
		updatePath(path);
		updateStatus((String) null);
	}

	// the tools page: back up the app's settings and lists to the external storage
	public void openFirstSpecial() {
		// The app's data folder is the source; the notice reports whether copyFolder finished
		// without an I/O error.
		boolean done = copyFolder(new File(getApplicationInfo().dataDir), getBackupFolder());
		Notifier.from(this).show(getString(done ? R.string.backup_done : R.string.backup_failed), 0);
	}

	// restore them; they are read again when the app starts next
	public void openSecondSpecial() {
		File backup = getBackupFolder();
		// Restoring runs only when the backup folder exists; otherwise the failure notice appears
		// without copying anything.
		boolean done = backup.isDirectory() && copyFolder(backup, new File(getApplicationInfo().dataDir));
		Notifier.from(this).show(getString(done ? R.string.restore_done : R.string.backup_failed), 0);
	}

	// the system information
	public void openThirdSpecial() {
		// The free space line is formatted from Settings.getAvailableBytes with the bytes label as
		// its unit word.
		String info = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\nAndroid "
				+ android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")\n"
				+ getString(R.string.sdcard) + ": " + DateFormatter.formatSize(Settings.getAvailableBytes(), getString(R.string.bytes));
		new AlertDialog.Builder(this).setTitle(R.string.system_info).setMessage(info)
				.setPositiveButton(R.string.ok, null).show();
	}

	private File getBackupFolder() {
		return new File(AXAlbumCacheService.getCacheDir("backup"));
	}

	// copies the preferences and databases folders of from into to
	private boolean copyFolder(File from, File to) {
		// Only these two sub-folders are copied, one level deep: plain files are written over any
		// file of the same name, sub-folders inside them are skipped, and a missing sub-folder
		// (listFiles gives null) is passed over. The first IOException stops the copy and returns
		// false, leaving files copied before it in place.
		String[] parts = { "shared_prefs", "databases" };
		try {
			for (int i = 0; i < parts.length; i++) {
				File[] files = new File(from, parts[i]).listFiles();
				if (files == null)
					continue;
				File target = new File(to, parts[i]);
				target.mkdirs();
				for (int j = 0; j < files.length; j++)
					if (files[j].isFile())
						java.nio.file.Files.copy(files[j].toPath(), new File(target, files[j].getName()).toPath(),
								java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	// ---- password databases

	// asks for the password of a database file, then opens it in the active pane; a database with a
	// key file only opens with an empty password
	public void openDatabaseFile(final String path) {
		// The last argument allows an empty answer. The pane number is read when the answer comes,
		// not when the dialog opens, so switching panes meanwhile opens the database in the new
		// active pane.
		askText(R.string.enter_password, "", true, new TextAnswer() {
			public void onAnswer(String password) {
				int pane = getFileManager().getActivePane();
				// the key file the user picked, if any
				KeyEntry key = KeyStore.getActive();
				// With no active key an empty string is passed as the key file path.
				getFileManager().openDatabase(path, password, key == null ? "" : key.path, pane);
				updatePath(path);
				updateStatus((String) null);
				refreshPanels();
				focusPanel(pane);
			}
		}, true);
	}

	// opens the pane's database again (after its master key changed)
	public void openDatabase(int pane) {
		DatabaseHandler fm = getFileManager();
		// Reuses the path, password and key file kept on the pane's page; the cast expects that
		// pane to show a database page.
		DbLoadable page = (DbLoadable) fm.getProvider(pane);
		fm.openDatabase(page.getPath(), page.getPassword(), page.getKeyFile(), pane);
		updatePath((String) null);
		refreshPanels();
	}

	// change the master password or key file of the open database
	private void editDatabase() {
		ItemProvider page = getCurrentPage();
		// Only a database page can be edited; dEdit true with dFilePath asks the dialog to edit
		// that file, where onNew passes false for a new one.
		if (!(page instanceof DbLoadable))
			return;
		Bundle args = new Bundle();
		args.putString("dTitle", getString(R.string.new_password_database));
		args.putBoolean("dEdit", true);
		args.putString("dFilePath", page.getPath());
		showDialog(new NewPasswordDatabaseFragment(), args, "database");
	}

	// ---- opening files

	public void openTextViewer(String path) {
		showInPropertiesPane(AXFragmentTextFile.newInstance(path));
	}

	// the list files FileListTask found (A37): a pick opens one in the text viewer
	public void showItems(final ListItem[] items, boolean success) {
		// On failure a notice is shown instead of the list.
		if (!success) {
			Notifier.from(this).show(getString(R.string.list_folder_missing), 0);
			return;
		}
		// Names and items share indexes, so the dialog's which picks the matching item's path.
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++)
			names[i] = items[i].getName();
		new AlertDialog.Builder(this).setTitle(R.string.menu_list_files).setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openTextViewer(items[which].getPath());
			}
		}).show();
	}

	public void showOpenWith(String path) {
		Bundle args = new Bundle();
		args.putString("dTitle", getString(R.string.open_as_title));
		// The dialog's title line is the bare file name; the full path goes under "path".
		args.putString("mTitle", new File(path).getName());
		args.putString("path", path);
		args.putString("message", getString(R.string.open_as_message));
		showDialog(new OpenAsFragment(), args, "openas");
	}

	public boolean isPickMode() {
		return pickMode;
	}

	public void launchActivity(Intent intent) {
		startActivity(intent);
		// A fade replaces the default transition only when animations are on; an
		// ActivityNotFoundException from startActivity reaches the caller, which openMarket
		// catches.
		if (app.getSettings().isAnimationEnabled())
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void showDialog(android.support.v4.app.DialogFragment dialog, Bundle args, String tag) {
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), tag);
	}

	// ---- menus, panels, popups

	public void closePopups() {
		// Only the sort panel counts as a popup; it closes with or without animation as the
		// setting says.
		if (sortPanel.isPanelOpen())
			sortPanel.setPanelState(false, app.getSettings().isAnimationEnabled());
	}

	public void onGridTouched() {
		closePopups();
	}

	public void setCurrentItem(int position) {
		ItemProvider page = getCurrentPage();
		// The position is stored on the page under the active pane's number.
		if (page != null)
			page.setPosition(getFileManager().getActivePane(), position);
	}

	// an entry of the drop-down panel other than a sort choice
	public void handleMenuItem(ListItem item) {
		// Handles a subset of the options menu ids for entries listed in the panel; other ids do
		// nothing.
		switch (item.id) {
		case R.id.menu_new:
			onNew();
			break;
		case R.id.menu_view:
			toggleViewMode();
			break;
		case R.id.menu_settings:
			actionBarHelper.openPreferences();
			break;
		case R.id.menu_help:
		case R.id.menu_about:
			showAbout(item.id);
			break;
		}
	}

	private void toggleViewMode() {
		// The grid setting is flipped once and every attached pane rebuilds its view from it.
		app.getSettings().setGridMode(!app.getSettings().isGridMode());
		for (int i = 0; i < panes.length; i++)
			if (panes[i] != null && panes[i].isAdded())
				panes[i].refreshView();
	}

	private void showAbout(int id) {
		// The help id shows the help text; any other id shows the about text.
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(id == R.id.menu_help ? R.string.help_text : R.string.about_text)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void setMenuEnabled(boolean enabled) {
		menuEnabled = enabled;
		invalidateOptionsMenu();
	}

	// the pane button shows the active pane's folder
	public void updatePaneButton(String name, int pane, boolean enabled) {
		Button button = actionBarHelper.getLeftSpinner();
		// Nothing changes when the helper has no left spinner button.
		if (button != null) {
			button.setText(name);
			button.setEnabled(enabled);
		}
	}

	public void updateSpaceInfo() {
		updateStatus((String) null);
	}

	public ActionBarHelper getActionBarController() {
		return actionBarHelper;
	}

	// ---- the progress manager (A34)

	private void showProgressManager(boolean show) {
		View container = findViewById(R.id.progress_pane);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Opening always makes a new fragment and replaces whatever the pane held; closing removes
		// the current one and clears the field so the next tap opens it again. When the fragment
		// reports onEmpty the pane closes in the same way.
		if (show) {
			progressManager = new ProgressManagerFragment();
			progressManager.setListener(new EmptyCallback() {
				public void onEmpty() {
					showProgressManager(false);
				}
			});
			transaction.replace(R.id.progress_pane, progressManager);
		} else if (progressManager != null) {
			transaction.remove(progressManager);
			progressManager = null;
		}
		transaction.commit();
		// The container is hidden even when there was no fragment to remove.
		container.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// ---- properties

	public void setPropertiesVisible(boolean visible) {
		View container = findViewById(R.id.properties_pane);
		// Hiding also removes the fragment in the pane so nothing old stays there; showing only
		// changes visibility, so callers put a fragment in first.
		if (!visible) {
			android.support.v4.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.properties_pane);
			if (shown != null)
				getSupportFragmentManager().beginTransaction().remove(shown).commit();
		}
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showInPropertiesPane(android.support.v4.app.Fragment fragment) {
		// The fragment is put in before the pane is made visible.
		getSupportFragmentManager().beginTransaction().replace(R.id.properties_pane, fragment).commit();
		setPropertiesVisible(true);
	}

	public void onProperties() {
		ItemProvider page = getCurrentPage();
		// Needs a checked item; the Shortcut flag tells the fragment whether the current page is
		// the shortcuts page.
		if (page == null || page.getFirstChecked() == null)
			return;
		Bundle args = new Bundle();
		args.putBoolean("Shortcut", page instanceof ShortcutsPage);
		PropertiesFragment fragment = new PropertiesFragment();
		fragment.setArguments(args);
		showInPropertiesPane(fragment);
	}

	public void finishEdit() {
		setPropertiesVisible(false);
		setSelectionMode(false);
	}

	// ---- selection and the action mode

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(boolean on) {
		// Turning on starts the system action mode only where UiUtils.isIcs() holds, elsewhere the
		// compat bars alone show the actions. Turning off sets the flag before finishing any
		// action mode, so onActionModeEnd, if it runs then, finds it false and leaves the bar
		// alone; then everything is unchecked.
		if (selectionMode == on)
			return;
		selectionMode = on;
		if (on) {
			if (UiUtils.isIcs())
				actionMode = startActionMode(new FileActionModeCallback(this));
		} else {
			if (actionMode != null)
				actionMode.finish();
			clearSelection();
		}
		actionBarHelper.updateBarForState(on);
	}

	public void onSelectionChanged(int old, int position) {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		// The bar shows the checked count against the total, and the action mode is asked to
		// rebuild its items.
		actionBarHelper.onSelectionChanged(page.getCheckedCount(), page.getItemCount());
		if (actionMode != null)
			actionMode.invalidate();
	}

	public void showItemActions() {
		// The action mode, if any, rebuilds its items and the bar switches to the selection
		// layout.
		if (actionMode != null)
			actionMode.invalidate();
		actionBarHelper.updateBarForState(true);
	}

	public void selectAll() {
		// Select all, deselect all and invert act on the current page and share
		// afterSelectionChange; with no page they do nothing.
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		page.checkAll();
		afterSelectionChange();
	}

	public void deselectAll() {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		page.uncheckAll();
		afterSelectionChange();
	}

	public void invertSelection() {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		page.invertChecked();
		afterSelectionChange();
	}

	private void afterSelectionChange() {
		// Example: inverting when every item was checked leaves none, so selection mode ends
		// before the counts are shown, as the condition below does.
		getActivePane().notifyDataChanged();
		// with none checked the selection mode ends, as when the last checked item is tapped off
		if (getCurrentPage().getCheckedCount() == 0)
			setSelectionMode(false);
		onSelectionChanged(0, 0);
	}

	public void clearSelection() {
		// Unchecks on the page and redraws the active pane only when it is attached.
		ItemProvider page = getCurrentPage();
		if (page != null)
			page.uncheckAll();
		FolderGridFragment pane = getActivePane();
		if (pane != null && pane.isAdded())
			pane.notifyDataChanged();
	}

	public void onActionModeEnd(ActionMode mode) {
		// The field is cleared first; resetting the flag directly, not through setSelectionMode,
		// updates the bar without unchecking the items.
		actionMode = null;
		if (selectionMode) {
			selectionMode = false;
			actionBarHelper.updateBarForState(false);
		}
	}

	// ---- the actions on the selection

	public void onDelete() {
		ItemProvider page = getCurrentPage();
		// Database pages delete through a DeleteTask fed with every checked entry; other pages
		// start their own delete with false. With no page only selection ends.
		if (page instanceof DbLoadable) {
			DeleteTask task = new DeleteTask(app, page);
			ListItem[] items = page.getCheckedItems();
			for (int i = 0; items != null && i < items.length; i++)
				task.addSelected(items[i]);
			task.execute(new Void[0]);
		} else if (page != null)
			page.startDelete(app, false);
		setSelectionMode(false);
	}

	// copy: queued as the pending task until "paste"
	public void onCopy() {
		ItemProvider page = getCurrentPage();
		// The only difference from cut is the false flag passed to startMove.
		if (page != null)
			page.startMove(app, false);
		setSelectionMode(false);
	}

	// cut: queued as the pending task until "paste"; the sources go after the paste
	public void onCut() {
		ItemProvider page = getCurrentPage();
		if (page != null)
			page.startMove(app, true);
		setSelectionMode(false);
	}

	// runs the pending task into the current folder
	public void onPaste() {
		ItemProvider page = getCurrentPage();
		FileManager fm = getFileManager();
		ProgressHolder pending = fm.getPendingTask();
		if (page == null || pending == null)
			return;
		// The pending task is cleared only when the page accepts it through startById; if it
		// refuses, the copy or cut stays queued for another folder.
		if (page.startById(pending.getItem()))
			fm.setPendingTask(null);
		setSelectionMode(false);
	}

	public void onShare() {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The page fills the list with a URI per shared item and returns the mime type used below;
		// an empty list ends here without leaving selection mode.
		String mimeType = page.buildClipMimeType(uris);
		if (uris.isEmpty())
			return;
		Intent intent;
		// One item goes as SEND with a single stream, several as SEND_MULTIPLE with the list; for
		// example two checked files give SEND_MULTIPLE with both URIs.
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType(mimeType);
		setSelectionMode(false);
		launchActivity(Intent.createChooser(intent, getString(R.string.action_bar_share_simple)));
	}

	public void onExtract() {
		ItemProvider page = getCurrentPage();
		ListItem item = (page == null) ? null : page.getFirstChecked();
		if (item == null)
			return;
		FileManager fm = getFileManager();
		String archive = item.getPath();
		String name = item.getName();
		// The suggested target is a folder beside the archive named after the file without its
		// last extension: a.b.zip gives a.b. A name whose only dot is its first character, such as
		// .zip, keeps the full name because dot must be above 0.
		int dot = name.lastIndexOf('.');
		Bundle args = new Bundle();
		args.putString("dTitle", getString(R.string.menu_extract));
		args.putString("dExtractToFolder", new File(new File(archive).getParent(), dot > 0 ? name.substring(0, dot) : name).getPath());
		args.putString("dMessage", "");
		args.putString("dCurrentFolder", fm.getCurrentPath());
		// The other two panes, counted forward from the active one, are offered as further
		// targets.
		args.putString("dSecondFolder", otherPanePath(1));
		args.putString("dThirdFolder", otherPanePath(2));
		args.putString("dArchiveFilePath", archive);
		setSelectionMode(false);
		showDialog(new ExtractOptionsFragment(), args, "extract");
	}

	// the local folder of another pane, "" when it shows none
	private String otherPanePath(int n) {
		FileManager fm = getFileManager();
		// Example: with three panes and pane 2 active, n = 1 gives pane 0 and n = 2 gives pane 1.
		// A page whose path is not an existing local directory gives "" too.
		int pane = (fm.getActivePane() + n) % FileManager.PANE_COUNT;
		ItemProvider page = fm.getProvider(pane);
		if (page == null || !new File(page.getPath()).isDirectory())
			return "";
		return page.getPath();
	}

	// adds the selected folders to the shortcuts (A29)
	public void onShortcuts() {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		// Each checked item becomes one insert: its id is PathKey's value for the path as a
		// string, with its name, path and the current time.
		ListItem[] items = page.getCheckedItems();
		for (int i = 0; items != null && i < items.length; i++) {
			String path = items[i].getPath();
			ContentValues values = new ContentValues();
			values.put(ShortcutProviderContract.SHORTCUT_ID, "" + PathKey.fromPath(path));
			values.put(ShortcutProviderContract.SHORTCUT_NAME, items[i].getName());
			values.put(ShortcutProviderContract.SHORTCUT_PATH, path);
			values.put(ShortcutProviderContract.SHORTCUT_LASTUPDATETIME, Clock.currentTime());
			getContentResolver().insert(ShortcutProviderContract.CONTENT_URI, values);
		}
		setSelectionMode(false);
	}

	// a new folder, password database or key file here; a new entry on a database page
	public void onNew() {
		final ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		// a server on the servers page
		if (page instanceof StoragePage) {
			askText(R.string.menu_bar_new, "smb://", false, new TextAnswer() {
				public void onAnswer(String address) {
					addServer(address);
				}
			});
			return;
		}
		if (page instanceof DbLoadable) {
			askText(R.string.menu_bar_new, "", false, new TextAnswer() {
				public void onAnswer(String name) {
					new CreateItemTask(app, page).execute(new String[] { name });
				}
			});
			return;
		}
		// The archive choice is only offered on pages with folder operations and something
		// checked, so which == 3 can only come from the longer list and the cast below holds.
		final boolean archive = page instanceof FolderOperations && page.getCheckedCount() > 0;
		String[] choices = archive ? new String[] { getString(R.string.new_folder), getString(R.string.new_password_database),
				getString(R.string.new_key_file), getString(R.string.new_archive) } : new String[] { getString(R.string.new_folder),
				getString(R.string.new_password_database), getString(R.string.new_key_file) };
		new AlertDialog.Builder(this).setTitle(R.string.menu_bar_new)
				.setItems(choices, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A new database opens its dialog with dEdit false; no name is asked for
						// here.
						if (which == 1) {
							Bundle args = new Bundle();
							args.putString("dTitle", getString(R.string.new_password_database));
							args.putBoolean("dEdit", false);
							showDialog(new NewPasswordDatabaseFragment(), args, "database");
							return;
						}
						if (which == 3) {
							askArchive((FolderOperations) page);
							return;
						}
						// Choices 0 and 2 share one name prompt: 2 makes a key file through
						// CreateFileTask, 0 a folder through the page.
						final boolean keyFile = which == 2;
						askText(which == 0 ? R.string.new_folder : R.string.new_key_file, "", false, new TextAnswer() {
							public void onAnswer(String name) {
								if (keyFile)
									new CreateFileTask(app, page).execute(new String[] { name });
								else
									page.createFolder(name, app);
							}
						});
					}
				}).show();
	}

	// saves the server of an smb://[[domain;]user[:password]@]host[:port][/path] address (A26)
	private void addServer(String address) {
		URI uri;
		try {
			// parseServerAuthority throws for an authority that is not a valid server form; an
			// invalid address, like one whose scheme is not smb or that has no host, returns
			// without saving anything.
			uri = new URI(address).parseServerAuthority();
		} catch (URISyntaxException e) {
			return;
		}
		if (!"smb".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
			return;
		// parseCredentials fills the three slots read below in the order user, password, domain;
		// an empty user name marks the server anonymous.
		String[] user = new String[] { "", "", "" };
		UrlUtils.parseCredentials(address, user);
		String host = uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
		ContentValues values = new ContentValues();
		values.put("server__id", host);
		values.put("server_name", host);
		values.put("server_user_name", user[0]);
		values.put("server_password", user[1]);
		values.put("server_path", uri.getPath());
		values.put("server_domain", user[2]);
		values.put("server_anonymous", user[0].length() == 0);
		values.put("server_lastupdatetime", Clock.currentTime());
		getContentResolver().insert(ServerProvider.CONTENT_URI, values);
		// The servers page is listed again so the new entry appears.
		reloadActivePane();
	}

	// an archive of the selected items in this folder, with a password or none
	private void askArchive(final FolderOperations page) {
		// Two prompts in a row: the name must not be blank, the password may be, which makes an
		// archive without one.
		askText(R.string.new_archive, "", false, new TextAnswer() {
			public void onAnswer(final String name) {
				askText(R.string.archive_password, "", true, new TextAnswer() {
					public void onAnswer(String password) {
						page.createArchive(app, name, password);
						setSelectionMode(false);
					}
				}, true);
			}
		});
	}

	// renames the first selected item
	public void rename(int count) {
		final ItemProvider page = getCurrentPage();
		// Database pages save the new name through SaveEntryTask; other pages rename the first
		// checked item themselves.
		ListItem item = (page == null) ? null : page.getFirstChecked();
		if (item == null)
			return;
		// The prompt starts with the item's current name.
		askText(R.string.action_bar_rename_simple, item.getName(), false, new TextAnswer() {
			public void onAnswer(String name) {
				if (page instanceof DbLoadable)
					new SaveEntryTask(app, page).execute(new String[] { name });
				else
					page.rename(app, name);
				setSelectionMode(false);
			}
		});
	}

	// the store page of the selected app
	public void openMarket() {
		ItemProvider page = getCurrentPage();
		ListItem item = (page == null) ? null : page.getFirstChecked();
		// instanceof is also false for a null item, so anything but an app entry returns here.
		if (!(item instanceof AppItem))
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + ((AppItem) item).getPackageName()));
		setSelectionMode(false);
		// A device with nothing to handle the market scheme gets a notice instead of a crash.
		try {
			launchActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Notifier.from(this).show(getString(R.string.no_activity_found), 0);
		}
	}

	// moves the selected recycle-bin entries back to where they were deleted from; the bin page
	// reloads when the operation ends
	public void onRestore() {
		ItemProvider page = getCurrentPage();
		if (page == null)
			return;
		RestoreTask task = new RestoreTask(app, page);
		// Only checked items that are DirectoryItem instances are handed to the task; others are
		// left out.
		ListItem[] items = page.getCheckedItems();
		for (int i = 0; items != null && i < items.length; i++)
			if (items[i] instanceof DirectoryItem)
				task.addFolderItem(items[i]);
		task.execute();
		setSelectionMode(false);
	}

	// runs "chmod MODE path" as root on the selected item
	public void onChmod() {
		final ItemProvider page = getCurrentPage();
		final ListItem item = (page == null) ? null : page.getFirstChecked();
		if (item == null)
			return;
		// The prompt starts at 755; the path is quoted with DateFormatter.quote before being
		// joined into the command given to StatFileTask.
		askText(R.string.menu_chmod, "755", false, new TextAnswer() {
			public void onAnswer(String mode) {
				new StatFileTask(app, page).execute(new String[] { "chmod " + mode + " " + DateFormatter.quote(item.getPath()) });
				setSelectionMode(false);
			}
		});
	}

	// the saved servers' names are looked up again (on the network page)
	private void refreshServerNames() {
		ItemProvider page = getCurrentPage();
		if (!(page instanceof StoragePage))
			return;
		// One WifiServerUpdateTask per listed server, each started on its own with this activity
		// as its listener.
		ListItem[] items = page.getItems();
		for (int i = 0; i < items.length; i++)
			new WifiServerUpdateTask(items[i], this, app).start();
	}

	public void onServerUpdated(ListItem server, boolean success) {
		// Each success on the storage page reloads the pane, so several servers finishing give
		// several reloads.
		if (success && getCurrentPage() instanceof StoragePage)
			reloadActivePane();
	}

	// opens the start path in the active pane (A36)
	public void openStartPath() {
		// The menu is turned off before OpenPathTask starts.
		setMenuEnabled(false);
		new OpenPathTask(app).execute(new Void[0]);
	}

	// ---- a one-line question

	private interface TextAnswer {
		void onAnswer(String text);
	}

	private void askText(int titleRes, String initial, boolean password, final TextAnswer answer) {
		// Blank answers are dropped.
		askText(titleRes, initial, password, answer, false);
	}

	private void askText(int titleRes, String initial, boolean password, final TextAnswer answer, final boolean allowEmpty) {
		// The text is trimmed before the check, so spaces alone count as empty; with allowEmpty
		// the callback still runs with "". Cancel or dismissing the dialog never calls it.
		final EditText edit = new EditText(this);
		edit.setText(initial);
		edit.setSingleLine(true);
		if (password)
			edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(titleRes).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = edit.getText().toString().trim();
						if (text.length() > 0 || allowEmpty)
							answer.onAnswer(text);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
