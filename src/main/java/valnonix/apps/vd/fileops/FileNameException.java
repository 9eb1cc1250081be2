package valnonix.apps.vd.fileops;

/**
 * A file name that can't be used; the message is ready to show to the user.
 */
public class FileNameException extends Exception {
	/**
	 * This is a checked exception, so callers must handle it or declare it.
	 */
	public FileNameException(String message) {
		super(message);
	}
}
