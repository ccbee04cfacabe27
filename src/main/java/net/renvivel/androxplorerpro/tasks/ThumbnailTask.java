/*
 * Produces a thumbnail bitmap for one list item in the background and reports it to a
 * ThumbnailListener with a success flag and the caller's request id. loadThumbnail chooses the
 * route by MIME type. Audio outside container paths, on platforms with embedded-art support, goes
 * to extractEmbeddedArt. Images and videos first try their MediaService cache, and on a miss
 * create a thumbnail and store it. item and success are fields set in the background step and read
 * by deliverResult. Other types return null with success still true.
 */
package net.renvivel.androxplorerpro.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.IOException;

import net.renvivel.androxplorerbase.listing.ListItem;
import net.renvivel.androxplorerbase.model.ThumbnailListener;
import net.renvivel.androxplorerbase.tasks.BaseTask;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerbase.util.Clock;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.files.FileEntry;
import net.renvivel.androxplorerpro.filelist.FileItem;
import net.renvivel.androxplorerpro.services.AXAlbumCacheService;
import net.renvivel.androxplorerpro.services.CacheManager;
import net.renvivel.androxplorerpro.services.MediaService;

public class ThumbnailTask extends BaseTask {
    private ListItem item;
    /**
     * Starts true and is only set to false, by any step that fails to produce a bitmap.
     */
    private boolean success = true;
    private ThumbnailListener listener;
    long startTime;
    /**
     * Returned unchanged to the listener so it can match each result to its request.
     */
    long requestId = -1;

    public ThumbnailTask(ThumbnailListener listener, long id) {
        this.listener = listener;
        this.requestId = id;
    }

    /**
     * Uses cached bytes only when hasThumbnail reports an entry for the item's cache key and
     * modification time. If an entry is reported but getThumbnail returns null, the entry is
     * removed so the next request regenerates it. A miss returns null and leaves success
     * untouched.
     */
    private Bitmap loadCachedThumb(MediaService mService) {
        if (mService.hasThumbnail(this.item.getCacheKey(), this.item.getLastModified())) {
            byte[] pdata = mService.getThumbnail(this.item.getCacheKey(), 0L);
            if (pdata != null) {
                BitmapFactory.Options bfoptions = new BitmapFactory.Options();
                bfoptions.inDither = true;
                bfoptions.inScaled = false;
                // RGB_565 stores each pixel in two bytes and has no alpha, and inScaled false
                // turns off density scaling of the decoded bitmap.
                bfoptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // cached data starts with a 12-byte header
                return BitmapFactory.decodeByteArray(pdata, MediaService.HEADER_SIZE, pdata.length - MediaService.HEADER_SIZE, bfoptions);
            }
            mService.removeThumbnail(this.item.getCacheKey());
        }
        return null;
    }

    /**
     * Decodes the bytes returned by storeThumbnail, skipping the same header as the cache reader.
     * Null data marks failure; a decode that returns null leaves success as it was.
     */
    private Bitmap decodeThumb(byte[] data) {
        Bitmap bitmap = null;
        if (data != null) {
            BitmapFactory.Options bfoptions = new BitmapFactory.Options();
            bfoptions.inDither = true;
            bfoptions.inScaled = false;
            bfoptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(data, MediaService.HEADER_SIZE, data.length - MediaService.HEADER_SIZE, bfoptions);
        } else {
            this.success = false;
        }
        return bitmap;
    }

