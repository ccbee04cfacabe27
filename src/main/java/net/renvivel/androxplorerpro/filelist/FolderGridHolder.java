/*
 * Caches one grid cell's icon, title and bottom-line views so FolderGridAdapter can rebind a
 * recycled cell without looking them up again. owner is the adapter that created it.
 */
package net.renvivel.androxplorerpro.filelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderGridHolder {
   public ImageView icon;
   public TextView title;
   public View bottomLine;

   final FolderGridAdapter owner;

   // constructor
   public FolderGridHolder(FolderGridAdapter owner) {
      this.owner = owner;
   }

}
