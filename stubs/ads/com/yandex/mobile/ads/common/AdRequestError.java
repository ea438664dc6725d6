// Stand-in for the Yandex ads SDK, which is not had here: why a banner did not load.
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    public final String description;

    public AdRequestError(String description) { this.description = description; }
}
