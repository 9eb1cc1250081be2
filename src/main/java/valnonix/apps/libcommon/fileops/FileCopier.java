/*
 * Copies a file or a whole folder tree to a target path, telling a TransferListener about each
 * file before its bytes are written. execute checks that the source exists and the target's folder
 * is writable, then clears or rejects an existing target. It then either recurses through folders
 * or copies one file through NIO channels. Any failure inside a file copy surfaces as a
 * FileOperationException with a generic message.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import valnonix.apps.libcommon.fileops.messages.MessageSource;
import valnonix.apps.libcommon.fileops.transfer.TransferListener;

public final class FileCopier
		extends BaseFileOperation
{
	private File source;
	private File target;
	private boolean overwrite;
	private TransferListener listener;
	private MessageSource messageProvider;

	public FileCopier(
			final File source, final File target, final boolean overwrite,
			final TransferListener listener,
			final MessageSource messageProvider)
	{
		super(messageProvider);

		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		this.listener = listener;
		this.messageProvider = messageProvider;
	}

	public final void execute()
	{
		// An identical path means there is nothing to do; without this return, prepareTarget would
		// delete the source itself when overwrite is set.
		if (source.getAbsolutePath().equals(target.getAbsolutePath()))
			return;

		checkExists(source);
		checkWritable(target);
		prepareTarget(target, overwrite);

		if (source.isDirectory())
		{
			copyRecursive(source, target);
			return;
		}

		copyFile(source, target);
	}

	private void copyRecursive(final File source, final File target)
	{
		if (source.isDirectory())
		{
			if (!target.exists())
				target.mkdir();

			final String[] children = source.list();
			// list() gives null on an I/O error; the created target folder is then left empty and
			// no error is raised.
			if (children == null)
				return;

			for (final String child : children)
			{
				// The copy's own folder, when it lies inside the source, is not copied into itself.
				if (!new File(source, child).getAbsoluteFile().equals(this.target.getAbsoluteFile()))
					copyRecursive(new File(source, child), new File(target, child));
			}
		}
		else
		{
			copyFile(source, target);
		}
	}

	private void copyFile(final File source, final File target)
	{
		try
		{
			if (!target.exists())
				target.createNewFile();

			FileChannel in = null;
			FileChannel out = null;
			try
			{
				in = new FileInputStream(source).getChannel();
				out = new FileOutputStream(target).getChannel();

				// The listener hears of the copy before any bytes move, so it is told even when
				// the transfer then fails.
				listener.copy(source, target);

				out.transferFrom(in, 0, in.size());
			}
			finally
			{
				if (in != null)
					try
					{
						in.close();
					}
					catch (final IOException e)
					{
					}
				if (out != null)
					try
					{
						out.close();
					}
					catch (final IOException e)
					{
					}
			}
		}
		catch (final Exception e)
		{
			// Every failure, including one thrown by the listener, is reported with the same
			// generic message.
			throw new FileOperationException(messageProvider.getUnknownFileErrorMsg());
		}
	}
}
