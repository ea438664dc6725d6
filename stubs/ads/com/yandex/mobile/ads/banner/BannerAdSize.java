// Stand-in for the Yandex ads SDK, which is not had here: an inline banner's size in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    public final int widthDp, maxHeightDp;

    private BannerAdSize(int widthDp, int maxHeightDp) {
        this.widthDp = widthDp;
        this.maxHeightDp = maxHeightDp;
    }

    public static BannerAdSize inline(Context context, int widthDp, int maxHeightDp) {
        return new BannerAdSize(widthDp, maxHeightDp);
    }
}
