/*
 * A tutorial slide that lets the user pick the download root folder and shows the current choice.
 * newInstance packs the slide's title, description, image and a flag into the fragment arguments.
 * The overrides give the base class the shared MediaStoreHelper, a picker callback and the stored
 * root to display. When the slide's directory step is done, downloads move from the stored root to
 * the album path, but only if the two paths differ.
 */
package valnonix.apps.vd.activity.tutorial;

import android.content.Context;

import valnonix.apps.libcommon.dialog.SdCardSelectDialog;
import valnonix.apps.libcommon.media.MediaFileMover;
import valnonix.apps.libcommon.media.MediaStoreHelper;
import valnonix.apps.libcommon.tutorial.DirectoryTutorialFragment;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;
import valnonix.apps.vd.dialog.DownloadPathSelector;
import valnonix.apps.vd.util.AlbumFolder;

public final class SdCardTutorialFragment extends DirectoryTutorialFragment
{

	public static SdCardTutorialFragment newInstance()
	{
		SdCardTutorialFragment fragment = new SdCardTutorialFragment();
		// createArguments builds the argument bundle, so a fragment made this way already has its
		// arguments before it is attached.
		fragment.setArguments(createArguments(R.string.tutorialSlideSelectSdCardTitle, R.string.tutorialSlideSelectSdCardDescription, R.drawable.tutorial_select_sdcard, true));
		return fragment;
	}

	@Override
	public final MediaStoreHelper createDataSource()
	{
		return MyApplication.getInstance().getMediaStoreHelper();
	}

	@Override
	public final SdCardSelectDialog.SdCardDialogCallbacks createDialog()
	{
		return new FolderPickerCallback();
	}

	@Override
	public final String getDirectoryText()
	{
		return AppSettings.getDownloadDirectoryRoot();
	}

	@Override
	public final void onDirectoryDone()
	{
		// The old root must be read before setDownloadDirectoryRoot runs below, because after the
		// save the getter would return the new path.
		String oldPath = AppSettings.getDownloadDirectoryRoot();
		String newPath = AlbumFolder.getAlbumPath();

		// If the root is already the album path, nothing is saved, the text is left alone and no
		// files move.
		if (oldPath.equals(newPath))
			return;

		AppSettings.setDownloadDirectoryRoot(newPath);
		setDirectoryText(newPath);
		// The root is saved and the text updated before the move starts. The gallery setting is
		// passed through so the mover can decide whether to refresh the media store.
		new MediaFileMover(getContext(), MyApplication.getInstance().getMediaStoreHelper()).moveFile(oldPath, newPath, AppSettings.isUpdateGallery());
	}

	/**
	 * Picker callbacks: DownloadPathSelector saves the chosen root, and these only update the
	 * displayed path.
	 */
	final class FolderPickerCallback extends DownloadPathSelector
	{
		public FolderPickerCallback()
		{
			// This is an inner, non-static class, so it can only be built from a fragment
			// instance, and it uses that fragment's policy helper.
			super(SdCardTutorialFragment.this.getPolicyHelper());
		}

		@Override
		protected final void onPathSaved(String path)
		{
			SdCardTutorialFragment.this.setDirectoryText(path);
		}

		@Override
		protected final Context getContext()
		{
			// The Context comes from the enclosing fragment, so it is only available while that
			// fragment is attached.
			return SdCardTutorialFragment.this.getContext();
		}
	}
}
