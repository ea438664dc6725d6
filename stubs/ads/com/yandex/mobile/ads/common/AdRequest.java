// Stand-in for the Yandex ads SDK, which is not had here: an ad request for one unit id.
package com.yandex.mobile.ads.common;

public final class AdRequest {
    public final String unitId;

    private AdRequest(String unitId) { this.unitId = unitId; }

    public static final class Builder {
        private final String unitId;

        public Builder(String unitId) { this.unitId = unitId; }

        public AdRequest build() { return new AdRequest(unitId); }
    }
}
