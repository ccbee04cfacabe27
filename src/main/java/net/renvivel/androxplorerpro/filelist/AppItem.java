package net.renvivel.androxplorerpro.filelist;

import android.content.pm.ResolveInfo;

import java.io.File;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * An installed app's launcher activity. Its path is the app's package file, whose icon is shown.
 */
public class AppItem extends ListItem {

	private String packageName;

	private String activityName;

	private String sourceDir;

	public AppItem(ResolveInfo aInfo, ItemProvider aHost) {
		this.packageName = aInfo.activityInfo.packageName;
		this.activityName = aInfo.activityInfo.name;
		this.sourceDir = aInfo.activityInfo.applicationInfo.sourceDir;
		this.mimeType = "application/vnd.android.package-archive";
		this.fileType = 2;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getActivityName() {
		return activityName;
	}

	/** The label once set, else the package name. */
	@Override
	public String getName() {
		// label must not be null; an empty label falls back to packageName.
		return (label.length() > 0) ? label : packageName;
	}

	@Override
	public String getPath() {
		return sourceDir;
	}

	@Override
	public long getSize() {
		// Read from the package file on every call; File.length gives 0 when the file is missing
		// or unreadable.
		return new File(sourceDir).length();
	}

	@Override
	public long getLastModified() {
		// Also read on every call; 0 when the file cannot be read.
		return new File(sourceDir).lastModified();
	}
}
