package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One thread, so listing submit and pause requests run one at a time in the order they were
     * queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Photo preparation runs up to three batches in parallel, separate from listing requests.
     */
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
    /**
     * Insertion order of the Uri keys is kept, and a re-added Uri replaces its entry.
     */
    private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos = new LinkedHashMap<>();
    private final Map<String, String> listingValues = new LinkedHashMap<>();
    private List<Uri> pendingListingPhotoUris = new ArrayList<>();
    private JSONArray retainedPhotos = new JSONArray();
    private LinearLayout content;
    private HorizontalScrollView categoryRail;
    private View resultsHeading;
    private LinearLayout listingPhotoControls;
    private String session;
    private int tab;
    private int railPosition;
    private int priceSort;
    private String search = "", searchDraft = "", searchCity = "", category = "", minPrice = "", maxPrice = "";
    private boolean jumpToResults;
    private String editingListing;
    private String listingRequestKey;
    private String listingCoverKey;
    private String listingError;
    private String listingPhotoError;
    private int listingVersion;
    private int listingPhotoRequest;
    private boolean listingBusy;
    private boolean listingForm;
    private boolean listingPhotoPreparing;
    private boolean rentalsOpen;
    private boolean rentalNotificationsOpen;
    private Consumer<Uri> workflowDocument;

    private boolean revealListingPhoto;

    void chooseDocumentDestination(String fileName, String type, Consumer<Uri> handler) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
            .putExtra(Intent.EXTRA_TITLE, fileName);
        // The handler is stored before launching so the result for request code 44 can find it. It
        // is cleared when no app can create the document.
        workflowDocument = handler;
        try {
            startActivityForResult(intent, 44);
        } catch (ActivityNotFoundException error) {
            workflowDocument = null;
            Toast.makeText(this, "Не удалось открыть сохранение файла.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseListingPhotoPermission(Uri uri) {
        // A SecurityException means no persisted grant is held for this Uri, and there is nothing
        // to release.
        if (uri == null) return;
        try {
            getContentResolver().releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
    }

    /**
     * Only the newest call's results are applied: each call bumps listingPhotoRequest, and the UI
     * callback drops any result whose request number is no longer current. The byte budget counts
     * only photos already accepted when the call starts.
     */
    private void prepareListingPhotos(List<Uri> uris, String initialError) {
        final int request = ++listingPhotoRequest;
        final List<Uri> pending = new ArrayList<>(uris);
        int usedBytes = 0;
        for (ListingUpload.Photo photo : listingPhotos.values())
            usedBytes += photo.data().length;
        // All listing photos together may take at most 30 MB.
        final int availableBytes = 31457280 - usedBytes;
        listingPhotoPreparing = true;
        pendingListingPhotoUris = pending;
        listingPhotoError = null;
        if (listingPhotoControls != null) showListingPhotoControls();
        photoNetwork.execute(() -> {
            // Only the first error is kept, and initialError takes precedence over any error
            // raised while preparing.
            String failed = initialError;
            int remainingBytes = availableBytes;
            LinkedHashMap<Uri, ListingUpload.Photo> prepared =
                    new LinkedHashMap<>();
            for (Uri uri : pending) {
                try {
                    ListingUpload.Photo photo =
                            ListingUpload.preparePhoto(this, uri);
                    // An oversized photo is skipped without stopping the loop, so smaller photos
                    // after it can still fit the remaining budget.
                    if (photo.data().length > remainingBytes)
                        throw new IOException("Общий размер фото — до 30 МБ.");
                    prepared.put(uri, photo);
                    remainingBytes -= photo.data().length;
                } catch (IOException replaceable) {
                    if (failed == null) failed = replaceable.getMessage();
                } catch (RuntimeException unreadable) {
                    if (failed == null)
                        failed = "Одно из фото недоступно. Выберите другое.";
                }
            }
            final String finalFailed = failed;
            runOnUiThread(() -> {
                // The activity may have finished while photos were prepared in the background.
                if (isFinishing() || isDestroyed() || request != listingPhotoRequest)
                    return;
                listingPhotoPreparing = false;
                pendingListingPhotoUris = new ArrayList<>();
                revealListingPhoto = true;
                listingPhotoError = finalFailed;
                listingPhotos.putAll(prepared);
                // Photos that failed give back their persisted read grant. If one of them was the
                // cover, the cover is cleared so it cannot point at a missing photo.
                for (Uri uri : pending) {
                    if (prepared.containsKey(uri)) continue;
                    releaseListingPhotoPermission(uri);
                    if (uri.toString().equals(listingCoverKey))
                        listingCoverKey = null;
                }
                // The controls are not redrawn while a submission is in progress.
                if (listingPhotoControls != null && !listingBusy)
                    showListingPhotoControls();
            });
        });
    }

    private void submitListing() {
        if (listingBusy || session == null) return;
        final String authToken = session;
        // The token, photos and listing id are copied on the UI thread, so later form edits cannot
        // change a request already in flight.
        final List<ListingUpload.Photo> images = new ArrayList<>(listingPhotos.values());
        final String listingPublicId = editingListing;
        // The key is created only when absent, so a retry after a failed submit sends the same
        // requestKey.
        if (listingRequestKey == null) listingRequestKey = UUID.randomUUID().toString();
        var request = new LinkedHashMap<>(listingValues);
        request.put("action", "submit");
        request.put("requestKey", listingRequestKey);
        request.put("confirmed", "true");
        // If the form left minimum days unset, 1 is sent.
        request.putIfAbsent("minDays", "1");
        var order = new JSONArray();
        for (ListingPhotoRef photo : orderedListingPhotos()) order.put(photo.orderEntry());
        request.put("photoOrder", order.toString());
        // Only edits of an existing listing carry the version and the retained photos.
        if (listingPublicId != null) {
            request.put("version", String.valueOf(listingVersion));
            request.put("retainedPhotos", retainedPhotos.toString());
        }
        // listingBusy is set before rendering, so repeated taps return early at the guard above.
        listingBusy = true; listingError = null; render();
        network.execute(() -> {
            // This stays the message when a non-IO exception is swallowed below, so every failure
            // still reports an error.
            String failed = "Не удалось подтвердить отправку объявления.";
            try {
                var connection = mobileConnection("/api/obyavleniya" + (listingPublicId == null
                        ? "" : "/" + Uri.encode(listingPublicId)));
                try {
                    ListingUpload.submit(connection, authToken, request, images,
                            listingPublicId != null);
                    failed = null;
                } finally { connection.disconnect(); }
            } catch (IOException error) {
                // An IOException with no message falls back to a generic text.
                failed = error.getMessage() == null
                        ? "Не удалось отправить объявление." : error.getMessage();
            } catch (Exception ignored) {}
            final String error = failed;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                listingBusy = false; listingError = error;
                if (error == null) {
                    listingForm = false; resetListingForm();
                    Toast.makeText(this, "Объявление отправлено на проверку.",
                            Toast.LENGTH_LONG).show();
                    // When a workspace return is resumed, the account tab is not reloaded.
                    if (resumeWorkspaceReturn()) return;
                    loadAccountTab();
                } else render();
            });
        });
    }

    /**
     * The state must not be null, because a switch on a null String throws NullPointerException.
     * Unknown states get the fallback label.
     */
    private String listingStatus(String state) {
        return switch (state) {
            case "published" -> "Опубликовано";
            case "moderation" -> "На проверке";
            case "rejected" -> "Нужны исправления";
            case "paused" -> "Приостановлено";
            case "archived" -> "В архиве";
            case "draft" -> "Черновик";
            default -> "Статус уточняется";
        };
    }

    /**
     * Listings in moderation or archived, and any unknown state, are not editable.
     */
    private boolean listingEditable(String state) {
        return "published".equals(state) || "rejected".equals(state)
                || "paused".equals(state) || "draft".equals(state);
    }

    private void confirmPauseListing(JSONObject listing) {
        if (listingBusy || session == null) return;
        final String authToken = session;
        new AlertDialog.Builder(this)
                .setTitle("Приостановить объявление?")
                .setMessage("Объявление исчезнет из поиска. Текущие заявки "
                        + "и аренды останутся в профиле.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Приостановить", (dialog, option) -> {
                    // The session is checked again on confirm and after the response, so a session
                    // change in between drops the action and its toast.
                    if (listingBusy || !authToken.equals(session)) return;
                    final String publicId =
                            listing.optString("publicId");
                    // Map.of rejects null values. optString returns "" instead of null, so a
                    // missing publicId or version cannot throw here.
                    final var action = Map.of("action", "pause",
                            "requestKey", UUID.randomUUID().toString(),
                            "version", listing.optString("version"));
                    listingBusy = true;
                    network.execute(() -> {
                        String failed = null;
                        try {
                            var connection = mobileConnection("/api/obyavleniya/"
                                    + Uri.encode(publicId));
                            try {
                                ListingUpload.submit(connection, authToken,
                                        action, List.of(), true);
                            } finally { connection.disconnect(); }
                        } catch (Exception error) {
                            failed = error instanceof IOException
                                    && error.getMessage() != null
                                    ? error.getMessage()
                                    : "Не удалось приостановить объявление.";
                        }
                        final String error = failed;
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            // Busy is cleared even when the session changed, otherwise later
                            // listing actions would stay blocked.
                            listingBusy = false;
                            if (!authToken.equals(session)) return;
                            Toast.makeText(this, error == null
                                    ? "Объявление приостановлено." : error,
                                    Toast.LENGTH_LONG).show();
                            // Reloads only while tab 3 is shown with no rentals, notifications or
                            // listing form on top of it.
                            if (tab == 3 && !rentalsOpen
                                    && !rentalNotificationsOpen
                                    && !listingForm) loadAccountTab();
                        });
                    });
                }).show();
    }

    private void showSearch() {
        content.setClipToPadding(false);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(12), dp(12), dp(12), dp(12));
        searchRow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFF0934A6, 0xFF1457FF, 0xFF4076FF }));
        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(-1, -2);
        // The row is pulled out by 12 dp on each side and 8 dp up. Turning off clipToPadding lets
        // it draw over the container's padding.
        searchRowParams.setMargins(-dp(12), -dp(8), -dp(12), 0);
        content.addView(searchRow, searchRowParams);

        LinearLayout searchBox = new LinearLayout(this);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setBackground(surface(11, 0xFFFFFFFF));
        searchRow.addView(searchBox, new LinearLayout.LayoutParams(0, dp(46), 1));

        ImageButton searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.nav_search);
        searchButton.setColorFilter(0xFF1457FF);
        searchButton.setContentDescription("Найти");
        searchButton.setBackground(pressable(surface(11, 0xFFFFFFFF), 0x201457FF, 11));
        searchBox.addView(searchButton, new LinearLayout.LayoutParams(dp(42), -1));

        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextSize(15);
        field.setTextColor(0xFF101820);
        field.setHintTextColor(0xFF5D6874);
        field.setPadding(0, 0, dp(8), 0);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setHint("Найти оборудование");
        // Views are rebuilt on every refresh, so the unsubmitted draft text is restored here.
        field.setText(searchDraft);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The draft follows every keystroke, but search changes only on submit.
                searchDraft = text.toString();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        searchBox.addView(field, new LinearLayout.LayoutParams(0, -1, 1));
        searchButton.setOnClickListener(view -> submitSearch(field));
        field.setOnEditorActionListener((view, action, event) -> {
            // Other IME actions are returned unhandled and get the default behaviour.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            submitSearch(field);
            return true;
        });

        Button filters = new Button(this, null, android.R.attr.borderlessButtonStyle);
        filters.setAllCaps(false);
        filters.setTextSize(13);
        filters.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        filters.setPadding(dp(10), 0, dp(10), 0);
        // Each non-empty filter and a non-zero sort counts once. For example, a category plus a
        // max price gives "Фильтры · 2".
        int activeFilters = (category.isEmpty() ? 0 : 1)
                + (searchCity.isEmpty() ? 0 : 1)
                + (minPrice.isEmpty() ? 0 : 1)
                + (maxPrice.isEmpty() ? 0 : 1)
                + (priceSort == 0 ? 0 : 1);
        filters.setText(activeFilters == 0 ? "Фильтры"
                : "Фильтры · " + activeFilters);
        filters.setTextColor(0xFF0934A6);
        filters.setBackground(pressable(surface(11, 0xFFFFFFFF), 0x201457FF, 11));
        LinearLayout.LayoutParams filterParams =
                new LinearLayout.LayoutParams(-2, dp(46));
        filterParams.setMarginStart(dp(7));
        searchRow.addView(filters, filterParams);
        filters.setOnClickListener(view -> showFilters());

        showCategoryTiles();
        // Recommendations show only when there is no query and no filter.
        if (search.isEmpty() && activeFilters == 0)
            showRecommendations("Похожие объявления");
        text(content, "Объявления", 22, 0xFF101820, true);
        // This keeps a reference to the heading view that text() has just appended.
        resultsHeading = content.getChildAt(content.getChildCount() - 1);
        showCatalog(false);
    }

    private void submitSearch(View field) {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(field.getWindowToken(), 0);

        search = searchDraft.trim(); jumpToResults = true;
        refresh();
    }

    /**
     * A reset clears the query, the draft, all filters, the sort and the rail position.
     */
    private void resetSearch() {
        search = ""; searchDraft = ""; category = "";
        searchCity = ""; minPrice = ""; maxPrice = "";
        priceSort = 0; railPosition = 0;
        jumpToResults = true;
        refresh();
    }

    private void showCategoryTiles() {
        HorizontalScrollView rail = new HorizontalScrollView(this);
        categoryRail = rail;
        rail.setHorizontalScrollBarEnabled(false);
        rail.setContentDescription("Категории");
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1, -2);
        railParams.topMargin = dp(14); railParams.bottomMargin = dp(10);
        content.addView(rail, railParams);

        LinearLayout row = new LinearLayout(this);
        rail.addView(row, new FrameLayout.LayoutParams(-2, -2));

        float screenWidth = getResources().getConfiguration().screenWidthDp;
        // Width is 34% of the screen, clamped to 112–163 dp. For example, 360 dp gives 122 dp, 300
        // dp gives 112 dp, and 600 dp gives 163 dp.
        int columnWidth = Math.max(112, Math.min(163, Math.round(screenWidth * 0.34f)));

        // Tiles are laid out in columns of two.
        for (int columnStart = 0; columnStart < CATEGORY_TILES.length; columnStart += 2) {
            LinearLayout column = column();
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                    dp(columnWidth), -2);
            if (columnStart > 0) columnParams.setMarginStart(dp(8));
            row.addView(column, columnParams);

            // Two tiles are read per column, so CATEGORY_TILES must have an even length or this
            // index runs past the end.
            for (int itemIndex = columnStart; itemIndex < columnStart + 2; itemIndex++) {
                Category item = CATEGORY_TILES[itemIndex];
                boolean active = category.equals(item.slug());
                // The tile with an empty slug resets every filter. It is active while no category
                // is chosen.
                boolean allTile = item.slug().isEmpty();
                FrameLayout tile = new FrameLayout(this);
                // The active "all" tile gets a solid blue fill, while other active tiles keep
                // their colours with a blue stroke.
                GradientDrawable surface = active && allTile
                        ? surface(13, 0xFF0934A6, 0xFF1457FF)
                        : surface(13, item.top(), item.bottom());
                if (active && !allTile)
                    surface.setStroke(dp(2), 0xFF1457FF);
                tile.setBackground(pressable(surface, 0x241457FF, 13));
                tile.setSelected(active); tile.setFocusable(true);

                if (item.art() != 0) {
                    ImageView art = new ImageView(this);
                    art.setImageResource(item.art());
                    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
                            dp(92), dp(79), Gravity.END | Gravity.BOTTOM);
                    artParams.setMarginEnd(dp(5)); artParams.bottomMargin = dp(4);
                    tile.addView(art, artParams);
                }

                TextView label = new TextView(this);
                label.setText(item.label()); label.setTextSize(14);
                label.setTextColor(active && allTile ? 0xFFFFFFFF
                        : active ? 0xFF0934A6 : 0xFF101820);
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                        -1, -2, Gravity.TOP);
                labelParams.setMargins(dp(9), dp(7), dp(9), 0);
                tile.addView(label, labelParams);

                tile.setOnClickListener(view -> {
                    if (allTile) {
                        resetSearch();
                        return;
                    }
                    // The scroll offset is saved so the rebuilt rail reopens at the same place.
                    railPosition = rail.getScrollX();
                    category = item.slug();
                    // Choosing a category also commits the typed draft as the search.
                    search = searchDraft.trim();
                    jumpToResults = true;
                    refresh();
                });

                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        -1, dp(126));
                if (itemIndex > columnStart) tileParams.topMargin = dp(8);
                column.addView(tile, tileParams);
            }
        }

        // The scroll is posted because the rail has no width until layout.
        if (railPosition > 0) rail.post(() -> rail.scrollTo(railPosition, 0));
        rail.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Rails replaced by a rebuild may still report scrolls. Only the current rail updates
            // the position.
            if (categoryRail == rail) railPosition = x;
        });
    }

    private Spinner filterChoice(LinearLayout parent, String label,
            List<String> choices, int selected) {
        Spinner control = new Spinner(this);
        // setLabelFor needs a view id, so one is generated for each spinner.
        control.setId(View.generateViewId());
        control.setMinimumHeight(dp(44));
        control.setPrompt(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        control.setAdapter(adapter); control.setSelection(selected);
        text(parent, label, 14, 0xFF5D6874, true);
        parent.getChildAt(parent.getChildCount() - 1).setLabelFor(control.getId());
        parent.addView(control);
        return control;
    }
}
