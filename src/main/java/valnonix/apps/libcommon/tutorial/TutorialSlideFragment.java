/*
 * Base for tutorial slides. Title, description and image resource ids arrive in the arguments
 * Bundle, are read in onCreate and bound in onCreateView to the layout the subclass chooses. As an
 * ISlidePolicy it always lets the user move on, though when "requestStoragePerm" is set and the
 * permission is missing it first asks for it.
 */
package valnonix.apps.libcommon.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.paolorotolo.appintro.ISlidePolicy;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.device.permission.PermissionRequester;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;

public abstract class TutorialSlideFragment extends Fragment implements ISlidePolicy {

    private int titleRes;
    private int descriptionRes;
    private int drawableRes;
    private boolean isVectorDrawable;
    private boolean requestStoragePerm;
    private PermissionRequester policyHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides must be built with an arguments Bundle such as createArguments produces; a
        // missing or empty one fails here.
        if (getArguments() == null || getArguments().size() == 0) {
            throw new RuntimeException("TutorialSlideFragment parameters not set");
        }
        titleRes = getArguments().getInt("title");
        descriptionRes = getArguments().getInt("description");
        drawableRes = getArguments().getInt("drawable");
        isVectorDrawable = getArguments().getBoolean("isVectorDrawable");
        // createArguments never sets this key, so it is true only if a caller adds it to the
        // Bundle.
        requestStoragePerm = getArguments().getBoolean("requestStoragePerm", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        ((TextView)view.findViewById(R.id.title)).setText(titleRes);
        ((TextView)view.findViewById(R.id.description)).setText(descriptionRes);

        ImageView imageView = view.findViewById(R.id.image);
        // Vector drawables are set directly, and other drawables load through Glide.
        if (isVectorDrawable) {
            imageView.setImageResource(drawableRes);
        } else {
            Glide.with(this).load(drawableRes).into(imageView);
        }

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Asks at most once per fragment instance, because the flag is cleared after the first
        // missing-permission check. It returns true either way, so navigation is never held up
        // while the request is pending.
        if (requestStoragePerm) {
            StoragePermissionChecker permissionChecker = new StoragePermissionChecker(getActivity());
            if (!permissionChecker.hasStoragePermission()) {
                PermissionRequester permRequester = getPolicyHelper();
                if (!permRequester.checker.hasStoragePermission()) {
                    permRequester.requestStoragePermission();
                }
                requestStoragePerm = false;
            }
        }
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
    }

    /**
     * Does nothing by default; subclasses override it to react after storage permission is
     * granted.
     */
    protected void onNextPressedHook() {

    }

    protected abstract int getLayoutResId();

    /**
     * Creates one requester per fragment on first use, bound to the current activity, so the
     * fragment must be attached.
     */
    public final PermissionRequester getPolicyHelper() {
        if (policyHelper == null) {
            policyHelper = new PermissionRequester(getActivity());
        }
        return policyHelper;
    }

    public static Bundle createArguments(int titleRes, int descriptionRes, int drawableRes, boolean isVectorDrawable) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("description", descriptionRes);
        args.putInt("drawable", drawableRes);
        args.putBoolean("isVectorDrawable", isVectorDrawable);
        return args;
    }
}
