/*
 * Drives the drop-down panel topPanel_right, whose content is a GridView fed by a
 * FolderGridAdapter. A tap on an item closes the panel, then either changes the active pane's sort
 * mode, when the id is one of the four sort radio ids, or passes the item to the home activity's
 * handleMenuItem. refresh must run before the grid has items to show. The panel is looked up in
 * the constructor, so the activity's layout must already contain it, and the activity is cast to
 * AndroXplorerHomeActivity when a sort changes.
 */
package net.renvivel.androxplorerpro.filelist;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.GridView;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.ui.AXDropDownPanel;
import net.renvivel.androxplorerpro.ui.PanelListener;

public class SortPanelController implements AdapterView.OnItemClickListener, PanelListener {

	private AXDropDownPanel panel;
	private GridView grid;
	private FolderGridAdapter adapter;
	private Activity activity;
	private AndroXplorerApp app;
	
	public SortPanelController(Activity activity, Interpolator interpolator){

		
		this.activity = activity;
		adapter = new FolderGridAdapter(activity);
		app  = (AndroXplorerApp) activity.getApplicationContext();
		setup(interpolator);
		
	}
	

	/**
	 * Maps radio_date to 1, radio_size to 2 and radio_type to 3. Any other id, radio_name
	 * included, gives 0.
	 */
	private int sortIdForRadio(int radioId){
		int sortId = 0;
		switch (radioId) 
		{
			case R.id.radio_date:
				sortId = 1;
				break;
			case R.id.radio_size:
				sortId = 2;
				break;
			case R.id.radio_type:
				sortId = 3;
				break;
		}
		
		return sortId;
	}

	private void setup(Interpolator interpolator) 
	{
		panel = (AXDropDownPanel) activity.findViewById(R.id.topPanel_right);
		panel.setOnPanelListener(this);
		panel.setInterpolator(interpolator);
		grid = (GridView) panel.getContent();
		grid.setNumColumns(0);
		grid.setOnItemClickListener(this);
		grid.setAdapter(adapter);
		
		
	}
	
	private boolean isSortRadio(int resourceId){
		return ((resourceId == R.id.radio_name) || (resourceId == R.id.radio_type) || (resourceId == R.id.radio_size) || (resourceId == R.id.radio_date));
	}
	
	/**
	 * Choosing the sort already in use flips the order. For example, with current mode 2 and
	 * radio_size tapped, the mode stays 2 and toggleSortOrder runs. The current path is then
	 * reopened so the listing is rebuilt with the new setting.
	 */
	private void onSortChanged(int radioId){
		
		// Get the current sort type of the active pane
		int pane = app.getFileManager().getActivePane();
		int currentSort = app.getSettings().getSortMode(pane);
		int sortId = sortIdForRadio(radioId);
		// set new sort on the active pane
		app.getSettings().setSortMode(sortId, pane);
		if (currentSort == sortId) {
			// same sort chosen again, invert the order
			app.getSettings().toggleSortOrder(pane);
		}
		
		panel.setOpen(false, app.getSettings().isAnimationEnabled());
		
		((AndroXplorerHomeActivity)activity).openFolder(app.getFileManager().getCurrentPath());
		
	}

	@Override
	public void onPanelOpened(AXDropDownPanel aPanel) {
		
		
	}

	public void setPanelState(boolean open, boolean animated){
		panel.setOpen(open, animated);
	}
	
	public boolean isPanelOpen(){
		return panel.isOpen();
	}
	
	public void refresh(){
		adapter.reload();
		// With at least one item, the grid becomes focusable in touch mode and selects the last
		// item. The change notification runs even when the grid is empty.
		if (adapter.getCount() > 0) {
			grid.setFocusableInTouchMode(true);
			grid.setSelection(adapter.getCount() - 1);
		}
		adapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onPanelClosed(AXDropDownPanel aPanel) {

		
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The item's id picks the branch. The menu branch goes through app.getCurrentActivity, not
		// the activity held here.
		ListItem item = (ListItem) adapter.getItem(position);
		setPanelState(false,app.getSettings().isAnimationEnabled());
		if (isSortRadio(item.id)){
			onSortChanged(item.id);
		}else{
			((AndroXplorerHomeActivity)app.getCurrentActivity()).handleMenuItem(item);
		}

	}

	
	
	
}
