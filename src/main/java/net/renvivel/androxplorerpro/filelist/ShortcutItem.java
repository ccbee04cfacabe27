/*
 * Represents a saved shortcut as a list item, built either from explicit values or from a database
 * cursor row. Both constructors inspect the target through FileEntry to get the directory flag,
 * size, time, description and sort order. When no title is stored, the file name taken from the
 * path is used. The item can be deleted and renamed but not edited.
 */
package net.renvivel.androxplorerpro.filelist;

import android.database.Cursor;

import net.renvivel.androxplorerbase.model.BaseFileItem;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.util.ArchiveUtils;

public class ShortcutItem extends BaseFileItem {
    private String path = "";

    public ShortcutItem( int id, ItemProvider itemCtx, String title, String path, long lastupdate ) {
        super();

        this.id = id;
        this.path = path;
        
        setMimeType( ArchiveUtils.getMimeType( this.path ) );
        this.lastUpdated = lastupdate;
        FileEntry fe = new FileEntry( this.path, "" );
        this.directory = fe.isDirectory();
        this.size = fe.length();
        this.lastUpdated = fe.lastModified();
        this.description = fe.getDescription();
        this.sortOrder = fe.getSortOrder();
        this.title = title;
        
        // A null or empty title falls back to the file name from the path.
        if ( this.title == null || this.title.length() == 0 )
            this.title = DateFormatter.getFileName( this.path );
    }

    public ShortcutItem(Cursor cur, ItemProvider itemCtx, int iconResId,
            boolean includeExt) {
        super();

        this.iconResId = iconResId;
        // Columns are looked up by name, so the cursor must include shortcut_path,
        // shortcut_lastupdatetime and shortcut_name.
        path = cur.getString( cur.getColumnIndex("shortcut_path") );
        setMimeType( ArchiveUtils.getMimeType( path ) );
        lastUpdated = cur.getLong( cur.getColumnIndex("shortcut_lastupdatetime") );
        FileEntry fe = new FileEntry( path, "" );
        directory = fe.isDirectory();
        size = fe.length();
        // A cached entry with includeExt false keeps the stored update time and skips description
        // and sort order; with includeExt true the values are always read from the file.
        boolean cached = ( fe.isCached() && !includeExt );
        if ( fe != null && !cached ) {
            lastUpdated = fe.lastModified();
            description = fe.getDescription();
            sortOrder = fe.getSortOrder();
        }
        
        title = cur.getString( cur.getColumnIndex("shortcut_name") );
        if ( title == null || title.length() == 0 )
            title = DateFormatter.getFileName( path );
    }

    @Override
    public boolean isDeletable() {
        return true;
    }
    
    @Override
    public boolean isRenamable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }  
}
