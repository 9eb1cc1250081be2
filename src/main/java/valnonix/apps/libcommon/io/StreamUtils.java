package valnonix.apps.libcommon.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw byte reads and writes on streams. The caller closes the streams.
 */
public final class StreamUtils {

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        out.write(data);
    }

    /**
     * Reads until the end of the stream, but at most maxSize bytes; anything beyond is left
     * unread.
     */
    public static byte[] readBytes(InputStream in, int maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Each read asks for at most the remaining quota, so the result never exceeds maxSize; a
        // maxSize of 0 or below returns an empty array without reading.
        while (out.size() < maxSize
                && (read = in.read(buffer, 0, Math.min(buffer.length, maxSize - out.size()))) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
