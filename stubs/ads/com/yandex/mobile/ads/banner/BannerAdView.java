// Stand-in for the Yandex ads SDK, which is not had here: a banner view that "loads" a plain
// placeholder, a coloured box saying which unit it stands for, and reports it loaded.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public final class BannerAdView extends TextView {
    private BannerAdEventListener listener;
    private BannerAdSize size;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFE08A);
        setTextColor(Color.BLACK);
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void setAdSize(BannerAdSize size) { this.size = size; }

    public void loadAd(AdRequest request) {
        // Only a missing or non-positive width fails here, whereas the SDK also fails on network
        // errors or when no ad is served.
        post(() -> {
            if (destroyed || listener == null) return;
            if (size == null || size.widthDp <= 0) {
                listener.onAdFailedToLoad(new AdRequestError("no ad size"));
                return;
            }
            setText("Рекламный баннер · " + request.unitId);
            setHeight((int) (Math.min(size.maxHeightDp, 60) * getResources().getDisplayMetrics().density));
            listener.onAdLoaded();
            listener.onImpression(new ImpressionData("{\"unit\":\"" + request.unitId + "\"}"));
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
