/*
 * Takes the destination folder from the first parameter and the archive path from the second
 * before running the inherited extract.
 */
package net.renvivel.androxplorerpro.progress;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.archives.ArchiveProgressListener;

/**
 * Extracts every entry of an archive: execute(destination folder, archive path).
 */
public class AXProgressArchiveExtractAll extends AXProgressArchiveExtract {

	public AXProgressArchiveExtractAll(AndroXplorerApp app, ArchiveProgressListener listener) {
		super(app, listener);
	}

	@Override
	public void execute(String... params) {
		// Fewer than two parameters throws ArrayIndexOutOfBoundsException before anything starts.
		destination = params[0];
		source = params[1];
		super.execute(params);
	}
}
