/*
 * Rebuilds BookmarkSnapshot objects from a stream in the order BookmarkSnapshot.writeTo writes
 * them: name, url, then an int byte count followed by that many PNG bytes. readItems hands the
 * shared SnapshotReader to the inherited readList as its per-item reader.
 */
package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

/**
 * Deserialization utils for BookmarkSnapshot entities
 */
public final class BookmarkSnapshotReader extends StreamUtils {

    public static List<BookmarkSnapshot> readItems(
            final DataInputStream input) throws IOException {

        return readList(input, factory);
    }

    private static SnapshotReader factory = new SnapshotReader();

    /**
     * BookmarkSnapshot reader
     */
    static final class SnapshotReader implements valnonix.apps.libcommon.serial.StreamUtils.ItemReader {

        @Override
        public StreamWritable read(final DataInputStream input) throws IOException {
            String name = input.readUTF();
            String url = input.readUTF();

            // A zero count, which writeTo emits for a null thumbnail, gives an empty array;
            // decodeByteArray returns null for bytes it cannot decode, so the snapshot gets a null
            // thumbnail back.
            byte[] data = new byte[input.readInt()];
            // Reads until the array is full, however many reads the stream needs.
            input.readFully(data);
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

            return new BookmarkSnapshot(name, url, b);
        }
    }
}
