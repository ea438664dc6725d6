// Stand-in for the Yandex ads SDK, which is not had here: the members the app calls, no ad network.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class YandexAds {
    public interface InitializationListener {
        void onInitializationCompleted();
    }

    private YandexAds() {}

    /** No ad network here, so there is nothing to tell about consent or location. */
    public static void setUserConsent(boolean consent) {}

    public static void setLocationTracking(boolean tracking) {}

    /** Calls the listener back on the main thread, as the SDK does once it is ready. */
    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
