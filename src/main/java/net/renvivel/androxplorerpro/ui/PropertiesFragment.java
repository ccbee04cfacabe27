/*
 * Shows the properties of the first checked item on the app's current page: icon, name, MIME and
 * type labels, parent path or network host, size, modified date, permissions and archive details.
 * onCreate reads the "Shortcut" argument and onCreateView binds the views. onActivityCreated then
 * calls loadFile, which fills every view and rebuilds the bottom action bar. Thumbnails and icons
 * load in background tasks and come back through the listener callbacks. Clicks go to open-with,
 * cache refresh or open-folder, and some are then passed on to an optional custom listener.
 */
package net.renvivel.androxplorerpro.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;

import net.renvivel.androxplorerbase.model.ThumbnailListener;
import net.renvivel.androxplorerbase.model.IconListener;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.data.ArchiveEntry;
import net.renvivel.androxplorerpro.filelist.ArchivePage;
import net.renvivel.androxplorerpro.filelist.DirectoryEntry;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.phone.AXAppsSelectionActivity;
import net.renvivel.androxplorerpro.services.AXDirectoryCacheService;
import net.renvivel.androxplorerpro.services.DirectoryCacheEntry;
import net.renvivel.androxplorerpro.services.DirectoryCacheRegistry;
import net.renvivel.androxplorerpro.tasks.IconTask;
import net.renvivel.androxplorerpro.tasks.ThumbnailTask;

/**
 * Acts as click and long-click listener for its own views and buttons, and as the callback target
 * for ThumbnailTask and IconTask.
 */
