package net.renvivel.androxplorerpro.filelist;

import java.util.Arrays;
import java.util.List;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ListMarker;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.tasks.HomeListTask;

/**
 * File list for the home path; its items are filled by a HomeListTask.
 */
public class RootFileList extends AbstractFileList {

	private HomeListTask loader = null;

	public RootFileList() {
		super(Constants.HOME_PATH);
	}
 
	public boolean load(AppContext aContext, boolean aForce) {
		// A running loader is cancelled and dropped before a new one starts, so only the newest
		// task is kept.
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}
		// The context must be an AndroXplorerApp; the load always reports success because the work
		// runs asynchronously.
		loader = new HomeListTask((AndroXplorerApp) aContext, this);
		loader.execute(new Void[0]);
		return true;
	}

	public String getDisplayPath(AppContext parent) {
		return Constants.HOME_PATH;
	}

	public boolean needsRefresh(long aForce) {
		// TODO Not Implemented
		return false;
	}

	public void setTime(long aTime) {
		// TODO Not Implemented
		
	}

	public void reset() {
		// TODO Not Implemented
		
	}

	public boolean isEditable() {
		// TODO Not Implemented
		return false;
	}

	public int countChildren(AppContext parent, boolean aRecurse) {
		// TODO Not Implemented
		return 0;
	}

	public int countFiles(AppContext parent, boolean aRecurse) {
		// TODO Not Implemented
		return 0;
	}

	public int countFolders(AppContext parent, boolean aRecurse) {
		// TODO Not Implemented
		return 0;
	}

	public ListMarker[] getMarkers(AppContext aContext) {
		// TODO Not Implemented
		return null;
	}

	public void setItems(ListItem[] newItems) {
		// A null array leaves the current items and count unchanged.
		if ( newItems != null ) {
			synchronized (items) {
				List list = Arrays.asList(newItems);
				items.clear();
				items.addAll(list);
				// itemCount is set from the new size here, unlike addItem, which leaves it
				// unchanged.
				itemCount = items.size();
			}
		}
	}

}
