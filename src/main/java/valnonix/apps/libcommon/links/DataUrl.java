/*
 * Handles data URLs. isDataUrl checks the shape, decodeToFile decodes the text after the first
 * comma and passes the bytes to writeBytesToFile, and getMimeExtension maps the header's media
 * type to a file extension, defaulting to text/plain. Decoding and writing failures are logged and
 * returned as false rather than thrown.
 */
package valnonix.apps.libcommon.links;

import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.RandomAccessFile;

import valnonix.apps.libcommon.log.Logger;

public class DataUrl {

    private static final String TAG = "b";

    protected DataUrl() {
    }

    /**
     * Needs a comma at index 5 or later, so "data:," passes and "data:" alone does not.
     */
    public static boolean isDataUrl(String url) {
        return url.startsWith("data:") && url.indexOf(',', 5) != -1;
    }

    public static boolean decodeToFile(String url, String filePath) {
        try {
            if (!isDataUrl(url)) {
                return false;
            }
            int commaPosition = url.indexOf(',');
            String data = url.substring(commaPosition + 1);

            boolean decodeBase64 = false;

            // Example: in "data:text/plain;base64,AAAA", ";base64" starts at 15 and ends at 22,
            // which is the comma index, so the payload is base64-decoded; a ";base64" found only
            // after the comma leaves decodeBase64 false.
            int base64Position = url.indexOf(";base64");
            if (base64Position != -1) {
                if (base64Position + ";base64".length() <= commaPosition) {
                    decodeBase64 = true;
                }
            }

            // Non-base64 payloads are percent-decoded, then written in the platform default charset.
            byte[] fileData = decodeBase64 ? Base64.decode(data, Base64.DEFAULT) : Uri.decode(data).getBytes();
            return writeBytesToFile(fileData, filePath);

        } catch (Exception ex) {
            "Failed to decode and save data url to file: ".concat(String.valueOf(filePath));
            Logger.error(TAG);
        }
        return false;
    }

    /**
     * Returns true only once both the write and the truncation succeed; an error on close is
     * ignored.
     */
    private static boolean writeBytesToFile(byte[] fileData, String filePath) {
        RandomAccessFile file = null;
        try {
            // "rw" mode does not truncate, so the file is cut to the new data's length.
            file = new RandomAccessFile(filePath, "rw");
            file.write(fileData);
            file.setLength(fileData.length);
            return true;

        } catch (Exception ex) {
            "Failed to save data to file: ".concat(String.valueOf(filePath));
            Logger.error(TAG);

        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Example: "data:image/png;base64,..." yields "image/png". "data:,x" has its comma at the
     * start index 5, so "text/plain" is kept. Input without "data:" is scanned from index 0, and
     * the result is null when MimeTypeMap knows no extension.
     */
    public static String getMimeExtension(String dataUrl) {
        String mime = "text/plain";

        int mimeStartIndex = dataUrl.startsWith("data:") ? "data:".length() : 0;
        int mimeEndIndex = dataUrl.indexOf(';', mimeStartIndex);
        // A ';' after the first comma belongs to the payload, not to the header.
        int commaIndex = dataUrl.indexOf(',', mimeStartIndex);
        if (mimeEndIndex == -1 || (commaIndex != -1 && commaIndex < mimeEndIndex)) {
            mimeEndIndex = dataUrl.indexOf(',', mimeStartIndex);
        }
        if (mimeEndIndex != -1 && mimeStartIndex != mimeEndIndex) {
            mime = dataUrl.substring(mimeStartIndex, mimeEndIndex);
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }
}
