/*
 * Builds circular thumbnail drawables for files and keeps them in a shared memory cache keyed by
 * the requested file. Each load resolves the file to a media file, tries the MediaStore micro
 * thumbnail when storage permission is granted, and otherwise decodes the image or grabs a video
 * frame itself. The work runs synchronously in a FutureTask on the calling thread while load holds
 * the object's lock, so the returned future is already complete. pendingLoads marks a file as in
 * progress while its task runs.
 */
package valnonix.apps.libcommon.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.files.FileResolver;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;

public final class ThumbnailLoader {
    Resources resources;
    /**
     * Also stores the placeholder when no thumbnail could be made, so a cached entry may be the
     * placeholder rather than a real thumbnail.
     */
    MemoryCache<File, Drawable> cache;
    StoragePermissionChecker permissionChecker;
    MediaStoreThumbs mediaStore;
    ContentResolver contentResolver;
    /**
     * Maps the requested file to the media file whose thumbnail is shown, by default the first
     * image or video in its tree.
     */
    FileResolver source;
    Map<File, Future<Drawable>> pendingLoads = new HashMap<File, Future<Drawable>>(4);

    private ThumbnailLoader(final Context context,
                            final FileResolver resolver,
                            final MemoryCache<File, Drawable> memoryCache) {
        this.resources = context.getResources();
        this.contentResolver = context.getContentResolver();
        this.mediaStore = new MediaStoreThumbs(context);
        this.permissionChecker = new StoragePermissionChecker(context);
        this.source = resolver;
        this.cache = memoryCache;
    }

    public ThumbnailLoader(final Context context,
                           final MemoryCache<File, Drawable> memoryCache) {
        // The public constructor always uses MediaFileResolver, so a folder shows its first media
        // file.
        this(context, new MediaFileResolver(), memoryCache);
    }

    public synchronized final Future<Drawable> load(final File file, final Drawable placeholder) {
        // A file whose task is still registered gets that same future back.
        if (pendingLoads.containsKey(file)) {
            return pendingLoads.get(file);
        }

        if (cache.contains(file)) {
            // A cache hit is wrapped in a task that is run at once, so callers get a completed
            // Future in both cases.
            final FutureTask<Drawable> future = new FutureTask<Drawable>(new Callable<Drawable>() {
                @Override
                public final Drawable call() throws Exception {
                    return cache.get(file);
                }
            });
            future.run();
            return future;
        }

        final FutureTask<Drawable> future = new FutureTask<Drawable>(new Callable<Drawable>() {
            @Override
            public final Drawable call() throws Exception {
                final File resolvedFile = source.resolve(file);
                Drawable drawable = null;
                // A null resolution, meaning no image or video was found, skips all decoding: the
                // placeholder is cached and null is returned.
                if (resolvedFile != null) {
                    Bitmap thumb = null;

                    final FileTypes.Category category =
                            FileTypes.categoryOf(FilePaths.getExtension(resolvedFile.getName()));

                    // The MediaStore is consulted only with storage permission; an id of -1 leaves
                    // thumb null so the fallback below runs.
                    if (permissionChecker.hasStoragePermission()) {
                        if (category == FileTypes.Category.IMAGE) {
                            final int id = mediaStore.queryThumbnailId(contentResolver,
                                    resolvedFile, MediaStoreThumbs.imageUri, BaseColumns._ID, MediaStore.Images.Media.DATA);
                            thumb = (id == -1) ? null :
                                    MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id,
                                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }
                        if (category == FileTypes.Category.VIDEO) {
                            final int id = mediaStore.queryThumbnailId(contentResolver, resolvedFile,
                                    MediaStoreThumbs.videoUri, BaseColumns._ID, MediaStore.Video.Media.DATA);
                            thumb = (id == -1) ? null :
                                    MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id,
                                            MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        }
                    }

                    // The fallbacks run when permission was missing, the file was not indexed, or
                    // the store gave no bitmap; other categories leave thumb null.
                    if (thumb == null) {
                        if (category == FileTypes.Category.IMAGE) {
                            thumb = MediaStoreThumbs.extractThumbnail(MediaStoreThumbs.decodeSampled(resolvedFile,
                                    MediaStoreThumbs.readBounds(resolvedFile)));
                        }
                        if (category == FileTypes.Category.VIDEO) {
                            // Scaled frame extraction is only available from API 27.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                final Bitmap frame = MediaStoreThumbs.extractVideoFrame(resolvedFile,
                                        MediaStoreThumbs.MICRO_EDGE * MediaStoreThumbs.OVERSCALE);
                                if (frame == null) {
                                    thumb = null;
                                } else {
                                    // When the first frame, fitted to 384, has a side under 96, a
                                    // second frame is taken with a larger bound: for a 384x48
                                    // frame the bound is round(96 / 48 * 384) = 768, giving about
                                    // 768x96.
                                    final Bitmap fancyFrame = (frame.getWidth() >= MediaStoreThumbs.MICRO_EDGE &&
                                            frame.getHeight() >= MediaStoreThumbs.MICRO_EDGE) ? frame :
                                            // This frame is too small, scale accordingly and try again:
                                            MediaStoreThumbs.extractVideoFrame(resolvedFile,
                                                    Math.round(MediaStoreThumbs.MICRO_EDGE /
                                                            (float) Math.min(frame.getWidth(),
                                                                    frame.getHeight()) *
                                                            (MediaStoreThumbs.MICRO_EDGE * MediaStoreThumbs.OVERSCALE)));
                                    thumb = MediaStoreThumbs.extractThumbnail(fancyFrame);
                                }

                            } else {
                                // Older platforms: let the framework build a micro thumbnail:
                                thumb = ThumbnailUtils.createVideoThumbnail(resolvedFile.getAbsolutePath(),
                                        MediaStore.Video.Thumbnails.MICRO_KIND);
                            }
                        }
                    }

                    if (thumb != null) {
                        // Wraps the bitmap in a rounded drawable, and setCircular makes it a
                        // circle.
                        drawable = RoundedBitmapDrawableFactory.create(resources, thumb);
                        ((RoundedBitmapDrawable) drawable).setCircular(true);
                    }
                }
                // The cache entry uses the requested file, not the resolved one, and holds the
                // placeholder on failure, while the caller's future yields null.
                cache.put(file, (null != drawable) ? drawable : placeholder);
                // Cleared inside the task so the entry is gone as soon as a result exists.
                pendingLoads.remove(file);
                return drawable;
            }
        });
        // Registered before the run so the file counts as in progress while its task works.
        pendingLoads.put(file, future);
        // Runs on the calling thread; an exception thrown by the task is kept in the future and
        // rethrown, wrapped, from get().
        future.run();
        // Also removed when the load threw, so a later call tries again.
        pendingLoads.remove(file);
        return future;
    }
}
