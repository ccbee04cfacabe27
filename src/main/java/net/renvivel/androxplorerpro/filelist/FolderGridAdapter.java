/*
 * Supplies grid cells for the menu items of the file manager's current page. reload pulls a
 * ListItem array from the current ItemProvider. getView inflates or reuses a top_folder_list_item
 * view, and a FolderGridHolder stored as the view tag caches the icon, title and bottom-line
 * views. Each cell shows the item's icon and title, hides the icon for the about item, and hides
 * the bottom line only on the last cell.
 */
package net.renvivel.androxplorerpro.filelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;

public class FolderGridAdapter extends BaseAdapter {

   /**
    * Null until reload finds a current page. While it is null, getCount is 0 and getItem returns
    * null.
    */
   public ListItem[] items;
   
   private Activity activity;

   private LayoutInflater inflater = null;
   private AndroXplorerApp app;

   private boolean darkTheme;
   
   public FolderGridAdapter(Activity activity) {
      this.activity = activity;
      inflater =
         (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      app  = (AndroXplorerApp) this.activity.getApplicationContext();
      darkTheme = app.getSettings().isDarkTheme();
   }
   // holder stored as the view tag
   private FolderGridHolder createHolder(View v) {
      FolderGridHolder holder = new FolderGridHolder(this);
      holder.icon = (ImageView) v.findViewById(R.id.folders_image);
      holder.title = (TextView) v.findViewById(R.id.folders_title);
      holder.bottomLine = v.findViewById(R.id.grid_bottom_line);
      return holder;
   }

   // bind holder to data element
   private void bindHolder(final FolderGridHolder holder, ListItem theItem,
      int position, boolean lastPosition) {
      // The about item's icon is GONE, so it takes no space in the cell. Every other item shows
      // its iconResId.
      if (theItem.id != R.id.menu_about) {
         holder.icon.setVisibility(View.VISIBLE);
         holder.icon.setImageResource(theItem.iconResId);
      } else {
         holder.icon.setVisibility(View.GONE);
      }
      holder.title.setText(theItem.title);
      if (lastPosition) {
         holder.bottomLine.setVisibility(View.INVISIBLE);
      } else {
         holder.bottomLine.setVisibility(View.VISIBLE);
      }
   }

   // inflate a new item
   private View inflateItem() {
      return inflater.inflate(R.layout.top_folder_list_item, null);
   }

   // reload;
   public void reload() {
      // With no current page, items keeps its previous array.
      ItemProvider provider = app.getFileManager().getCurrentPage();
      if (provider != null) {
         items = provider.getMenuItems(app);
      }
   }

   @Override
   // return the number of elements
   public int getCount() {
      return (items == null ? 0 : items.length);
       }

   @Override
   // return n element position
   public Object getItem(int pos)
   {
      // pos must lie in 0..getCount()-1, or the array access throws.
      return (items == null ? null : items[pos]);
   }

   @Override
   // return the item id
   public long getItemId(int pos)
   {
      // Every item reports id 0, so ids do not tell items apart; only the position does.
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      try
      {
         ListItem theItem;
         synchronized (items) {
            theItem = items[position];
         }
        
         FolderGridHolder holder;
         View view;
         int itemCount = getCount();
         // A recycled view already carries its holder as its tag, so only new views are inflated
         // and searched with findViewById.
         if (convertView == null) {
            // inflate the item
            view = inflateItem();
            // get an holder
            holder = createHolder(view);

            // add holder as tag to view
            view.setTag(holder);
         } else {
            holder = (FolderGridHolder) convertView.getTag();
            view = convertView;
         }
         // bind the holder to the data
         bindHolder(holder, theItem, position, position == itemCount - 1);
         
         return view;
      } catch (Exception e) {
         System.err.print("\ngetView() exception: " + e);
         return null;
      }
   }

}
