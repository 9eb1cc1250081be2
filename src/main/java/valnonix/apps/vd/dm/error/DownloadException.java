/*
 * Checked exception that pairs a message with a numeric download error code, which callers read
 * from the public code field.
 */
package valnonix.apps.vd.dm.error;

public final class DownloadException extends Exception {
    public int code;

    public DownloadException(int code) {
        this("", code);
    }

    public DownloadException(String message, int code) {
        super(message);
        this.code = code;
    }
}
