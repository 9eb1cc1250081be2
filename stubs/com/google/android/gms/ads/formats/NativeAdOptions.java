// Stand-in for com.google.android.gms.ads.formats.NativeAdOptions (Google Mobile Ads SDK, an ad service): native
// ad request settings.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * The settings are only stored. Unlike the SDK class, this stub has no getters for them, so
 * nothing ever reads them back.
 */
public final class NativeAdOptions {

    private final int imageOrientation;
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;
    private final boolean returnUrlsForImageAssets;

    private NativeAdOptions(Builder builder) {
        imageOrientation = builder.imageOrientation;
        adChoicesPlacement = builder.adChoicesPlacement;
        videoOptions = builder.videoOptions;
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
    }

    public static final class Builder {

        private int imageOrientation;
        private int adChoicesPlacement = 1;
        private VideoOptions videoOptions;
        private boolean returnUrlsForImageAssets;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
            this.returnUrlsForImageAssets = returnUrlsForImageAssets;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