public class PropertiesFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
		ThumbnailListener, IconListener {

	protected ImageView iconView;
	protected TextView filenameText;
	protected TextView typeNameText;
	protected TextView typeText;
	protected TextView pathText;
	protected TextView sizeText;
	protected TextView modifiedText;
	protected TextView permissionText;
	private ViewGroup actionBarContainer;
	/**
	 * Comes from the "Shortcut" argument in onCreate and is forced to false for directories in
	 * loadFile. When true for a file, updateActionBar adds the open-folder buttons.
	 */
	protected boolean shortcut;
	/**
	 * Set by loadFile. Every text getter reads it, so those getters must run only after loadFile
	 * has found a non-null item.
	 */
	protected ListItem file;
	/**
	 * True when the current page is an ArchivePage. It switches size, path and archive-info
	 * handling and turns off thumbnail loading.
	 */
	protected boolean isArchiveEntry = false;

	protected TextView archiveInfoLabel;
	protected TextView archiveInfoText;
	
	/**
	 * Assigned in loadFile, so it stays null until onActivityCreated has run.
	 */
	public AndroXplorerApp app;
	
	/**
	 * Optional listeners that receive clicks after the fragment's own handling; see the end of
	 * onClick for which clicks reach them.
	 */
	View.OnClickListener customClickListener = null;
	View.OnLongClickListener customLongClickListener = null;

	
	/**
	 * Builds a jcifs SmbFile from the item path and keeps the canonical path after its first '@'.
	 * With no '@', indexOf gives -1 and the whole path is returned. A malformed URL yields an
	 * empty string.
	 */
	private String getHostPart() {
		String hostpart = "";
		try {
			String url = new jcifs.smb.SmbFile(file.getPath()).getCanonicalPath();
			hostpart = url.substring(url.indexOf("@") + 1, url.length());
		} catch (MalformedURLException e) {
		}
		return hostpart;
	}

	private String getModifiedText() {
		String format_month = app.getString(R.string.date_format_mm);
		String format_year = app.getString(R.string.date_format_yy);
		return DateFormatter.formatDate(file.getLastModified(), format_month,
				format_year);
	}

	/**
	 * Archive entries show only the item's own size. Other directories look up the directory cache
	 * by path key. With a cache entry, the text is the cached total size plus a plural file-count
	 * string, so a fileCount of 1 selects the singular plural form. Without one, it falls back to
	 * the item's own size.
	 */
	private String getDirSizeText() {
		if (isArchiveEntry) {
			return DateFormatter.formatSize(file.getSize(), "");
		} else {
			DirectoryCacheEntry e = DirectoryCacheRegistry.get(
					PathKey.fromPath(file.getPath()), -1L);

			if (e != null) {
				String size_text = app.getResources().getQuantityString(
						R.plurals.prop_fs_dir_size, e.fileCount, e.fileCount);
				return DateFormatter.formatSize(e.totalSize, "") + " " + size_text;
			} else {
				return DateFormatter.formatSize(file.getSize(), "");
			}
		}
	}

	private String getSizeText() {
		if (isArchiveEntry) {
			// isArchiveEntry is set only when the current page is an ArchivePage, so this cast relies on
			// that page only handing out ArchiveEntry items.
			ArchiveEntry rfile = (ArchiveEntry) file;
			long packedSize = rfile.getPackedSize();
			long size = rfile.getSize();
			String sText = "";
			// The packed size is shown in parentheses only when it is known (non-zero) and differs
			// from the unpacked size. For example, size 2048 and packed 512 give the formatted
			// 2048, then the formatted 512 with a "B" suffix in parentheses, while packed 0 or
			// 2048 show just the formatted 2048.
			if (packedSize != 0 && packedSize != size) {
				String size_num = DateFormatter.formatSize(file.getSize(), "");
				String size_text = DateFormatter.formatSize(rfile.getPackedSize(), "B");
				sText = size_num + " (" + size_text + ")";
			} else {
				sText = DateFormatter.formatSize(file.getSize(), "");
			}

			return sText;
		} else if (file.isDirectory()) {
			return getDirSizeText();
		} else {
			// Plain files, not directories and not archive entries, get the "B" suffix.
			return DateFormatter.formatSize(file.getSize(), "B");
		}
	}

	private String getTypeText() {
		if (file.isDirectory()) {
			return app.getString(R.string.prop_fs_type_dir);
		} else {
			return app.getString(R.string.prop_fs_type);
		}
	}

	private String getMimeText() {
		if (file.isDirectory()) {
			return app.getString(R.string.prop_fs_dir);
		} else {
			return file.getMimeType();
		}
	}

	/**
	 * DirectoryEntry items supply their own permission string. Other items get a string built from
	 * flags in the order d, r, w, h, and flags that are absent add nothing. So a readable,
	 * writable, visible file gives "rw", and a hidden, readable directory gives "drh".
	 */
	private String getPermissionText() {
		if (file instanceof DirectoryEntry) {
			DirectoryEntry prop = (DirectoryEntry) file;
			return prop.getPermissions();
		} else {
			String perm = "";
			if (!file.isDirectory()) {
				perm += "";
			} else {
				perm += "d";
			}
			if (!file.canRead()) {
				perm += "";
			} else {
				perm += "r";
			}
			if (!file.canWrite()) {
				perm += "";
			} else {
				perm += "w";
			}
			if (!file.isHidden()) {
				perm += "";
			} else {
				perm += "h";
			}
			return perm;
		}
	}

	/**
	 * Adds an icon button and a text button only for a non-directory item that is not on a
	 * RemotePage and whose MIME type resolves to at least one ACTION_VIEW activity. The text
	 * button has width 0 and weight 1, so it takes the remaining row width. The result tells
	 * updateActionBar where to place the open-folder icon.
	 */
	private boolean addOpenWithButton() {
		boolean hasButton = false;
		ItemProvider provider = app.getFileManager().getCurrentPage();
		if (!file.isDirectory() && !(provider instanceof RemotePage) && canOpenWith(app, file)) {
			hasButton = true;
			int icon = R.drawable.ic_action_openwith;
			if (app.getSettings().isDarkTheme()) {
				icon = R.drawable.ic_action_openwith_light;
			}

			View button = ActionBarCompat.addActionButton(icon, R.string.action_bar_openwith, 1, this, this, getActivity(), actionBarContainer);
			// onClick dispatches on these ids, so each added button must carry one of the ids it
			// handles.
			button.setId(R.id.actionbar_compat_openwith);	
		
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			lparams.weight = 1;
			String text = getActivity().getString(
					R.string.action_bar_openwith_simple);

			Button button_text = new Button(getActivity(), null,
					R.attr.actionbarCompatTextButtonSmallStyle);
			button_text.setId(R.id.actionbar_compat_openwith_text);
			button_text.setLayoutParams(lparams);
			button_text.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);
			button_text.setText(text);
			button_text.setOnClickListener(this);
			
			actionBarContainer.addView(button_text);
	
		}		
		
		return hasButton;

	}

	/**
	 * Clears the bar, then rebuilds it in order: the open-with buttons, then either the
	 * cache-refresh buttons for a directory or the open-folder buttons for a shortcut file. If
	 * nothing was added, the bar is hidden.
	 */
	private void updateActionBar() {
		
		if (actionBarContainer.getChildCount() > 0) {
			actionBarContainer.removeAllViews();
		}
				
		boolean hasOpenWith = addOpenWithButton();
		
		// Directories on a network path, or shown while the cache service is running, get no
		// refresh button. The bar is hidden before the early return only when open-with added
		// nothing.
		if (file.isDirectory()) {
			if (DateFormatter.isNetworkPath(file.getPath())) {
				if (actionBarContainer.getChildCount() == 0) {
					actionBarContainer.setVisibility(View.GONE);
				}
				return;
			}

			if (AXDirectoryCacheService.isRunning()) {
				if (actionBarContainer.getChildCount() == 0) {
					actionBarContainer.setVisibility(View.GONE);
				}
				return;
			}

			int icon = R.drawable.ic_action_refresh;

			if (app.getSettings().isDarkTheme()) {
				icon = R.drawable.ic_action_refresh_light;
			}

			View button = ActionBarCompat.addActionButton(icon,
					R.string.action_bar_scan_cache, 1, this, this, getActivity(), actionBarContainer);
			button.setId(R.id.actionbar_compat_refresh_cache);

			String text = app.getString(R.string.action_bar_scan_cache_simple);
			Button button_text = new Button(getActivity(), null,
					R.attr.actionbarCompatTextButtonSmallStyle);
			button_text.setId(R.id.actionbar_compat_refresh_cache_text);
			button_text.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			button_text.setText(text);
			button_text.setOnClickListener(this);
			button_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			actionBarContainer.addView(button_text);
		} else if (shortcut) {
			if (!hasOpenWith) {
				int icon = R.drawable.ic_action_openfolder;			
				View button = ActionBarCompat.addActionButton(icon,
						R.string.action_bar_openfolder, 1, this, this, getActivity(),
						actionBarContainer);
				button.setId(R.id.actionbar_compat_openfolder);
			}
			
			String text = app.getString(R.string.action_bar_openfolder_simple);

			Button button_text = new Button(getActivity(), null,
					R.attr.actionbarCompatTextButtonSmallStyle);
			button_text.setId(R.id.actionbar_compat_openfolder_text);
			button_text.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			button_text.setText(text);
			button_text.setOnClickListener(this);
			button_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			actionBarContainer.addView(button_text);
			
			if(hasOpenWith) {
				int icon = R.drawable.ic_action_openfolder;			
				View button = ActionBarCompat.addActionButton(icon,
						R.string.action_bar_openfolder, 0, this, this, getActivity(),
						actionBarContainer);
				button.setId(R.id.actionbar_compat_openfolder);
			}
		}

		if (actionBarContainer.getChildCount() == 0) {
			actionBarContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the encrypted label, the folder name and the archive name with " - " and skips any
	 * empty label or folder name. For example, an encrypted entry in folder "docs" of archive
	 * "a.zip" gives the encrypted label, then "docs", then "a.zip", separated by dashes.
	 */
	private String getArchiveInfo() {
		ArchiveEntry pf = (ArchiveEntry) file;
		String arcName = pf.getArchiveName();
		String folderName = pf.getFolderName();
		String ArcText = "";
		String secText = "";
		if (pf.isEncrypted()) {
			secText += app.getString(R.string.archive_encrypted);
		}

		if (secText.length() > 0) {
			ArcText += secText + " - ";
		} else {
			ArcText += "";
		}

		if (folderName.length() > 0) {
			ArcText += folderName + " - ";
		}

		if (arcName.length() > 0) {
			ArcText += arcName;
		}
		return ArcText;
	}

	/**
	 * Stops early and asks the home activity to hide the properties when there is no current page
	 * or no checked item. It writes to the views bound in onCreateView, so it must run after that.
	 */
	private void loadFile() {
		app = (AndroXplorerApp) getActivity()
				.getApplicationContext();
		ItemProvider provider = app.getFileManager().getCurrentPage();
        
		if (provider == null) {
			navigateHome();
			return;
		}

		boolean isArchive = false;
		
		file = provider.getItem(provider.getFirstCheckedIndex());

		if (file == null) {
			navigateHome();
			return;

		}

		// An item inside an archive and an archive file outside one both show the archive rows.
		// Only the item inside an archive gets the archive info text.
		isArchiveEntry = (provider instanceof ArchivePage);
		isArchive = false;

		if (!isArchiveEntry) {
			if (ArchiveUtils.getArchiveType(file.getPath(), "") > 0) {
				isArchive = true;
			}
		}
		
		if ((isArchiveEntry || isArchive)) {
			
			archiveInfoLabel.setVisibility(View.VISIBLE);
			archiveInfoText.setVisibility(View.VISIBLE);
			if (isArchiveEntry) {
				archiveInfoLabel.setText(getArchiveInfo());
			}
		} else {
			archiveInfoLabel.setVisibility(View.GONE);
			archiveInfoText.setVisibility(View.GONE);
		}

		// Directories are never treated as shortcuts, so updateActionBar offers them cache refresh
		// instead of open-folder.
		if (file.isDirectory())
			shortcut = false;

		// The static icon resource shows until a thumbnail or icon task calls back with a
		// replacement.
		iconView.setImageResource(file.getIconResource());

		filenameText.setText(file.getName());
		typeNameText.setText(getMimeText());
		typeText.setText(getTypeText());
		sizeText.setText(getSizeText());
		modifiedText.setText(getModifiedText());
		
		permissionText.setText(getPermissionText());

		updateActionBar();

		// Network paths show the host part after '@' rather than a parent directory.
		if (DateFormatter.isNetworkPath(file.getPath())) {
			pathText.setText(getHostPart());
		} else {
			pathText.setText(getPathName());
		}

		// Thumbnails and icons are loaded only for items outside an archive. Type 1 items, and
		// audio files when album art is on and the path is not a network path, go through
		// ThumbnailTask. Type 2 items go through IconTask. The result arrives in onThumbnailLoaded or
		// onIconLoaded.
		if (!isArchiveEntry) {
			if (file.getFileType() == 1
					|| (file.getMimeType().contains("audio")
							&& UiUtils.supportsEmbeddedArt()
							&& !DateFormatter.isNetworkPath(file.getPath()))) {
				ThumbnailTask thumbnailTask = new ThumbnailTask(
						this, provider.getThumbnailCache());
				thumbnailTask.execute(new ListItem[]{file});
			} else if (file.getFileType() == 2) {
				IconTask iconTask = new IconTask(this,
						getActivity(), provider.getThumbnailCache());
				iconTask.execute(new ListItem[]{file});
			}
		}
	}

	/**
	 * Non-archive items show their parent directory from File.getParent, which is null when the
	 * path has no parent. If no current page remains, archive items fall back to the item's own
	 * path.
	 */
	private String getPathName() {
		String path = null;
		// For archive items the path shown is the archive file's path with PATH_PREFIX in front.
		if (isArchiveEntry) {
			ItemProvider provider = app.getFileManager().getCurrentPage();
			if (provider == null)
				return file.getPath();
			ArchivePage remoteprovider = (ArchivePage) provider;
			path = DateFormatter.PATH_PREFIX + remoteprovider.getArchiveFile().getPath();
		} else {
			path = new File(file.getPath()).getParent();
		}
		return path;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both the icon and the filename act as open-with triggers through onClick.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_prop_fs,
				null);
		iconView = (ImageView) root.findViewById(R.id.prop_fs_img);
		iconView.setOnClickListener(this);
		filenameText = (TextView) root.findViewById(R.id.prop_fs_filename);
		filenameText.setOnClickListener(this);
		typeNameText = (TextView) root.findViewById(R.id.prop_fs_type_name);
		typeText = (TextView) root.findViewById(R.id.pro_fs_type_text);
		pathText = (TextView) root.findViewById(R.id.prop_fs_path_name);
		sizeText = (TextView) root.findViewById(R.id.prop_fs_size_name);
		modifiedText = (TextView) root.findViewById(R.id.prop_fs_mod_name);
		permissionText = (TextView) root
				.findViewById(R.id.prop_fs_permission_name);
		
		actionBarContainer = (ViewGroup) root
				.findViewById(R.id.actionbar_compat_bottom);
		archiveInfoLabel = (TextView) root.findViewById(R.id.prop_archive_info_name);
		archiveInfoText = (TextView) root.findViewById(R.id.prop_archive_info);
		return root;
	}

	/**
	 * Asks the directory cache service to rescan this item's path, with the subfolder and
	 * recursive mode flags combined.
	 */
	public void refreshCache() {
		String currentPath = file.getPath();
		AXDirectoryCacheService.requestUpdate(app.getCurrentActivity(), true,
				currentPath, "", AXDirectoryCacheService.MODE_SUBFOLDERS | AXDirectoryCacheService.MODE_RECURSIVE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here, and a missing "Shortcut" key reads as false.
		shortcut = getArguments().getBoolean("Shortcut");
	}
	
	
	//Input: custom onClickListener
	public void setCustomClickListener(View.OnClickListener listener) {
		this.customClickListener = listener;		
	}


	public void setCustomLongClickListener(View.OnLongClickListener listener) {
		this.customLongClickListener = listener;		
	}

	/**
	 * Ignores the item and timestamp it is passed, and replaces the icon only when the view is
	 * bound and a bitmap arrived.
	 */
	@Override
	public void onThumbnailLoaded(ListItem file, Bitmap bitmap, boolean shortcut,
			long lastmod) {
		if (iconView != null && bitmap != null)
			iconView.setImageBitmap(bitmap);

	}

	@Override
	public void onIconLoaded(ListItem file, Drawable icon, boolean shortcut,
			long lastmod) {
		if (iconView != null && icon != null) {
			iconView.setImageDrawable(icon);
		}

	}


    /**
     * Builds an ACTION_VIEW intent that carries only the MIME type, with no data URI, and returns
     * true when at least one default-category activity matches it.
     */
    public boolean canOpenWith(AndroXplorerApp app, ListItem item) {
        boolean canOpenWith = false;
        PackageManager pacman = app.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(item.getMimeType());
        List<ResolveInfo> IntentList = pacman.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        
        if ((IntentList != null) && (IntentList.size() > 0)) {
        	canOpenWith = true;
        }
        return canOpenWith;
    }
	
    /**
     * Does nothing unless the current activity is the home activity, which is then told to hide
     * the properties view.
     */
    public void navigateHome() {
        if (UiUtils.isHomeActivity(app.getCurrentActivity()))
                ((AndroXplorerHomeActivity) app.getCurrentActivity())
                                .setPropertiesVisible(false);
    }
    
    /**
     * Checks resolvability again, then launches the apps-selection activity through the home
     * activity, passing the item's MIME type as "Msg". The cast requires the current activity to
     * be the home activity or null.
     */
    public void openWithApps() {
        if (file != null && canOpenWith(app, file)) {
            AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app
                    .getCurrentActivity();
            if (act != null) {
                Intent i = new Intent(getActivity(),
                        AXAppsSelectionActivity.class);
                i.putExtra("Title", getString(R.string.select_apps_title));
                i.putExtra("Tag", "AXFragmentAppsSelection");
                i.putExtra("Msg", file.getMimeType());
                act.launchActivity(i);
            }
        }
    }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// loadFile needs getActivity() and the bound views, and both are available by this point.
		loadFile();
        
	}
	
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Open-with clicks return at once, so the custom listener never receives them.
		case R.id.actionbar_compat_openwith:
		case R.id.actionbar_compat_openwith_text:
		case R.id.prop_fs_img:
		case R.id.prop_fs_filename:
	        openWithApps();
	        return;
		case R.id.actionbar_compat_refresh_cache:
		case R.id.actionbar_compat_refresh_cache_text:
			refreshCache();
			break;
		case R.id.actionbar_compat_openfolder_text:
		case R.id.actionbar_compat_openfolder: {
			// Reads the checked item again from the current page instead of the file field, and
			// opens its parent folder. Nothing happens when the path has no parent entry.
			ItemProvider provider = app.getFileManager().getCurrentPage();

			if (provider != null) {
				ListItem file = provider.getItem(provider.getFirstCheckedIndex());
				if (file != null) {
					String path = file.getPath();
            		FileEntry fe = new FileEntry(path, "");
                	
                	if (fe.getParentEntry() != null) {
                		String name = fe.getParentEntry().getPath();
                		
                		AndroXplorerHomeActivity act = (AndroXplorerHomeActivity) app
                                    .getCurrentActivity();                        
                        act.openFolder(name);
                	}
				}
				// Breaking here passes the click on to the custom listener. When there is no
				// current page, the return below skips it.
				break;
			}

			return;
		}
		default:
			break;
		}
		
		// Receives cache-refresh clicks, open-folder clicks when a page exists, and any click with
		// an id not handled above.
		if(customClickListener != null) {
			customClickListener.onClick(v);
		}

	}
	
	@Override
	public boolean onLongClick(View v) {
		// Always consumes the long click, even when no custom listener is set.
		if(customLongClickListener != null) {
			customLongClickListener.onLongClick(v);
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
}
