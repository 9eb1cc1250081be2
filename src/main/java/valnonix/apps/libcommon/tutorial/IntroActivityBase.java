/*
 * Base for AppIntro2 intro screens, where skip and done both finish the activity. A granted
 * storage permission result is passed to the slides through onNextPressedHook, and
 * wasTutorialShown reads the "wasTutorialShown" intent extra, defaulting to false.
 */
package valnonix.apps.libcommon.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import valnonix.apps.libcommon.device.permission.PermissionRequester;

public abstract class IntroActivityBase extends AppIntro2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wasTutorialShown();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        wasTutorialShown();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        new PermissionRequester(this);
        // Acts only on the storage request code, and only when PermissionRequester judges the
        // grant results as granted.
        boolean isPermGranted = PermissionRequester.isStorageRequest(requestCode)
                && PermissionRequester.isGranted(grantResults);
        if (isPermGranted) {
            // Let every slide react to the granted storage permission.
            for (Fragment fragment : fragments) {
                // Every slide must be a TutorialSlideFragment, or this cast throws
                // ClassCastException.
                TutorialSlideFragment slide = (TutorialSlideFragment)fragment;
                if (slide != null) {
                    slide.onNextPressedHook();
                }
            }
        }
    }

    private boolean wasTutorialShown() {
        return getIntent().getBooleanExtra("wasTutorialShown", false);
    }
}
