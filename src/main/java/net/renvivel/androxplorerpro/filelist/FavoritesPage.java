package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.listing.ListingListenerProvider;
import net.renvivel.androxplorerbase.util.Constants;

/**
 * The favorites page. Nothing in the app fills it yet; it shows no selection bar.
 */
public class FavoritesPage extends AbstractFileList {

	public FavoritesPage() {
		super(Constants.PAGE_FAVORITES);
	}

	// nothing to load: the pane is told at once, so it shows this (empty) list
	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		((ListingListenerProvider) ctx.getCurrentActivity()).getListingListener().onFolderLoaded(getPath(), 0, true);
		// True although nothing was started; the listener already has the empty list.
		return true;
	}
}
