/*
 * Holds the helpers the thumbnail loader uses: a MediaStore id lookup gated on storage permission,
 * and fallbacks that decode a downsampled image or grab a scaled video frame, then crop to a
 * 96-pixel square. The image path is a chain: readBounds fills in the size, decodeSampled reuses
 * those options to decode, and extractThumbnail crops the result.
 */
package valnonix.apps.libcommon.thumbnail;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.log.Logger;

public class MediaStoreThumbs {
    private static final String logTag = "d";

    private StoragePermissionChecker permissionChecker;

    public MediaStoreThumbs(final Context context) {
        this.permissionChecker = new StoragePermissionChecker(context);
    }

    static Bitmap decodeSampled(final File file, final BitmapFactory.Options bounds) {
        // The sample size is the floored ratio of the shorter side to 96: a 4000x3000 image gives
        // min(41, 31) = 31, and an image under 96 pixels gives 0, which the decoder treats as 1.
        bounds.inSampleSize = Math.min(
                bounds.outWidth / MICRO_EDGE,
                bounds.outHeight / MICRO_EDGE);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    }

    static BitmapFactory.Options readBounds(final File file) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With this flag the decode only fills outWidth and outHeight; clearing it afterwards lets
        // the same options decode pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        bounds.inJustDecodeBounds = false;
        return bounds;
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    static Bitmap extractVideoFrame(final File file, final int microEdge) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    microEdge, microEdge);
        } catch (final Exception ex) {
            Logger.debug(logTag);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final Exception ignored) {
            }
        }
    }

    static Bitmap extractThumbnail(final Bitmap source) {
        // Scales and centre-crops to 96x96; OPTIONS_RECYCLE_INPUT recycles the source bitmap, so
        // it must not be used afterwards.
        return ThumbnailUtils.extractThumbnail(source, MICRO_EDGE, MICRO_EDGE,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    // Magic constant, which is 'a thumbnail is supposed to fit in this square':
    static final int MICRO_EDGE = 96;
    /**
     * Video frames are first requested at four times the thumbnail edge, 384 pixels, before
     * cropping.
     */
    static final int OVERSCALE = 4;
    static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Returns -1 both when permission is missing and when the file is not in the store, so callers
     * cannot tell the two apart.
     */
    final int queryThumbnailId(final ContentResolver contentResolver,
                               final File file, final Uri contentUri, final String columnId, final String columnData) {
        if (!permissionChecker.hasStoragePermission()) {
            Logger.warn(logTag);
            return -1;
        }
        final int id = queryId(contentResolver, file, contentUri, columnId, columnData);
        if (id == -1) {
            Logger.debug(logTag);
            return -1;
        }
        return id;
    }

    private static int queryId(final ContentResolver contentResolver,
                               final File file, final Uri contentUri, final String columnId, final String columnData) {
        Cursor cursor = null;
        try {
            // Selects the id of the row whose data column equals the absolute path; only the first
            // row is read if several match.
            final String where = columnData + "=?";
            final String[] params = new String[]{file.getAbsolutePath()};
            final String[] idColumns = new String[]{columnId};
            cursor = contentResolver.query(contentUri, idColumns, where, params, null);
            // A null cursor or no rows means the file is not indexed; the finally block closes the
            // cursor on every path.
            if (cursor == null || cursor.getCount() == 0) {
                return -1;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
