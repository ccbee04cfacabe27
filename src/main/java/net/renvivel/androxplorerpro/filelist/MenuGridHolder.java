package net.renvivel.androxplorerpro.filelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View references for one menu row, stored as the view's tag.
 */
public class MenuGridHolder {
   public ImageView icon;
   public TextView title;
   public View bottomLine;

   final MenuGridAdapter owner;

   // constructor
   public MenuGridHolder(MenuGridAdapter owner) {
      this.owner = owner;
   }

}
