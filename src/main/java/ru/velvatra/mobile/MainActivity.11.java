package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String PREF_CATALOG_AD_CONSENT = "catalog_ad_consent_v1";

    private LinearLayout content;
    private JSONArray listings = new JSONArray();
    private JSONArray catalogCategories = new JSONArray();
    private final Set<String> catalogCities = new TreeSet<>();
    private Set<String> favorites;
    private String search = "", searchDraft = "", searchCity = "", category = "";
    private String minPrice = "", maxPrice = "";
    private int priceSort;
    private boolean loading = true, failed;
    private boolean jumpToResults;
    private JSONArray favoriteCatalog = new JSONArray();
    private BannerAdView catalogBanner;
    private int catalogAdGeneration;

    private EditText priceField(LinearLayout root, String hint, String value) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only and at most 8 of them, so the value is at most 99,999,999 and parseInt
        // cannot overflow an int.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        field.setTextSize(15);
        field.setHint(hint);
        field.setText(value);
        root.addView(field, new LinearLayout.LayoutParams(0, dp(50), 1));
        return field;
    }

    private void showFilters() {
        // Insertion order is kept, so "" (all categories) stays at position 0. Server categories
        // come first, and built-in tiles only fill in slugs the server did not send. Spinner
        // positions line up with slugs.
        LinkedHashMap<String, String> cats = new LinkedHashMap<>();
        cats.put("", "Все категории");
        for (int index = 0; index < catalogCategories.length(); index++) {
            JSONObject cat = catalogCategories.optJSONObject(index);
            if (cat != null) cats.put(cat.optString("slug"), cat.optString("name"));
        }
        for (Category cat : CATEGORY_TILES) {
            if (!cat.slug().isEmpty()) cats.putIfAbsent(cat.slug(), cat.label());
        }
        final ArrayList<String> slugs = new ArrayList<>(cats.keySet());
        LinearLayout body = column();
        body.setPadding(dp(20), 0, dp(20), dp(8));
        // indexOf returns -1 for a category no longer listed, and that falls back to "all
        // categories".
        Spinner categorySpinner = filterChoice(body, "Категория", new ArrayList<>(cats.values()), Math.max(0, slugs.indexOf(category)));
        AutoCompleteTextView city = new AutoCompleteTextView(this);
        city.setId(View.generateViewId());
        city.setTextSize(15);
        city.setSingleLine(true);
        city.setThreshold(1);
        city.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        city.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(catalogCities)));
        city.setHint("Любой город");
        // false suppresses filtering, so the dropdown does not pop open when the dialog appears.
        city.setText(searchCity, false);
        text(body, "Город", 14, 0xff5d6874, true);
        // The label is the TextView that text() just appended.
        body.getChildAt(body.getChildCount() - 1).setLabelFor(city.getId());
        body.addView(city, new LinearLayout.LayoutParams(-1, dp(48)));
        text(body, "Цена, ₽ / сутки", 14, 0xff5d6874, true);
        LinearLayout priceRow = new LinearLayout(this);
        body.addView(priceRow);
        final EditText min = priceField(priceRow, "От", minPrice);
        final EditText max = priceField(priceRow, "До", maxPrice);
        Spinner sorting = filterChoice(body, "Сортировка", Arrays.asList(SORT_LABELS), priceSort);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Фильтры").setView(scroll)
            .setNeutralButton("Сбросить", (d, which) -> resetSearch())
            .setNegativeButton("Закрыть", null).setPositiveButton("Показать", null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The positive button's click is replaced after show so that a validation error keeps the
        // dialog open; the builder's own handler would always dismiss it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String minValue = min.getText().toString();
            String maxValue = max.getText().toString();
            int parsedMin = minValue.isEmpty() ? 0 : Integer.parseInt(minValue);
            // An empty "to" field counts as the 10,000,000 cap only for these checks. The raw
            // strings are what get stored, so empty still means unbounded. Example: from 500 and
            // to empty gives 500 ≤ 10,000,000, which is accepted.
            int parsedMax = maxValue.isEmpty() ? 10_000_000 : Integer.parseInt(maxValue);
            if (parsedMin > 10_000_000) {
                min.setError("Цена должна быть не больше 10 000 000 ₽");
                return;
            }
            if (parsedMax > 10_000_000) {
                max.setError("Цена должна быть не больше 10 000 000 ₽");
                return;
            }
            if (parsedMin > parsedMax) {
                max.setError("Цена «до» должна быть не ниже цены «от»");
                return;
            }
            category = slugs.get(categorySpinner.getSelectedItemPosition());
            searchCity = city.getText().toString().trim();
            minPrice = minValue;
            maxPrice = maxValue;
            priceSort = sorting.getSelectedItemPosition();
            // The typed search draft is only committed together with the filters.
            search = searchDraft.trim();
            dialog.dismiss();
            jumpToResults = true;
            refresh();
        }));
        dialog.show();
    }

    private void showCatalog(boolean saved) {
        // Loading and failure states only affect the live catalog; the saved view always draws
        // from favoriteCatalog.
        if (loading && !saved) {
            text(content, "Загружаем объявления…", 16, 0xff101820, false);
            return;
        }
        if (failed && !saved) {
            text(content, "Каталог временно недоступен.", 16, 0xff101820, false);
            action(content, "Повторить", this::refresh);
            return;
        }
        final int advertsPerCatalogAd = 4;
        JSONArray source = saved ? favoriteCatalog : listings;
        LinearLayout row = null;
        int shown = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject listing = source.optJSONObject(index);
            if (listing == null) continue;
            // Entries unfavorited since favoriteCatalog was filled are skipped.
            if (saved && !favorites.contains(listing.optString("publicId"))) continue;
            if (shown % 2 == 0) {
                // The banner goes in once, before the third row (after 4 cards), and only in the
                // live catalog. A list of 4 or fewer cards gets no banner.
                if (!saved && shown == advertsPerCatalogAd) addCatalogBanner();
                row = new LinearLayout(this);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = dp(9);
                content.addView(row, rowParams);
            }
            showCard(row, listing, shown % 2 == 1, saved);
            shown++;
        }
        // An odd count leaves the last row with one card, and the spacer keeps that card at half
        // width. row is non-null here because the first card always opens a row.
        if (shown % 2 == 1) {
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0, 1);
            spacerParams.setMarginStart(dp(9));
            row.addView(new View(this), spacerParams);
        }
        if (shown == 0) {
            text(content, saved ? "Сохранённые объявления сейчас недоступны." : "Объявления не найдены.", 16, 0xff101820, false);
        }
    }

    private void showCard(LinearLayout row, JSONObject listing, boolean second, boolean saved) {
        LinearLayout card = column();
        card.setBackground(surface(13, 0xffffffff));
        card.setClipToOutline(true);
        card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x161457ff), null, surface(13, 0xffffffff)));
        card.setFocusable(true);
        card.setContentDescription("Открыть объявление: " + listing.optString("title"));
        card.setOnClickListener(view -> openListing(listing));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
        if (second) cardParams.setMarginStart(dp(9));
        row.addView(card, cardParams);

        // Square media area: height follows the measured width
        FrameLayout media = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
            }
        };
        media.setBackgroundColor(0xffe9eef5);
        card.addView(media, new LinearLayout.LayoutParams(-1, -2));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        media.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadCover(image, listing);

        String id = listing.optString("publicId");
        // Without a publicId there is nothing to store, so no heart is shown.
        if (!id.isEmpty()) {
            ImageButton heart = new ImageButton(this);
            heart.setElevation(dp(2));
            heart.setBackground(pressable(surface(24, 0xffffffff), 0x201457ff, 24));
            updateFavoriteButton(heart, id);
            FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
            favParams.setMargins(0, dp(4), dp(4), 0);
            media.addView(heart, favParams);
            heart.setOnClickListener(view -> {
                toggleFavorite(id);
                // In the saved view a full re-render drops the card that was just unfavorited;
                // elsewhere only the button changes.
                if (saved) render();
                else updateFavoriteButton(heart, id);
            });
        }

        LinearLayout content = column();
        content.setPadding(dp(9), dp(7), dp(9), dp(10));
        card.addView(content);
        cardLabel(content, price(listing), 17, 0xff101820, true, 1);
        TextView title = cardLabel(content, listing.optString("title"), 15, 0xff101820, false, 2);
        title.setMinLines(2);
        cardLabel(content, listing.optString("city"), 13, 0xff5d6874, false, 1);
    }

    private TextView cardLabel(LinearLayout parent, String value, int sp, int color, boolean bold, int maxLines) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(view);
        return view;
    }

    private void updateFavoriteButton(ImageButton button, String id) {
        boolean saved = favorites.contains(id);
        button.setImageResource(saved ? R.drawable.favorite_filled : R.drawable.nav_saved);
        button.setColorFilter(saved ? 0xffd51e2d : 0xff101820);
        button.setContentDescription(saved ? "Убрать из избранного" : "В избранное");
        button.setSelected(saved);
    }

    private void toggleFavorite(String id) {
        // remove returns false when the id was absent, which turns this into a toggle.
        if (!favorites.remove(id)) favorites.add(id);
        // A copy is stored so later changes to favorites do not touch the set handed to
        // SharedPreferences.
        getPreferences(MODE_PRIVATE).edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
    }

    private void clearCatalogBanner() {
        // Bumping the generation before anything else invalidates every posted or SDK callback
        // that captured the old value, even when no banner exists yet.
        catalogAdGeneration++;
        if (catalogBanner == null) return;
        catalogBanner.destroy();
        catalogBanner = null;
    }

    private void addCatalogBanner() {
        String unitId = getString(R.string.catalog_ad_unit);
        // With an empty or "demo-" unit id no slot is added at all.
        if (unitId.isEmpty() || unitId.startsWith("demo-")) return;
        LinearLayout adSlot = column();
        content.addView(adSlot);
        // Consent has three states: the key is missing (ask), false (offer settings only), or true
        // (load).
        if (!getPreferences(MODE_PRIVATE).contains(PREF_CATALOG_AD_CONSENT)) {
            text(adSlot, "Реклама в каталоге", 16, 0xff101820, true);
            text(adSlot, "Реклама Яндекса помогает поддерживать Впрокат. Разрешить обработку сведений об устройстве и показ рекламы? Выбор можно изменить в настройках рекламы.", 14, 0xff5d6874, false);
            action(adSlot, "Разрешить рекламу", () -> setAdvertisingAllowed(true));
            action(adSlot, "Не сейчас", () -> setAdvertisingAllowed(false));
            action(adSlot, "О рекламных технологиях", () -> openWebsite("/politika-cookie"));
            return;
        }
        if (!getPreferences(MODE_PRIVATE).getBoolean(PREF_CATALOG_AD_CONSENT, false)) {
            action(adSlot, "Настройки рекламы", this::showAdvertisingSettings);
            return;
        }
        int generation = catalogAdGeneration;
        // Posted so the slot has been laid out and has a width. A zero width would make the inline
        // banner size useless, so the load is skipped.
        adSlot.post(() -> {
            if (!catalogAdAllowed(adSlot, generation) || adSlot.getWidth() == 0) return;
            loadCatalogBanner(adSlot, unitId, generation);
        });
    }

    void setAdvertisingAllowed(boolean allowed) {
        getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_CATALOG_AD_CONSENT, allowed).apply();
        // The old banner is cleared and the generation bumped before render, so loads started
        // under the previous choice are dropped.
        clearCatalogBanner();
        // Only a refusal is sent to the SDK here; consent true is set right before each load.
        if (!allowed) YandexAds.setUserConsent(false);
        render();
    }

    private void showAdvertisingSettings() {
        new AlertDialog.Builder(this).setTitle("Реклама в каталоге")
            .setMessage("После разрешения Яндекс получает сведения об устройстве и рекламных показах. Данные профиля и документов в параметры баннера не передаются. Можно пользоваться приложением без рекламы.")
            .setPositiveButton("Разрешить", (dialog, which) -> setAdvertisingAllowed(true))
            .setNegativeButton("Отключить", (dialog, which) -> setAdvertisingAllowed(false))
            .setNeutralButton("Политика cookie", (dialog, which) -> openWebsite("/politika-cookie"))
            .show();
    }

    /**
     * Shared gate for delayed ad work: the activity is alive, the slot is still on screen, no
     * clear or re-render happened since the load was scheduled (generation unchanged), and consent
     * is stored as true.
     */
    boolean catalogAdAllowed(View adSlot, int generation) {
        return !isDestroyed() && adSlot.isAttachedToWindow() && generation == catalogAdGeneration
            && getPreferences(MODE_PRIVATE).getBoolean(PREF_CATALOG_AD_CONSENT, false);
    }

    void loadCatalogBanner(LinearLayout adSlot, String unitId, int generation) {
        YandexAds.setUserConsent(true);
        YandexAds.setLocationTracking(false);
        YandexAds.initialize(getApplicationContext(), () -> {
            if (!catalogAdAllowed(adSlot, generation)) return;
            // Pixels to dp for the inline size. Example: 720 px at density 2.0 gives 360 dp.
            int widthDp = (int) (adSlot.getWidth() / getResources().getDisplayMetrics().density);
            BannerAdView banner = new BannerAdView(this);
            catalogBanner = banner;
            text(adSlot, "Реклама", 12, 0xff5d6874, false);
            adSlot.addView(banner);
            // The slot stays hidden until an ad actually loads, so failed or empty requests leave
            // no gap with a lone "Реклама" label.
            adSlot.setVisibility(View.GONE);
            banner.setBannerAdEventListener(new BannerAdEventListener() {
                @Override public void onAdLoaded() {
                    // The identity check ignores events from a banner that has since been replaced
                    // or destroyed.
                    if (catalogBanner == banner && catalogAdAllowed(adSlot, generation)) adSlot.setVisibility(View.VISIBLE);
                }
                @Override public void onAdFailedToLoad(AdRequestError error) {
                    if (catalogBanner == banner) adSlot.setVisibility(View.GONE);
                }
                @Override public void onAdClicked() {}
                @Override public void onImpression(ImpressionData data) {}
            });
            banner.setAdSize(BannerAdSize.inline(this, widthDp, 180));
            banner.loadAd(new AdRequest.Builder(unitId).build());
        });
    }
}
