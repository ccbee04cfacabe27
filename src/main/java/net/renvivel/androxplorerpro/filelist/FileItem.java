/*
 * Wraps one filesystem entry as a list item. Each constructor sets the inherited item id and a
 * path, then loadInfo copies size, id, directory flag, permission flags and modification time from
 * a FileEntry into inherited and own fields. The getters return those captured values.
 * getDisplayPath adds a trailing separator to directory paths.
 */
package net.renvivel.androxplorerpro.filelist;

import java.io.File;

import net.renvivel.androxplorerbase.items.BaseItem;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.files.FileEntry;

public class FileItem extends BaseItem {
    public boolean hidden;
    public boolean readable;
    public boolean executable;
    public boolean writable;
    public String path;

    public FileItem(File fentry, int itemId) {
        super();
        super.itemId = itemId;
        path = fentry.getPath();
        FileEntry myentry = new FileEntry(fentry);
        loadInfo(myentry);
    }

    public FileItem(String apath, int itemId) {
        super();
        super.itemId = itemId;
        FileEntry myentry = new FileEntry(apath);
        path = apath;
        loadInfo(myentry);
    }

    public FileItem(FileEntry myentry, int itemId) {
        super();
        super.itemId = itemId;
        path = myentry.getPath();
        loadInfo(myentry);

    }

    /**
     * Fields are filled in order. If a call throws, the fields already set keep their values and
     * the rest stay at their defaults, such as false or zero. The path given to a constructor is
     * replaced by the entry's own path.
     */
    private void loadInfo(FileEntry myentry) {
        try {
            size = myentry.length();
            id = myentry.getId();
            directory = myentry.isDirectory();
            path = myentry.getPath();
            hidden = myentry.isHidden();
            readable = myentry.canRead();
            writable = myentry.canWrite();
            executable = myentry.isExecutable();
            lastModified = myentry.lastModified();
        } catch (Exception fe) {
            // don't bother
        }
    }

    /**
     * Returns the flag captured when the item was built; it is not re-read from the filesystem
     * here.
     */
    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean canRead() {
        return readable;
    }

    @Override
    public boolean canWrite() {
        return writable;
    }

    @Override
    public String getDisplayPath() {
        // folders get a trailing separator, stored back into the path
        if (directory
                && DateFormatter.isValidPath(this.path)
                && !this.path.endsWith(DateFormatter.PATH_SEPARATOR)) {
            this.path = this.path + DateFormatter.PATH_SEPARATOR;
        }
        return this.path;
    }
}
