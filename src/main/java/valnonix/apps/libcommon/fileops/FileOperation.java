/*
 * Marks file operations and holds FileOperationException, the unchecked error they raise.
 */
package valnonix.apps.libcommon.fileops;

public interface FileOperation
{
	public static final class FileOperationException
			extends RuntimeException
	{
		public FileOperationException(final String message)
		{
			super(message);
		}
	}
}
