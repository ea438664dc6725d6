// Stand-in for the Yandex ads SDK, which is not had here: what an impression reports.
package com.yandex.mobile.ads.common;

public final class ImpressionData {
    public final String rawData;

    public ImpressionData(String rawData) { this.rawData = rawData; }
}
