package net.renvivel.androxplorerpro.progress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.RemotePage;
import net.renvivel.androxplorerpro.filelist.TrashPage;
import net.renvivel.androxplorerpro.info.FileInfo;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;

/**
 * Deletes the files and folders added to it: those of a local folder go into the recycle bin,
 * those of the bin page (and of a server) for good.
 */
public class DeleteTask extends DeleteProgress {

	public DeleteTask(AndroXplorerApp app, ItemProvider provider) {
		super(app, provider);
	}

	@Override
	protected void doInBackground() {
		// The bin page and server folders delete for good; every other provider sends items to the
		// recycle bin.
		boolean toBin = !(provider instanceof TrashPage || provider instanceof RemotePage);
		for (ListItem item : items) {
			if (cancelled)
				return;
			if (toBin)
				recycle(new File(item.getPath()));
			else
				deleteFile(new FileEntry(item.getPath()), R.drawable.ic_action_delete);
		}
	}

	// moves the file into a new folder of the bin, beside its info file; from another volume it is
	// copied there, then deleted (a failed copy reports itself and leaves no bin folder)
	private void recycle(File file) {
		File bin = new File(AXAlbumCacheService.getCacheDir(Constants.RECYCLE_DIR_NAME));
		try {
			bin.mkdirs();
			// A new, uniquely named folder per deletion, so two deleted files of the same name
			// never meet in the bin.
			File folder = Files.createTempDirectory(bin.toPath(), "").toFile();
			FileInfo info = new FileInfo(new File(folder, Constants.INFO_FILE_NAME).getPath());
			info.name = file.getName();
			info.originalPath = file.getPath();
			// Measured before the move, while the file is still at its original path.
			info.size = sizeOf(file);
			info.deleteTime = Clock.currentTime();
			// The info is saved before the file moves, so a bin folder that holds the file also
			// holds its original path.
			info.save();
			File target = new File(folder, file.getName());
			// A rename is tried first; when it fails, the copy and delete below are used.
			if (file.renameTo(target))
				return;
			if (copy(new FileEntry(file), new FileEntry(target), R.drawable.ic_action_delete))
				deleteFile(new FileEntry(file), R.drawable.ic_action_delete);
			else
				deleteFile(new FileEntry(folder), R.drawable.ic_action_delete);
			return;
		} catch (IOException e) {
		}
		// Reached only when making the bin folder or saving the info throws; the file stays where
		// it is.
		addReport(R.drawable.ic_action_delete, file.getPath(), app.getString(R.string.exception_io));
	}

	// the bytes of the file, or of the files in the folder (a link is not followed)
	private static long sizeOf(File file) {
		// For a file or a link, listFiles is null and the file's own length counts; files of 10
		// and 20 bytes in a folder give 30.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children)
			size += sizeOf(child);
		return size;
	}
}
