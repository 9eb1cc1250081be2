/*
 * Moves a file or folder to a target path, renaming it when both lie on one mount and copying then
 * deleting it otherwise. It checks that the source exists and that its folder is writable, since
 * the source must be removed. It also checks that the target folder is writable, then clears or
 * rejects an existing target. The given TransferListener is wrapped so that it hears only move
 * events, even when the move is carried out as a copy.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.fileops.messages.EmptyMessages;
import valnonix.apps.libcommon.fileops.messages.MessageSource;
import valnonix.apps.libcommon.fileops.transfer.NoOpTransferListener;
import valnonix.apps.libcommon.fileops.transfer.TransferListener;
import valnonix.apps.libcommon.device.MountInfo;
import valnonix.apps.libcommon.files.FilePaths;

public final class FileMover
		extends BaseFileOperation
{
	private File source;
	private File target;
	private boolean overwrite;
	private TransferListener fileOps;
	private MessageSource messageProvider;

	/**
	 * Defaults to no overwrite, a listener that does nothing, and EmptyMessages.
	 */
	public FileMover(final File source, final File target)
	{
		this(source, target, new EmptyMessages());
	}

	private FileMover(final File source, final File target, final MessageSource messageProvider)
	{
		this(source, target, false, new NoOpTransferListener(), messageProvider);
	}

	public FileMover(
			final File source, final File target, final boolean overwrite,
			final MessageSource messageProvider)
	{
		this(source, target, overwrite, new NoOpTransferListener(), messageProvider);
	}

	public FileMover(
			final File source, final File target, final boolean overwrite,
			final TransferListener fileOps,
			final MessageSource messageProvider)
	{
		super(messageProvider);

		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		// Wrapped so that FileCopier's copy callbacks reach the caller as moves.
		this.fileOps = new CopyDelegate(fileOps);
		this.messageProvider = messageProvider;
	}

	public final void execute()
	{
		if (source.getAbsolutePath().equals(target.getAbsolutePath()))
			return;

		checkExists(source);
		if (!isWritable(source))
			throw new FileOperationException(String.format(
					messages.getSourceFolderReadOnlyMsg(), FilePaths
							.getParentPath(source.getAbsolutePath())));

		checkWritable(target);
		prepareTarget(target, overwrite);

		// On the same mount a rename suffices; otherwise copy and delete the source.
		if (MountInfo.isSameMount(source, target))
		{
			// A failed rename raises an error before the listener hears of a move.
			if (!source.renameTo(target))
				throw new FileOperationException(messageProvider.getUnknownFileErrorMsg());
			fileOps.move(source, target);
		}
		else
		{
			// overwrite is false because prepareTarget has already removed any existing target;
			// the source is deleted only after the copy returns without throwing.
			new FileCopier(source, target, false, fileOps, messageProvider).execute();
			new FileDeleter(source).execute();
		}
	}

	// Reports every transfer, including the copy fallback, as a move.
	static final class CopyDelegate
			extends NoOpTransferListener
	{
		private TransferListener delegate;

		public CopyDelegate(final TransferListener delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public final void copy(final File source, final File target)
		{
			delegate.move(source, target);
		}

		@Override
		public final void move(final File source, final File target)
		{
			delegate.move(source, target);
		}
	}
}
