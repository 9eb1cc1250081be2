/*
 * Plain tutorial slide on the standard slide layout. Its two factories differ only in how the
 * image loads, directly for vectors or through Glide otherwise, and neither sets the
 * storage-permission argument.
 */
package valnonix.apps.libcommon.tutorial;

import valnonix.apps.libcommon.R;

public final class SlideFragment extends TutorialSlideFragment {

    @Override
    protected final int getLayoutResId() {
        return R.layout.tutorial_slide_fragment;
    }

    public static SlideFragment newVectorInstance(int titleRes, int descriptionRes, int drawableRes) {
        return newInstanceWithFlag(titleRes, descriptionRes, drawableRes, true);
    }

    public static SlideFragment newInstance(int titleRes, int descriptionRes, int drawableRes) {
        return newInstanceWithFlag(titleRes, descriptionRes, drawableRes, false);
    }

    private static SlideFragment newInstanceWithFlag(int titleRes, int descriptionRes, int drawableRes, boolean isVectorDrawable) {
        SlideFragment sampleSlide = new SlideFragment();
        sampleSlide.setArguments(createArguments(titleRes, descriptionRes, drawableRes, isVectorDrawable));
        return sampleSlide;
    }
}
