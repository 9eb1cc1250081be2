// Stand-in for com.google.android.gms.ads.formats.NativeAd (Google Mobile Ads SDK, an ad service): the image
// asset type of native ads.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Uri getUri();
    }
}
