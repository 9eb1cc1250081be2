package valnonix.apps.vd.viewcontainer.internal.bookmarks;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valnonix.apps.libcommon.serial.StreamWritable;
import valnonix.apps.vd.model.VideoItem;

/**
 * Serializable download record: two UTF strings, then the thumbnail as a length-prefixed PNG.
 * BookmarkSnapshotReader must read the same order.
 */
public final class BookmarkSnapshot implements StreamWritable {
    String name, url;
    Bitmap thumbnail;
    public BookmarkSnapshot(VideoItem videoItem) {
        // The name and url fields hold the bookmark's name and address.
        this.name = videoItem.name;
        this.url = videoItem.url;
        this.thumbnail = videoItem.thumbnail;
    }

    /**
     * Used when reading back. The thumbnail is null when the file held zero image bytes.
     */
    BookmarkSnapshot(String name, String url, Bitmap thumbnail) {
        this.name = name;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException {
        // name and url must be non-null, and each must encode to at most 65,535 bytes, the
        // writeUTF limit.
        dataOutputStream.writeUTF(name);
        dataOutputStream.writeUTF(url);

        Bitmap bitmap = thumbnail;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The PNG format is lossless, so the quality of 100 has no effect; a null thumbnail is
        // written as zero bytes, which the reader turns back into null.
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        byte[] data = stream.toByteArray();
        // The int length prefix lets the reader size its buffer; a 2,048-byte PNG writes 2048
        // followed by 2,048 bytes.
        dataOutputStream.writeInt(data.length);
        dataOutputStream.write(data);
    }
}