    private boolean isNotPlaylist() {
        // The extension is lowercased, so "M3U" also counts as a playlist; only m3u files return
        // false.
        String fileExt = DateFormatter.getExtension(this.item.getPath()).toLowerCase();
        for (String ext : new String[]{"m3u"}) {
            if (ext.equals(fileExt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the embedded picture through MediaMetadataRetriever, and every exit path calls release
     * while ignoring errors from it. Missing art, an undecodable picture, or an
     * IllegalArgumentException, RuntimeException or OutOfMemoryError gives null with success
     * false. Any other Throwable is rethrown after release. Playlists are skipped with success
     * false.
     */
    private Bitmap extractEmbeddedArt() throws IOException {
        if (isNotPlaylist()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.item.getPath());
                byte[] art = retriever.getEmbeddedPicture();
                if (art != null) {
                    BitmapFactory.Options bfoptions = new BitmapFactory.Options();
                    bfoptions.inDither = true;
                    bfoptions.inScaled = false;
                    bfoptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, bfoptions);
                    if (bitmap != null) {
                        try {
                            retriever.release();
                        } catch (RuntimeException ignored) {
                        }
                        return bitmap;
                    }
                    this.success = false;
                    try {
                        retriever.release();
                        return null;
                    } catch (RuntimeException ignored) {
                        return null;
                    }
                }
                this.success = false;
                try {
                    retriever.release();
                    return null;
                } catch (RuntimeException ignored) {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                // A data source the retriever cannot open ends here; after release, control falls
                // through to the failure mark below.
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
            } catch (RuntimeException e) {
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while reading or decoding the art is treated as an
                // ordinary failure instead of ending the task.
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
            } catch (Throwable th) {
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
                // Throwables outside the caught kinds still release the retriever before
                // propagating to loadThumbnail.
                throw th;
            }
            this.success = false;
        } else {
            this.success = false;
        }
        return null;
    }

    /**
     * Without an image cache service the lookup is skipped. On a miss, ThumbnailLoader creates a
     * thumbnail, storeThumbnail stores it, and the returned bytes are decoded. The listener
     * therefore gets the stored encoding, not the bitmap first created.
     */
    private Bitmap loadImageThumb() {
        Bitmap bitmap;
        MediaService mService = CacheManager.getImageCache();
        if (mService == null) {
            bitmap = null;
        } else {
            bitmap = loadCachedThumb(mService);
        }
        if (bitmap == null) {
            FileEntry iFile = new FileEntry(this.item.getPath(), "");
            Bitmap thumb = net.renvivel.androxplorerpro.ui.ThumbnailLoader.createThumbnail(iFile);
            // If no thumbnail can be created, the task fails before anything is stored.
            if (thumb == null) {
                this.success = false;
                return null;
            }
            bitmap = decodeThumb(AXAlbumCacheService.storeThumbnail(mService, this.item.getCacheKey(), this.item.getCacheKey(), thumb, 128, 96, this.item.getLastModified()));
        }
        return bitmap;
    }

    /**
     * Tries the video cache first. On a miss it generates a thumbnail with ThumbnailUtils, but
     * only when the platform supports video thumbnails and the item is not a remote FileItem;
     * otherwise thumb stays null and the task fails. Unlike images, the generated bitmap is
     * returned directly, and the value storeThumbnail returns is ignored.
     */
    private Bitmap loadVideoThumb() {
        Bitmap bitmap;
        MediaService mService = CacheManager.getVideoCache();
        Bitmap thumb = (mService == null) ? null : loadCachedThumb(mService);
        if (thumb != null) {
            bitmap = thumb;
        } else {
            boolean isRemote = false;
            // Only FileItems are checked for locality; any other item type counts as local.
            if ((this.item instanceof FileItem) && !new FileEntry(this.item.getPath()).isLocal()) {
                isRemote = true;
            }
            if (UiUtils.supportsVideoThumbnails() && !isRemote) {
                try {
                    // Extraction errors fail the task without touching the
                    // cache.
                    thumb = ThumbnailUtils.createVideoThumbnail(this.item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (Exception e) {
                    this.success = false;
                    return null;
                }
            }
            bitmap = thumb;
            if (thumb == null) {
                this.success = false;
                bitmap = null;
            } else {
                AXAlbumCacheService.storeThumbnail(mService, this.item.getCacheKey(), this.item.getCacheKey(), bitmap, 128, 96, this.item.getLastModified());
            }
        }
        return bitmap;
    }

    protected Bitmap loadThumbnail(ListItem... params) {
        Bitmap albumArt = null;
        this.item = params[0];
        this.startTime = Clock.currentTime();
        if (this.item != null) {
            if (!new FileEntry(this.item.getPath()).exists()) {
                this.success = false;
            } else if (!this.item.getMimeType().contains("audio") || !UiUtils.supportsEmbeddedArt() || DateFormatter.isContainerPath(this.item.getPath())) {
                if (this.item.getMimeType().contains("image")) {
                    albumArt = loadImageThumb();
                } else if (this.item.getMimeType().contains("video")) {
                    albumArt = loadVideoThumb();
                }
            } else {
                try {
                    albumArt = extractEmbeddedArt();
                } catch (Exception e) {
                    this.success = false;
                }
            }
        }
        return albumArt;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadThumbnail((ListItem[]) params);
    }

    /**
     * The listener is optional. When it is present, it receives the item even when the bitmap is
     * null or success is false.
     */
    protected void deliverResult(Bitmap result) {
        if (this.listener != null) {
            this.listener.onThumbnailLoaded(this.item, result, this.success, this.requestId);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap) result);
    }
}
