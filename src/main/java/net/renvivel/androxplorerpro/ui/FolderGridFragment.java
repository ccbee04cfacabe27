/*
 * Shows one file-manager pane as a grid or list and turns taps on its entries into navigation,
 * selection or opening a file. The pane id comes in through newInstance and is read in onCreate.
 * onActivityCreated then gets the application object, builds the adapter in setupGrid and calls
 * reload. The application's file manager holds the state the pane works from: the current path,
 * the current page (an ItemProvider) and a pending path. Its ListingListener callbacks show the
 * spinner when the current path starts loading, hide it when loading ends, and reload the pane
 * when the path changes. A plain tap goes through onItemOpened, which routes by provider type and
 * item type to folder changes, archive or database opening, key or password selection, app
 * launches, or openWithAssociation for external viewers.
 */
package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.UriHelper;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.DatabaseHandler;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.archive.ArchiveFolder;
import net.renvivel.androxplorerpro.archive.ArchiveNode;
import net.renvivel.androxplorerpro.security.KeyEntry;
import net.renvivel.androxplorerpro.security.KeyStore;
import net.renvivel.androxplorerpro.security.PasswordEntry;
import net.renvivel.androxplorerpro.security.PasswordStore;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.ActionFileList;
import net.renvivel.androxplorerpro.filelist.AppItem;
import net.renvivel.androxplorerpro.filelist.ArchiveEntryItem;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.DbLoadable;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.filelist.EntryCache;
import net.renvivel.androxplorerpro.filelist.RefreshableFileList;
import net.renvivel.androxplorerpro.filelist.RootFileList;
import net.renvivel.androxplorerpro.filelist.SearchFileList;
import net.renvivel.androxplorerpro.filelist.ServerEntry;
import net.renvivel.androxplorerpro.filelist.ShortcutsPage;
import net.renvivel.androxplorerpro.filelist.SpecialFileList;
import net.renvivel.androxplorerpro.filelist.StoragePage;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.provider.AssociationProvider;
import net.renvivel.androxplorerpro.services.AXStreamService;

/**
 * Almost every method casts getActivity() to AndroXplorerHomeActivity, so the fragment only works
 * inside that activity.
 */
public class FolderGridFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListingListener {
	/**
	 * Created in setupGrid, so it is null until onActivityCreated has run.
	 */
	private FolderAdapter adapter;
	private GridView gridView;
	/**
	 * Passed to loadFolder as its sort flag; nothing in this class changes it from false.
	 */
	private boolean sortRequested=false;
	/**
	 * Set by reload from its orientationChange flag and cleared in onFolderLoaded. While true, the
	 * next load of the current path always hides the spinner.
	 */
	protected boolean reloadPending=false;
	/**
	 * Pane id used as the key for column count, active-pane checks, saved positions and selection
	 * counts; it defaults to 0 when no arguments are set.
	 */
	private int folderId;
	private ViewGroup rootView;
	private View loadingSpinner;
	/**
	 * Null until onActivityCreated, which is why reload and notifyDataChanged check it first.
	 */
	private AndroXplorerApp app;
	
