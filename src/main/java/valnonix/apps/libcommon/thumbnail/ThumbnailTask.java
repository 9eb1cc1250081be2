/*
 * Loads one file's thumbnail off the main thread and shows it in an image view that is held only
 * weakly, so a discarded view can be collected. The background step skips the load when the task
 * was cancelled or the view is gone, otherwise it blocks on the loader's future. The result is
 * applied on the main thread only if the view still exists.
 */
package valnonix.apps.libcommon.thumbnail;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import valnonix.apps.libcommon.log.Logger;

public class ThumbnailTask extends AsyncTask<Integer, Integer, Drawable> {
    private static final String logTag = "b";

    private WeakReference<ImageView> imageRef;
    private File file;
    private ThumbnailLoader loader;
    private Drawable placeholder;
    private boolean done;

    public ThumbnailTask(final File file,
                         final ImageView image,
                         final ThumbnailLoader loader,
                         final Drawable placeholder) {
        this.file = file;
        this.imageRef = new WeakReference<>(image);
        this.loader = loader;
        this.placeholder = placeholder;
        this.done = false;
    }

    @Override
    protected Drawable doInBackground(final Integer... not) {
        return loadThumbnail();
    }

    @Override
    protected void onPostExecute(final Drawable result) {
        // A null result, from a failed or skipped load, leaves the current image untouched.
        if (result != null && isImageAlive()) {
            imageRef.get().setImageDrawable(result);
        }
        this.done = true;
    }

    public final boolean isDone() {
        // Cancelled tasks also count as done, since onPostExecute does not run for them and would
        // never set the flag.
        return this.done || isCancelled();
    }

    private Drawable loadThumbnail() {
        try {
            // get() blocks this background thread until the loader's future completes; any failure
            // of the load ends up in the catch blocks below and yields null.
            return isImageAlive() ? this.loader.load(this.file, this.placeholder).get() : null;
        } catch (final InterruptedException ignored) {
            return null;
        } catch (final Exception ex) {
            Logger.error(logTag);
            return null;
        }
    }

    private boolean isImageAlive() {
        return !isCancelled() && imageRef.get() != null;
    }
}
