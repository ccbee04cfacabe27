/*
 * Creates a key file of random bytes in the provider's current folder and then shows it in the
 * listing. doInBackground passes the name to createFile, which adds the key file extension when it
 * is missing and then calls writeRandomFile. writeRandomFile stores the resolved destination in
 * filePath. onPostExecute hands the Boolean to onResult, which reads filePath back to register the
 * item and refresh the listing, so the background step must finish before the result step reads
 * that field.
 */
package net.renvivel.androxplorerpro.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListingListener;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.MainSettings;
import net.renvivel.androxplorerpro.archives.io.StreamUtils;
import net.renvivel.androxplorerpro.icons.IconResolver;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.ui.PathUtils;
import net.renvivel.androxplorerbase.util.DateFormatter;

public class CreateFileTask extends AppTask {
    /**
     * Holds the requested name after createFile has added the key file extension; writeRandomFile
     * reads it.
     */
    private String fileName;
    /**
     * Set by writeRandomFile before any bytes are written, and read by onResult to register the
     * new item.
     */
    private String filePath;
    private ItemProvider provider;

    public CreateFileTask(AndroXplorerApp app, ItemProvider handler) {
        super(app);
        this.provider = handler;
    }

    /**
     * Builds a FileItem for the written path and flags it as newly created. It adds the item to
     * the provider, then re-sorts with the active pane's sort mode and direction so the item lands
     * in sorted order.
     */
    private void registerFile(String filePath) {
        String fileName = DateFormatter.getFileName(filePath);
        FileItem item = new FileItem(filePath, IconResolver.getIconForPath(filePath, false, this.app));
        item.setName(fileName);
        item.setNewlyCreated(true);
        this.provider.addItem(item, true);
        this.provider.sort(this.app, this.app.getSettings().getSortMode(this.app.getFileManager().getActivePane()), this.app.getSettings().isSortDescending(this.app.getFileManager().getActivePane()));
    }

    private boolean writeRandomFile() {
        String folderPath = this.provider.getPath();
        File destFile = new File(folderPath, this.fileName);
        String canonicalPath = PathUtils.getCanonicalPath(destFile.getPath());
        // When the canonical form differs from the joined path by more than letter case, the file
        // is created at the canonical path, and filePath records that path.
        if (destFile.getPath().compareToIgnoreCase(canonicalPath) != 0) {
            destFile = new File(canonicalPath);
        }
        this.filePath = destFile.getPath();
        SecureRandom mRandom = null;
        boolean mResult = false;
        try {
            // If this generator is unavailable, mRandom stays null and the method returns false
            // before any file is opened.
            mRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
        }
        if (mRandom == null) {
            return false;
        }
        int randomSize = 32;
        // The configured key file size only chooses between two lengths: any setting up to 32
        // writes 32 bytes and anything larger writes 64, so a setting of 48 gives 64 bytes.
        if (((MainSettings) this.app.getSettings()).getKeyFileSize() <= 32) {
            randomSize = 32;
        } else {
            randomSize = 64;
        }
        byte[] mBuffer = new byte[randomSize];
        mRandom.nextBytes(mBuffer);
        FileOutputStream mOut = null;
        try {
            mOut = new FileOutputStream(destFile);
            mOut.write(mBuffer);
            // Forces the bytes to the storage device before the stream is closed and success is
            // reported.
            mOut.getFD().sync();
            StreamUtils.closeQuietly(mOut);
            mResult = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // A write or sync failure closes the stream and returns false. If the file could not
            // be opened, the FileNotFoundException branch leaves mOut null and also returns false.
            StreamUtils.closeQuietly(mOut);
        }
        return mResult;
    }

    public Boolean createFile(String... params) {
        this.fileName = params[0];
        // The extension is added only when missing, so a name with or without it gives the same
        // file name.
        if (!this.fileName.endsWith(Constants.KEY_FILE_EXTENSION)) {
            this.fileName += Constants.KEY_FILE_EXTENSION;
        }
        return Boolean.valueOf(writeRandomFile());
    }

    @Override
    public Object doInBackground(Object... params) {
        return createFile((String[]) params);
    }

    @Override
    public void onPreExecute() {
    }

    public void onProgress(Void... values) {
    }

    @Override
    public void onProgressUpdate(Object... values) {
        onProgress((Void[]) values);
    }

    /**
     * Acts only on success. It registers the new file, then asks the home activity's listing
     * listener to reload the provider's path; a false result changes nothing.
     */
    public void onResult(Boolean result) {
        if (result.booleanValue()) {
            registerFile(this.filePath);
            // getCurrentActivity can return null when no activity is showing, and the null checks
            // skip the refresh in that case.
            AndroXplorerHomeActivity homeActivity = (AndroXplorerHomeActivity) this.app.getCurrentActivity();
            if (homeActivity != null) {
                ListingListener listingListener = homeActivity.getListingListener();
                if (listingListener != null) {
                    listingListener.onPathChanged(this.provider.getPath());
                }
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        onResult((Boolean) result);
    }

    @Override
    public void onCancelled() {
    }
}
