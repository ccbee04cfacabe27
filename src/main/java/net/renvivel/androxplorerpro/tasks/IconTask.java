/*
 * Loads an icon for one list item in the background and reports it to an IconListener with a
 * success flag and the caller's request id. loadIcon first checks that the file exists. Package
 * archives and AppItems then go to loadApkIcon; other items go to loadAssociatedIcon, which
 * prefers the package stored for the MIME type in AssociationProvider. item and success are fields
 * written in the background step and read by deliverResult after it.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.List;

import net.renvivel.androxplorerbase.model.IconListener;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.tasks.BaseTask;
import net.renvivel.androxplorerbase.util.PathKey;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.AppItem;
import net.renvivel.androxplorerpro.provider.AssociationProvider;

public class IconTask extends BaseTask {
    /**
     * Set from the first parameter by loadIcon and passed back to the listener with the icon.
     */
    public ListItem item;
    private IconListener listener;
    private Context context;
    /**
     * Starts true and is only ever set to false, by any step that cannot produce an icon.
     */
    boolean success = true;
    /**
     * Returned unchanged to the listener so it can match each result to its request.
     */
    long requestId = -1;

    public IconTask(IconListener listener, Context context, long id) {
        this.listener = listener;
        this.context = context;
        this.requestId = id;
    }

    protected Drawable loadIcon(ListItem... params) {
        this.item = params[0];
        if (this.item != null) {
            // A missing file gives a null icon with success false, before the MIME type is read.
            if (!new FileEntry(this.item.getPath()).exists()) {
                this.success = false;
                return null;
            } else if (!this.item.getMimeType().contains("vnd.android.package-archive")) {
                if (!(this.item instanceof AppItem)) {
                    return loadAssociatedIcon();
                }
            }
            return loadApkIcon();
        }
        // A null item returns null while success stays true.
        return null;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadIcon((ListItem[]) params);
    }

    protected void deliverResult(Drawable result) {
        if (this.listener != null) {
            this.listener.onIconLoaded(this.item, result, this.success, this.requestId);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Drawable) result);
    }

    public Drawable loadApkIcon() {
        Drawable icon = null;
        // Pointing sourceDir and publicSourceDir at the archive lets the
        // label and icon load from the uninstalled file.
        PackageInfo info = this.context.getPackageManager().getPackageArchiveInfo(this.item.getPath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            this.success = false;
        } else {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = this.item.getPath();
            appInfo.publicSourceDir = this.item.getPath();
            // The label is filled only when empty, as the app label, two spaces and versionCode,
            // for example "Name  42".
            if (this.item.getLabel().length() == 0) {
                this.item.setLabel(this.context.getPackageManager().getApplicationLabel(appInfo).toString() + "  " + info.versionCode);
            }
            icon = this.context.getPackageManager().getApplicationIcon(appInfo);
        }
        return icon;
    }

    public Drawable loadAssociatedIcon() {
        List<ResolveInfo> appList;
        Drawable icon = null;
        String associatedPackage = "";
        ContentResolver resolver = this.context.getContentResolver();
        if (resolver != null) {
            // The MIME type is encoded with PathKey before being appended as a path segment to the
            // provider's content URI.
            String mimetype = PathKey.encode(this.item.getMimeType());
            Cursor c = resolver.query(Uri.withAppendedPath(AssociationProvider.CONTENT_URI, mimetype), new String[]{"associate_id", "associate_package", "associate_mimetype"}, null, null, null);
            // Only the first row is read; with no rows associatedPackage stays empty, and the
            // fallback below applies.
            if (c.moveToFirst()) {
                associatedPackage = c.getString(c.getColumnIndex("associate_package"));
            }
            c.close();
        }
        PackageManager pm = this.context.getPackageManager();
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setType(this.item.getMimeType());
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default
        // category.
        appList = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no activity handles the type, success is set to false and the icon stays null.
        if (appList == null || appList.size() <= 0) {
            this.success = false;
        } else {
            int i;
            ResolveInfo info;
            // The activity from the associated package wins. Otherwise the last match is used:
            // with three handlers and no association, the third one's icon is returned.
            if (associatedPackage.length() > 0) {
                for (i = 0; i < appList.size(); i++) {
                    info = appList.get(i);
                    if (associatedPackage.equals(info.activityInfo.packageName)) {
                        return info.loadIcon(pm);
                    }
                }
            }
            i = appList.size() - 1;
            info = appList.get(i);
            icon = info.loadIcon(pm);
        }
        return icon;
    }
}
