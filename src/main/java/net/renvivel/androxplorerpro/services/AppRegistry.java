package net.renvivel.androxplorerpro.services;

import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

import net.renvivel.androxplorerbase.collection.LongIdMap;
import net.renvivel.androxplorerbase.util.Clock;

/**
 * The launchable apps found by AXAppsCacheService, in the order the package manager gave them.
 */
public class AppRegistry {
	// ResolveInfo by position
	public static final LongIdMap apps = new LongIdMap();
	private static long lastUpdate = 0;
	private static long totalSize = 0;

	// 0 while the registry was never filled
	public static long getLastUpdate() {
		return lastUpdate;
	}

	public static int getCount() {
		synchronized (apps) {
			return apps.size();
		}
	}

	// the summed size of the apps' package files
	public static long getTotalSize() {
		return totalSize;
	}

	public static void setApps(List<ResolveInfo> infos) {
		long size = 0;
		synchronized (apps) {
			// Cleared and refilled under one lock, so getCount never sees a half-filled map.
			apps.clear();
			for (int i = 0; i < infos.size(); i++) {
				ResolveInfo info = infos.get(i);
				// Keyed by position 0..n-1, keeping the package manager's order.
				apps.put(i, info);
				String sourceDir = info.activityInfo.applicationInfo.sourceDir;
				// Apps without a source dir add nothing to the total.
				if (sourceDir != null)
					size += new File(sourceDir).length();
			}
		}
		totalSize = size;
		// Set after the list is in, so a nonzero lastUpdate means the registry holds apps.
		lastUpdate = Clock.currentTime();
	}
}
