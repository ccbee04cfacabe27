package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.util.Constants;

/**
 * The favorites page. Nothing in the app fills it yet; it shows no selection bar.
 */
public class FavoritesPage extends AbstractFileList {

	public FavoritesPage() {
		super(Constants.PAGE_FAVORITES);
	}
}
