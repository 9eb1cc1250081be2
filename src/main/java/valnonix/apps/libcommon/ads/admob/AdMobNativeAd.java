/*
 * Loads an AdMob unified native ad and renders it into a container as a chain Step. The
 * constructor resolves the container, builds an AdLoader with failure, click and no-fill
 * listeners, and sets a loaded-callback. That callback inflates the config's layout, fills it from
 * the ad's assets and places it in the container. start() sends the request. reset() destroys the
 * current view and clears the context, which makes any ad that arrives later be dropped.
 */
package valnonix.apps.libcommon.ads.admob;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.ads.chain.Step;
import valnonix.apps.libcommon.ads.container.AdContainerResolver;
import valnonix.apps.libcommon.ads.core.NativeAdConfig;
import valnonix.apps.libcommon.ads.view.ActionCallback;
import valnonix.apps.libcommon.ads.view.SingleChildHelper;
import valnonix.apps.libcommon.log.Logger;

public class AdMobNativeAd implements Step {

    private static final String TAG = AdMobNativeAd.class.getSimpleName();

    private UnifiedNativeAdView adView;
    private Context context;
    private ViewGroup container;
    private NativeAdConfig config;
    private AdLoader adLoader;

    public AdMobNativeAd(
        final ViewGroup adParent,
        final NativeAdConfig config,
        final String location,
        final ActionCallback callback
    ) {
        this.context = adParent.getContext();
        // The container is the child with id adContainerAdFrame when the parent has one, and
        // otherwise the parent itself.
        this.container = AdContainerResolver.resolveAdContainer(adParent);
        this.config = config;

        // The final local copy keeps a context for inflation inside the anonymous callback. The
        // context field itself is cleared by reset().
        final Context adContext = this.context;
        AdLoader.Builder builder = new AdLoader.Builder(adContext, config.getAdUnitId())
            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public final void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    // After reset() the field is null, so an ad delivered late is ignored instead
                    // of being inflated and displayed.
                    if (context == null) {
                        return;
                    }
                    // The root of the configured layout must be a UnifiedNativeAdView, or this
                    // cast throws ClassCastException.
                    adView = (UnifiedNativeAdView)LayoutInflater.from(adContext).inflate(
                        AdMobNativeAd.this.config.getLayoutId(), null);
                    populateAdView(nativeAd, adView);
                    SingleChildHelper.replaceChild(container, adView);

                }
                });

        AdListenerMultiplexer multiplexer = new AdListenerMultiplexer();
        multiplexer.addListener(new AdFailureListener(location));
        multiplexer.addListener(new AdClickListener(location));
        multiplexer.addListener(new NoFillListener(callback));

        // Image assets are returned as URLs rather than downloaded by the SDK, which is why the
        // icon is later loaded through Glide from its URI. Videos start muted.
        adLoader = builder.withAdListener(multiplexer)
            .withNativeAdOptions(new NativeAdOptions.Builder()
            .setImageOrientation(1)
            .setAdChoicesPlacement(1)
            .setVideoOptions(
                new VideoOptions.Builder()
                .setStartMuted(true)
                .build())
                .setReturnUrlsForImageAssets(true)
                .build())
            .build();

    }

    @Override
    public final void reset() {
        // Destroying releases the native ad view. Nulling the field makes a repeated reset
        // harmless.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        this.context = null;
    }

    @Override
    public final void start() {
        // Each start builds a fresh request, so the consent state is read again.
        adLoader.loadAd(new AdRequestBuilder(TAG, this.config).build());
    }

    /**
     * Registers the layout's asset views with the ad view so the SDK can attribute clicks, then
     * fills each one. The headline view is cast without a null check, so the layout must contain
     * adHeadline as a TextView. The body, call-to-action and rating views are optional.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setIconView(adView.findViewById(R.id.adIcon));
        adView.setHeadlineView(adView.findViewById(R.id.adHeadline));
        adView.setBodyView(adView.findViewById(R.id.adBody));
        adView.setStarRatingView(adView.findViewById(R.id.adStars));
        adView.setCallToActionView(adView.findViewById(R.id.adCallToAction));

        /* Set the headline into the TextView. */
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        /* Set the body into the TextView. */
        final View bodyView = adView.getBodyView();
        if (bodyView != null) {
            ((TextView) bodyView).setText(nativeAd.getBody());
        }

        /* Set the call to action for the Ad. */
        final View cta = adView.getCallToActionView();
        // The call-to-action text is set only when that view is a TextView. The instanceof test
        // also rejects null.
        if (cta != null && cta instanceof TextView) {
            NativeAdConfig.TextFormatter formatter = new NativeAdConfig.PassThroughFormatter();
            final String text = formatter.format(nativeAd.getCallToAction());
            ((TextView) cta).setText(text);
        }

        /* Get the icon */
        final View icon = adView.getIconView();
        NativeAd.Image iconImage = nativeAd.getIcon();
        // When no icon is provided, the first image is used instead. For example, with no icon and
        // three images, images[0] becomes the icon. With no images the icon stays null.
        if (iconImage == null) {
            /* Fall back to the first image when no icon is provided. */
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                iconImage = images.get(0);
            }
        }
        // The icon view is assumed to be non-null and, when an image exists, an ImageView.
        if (iconImage != null) {
            /* we have icon image - let's show it! */
            icon.setVisibility(View.VISIBLE);
            try {
                RequestBuilder<Drawable> request = Glide
                        .with(this.context)
                        .load(iconImage.getUri());
                // ICON_END crops the image to a circle. ICON_START, which getIconMode returns by
                // default, and any other value load the image unchanged.
                switch (this.config.getIconMode()) {
                    case NativeAdConfig.ImageMode.ICON_END:
                        {
                            // Round icon: scaled down to fit inside the view, then cropped to a circle.
                            request = request.apply(RequestOptions.circleCropTransform());
                            break;
                        }
                    default:
                        break;
                }
                request.into((ImageView) icon);
            } catch (IllegalArgumentException e) {
                new StringBuilder("Exception while loading native banner ad image: ").append(e.getMessage());
                Logger.warning(TAG);
            }
        } else {
            // With the default config the icon view is hidden when there is no image at all.
            if (this.config.shouldHideEmptyIcon()) {
                icon.setVisibility(View.GONE);
            }
        }

        /* Get the Ad Stars */
        final Double starsValue = nativeAd.getStarRating();

        /* Optionally set the rating bar */
        final View starsView = adView.getStarRatingView();
        if (starsView != null) {
            // Ratings below 4.0 or missing are hidden. A 3.5 hides the bar, while 4.5 shows as 4.5
            // stars.
            if (starsValue != null && starsValue >= 4.0) {
                starsView.setVisibility(View.VISIBLE);
                ((RatingBar) starsView).setRating(starsValue.floatValue());
            } else {
                starsView.setVisibility(View.GONE);
            }
        }

        // The ad is bound only after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }
}
