// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, an ad service). This stand-in
// serves no ads (every load answers "no fill"), so there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // nothing to start: ad loads of this stand-in never reach a network
    }
}
