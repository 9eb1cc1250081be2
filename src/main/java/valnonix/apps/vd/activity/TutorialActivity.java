/*
 * Builds the intro slideshow in a fixed order. It shows a welcome slide and five how-to slides,
 * then a storage-permission slide only when that permission is missing. An SD-card slide follows
 * only when at least two storage paths exist, and a goodbye slide comes last.
 */
package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.storage.StorageManager;
import valnonix.apps.libcommon.tutorial.IntroActivityBase;
import valnonix.apps.libcommon.tutorial.SlideFragment;
import valnonix.apps.libcommon.tutorial.TutorialSlideFragment;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.tutorial.SdCardTutorialFragment;

public class TutorialActivity extends IntroActivityBase
{
	/**
	 * Key under which createIntent stores the boolean flag in the intent extras.
	 */
	private static final String WAS_TUTORIAL_SHOWN_ARG = "wasTutorialShown";

	public static Intent createIntent(Context context, boolean wasTutorialShown)
	{
		Intent intent = new Intent(context, TutorialActivity.class);
		intent.putExtra(WAS_TUTORIAL_SHOWN_ARG, wasTutorialShown);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Slides appear in the order they are added; the welcome, permission and goodbye slides
		// use vector images, the how-to slides plain drawables.
		addSlide(
			SlideFragment.newVectorInstance(
					R.string.tutorialSlideWelcomeTitle,
					R.string.tutorialSlideWelcomeDescription,
					R.drawable.tutorial_welcome_image
			)
		);

		addSlide(
			SlideFragment.newInstance(
				R.string.tutorialSlideHowToUseTitle_1,
				R.string.tutorialSlideHowToUseDescription_1,
				R.drawable.tutorial_how_to_use_1
			)
		);

		addSlide(
			SlideFragment.newInstance(
				R.string.tutorialSlideHowToUseTitle_2,
				R.string.tutorialSlideHowToUseDescription_2,
				R.drawable.tutorial_how_to_use_2
			)
		);

		addSlide(
			SlideFragment.newInstance(
				R.string.tutorialSlideHowToUseTitle_3,
				R.string.tutorialSlideHowToUseDescription_3,
				R.drawable.tutorial_how_to_use_3
			)
		);

		addSlide(
			SlideFragment.newInstance(
				R.string.tutorialSlideHowToUseTitle_4,
				R.string.tutorialSlideHowToUseDescription_4,
				R.drawable.tutorial_how_to_use_4
			)
		);

		addSlide(
			SlideFragment.newInstance(
				R.string.tutorialSlideHowToUseTitle_5,
				R.string.tutorialSlideHowToUseDescription_5,
				R.drawable.tutorial_how_to_use_5
			)
		);

		StoragePermissionChecker checker = new StoragePermissionChecker(this);

		// The permission slide is added only while storage access is not granted, so users who
		// already granted it never see it.
		if (checker.hasStoragePermission() == false)
		{
			TutorialSlideFragment fragment =
				SlideFragment.newVectorInstance(
					R.string.tutorialSlideStoragePermissionRequestTitle,
					R.string.tutorialSlideStoragePermissionRequestDescription,
					R.drawable.tutorial_storage_permission_request
				);

			Bundle args = fragment.getArguments();

			if(args == null)
				args = new Bundle();

			args.putBoolean("requestStoragePerm", true);

			addSlide(fragment);
		}

		// getAllPaths lists the device's storage paths; with two or more, for example internal
		// storage plus one card, the SD-card slide goes in before the goodbye slide.
		StorageManager storageManager = new StorageManager(AppGlobals.application);

		if (storageManager.getAllPaths().size() >= 2) //if secondary storage exists
		{
			addSlide(SdCardTutorialFragment.newInstance());
		}

		// The goodbye slide is always added, and always last.
		addSlide(
			SlideFragment.newVectorInstance(
				R.string.tutorialSlideGoodByeTitle,
				R.string.tutorialSlideGoodByeDescription,
				R.drawable.tutorial_goodbye_image
			)
		);
	}
}
