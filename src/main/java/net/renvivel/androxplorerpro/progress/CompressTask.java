package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;

/**
 * Compresses the items added to it into one zip in the folder it is pasted in, named after the
 * item when there is one, else after the folder they come from.
 */
public class CompressTask extends ProgressCompress {

	public CompressTask(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	protected void doInBackground() {
		List<File> roots = new ArrayList<File>();
		for (ListItem item : items)
			roots.add(new File(item.getPath()));
		// A single item names the zip, so folder photos gives photos.zip; several items take the
		// name of the folder they come from.
		String name = (roots.size() == 1) ? roots.get(0).getName() : new File(source).getName();
		// No password, so the zip is not encrypted.
		createArchive(new File(destination, name + ".zip"), roots, null);
	}
}
