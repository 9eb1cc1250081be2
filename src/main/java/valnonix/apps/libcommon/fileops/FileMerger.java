/*
 * Concatenates a list of source files into one target and deletes the sources. execute validates
 * every source and the target folder, and refuses a target that resolves to one of the sources. It
 * then clears any existing target, moves the first source into place and appends the rest in list
 * order. On failure the partial target is deleted only while it holds no data that is gone
 * elsewhere.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import valnonix.apps.libcommon.fileops.messages.EmptyMessages;
import valnonix.apps.libcommon.fileops.messages.MessageSource;

public final class FileMerger
		extends BaseFileOperation
{
	private List<File> sources;
	private File target;
	private boolean overwrite, merge, deleteSources;
	private MessageSource messageProvider;

	public FileMerger(final List<File> sources, final File target)
	{
		this(sources, target, new EmptyMessages());
	}

	private FileMerger(
			final List<File> sources, final File target, final MessageSource messageProvider)
	{
		super(messageProvider);

		this.sources = sources;
		this.target = target;
		this.overwrite = true;
		this.merge = true;
		this.deleteSources = true;
		this.messageProvider = messageProvider;
	}

	public final void execute()
	{
		if (sources.isEmpty())
			return;
		// A single source already at the target needs no work; with more sources, the canonical
		// check below rejects the overlap.
		if (sources.size() == 1
				&& sources.get(0).getAbsolutePath().equals(target.getAbsolutePath()))
			return;

		for (final File source : sources)
			checkExists(source);
		checkWritable(target);

		try
		{
			final File targetCanonical = target.getCanonicalFile();
			for (final File source : sources)
				if (targetCanonical.equals(source.getCanonicalFile()))
					throw new FileOperationException(messageProvider
							.getAppendSourceFilesContainsDestinationFileErrorMsg());
		}
		catch (final FileOperationException e)
		{
			// Rethrown unchanged so the specific message is not replaced by the generic one below.
			throw e;
		}
		catch (final Exception e)
		{
			throw new FileOperationException(messageProvider.getAppendUnknownErrorMsg());
		}
		// overwrite is always true here, so an existing target is deleted rather than rejected.
		prepareTarget(target, overwrite);

		int offset = 0;
		// Set once the target holds data that is no longer anywhere else.
		boolean keepTarget = false;
		try
		{
			// The first source becomes the target; the rest are appended to it.
			if (merge)
			{
				new FileMover(sources.get(0), target, overwrite, messageProvider).execute();
				keepTarget = true;
				offset++;
			}

			if (!target.exists())
				target.createNewFile();

			FileChannel in = null;
			FileChannel out = null;
			try
			{
				out = new FileOutputStream(target, true).getChannel();

				for (int i = offset; i < sources.size(); i++)
				{
					in = new FileInputStream(sources.get(i)).getChannel();
					// Writing at out.size() appends after the bytes already there: with a 10-byte
					// first file, the second source is written at offset 10, and if it holds 5
					// bytes the third starts at 15.
					out.transferFrom(in, out.size(), in.size());
					in.close();

					// Once a source is deleted, the target holds the only copy of its bytes, so
					// the cleanup below must keep it.
					if (deleteSources && sources.get(i).delete())
						keepTarget = true;
				}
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
			// The partial target is removed on failure, unless it holds the moved first source or
			// sources already deleted.
			if (!keepTarget)
				new FileDeleter(target).execute();

			throw new FileOperationException(messageProvider.getAppendUnknownErrorMsg());
		}
	}
}
