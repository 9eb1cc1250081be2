/*
 * Shared precondition checks for the copy, move and merge operations. Each check fails with a
 * FileOperationException whose text is a MessageSource format string filled with the offending
 * path.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.fileops.messages.MessageSource;
import valnonix.apps.libcommon.files.FilePaths;

public abstract class BaseFileOperation
		implements FileOperation
{
	MessageSource messages;

	public BaseFileOperation(final MessageSource messages)
	{
		this.messages = messages;
	}

	protected final void checkExists(final File source)
	{
		if (!source.exists())
			throw new FileOperationException(String.format(
					messages.getSourceFileDoesNotExistMsg(), source.getPath()));
	}

	/**
	 * Clears the way for a write. Nothing happens if the target is absent, and a present target
	 * throws unless overwrite is set. Otherwise the target is deleted, recursively for a folder.
	 */
	protected final void prepareTarget(final File target, final boolean overwrite)
	{
		if (!target.exists())
			return;
		if (!overwrite)
			throw new FileOperationException(String.format(
					messages.getDestinationFileExistsMsg(), target.getPath()));
		new FileDeleter(target).execute();
	}

	/**
	 * The error names the parent folder's path, because the parent is what isWritable tests.
	 */
	protected final void checkWritable(final File target)
	{
		if (!isWritable(target))
			throw new FileOperationException(String.format(
					messages.getDestinationFolderReadOnlyMsg(), FilePaths
							.getParentPath(target.getAbsolutePath())));
	}

	// A file counts as writable when its parent folder can be written to.
	static boolean isWritable(final File file)
	{
		final String parentPath = FilePaths.getParentPath(file.getAbsolutePath());
		final File parentFile = new File(parentPath);

		return parentFile.canWrite();
	}
}