	/**
	 * Stores the pane id under "id", the key onCreate reads back.
	 */
	public static FolderGridFragment newInstance(int id) {
		FolderGridFragment fragment = new FolderGridFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The column count is stored per pane, so two panes can use different layouts.
	 */
	public int getColumnCount() {
		return app.getSettings().getColumnCount(this.folderId);
	}

	public boolean isGridMode() {
		return app.getSettings().isGridMode();
	}

	/**
	 * Needs setupGrid to have run, because it dereferences the adapter. The mode and column width
	 * are applied before the adapter is told to redraw, so rows are rebuilt with the new layout.
	 */
	public void refreshView() {
		adapter.setGridMode(isGridMode());
		updateColumnWidth();
		adapter.setColumnCount(getColumnCount());
		adapter.notifyDataSetChanged();
		gridView.invalidate();
	}
	
	public void notifyDataChanged() {
		// A pane not set up yet (before onActivityCreated, e.g. on a recreate) is skipped.
		if (app != null && app.getFileManager() != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.foldergridview,null);
		loadingSpinner = rootView.findViewById(R.id.loading_spinner);
		gridView = (GridView) rootView.findViewById(R.id.foldergrid);
		return rootView;
	}

	/**
	 * Needs gridView from onCreateView and folderId from onCreate, so it is called from
	 * onActivityCreated. The grid is set up as a touch listener so that onTouch can report every
	 * touch to the activity.
	 */
	public void setupGrid() {
		adapter = new FolderAdapter(getActivity(), folderId);
		
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnTouchListener(this);
		gridView.setCacheColorHint(0);
		gridView.setScrollingCacheEnabled(false);
		if (UiUtils.supportsOverScroll())
			gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gridView.setAdapter(adapter);
	}

	/**
	 * The first argument differs by caller: showItemActions passes 1, while onItemClick passes the
	 * number of items still selected.
	 */
	public void notifyItemChanged(int old, int position) {
		((AndroXplorerHomeActivity)getActivity()).onSelectionChanged(old,position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folderId = getArguments() != null ? getArguments().getInt("id") : 0;
	}

	@Override
	public void onFolderEvent(String path) {

	}

	@Override
	public void onFolderLoaded(String path, int pos, boolean orientationChange) {
		if (path.equals(app.getFileManager().getCurrentPath())) {
			// A nonzero pos that does not match the adapter's item count counts as a reload.
			boolean reload = (pos != 0 && adapter.getCount() != pos);
			if (orientationChange || reload || adapter.getCount() == 0 
					|| reloadPending || pos == 0)
				hideLoading(orientationChange == false);
			// Cleared after the check, so a pending reload affects only the first matching load.
			reloadPending = false;
			if (getActivity() != null) {
				((AndroXplorerHomeActivity)getActivity()).setLoading(false);
				((AndroXplorerHomeActivity)getActivity()).onFolderShown();
				((AndroXplorerHomeActivity)getActivity()).updatePath(null);
			}
		}
	}

	@Override
	public void onItemsChanged(String path, int[] positions) {

	}
	
	/**
	 * Returns at once unless the app is set and this pane is the file manager's active pane.
	 * Layout settings are applied before anything loads. A non-empty pending path takes precedence
	 * over the current path.
	 */
	public void reload(boolean orientationChange)
	{
		if (app == null || app.getFileManager().getActivePane() != folderId)
			return;
		reloadPending = orientationChange;
		
		adapter.setGridMode(isGridMode());
		updateColumnWidth();
		adapter.setColumnCount(getColumnCount());
		
		ItemProvider provider = app.getFileManager().getCurrentPage();
		
		// do we have to launch a specific file? (explicit opening of a file)			
		String openPath = app.getPendingPath();
		// getPendingPath must return a non-null string here, because its length is read directly.
		if (openPath.length() > 0)
		{
			// For a pending file, its parent becomes the current path and the file itself is
			// opened through openFolder, which opens it as an archive. The pending path is then
			// cleared, so this branch runs only once.
			String parentPath = DateFormatter.getParent(openPath);
			if (provider != null && !(provider instanceof SearchFileList)) {
				if (provider instanceof RootFileList) {
					((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
					((AndroXplorerHomeActivity)getActivity()).leaveRootList();
				}
				// Outside search results, an empty or missing parent falls back to the external
				// storage root.
				if (parentPath == null || parentPath.length() == 0)
					parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			app.getFileManager().setCurrentPath(parentPath);
			openFolder(openPath);
			app.setPendingPath("");
		} else {
			String fPath = app.getFileManager().getCurrentPath();
			if (DateFormatter.isSdcardPath(fPath))
				fPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// Archives and databases hold fixed content, and so do the storage and shortcut pages.
			// When such a page is already loaded, onFolderUnloaded hides the spinner and no new
			// load is started.
			boolean staticProvider = (ArchiveUtils.getArchiveType(fPath, "") > 0) ||
				(ArchiveUtils.getDatabaseType(fPath) > -1);
			// check if we have static content
			staticProvider = staticProvider || provider instanceof StoragePage || provider instanceof ShortcutsPage;
			
			if (provider != null && staticProvider)
				onFolderUnloaded(fPath);
				
			// path here is not a folder yet, so handle opening
			if (provider == null && ArchiveUtils.getArchiveType(fPath, "") > 0) {
				// we got a compressed file (archive), so load it's contents
				app.getFileManager().openArchive(fPath, "", "", folderId);
				((AndroXplorerHomeActivity)getActivity()).refreshPanels();
				((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
			} else {
				// A database path with no page yet is opened from the cache unless another tab
				// already shows it. If a tab does show it, the parent folder is loaded in this
				// pane instead.
				if (provider == null && ArchiveUtils.getDatabaseType(fPath) > -1 ) {
	        		if (isOpenInTab(fPath) == false) {
	        			openFolderFromCache(fPath);
	        			return;
	        		}
	        		fPath = DateFormatter.getParent(fPath);
				}
				// loadFolder is only called for plain folders, never for archive or database
				// paths.
				if (ArchiveUtils.getArchiveType(fPath, "") <=0
						&& ArchiveUtils.getDatabaseType(fPath) <= -1)
					app.getFileManager().loadFolder(fPath, folderId,sortRequested);
				if (getActivity() != null) {
					((AndroXplorerHomeActivity)getActivity()).refreshPanels();
					((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
				}
			}
		}
	}

	/**
	 * Hook that onItemClick calls when the last checked item is unchecked; it does nothing here.
	 */
	public void onBackNavigation() {
	}

	@Override
	public void onPathLoading(String path) {
		// Only the current path shows the spinner and sets the activity's loading flag.
		if (path.equals(app.getFileManager().getCurrentPath())) {
			showLoading();
			((AndroXplorerHomeActivity)getActivity()).setLoading(true);
		}
	}

	public void showLoading() {
		loadingSpinner.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the grid's layout space while the spinner is showing.
		gridView.setVisibility(View.INVISIBLE);
		rootView.invalidate();
	}
	
	/**
	 * With more than one column the grid uses AUTO_FIT at a fixed width. Exactly 2 columns picks
	 * the large dimension; 3 or more picks the xlarge one. Each has a landscape variant. With one
	 * column or fewer, the column count is set to 0.
	 */
	private void updateColumnWidth() {
        if (getColumnCount() > 1) {
        	gridView.setNumColumns(GridView.AUTO_FIT);
			int columnWidth = 0;
        	if (getColumnCount() == 2)
        		columnWidth = (UiUtils.isLandscape(getActivity()))?
        			(int)getActivity().getResources().getDimension(R.dimen.column_width_large_landscape) : (int)getActivity().getResources().getDimension(R.dimen.column_width_large);
        	else
        		columnWidth = (UiUtils.isLandscape(getActivity()))?
        		    	(int)getActivity().getResources().getDimension(R.dimen.column_width_xlarge_landscape) : (int)getActivity().getResources().getDimension(R.dimen.column_width_xlarge);
        			
        	gridView.setColumnWidth(columnWidth);
        } else { 
        	gridView.setNumColumns(0);
        }
    }

	@Override
	public void onLoadFailed(String path) {
		((AndroXplorerHomeActivity)getActivity()).showLoadError();
	}
	
	/**
	 * Closes popups first, then routes by page type. Refreshable pages are refreshed and the tap
	 * is still handled. Action pages only select the item, and special pages go to
	 * openSpecialEntry.
	 */
	public void onItemOpened(int position) {
		((AndroXplorerHomeActivity)getActivity()).closePopups();
		ItemProvider provider = app.getFileManager().getCurrentPage();
		if (provider == null)
			return;
		if (provider instanceof RefreshableFileList)
		{
			provider.refresh(app);
		} else if (provider instanceof ActionFileList)
		{
			showItemActions(position);
			((AndroXplorerHomeActivity)getActivity()).showItemActions();
			return;
		} else if (provider instanceof SpecialFileList )
		{
			openSpecialEntry(provider,position);
			return;
		}
		
		// Clears the saved position for this pane. The folder branch stores the tapped position
		// again before navigating.
		provider.setPosition(folderId, -1);
		ListItem mFile = provider.getItem(position);
		// User clicked on a file/folder
		if (mFile == null)
			return;
		// Server entries need Wi-Fi to be enabled. The entry's location becomes the current path,
		// and reload(true) loads it.
		if (mFile instanceof ServerEntry) {
			WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null || !wifiManager.isWifiEnabled()) {
				String message = getString(R.string.network_wifi_not_found);
				Notifier.from(getActivity()).show(message, Toast.LENGTH_SHORT);
				return;
			}
			String target = ((ServerEntry)mFile).getLocation();
			app.getFileManager().setCurrentPath(target);
			reload(true);
			return;
		} else if (mFile instanceof AppItem) {
			AppItem appItem = (AppItem)mFile;
			this.launchApplication(appItem);
			return;
		}
		
		
		boolean isDirectory = mFile.isDirectory();
		String path = mFile.getPath();
		
		// For a symlinked folder, the link target replaces the path, and the file system decides
		// whether it is a directory.
		if (mFile instanceof DirectoryEntry) {
			// we may have to open a symlinked folder
			if (((DirectoryEntry)mFile).isLink()) {
				path = ((DirectoryEntry)mFile).getLinkTarget();
				isDirectory = new File(path).isDirectory();
			}
		}
		// Database and archive pages open the tapped entry inside their own page. Other pages
		// change the current path, so the tapped position is saved to restore the selection after
		// going back. The root list is left instead of being given a position.
		if (isDirectory || DateFormatter.isSdcardPath(path)) {
			// Current item is a dir, change path and refresh
			if (provider instanceof DbLoadable) {					
				((DbLoadable)provider).openEntry(position, app);
				((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
				((AndroXplorerHomeActivity)getActivity()).refreshPanels();
				((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
			} else if (provider instanceof ArchivePage) {
				((ArchivePage)provider).openEntry(position, app);
				((AndroXplorerHomeActivity)getActivity()).updatePath(path);
				((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
				((AndroXplorerHomeActivity)getActivity()).refreshPanels();
				((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
			} else {
				// move selection to selected position, so that we
				// can restore it when going back
				if (provider instanceof RootFileList) {
					((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
					((AndroXplorerHomeActivity)getActivity()).leaveRootList();
				} else
					provider.setPosition(folderId, position);
				
				// check if sdcard is requested
				if (DateFormatter.isSdcardPath(path)) {
					// The sdcard entry opens the external storage root, and only while the card is
					// mounted.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						if (getActivity() != null) {
							String message = getActivity().getString(R.string.sdcard_not_mounted);
							Notifier notifier = Notifier.from(getActivity());
							if (notifier != null) {
								notifier.show(message, Toast.LENGTH_SHORT);
							}
						}
						return;
					}
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				app.getFileManager().setCurrentPath(path);
				reload(true);
				((AndroXplorerHomeActivity)getActivity()).updatePath(path);
				((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
			}
		} else {
			// Files inside an archive cannot be opened from the grid; only a message is shown.
			if (provider instanceof ArchivePage) {
				String message = app.getString(R.string.archive_cant_execute);
				Notifier notifier = Notifier.from(getActivity());
				if (notifier != null) {
					notifier.show(message, Toast.LENGTH_LONG);
				}
				return;
			}
			// Tapping a key file makes it the active key. Tapping the active key file again clears
			// it.
			if (ArchiveUtils.isKeyFile(mFile.getPath())) {
				// a second tap on the active key file clears it
				if (KeyStore.getActive() != null && KeyStore.getActive().path.equals(mFile.getPath())) {
					KeyStore.setActive(null);
					Notifier.from(app.getCurrentActivity()).show(app.getString(R.string.key_file_cleared), Toast.LENGTH_SHORT);
					return;
				}
				// special case we select a key file to be used
				KeyEntry key = new KeyEntry(mFile.getPath());
				KeyStore.setActive(key);
				String message = app.getString(R.string.key_file_selected);
				Notifier.from(app.getCurrentActivity()).show(message, Toast.LENGTH_SHORT);
				return;
			} else if (provider instanceof DbLoadable) {
				// In a database page, a tapped non-folder entry is read as an ArchiveFolder. Its
				// Password and Title fields become the active password entry. The tag joins the
				// provider's path and group path.
				ArchiveNode node = ((ArchiveEntryItem)mFile).getEntry();
				if (node != null) {
					ArchiveFolder folder = (ArchiveFolder)node;
					String password = folder.getField("Password").getValue();
					String title = folder.getField("Title").getValue();
					String tag = ((DbLoadable)provider).getPath() + "" +
							((DbLoadable)provider).getGroupPath();
					PasswordEntry entry = new PasswordEntry(password, title, tag);
					PasswordStore.setActive(entry);
					String message = app.getString(R.string.axp_password_selected);
					Notifier.from(app.getCurrentActivity()).show(message,Toast.LENGTH_LONG);
				}
			} else {
				// we have to open a file selected
				openWithAssociation(path, mFile.getMimeType());
			}
		}
	}
	
	/**
	 * Does nothing for this app's own package, compared without case. Otherwise it starts the
	 * item's launcher activity by explicit component. Any exception ends in a "no activity found"
	 * toast.
	 */
	private void launchApplication(AppItem item) {
		if (item.getPackageName().compareToIgnoreCase("net.renvivel.androxplorerpro") == 0)
			return;
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			final int flags = Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|
					Intent.FLAG_ACTIVITY_SINGLE_TOP;
			intent.setFlags(flags);
			intent.setComponent(new ComponentName(item.getPackageName(),item.getActivityName()));
			getActivity().startActivity(intent);
			if (app.getSettings().isAnimationEnabled())
				getActivity().overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
		} catch (final Exception e)
		{
			showToast(getString(R.string.no_activity_found));
		}
	}

	/**
	 * Only positions from 0 to count-1 are applied. With 10 items, 0 to 9 scroll, and the cleared
	 * value -1 is skipped.
	 */
	public void scrollToSelection() {
		ItemProvider provider = app.getFileManager().getCurrentPage();
		if (provider != null) {
			int selectedPosition = provider.getPosition(folderId);
			int numChilds = provider.getItemCount() - 1;
			if (selectedPosition < 0 || selectedPosition > numChilds)
				return;
			// The selection is set both before and after taking touch focus. Touch-mode focus is
			// then turned off again.
			gridView.setSelection(selectedPosition);
			gridView.requestFocusFromTouch();
			gridView.setSelection(selectedPosition);
			gridView.setFocusableInTouchMode(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (AndroXplorerApp)getActivity().getApplicationContext();
		setupGrid(); 
		reload(false);
	}

	@Override
	public void onPathChanged(String path) {
		if (path.equals(app.getFileManager().getCurrentPath()))
			reload(true);
	}

	/**
	 * The adapter reloads its items before it is notified. It scrolls back to the saved selection
	 * only when isRefresh is true.
	 */
	public void hideLoading(boolean isRefresh) {
		loadingSpinner.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		rootView.invalidate();
		gridView.invalidate();
		adapter.reloadItems();
		if (isRefresh)
			scrollToSelection();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears the pane's saved position and checks the item. The current page must not be null
	 * here.
	 */
	public void selectAndRefresh(int position) {
		((AndroXplorerHomeActivity)getActivity()).setCurrentItem(position);
		ItemProvider provider = app.getFileManager().getCurrentPage();
		provider.setPosition(this.folderId, -1);
		provider.setChecked(position, true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataChanged(String path) {
		notifyDataChanged();
	}

	/**
	 * Selection mode is switched on before the item is checked, so the redraw already shows
	 * selection state.
	 */
	public void showItemActions(final int position) {
		((AndroXplorerHomeActivity)getActivity()).setSelectionMode(true);
		selectAndRefresh(position);
		notifyItemChanged(1,position);
	}

	@Override
	public void onFolderUnloaded(String path) {
		if (path.equals(app.getFileManager().getCurrentPath()))
			hideLoading(false);
	}

	/**
	 * If ProgressRegistry already has an entry for the path, the spinner is shown and a message is
	 * given instead of opening it again. Otherwise the path is opened as an archive with two empty
	 * string arguments.
	 */
	public void openFolder(String path) {
		// allow opening only if not already in loading status
		if (ProgressRegistry.find(path) != null)
		{
			onPathLoading(path);
			String message = app.getString(R.string.archive_in_progress);
			this.showToast(message);
			return;
		}
		app.getFileManager().openArchive(path,"", "", folderId);
		((AndroXplorerHomeActivity)getActivity()).updatePath(path);
		((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
		((AndroXplorerHomeActivity)getActivity()).refreshPanels();
		((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
	}

	/**
	 * An open search page is released, and the cached search listing is removed by its path key.
	 * The next load therefore runs the new query instead of showing old results.
	 */
	public void openSearch(String query) {
		if (app.getFileManager().getCurrentPage() instanceof SearchFileList)
			app.getFileManager().releaseProvider();
		app.getFileManager().setQuery(query);
		EntryCache.remove(PathKey.fromPath(Constants.SEARCH_PATH));
		app.getFileManager().setCurrentPath(Constants.SEARCH_PATH);
		((AndroXplorerHomeActivity)getActivity()).updatePath(Constants.SEARCH_PATH);
		app.getFileManager().loadFolder(Constants.SEARCH_PATH, folderId, false);
		((AndroXplorerHomeActivity)getActivity()).refreshPanels();
	}
	
	/**
	 * Uses a cached database page if it is younger than the configured cache minutes. For example,
	 * 5 minutes gives 300000 ms, so a page from 4 minutes ago (240000 ms) is reopened at its root
	 * group with its stored password and key file. Otherwise the activity's database-open flow
	 * runs.
	 */
	private void openFolderFromCache(String path) {
		long hash = PathKey.fromPath(path);
		ItemProvider provider = EntryCache.get(hash);
		if (provider != null) 
		{
			long timeStamp = provider.getTimestamp();
		    long now = Clock.currentTime();
		    // check if we still in time range
		    if ((now - timeStamp) < app.getSettings().getCacheMinutes() * 60L * 1000L)
			{
			    ((DbLoadable)provider).setGroupPath("");	
			    ((DatabaseHandler)app.getFileManager()).openDatabase(path,((DbLoadable)provider).getPassword(),
			    		((DbLoadable)provider).getKeyFile(),folderId);
			    ((AndroXplorerHomeActivity)getActivity()).updatePath(path);
			    ((AndroXplorerHomeActivity)getActivity()).updateStatus(null);
				((AndroXplorerHomeActivity)getActivity()).refreshPanels();
				((AndroXplorerHomeActivity)getActivity()).focusPanel(folderId);
				return;
			}
		}
		((AndroXplorerHomeActivity)getActivity()).openDatabaseFile(path);
	}
	
	/**
	 * Maps the backup, restore and system-info entries to the activity's three special actions.
	 * Any other path does nothing.
	 */
	private void openSpecialEntry(ItemProvider fileProvider, int position)
	{
		ListItem element = fileProvider.getItem(position);
		if (element != null)
		{
			String entryPath = element.getPath();
			if (entryPath.equals(Constants.BACKUP_DATA_PATH))
				((AndroXplorerHomeActivity)getActivity()).openFirstSpecial();
			else 
				if (entryPath.equals(Constants.RESTORE_DATA_PATH))
					((AndroXplorerHomeActivity)getActivity()).openSecondSpecial();
			else 
				if (entryPath.equals(Constants.SYSTEM_INFO_PATH))
					((AndroXplorerHomeActivity)getActivity()).openThirdSpecial();
		}
	}
	
	/**
	 * Checks in order: databases and archives (each only when no tab already shows them), network
	 * paths, a waiting picker caller, and finally the stored file associations.
	 */
	private void openWithAssociation(String path, String mimeType) {
		if (ArchiveUtils.getDatabaseType(path) > -1) {
			if (isOpenInTab(path) == false)
				openFolderFromCache(path);
			return;
		} 
		
		if (ArchiveUtils.getArchiveType(path, "") > 0) {
			if (isOpenInTab(path) == false)
				openFolder(path);
			return;
		}
		if (DateFormatter.isNetworkPath(path)) {
			// Network files are only played as streams, and only for an audio/ or video prefix or
			// a flac type. Flac types are sent as audio/x-flac.
			if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video") || isFlac(mimeType))) {
				String newMimeType = (isFlac(mimeType))? "audio/x-flac" : mimeType;
				getActivity().startService(new Intent(getActivity(), AXStreamService.class));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri file = Uri.parse(path);
				// using a localhost 
				String newPath = "http://127.0.0.1:" + AXStreamService.PORT + "/" +Uri.encode(UriHelper.resolve(file, null).toString());
				AXStreamService.setStreamUri(file);
		    	intent.setDataAndType(Uri.parse(newPath), newMimeType);
		    	intent.setFlags(
		    	  		Intent.FLAG_ACTIVITY_NEW_TASK | 
		    	  		Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
		    	  		);
				try
				{
		    	    getActivity().startActivity(intent);
				}catch (final ActivityNotFoundException e)
				{
					// If no activity can play the stream, the stream service is stopped again.
					getActivity().stopService(new Intent(getActivity(), AXStreamService.class));
					showToast(getString(R.string.no_activity_found));
				}catch (final Exception e)
				{
				}
			} else {
				// we don't care about files over network unless they are audio/video
				String message = getActivity().getString(R.string.network_cant_execute);
				Notifier.from(getActivity()).show(message,Toast.LENGTH_SHORT);
			}
		} else if (app.getPickerCaller() != null){
			File file = new File(path);
			Intent returnIntent = new Intent(Intent.ACTION_VIEW);
			returnIntent.setDataAndType(Uri.fromFile(file), mimeType);
			((Activity)app.getPickerCaller()).setResult(Activity.RESULT_OK,returnIntent);
			((Activity)app.getPickerCaller()).finish();
			app.setPickerCaller(null);
			getActivity().finish();
		} else {
			if (mimeType == null || mimeType.length() == 0) {
				((AndroXplorerHomeActivity)getActivity()).showOpenWith(path);
				return;
			}
			// Associations are looked up by the encoded MIME type appended to the provider URI.
			// onlyEntry is true when exactly one row matches.
			String extension = PathKey.encode(mimeType);
			Uri baseUri = Uri.withAppendedPath(AssociationProvider.CONTENT_URI, extension);
			String [] projection = { "associate_id",
					"associate_package","associate_mimetype" };
			Cursor cursor = app.getCurrentActivity().getContentResolver().query(baseUri, 
					projection,null,null,null);
			boolean hasAssociation = false;
			boolean onlyEntry = false;
			if (cursor != null)
			{
				onlyEntry = (cursor.getCount() == 1);
				hasAssociation = cursor.moveToFirst();
			}
			if (hasAssociation) {
    			int col = cursor.getColumnIndex("associate_package");
    			String selectedPack = cursor.getString(col);
    			cursor.close();
    			// The file is handled inside the app when the association names this app's own
    			// package, or when it is the only association and the path is an archive.
    			if (selectedPack.equalsIgnoreCase(getActivity().getPackageName()) || 
    					(onlyEntry && ArchiveUtils.getArchiveType(path, "") > 0)) {
    				openFile(path, mimeType);
    				return;
    			}
    			PackageManager pm = app.getCurrentActivity().getPackageManager();
    			Intent displayIntent = new Intent(Intent.ACTION_VIEW);
    			displayIntent.setType(mimeType);
    			List<ResolveInfo> views = pm.queryIntentActivities(displayIntent,
    					PackageManager.MATCH_DEFAULT_ONLY);
    			
    			
    			// Looks for a default-category viewer in the associated package. foundService
    			// still holds the last item checked when nothing matches, so appFound is the flag
    			// that decides.
    			boolean appFound = false;
    			ResolveInfo foundService = null;
    			if (views != null) {
	    			for(int i =0;i< views.size();i++) {
	    				foundService = views.get(i);
	    				if (foundService.activityInfo.packageName.equals(selectedPack)) {
	    					appFound = true;
	    					break;
	    				}
	    			}
    			}
    			if (appFound == true && foundService != null) {		        
	    			// Starts the matched viewer activity by class name. An empty intent is used
	    			// when the package has no launch intent.
	    			Intent startApplication = pm.getLaunchIntentForPackage(selectedPack);
	    			// a package without a launcher activity still has the viewer found above
	    			if (startApplication == null)
	    				startApplication = new Intent();
	    			startApplication.setClassName(selectedPack, foundService.activityInfo.name);
	    			startApplication.addCategory(Intent.CATEGORY_LAUNCHER);
	    			File file = new File(path);
	    			startApplication.setAction(Intent.ACTION_VIEW);
	    			startApplication.setDataAndType(Uri.fromFile(file), mimeType);
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    				startApplication.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	    			} else {
	    				startApplication.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			}
	    			try
	    			{
	    	           getActivity().startActivity(startApplication);
	    	           if (app.getSettings().isAnimationEnabled())
	    	            getActivity().overridePendingTransition(android.R.anim.fade_in,
	        					android.R.anim.fade_out);
	    	        return;
	    			}
	    			catch (final ActivityNotFoundException e)
	    			{
	    				// If the associated viewer is missing, flac files get one more try as
	    				// audio/x-flac.
	    				if (isFlac(mimeType)) {
	    					openFlacExternally(path);
	    					return;
	    				}
	    				String message = getString(R.string.no_activity_found);
	    				Notifier.from(getActivity()).show(message, Toast.LENGTH_SHORT);
	    				return;
	    			}
    			}
    			openWithDefaultViewer(path,mimeType);
    		} else {
    			if (cursor != null)
    				cursor.close();
    			// With no association row, the cursor is closed and the system default viewer is
    			// used.
    			openWithDefaultViewer(path,mimeType);
    		}
		}
	}

	/**
	 * Sends an implicit VIEW intent with a file URI. On failure, flac gets a retry and other types
	 * a toast, but only when mimeType is not null.
	 */
	private void openWithDefaultViewer(final String path, String mimeType) {
		File file = new File(path);
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		openIntent.setDataAndType(Uri.fromFile(file), mimeType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
			openIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		else 
			openIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try
		{
		   // didn't find it; just fire the intent and open it in the default app
           getActivity().startActivity(openIntent);
           if (app.getSettings().isAnimationEnabled())
        	   getActivity().overridePendingTransition(android.R.anim.fade_in,
        			   android.R.anim.fade_out);
		} catch (final ActivityNotFoundException e) {
			if (mimeType != null) {
				if (isFlac(mimeType)) {
					this.openFlacExternally(path);
					return;
				}	
			String message = getString(R.string.no_activity_found);
			Notifier notifier = Notifier.from(getActivity());
				if (notifier != null)
					notifier.show(message, Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void showToast(String message) {
		Notifier notifier = Notifier.from(getActivity());
		if (notifier != null) {
			notifier.show(message, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Retries with the audio/x-flac type no matter what type the file reported.
	 */
	private void openFlacExternally(String path) {
		File file = new File(path);
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		openIntent.setDataAndType(Uri.fromFile(file), "audio/x-flac");
		openIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			startActivity(openIntent);
		} catch (final ActivityNotFoundException e) {
			String message = getString(R.string.no_activity_found);
			this.showToast(message);
		}
	}

	private boolean isFlac(String mime) {
		// The contains check also covers "application/x-flac"; for example, "audio/x-flac" is
		// true.
		return (mime.equals("application/x-flac") || mime.contains("x-flac"));
	}
	
	private boolean isOpenInTab(String path) {
		return ((AndroXplorerHomeActivity)getActivity()).isPathOpen(path);
	}
	
	/**
	 * Archives open as a folder unless a tab already shows them. Local text types open in the text
	 * viewer, and other types do nothing here.
	 */
	private void openFile(String filePath, String mime) {
		if (ArchiveUtils.getArchiveType(filePath, "") > 0) {
			if (isOpenInTab(filePath) == false)
				openFolder(filePath);
		} else {
			if (mime != null && mime.length() > 0 &&
					mime.contains("text/") && !DateFormatter.isNetworkPath(filePath))
	        {
				FileEntry f = new FileEntry(filePath);
	        	boolean exists = f.exists();
	        	// The limit is 512 * 2048 = 1048576 bytes. A 2000000-byte file, or a missing one,
	        	// gets a message instead of the viewer.
	        	if (!exists || (f.length() > 512 * 2048)) {// allow 1mb text files to be shown up, but no more
					String message = (!exists) ? app.getString(R.string.error_file_doesnt_exist, filePath)
							:app.getString(R.string.error_exceed_limit, 
								DateFormatter.formatSize(512 * 2048,"B"));
					Notifier.from(app.getCurrentActivity()).show(message, Toast.LENGTH_SHORT);
	        	} else
	        		((AndroXplorerHomeActivity)getActivity()).openTextViewer(filePath);
	        }
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ItemProvider provider = app.getFileManager().getCurrentPage();
		if (provider == null)
			return;
		if (provider instanceof RefreshableFileList)
		{
			provider.refresh(app);
		}
		if (((AndroXplorerHomeActivity)getActivity()).isSelectionMode())
		{
			provider.toggleChecked(position);
			// notify to perform a view change
			adapter.notifyDataSetChanged();
			int selectedCount = app.getFileManager().getSelectedCount(folderId);
			if (selectedCount == 0)
			{
				((AndroXplorerHomeActivity)getActivity()).setSelectionMode(false);
				onBackNavigation();
			}
			notifyItemChanged(selectedCount,position);
		} else {
			onItemOpened(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		ItemProvider provider = app.getFileManager().getCurrentPage();
		if (provider == null)
			return false;
		if (provider instanceof RefreshableFileList)
		{
			provider.refresh(app);
		} 
		if (provider instanceof RootFileList ||
				provider instanceof SpecialFileList)
			return false;
		if (!((AndroXplorerHomeActivity)getActivity()).isSelectionMode())
			showItemActions(position);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		(((AndroXplorerHomeActivity)getActivity())).onGridTouched();
		return false;
	}
}
