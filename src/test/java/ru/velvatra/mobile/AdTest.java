/*
 * Checks banner consent in the catalog. The banner appears only after ads are allowed. Switching
 * ads off in settings, or choosing "Не сейчас", removes it together with the allow button, and
 * settings can allow ads again.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class AdTest extends AppCase {
    static final String BANNER = "Рекламный баннер · R-M-velvatra-catalog-1";

    @Test
    public void allowedAdsShowTheBannerUntilSwitchedOffInSettings() throws Exception {
        shows("Реклама в каталоге", "[О рекламных технологиях]");
        hides(BANNER);
        tap("Разрешить рекламу");
        shows(BANNER);
        signIn("Яндекс ID");
        tap("Настройки рекламы");
        tap("Отключить");
        tap("Поиск");
        hides(BANNER, "Разрешить рекламу");
        shows("[Настройки рекламы]");
    }

    @Test
    public void notNowOffersSettingsWhereAdsCanBeAllowed() {
        tap("Не сейчас");
        hides(BANNER, "Разрешить рекламу");
        tap("Настройки рекламы");
        tap("Разрешить");
        shows(BANNER);
    }
}
