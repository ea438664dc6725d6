package ru.velvatra.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private String accountId;
    private String session;
    private LinearLayout content;
    private Set<String> favorites;
    private String searchDraft = "";
    private String searchCity = "";
    private String category = "";
    private String minPrice = "";
    private String maxPrice = "";
    private JSONArray recommendations = new JSONArray();
    private String viewedSlug = "";
    private ScrollView scroller;
    private JSONObject selected;
    private List<String> publicPhotoPaths = new ArrayList<>();
    private LinearLayout publicGallery;
    private int publicPhotoIndex;
    private int publicGalleryHeight;
    private int publicPhotoRequest;
    private boolean listingForm;
    private boolean loading = true;
    private int priceSort;
    private int tab;
    private boolean rentalsOpen;
    private boolean rentalNotificationsOpen;
    private String chatKey;
    private String chatTitle;
    private int chatVersion;
    private boolean orderChat;
    private JSONArray chatMessages = new JSONArray();
    private String chatDraft = "";
    private String chatError;
    private boolean chatBusy;
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
    /**
     * No sizeOf override, so the cache holds at most 16 bitmaps whatever their byte size.
     */
    private final LruCache<String, Bitmap> covers = new LruCache<>(16);

    private void showListing() {
        action(content, tab == 1 ? "← В избранное" : "← К поиску", () -> {
            selected = null;
            render();
        });
        LinearLayout gallery = column();
        gallery.setBackground(surface(18, 0xffffffff));
        gallery.setClipToOutline(true);
        LinearLayout.LayoutParams galleryParams = new LinearLayout.LayoutParams(-1, -2);
        galleryParams.topMargin = dp(8);
        galleryParams.bottomMargin = dp(12);
        content.addView(gallery, galleryParams);

        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int availableWidth = screenWidth - 24;
        publicGallery = column();
        // Height is 3:4 of the usable width in dp, capped at 290 and at least 1. A 360 dp screen
        // gives 336 → 252. A 412 dp screen gives 388 → 291, capped to 290.
        publicGalleryHeight = Math.max(1, Math.min(290, Math.round(availableWidth * 3f / 4f)));
        gallery.addView(publicGallery, new LinearLayout.LayoutParams(-1, -2));
        renderPublicGallery();

        LinearLayout actions = column();
        actions.setPadding(dp(14), dp(10), dp(14), dp(12));
        gallery.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        text(actions, selected.optString("title"), 26, 0xff101820, true);
        text(actions, price(selected), 22, 0xff1457ff, true);
        String city = selected.optString("city", "");
        if (!city.trim().isEmpty()) text(actions, city, 15, 0xff5d6874, false);
        String slug = selected.optString("slug");
        if (!slug.isEmpty()) {
            // Minimum days are at least 1. Renting is offered only when the minimum is 30 days or
            // less.
            int minimumDays = Math.max(1, selected.optInt("minRentalDays", 1));
            if (minimumDays <= 30) action(actions, "Арендовать", true, () -> new RentalDatesDialog(slug, minimumDays).show());
            action(actions, "Написать владельцу", () -> {
                // Without a session, switch to tab 3 and leave the listing instead of opening a
                // chat.
                if (session == null) {
                    tab = 3; selected = null; render(); return;
                }
                openChat(selected.optString("slug"), selected.optString("title"), false);
            });
        }
        String publicId = selected.optString("publicId");
        if (!publicId.isEmpty()) action(actions, favorites.contains(publicId) ? "Убрать из избранного" : "В избранное", () -> { toggleFavorite(publicId); render(); });
        String description = selected.optString("description", "");
        if (!description.trim().isEmpty()) text(actions, description, 16, 0xff101820, false);
        if (viewedSlug.equals(selected.optString("slug"))) showRecommendations("Похожее оборудование");
    }

    private void renderPublicGallery() {
        if (publicGallery == null) return;
        publicGallery.removeAllViews();
        FrameLayout surface = new FrameLayout(this);
        surface.setBackgroundColor(0xffe9eef5);
        publicGallery.addView(surface, new LinearLayout.LayoutParams(-1, dp(publicGalleryHeight)));
        if (publicPhotoPaths.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Фото недоступны");
            empty.setTextColor(0xff5d6874);
            surface.addView(empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            return;
        }
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The index must be inside the list. It is reset to 0 whenever the list is replaced and
        // only changed within bounds.
        String imagePath = publicPhotoPaths.get(publicPhotoIndex);
        image.setContentDescription("Открыть фото " + (publicPhotoIndex + 1) + " из " + publicPhotoPaths.size());
        image.setFocusable(true);
        surface.addView(image, new FrameLayout.LayoutParams(-1, -1));
        drawPublicPhoto(image, imagePath, 2);
        image.setOnClickListener((view) -> {
            Bitmap preview = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            // Capture the listing and list identities now so the callback above can tell if either
            // was replaced while the viewer was open.
            JSONObject photoListing = selected;
            List<String> photoPaths = publicPhotoPaths;
            PhotoGalleryViewer viewer = new PhotoGalleryViewer(this, photoPaths, photoNetwork, (path) -> readPublicPhoto(path, 1), (index) -> {
                // Skip the update if the activity is gone, another listing was opened, the photo
                // list was replaced, or the index did not change. Each case would otherwise
                // re-render a gallery that no longer matches the viewer.
                if (isDestroyed() || selected != photoListing || publicPhotoPaths != photoPaths || publicPhotoIndex == index) return;
                publicPhotoIndex = index;
                renderPublicGallery();
            });
            viewer.show(publicPhotoIndex, preview);
        });
        // The empty case returned above, so the swipe and arrow controls appear only with two or
        // more photos.
        if (publicPhotoPaths.size() != 1) {
            GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) { return true; }
                @Override
                public boolean onSingleTapUp(MotionEvent event) { return image.performClick(); }
                @Override
                public boolean onFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY) {
                    // The platform may pass a null start event, and then no direction can be
                    // measured.
                    if (first == null) return false;
                    float dx = last.getX() - first.getX();
                    float dy = last.getY() - first.getY();
                    // A fling counts only when it moves at least 48 dp horizontally and more
                    // horizontally than vertically.
                    if (Math.abs(dx) < dp(48) || Math.abs(dx) <= Math.abs(dy)) return false;
                    // Swiping left moves to the next photo.
                    changePublicPhoto(dx < 0 ? 1 : -1);
                    return true;
                }
            });
            image.setOnTouchListener((view, event) -> detector.onTouchEvent(event));
            LinearLayout arrows = new LinearLayout(this);
            arrows.setGravity(Gravity.CENTER_VERTICAL);
            arrows.setPadding(dp(8), 0, dp(8), 0);
            publicGallery.addView(arrows, new LinearLayout.LayoutParams(-1, -2));
            addGalleryArrow(arrows, "‹", "Предыдущее фото", -1, publicPhotoIndex > 0);
            TextView counter = new TextView(this);
            counter.setText((publicPhotoIndex + 1) + " / " + publicPhotoPaths.size());
            counter.setTextColor(0xff5d6874);
            counter.setGravity(Gravity.CENTER);
            arrows.addView(counter, new LinearLayout.LayoutParams(0, dp(48), 1));
            addGalleryArrow(arrows, "›", "Следующее фото", 1, publicPhotoIndex + 1 < publicPhotoPaths.size());
        }
    }

    private void addGalleryArrow(LinearLayout controls, String label, String description, int direction, boolean enabled) {
        Button arrow = new Button(this, null, android.R.attr.borderlessButtonStyle);
        arrow.setText(label);
        arrow.setTextSize(28);
        arrow.setTextColor(enabled ? 0xff0934a6 : 0xff9aa5b0);
        arrow.setPadding(0, 0, 0, 0);
        arrow.setContentDescription(description);
        arrow.setEnabled(enabled);
        arrow.setOnClickListener((view) -> changePublicPhoto(direction));
        controls.addView(arrow, new LinearLayout.LayoutParams(dp(52), dp(48)));
    }

    private void changePublicPhoto(int direction) {
        int next = publicPhotoIndex + direction;
        // Steps past either end are ignored.
        if (next < 0 || next >= publicPhotoPaths.size()) return;
        publicPhotoIndex = next;
        renderPublicGallery();
    }

    private void loadCover(ImageView cover, JSONObject listing) {
        String coverUrl = listing.optString("coverUrl", "");
        if (!isPublicPhotoPath(coverUrl)) return;
        // Listing photos can be resized by the server; other media is downsampled locally.
        boolean resizable = coverUrl.startsWith("/api/listing-photos/");
        drawPublicPhoto(cover,
                resizable ? Uri.parse(coverUrl).buildUpon().appendQueryParameter("w", "480").build().toString() : coverUrl,
                resizable ? 1 : 2);
    }

    private boolean isPublicPhotoPath(String path) {
        return path.startsWith("/api/listing-photos/") || path.startsWith("/media/");
    }

    private void drawPublicPhoto(ImageView view, String path, int sampleSize) {
        // The cache key is the full path, so the ?w=480 cover and the full image are stored
        // separately. The sample size is not part of the key, so the first decode of a path is
        // reused whatever sample size is asked later.
        Bitmap cached = covers.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        photoNetwork.execute(() -> {
            Bitmap bitmap = readPublicPhoto(path, sampleSize);
            // Failed reads are not cached, so the next draw tries again.
            if (bitmap == null) return;
            covers.put(path, bitmap);
            runOnUiThread(() -> {
                // A re-render can detach this view before the download ends. Only a still-attached
                // view gets the bitmap.
                if (!isDestroyed() && view.isAttachedToWindow()) view.setImageBitmap(bitmap);
            });
        });
    }

    private Bitmap readPublicPhoto(String path, int sampleSize) {
        HttpURLConnection connection = null;
        try {
            connection = mobileConnection(path);
            // Any non-200 status, I/O or runtime error yields null. The connection is always
            // disconnected.
            if (connection.getResponseCode() != 200) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, a quarter of the pixels. 1 decodes full
            // size.
            options.inSampleSize = sampleSize;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | RuntimeException error) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void openListing(JSONObject listing) {
        selected = listing;
        // A new list rather than clear(), so identity checks against a captured list see the
        // change.
        publicPhotoPaths = new ArrayList<>();
        publicPhotoIndex = 0;
        // Every open bumps the request counter. Photo answers from an earlier open are dropped
        // even when the same listing object is opened again.
        int request = ++publicPhotoRequest;
        String coverUrl = listing.optString("coverUrl", "");
        // The cover alone serves as the first photo until the full list arrives.
        if (isPublicPhotoPath(coverUrl)) publicPhotoPaths.add(coverUrl);
        String slug = listing.optString("slug");
        // The slug is saved as the most recent listing even when it is empty.
        getPreferences(0).edit().putString("recent:https://velvatra.ru", slug).apply();
        if (!slug.isEmpty()) loadPublicPhotoPaths(listing, slug, request);
        loadRecommendations(slug);
        render();
    }

    private void loadPublicPhotoPaths(JSONObject listing, String slug, int request) {
        photoNetwork.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = mobileConnection("/api/obyavleniya/" + Uri.encode(slug) + "/photos");
                if (connection.getResponseCode() != 200) return;
                List<String> paths = new ArrayList<>();
                // A response without a "photos" array throws JSONException, which is ignored, so
                // the cover-only gallery stays.
                JSONArray photos = readJsonResponse(connection).getJSONArray("photos");
                for (int index = 0; index < photos.length(); index++) {
                    JSONObject photo = photos.optJSONObject(index);
                    String path = photo == null ? "" : photo.optString("src");
                    // Only allowed prefixes are kept, duplicates are dropped, and entries without
                    // a src are skipped.
                    if (isPublicPhotoPath(path) && !paths.contains(path)) paths.add(path);
                }
                runOnUiThread(() -> {
                    // Ignore answers for a listing that is no longer open.
                    if (isDestroyed() || selected != listing || publicPhotoRequest != request) return;
                    publicPhotoPaths = paths;
                    // The fetched list replaces the cover-only one and restarts at the first
                    // photo. An empty answer makes the gallery show "Фото недоступны" even if a
                    // cover was shown.
                    publicPhotoIndex = 0;
                    renderPublicGallery();
                });
            } catch (IOException | JSONException ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void showRecommendations(String heading) {
        if (recommendations.length() == 0) return;
        text(content, heading, 17, 0xff101820, true);
        // setAccessibilityHeading needs API 28. The heading is the last child, just added by
        // text().
        if (Build.VERSION.SDK_INT >= 28) content.getChildAt(content.getChildCount() - 1).setAccessibilityHeading(true);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = dp(3); scrollParams.bottomMargin = dp(10);
        content.addView(scroll, scrollParams);
        LinearLayout strip = new LinearLayout(this);
        scroll.addView(strip, new FrameLayout.LayoutParams(-2, -2));
        for (int index = 0; index < recommendations.length(); index++) {
            JSONObject item = recommendations.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(7), dp(7), dp(9), dp(7));
            card.setBackground(pressable(surface(12, 0xffffffff), 0x201457ff, 12));
            card.setFocusable(true);
            card.setContentDescription("Открыть объявление: " + item.optString("title") + ", " + price(item));
            card.setOnClickListener((view) -> openListing(item));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(224), -2);
            // The margin goes only between cards, not before the first.
            if (strip.getChildCount() > 0) cardParams.setMarginStart(dp(8));
            strip.addView(card, cardParams);
            ImageView cover = new ImageView(this);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(surface(8, 0xffe9eef5));
            cover.setClipToOutline(true);
            cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(cover, new LinearLayout.LayoutParams(dp(62), dp(58)));
            loadCover(cover, item);
            LinearLayout labels = column();
            LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelsParams.setMarginStart(dp(9));
            card.addView(labels, labelsParams);
            cardLabel(labels, item.optString("title"), 13, 0xff101820, false, 2).setMinLines(2);
            cardLabel(labels, price(item), 13, 0xff101820, true, 1);
        }
    }

    private void loadRecommendations(String slug) {
        // Set before the fetch so late answers for an earlier slug fail the check below.
        viewedSlug = slug;
        recommendations = new JSONArray();
        if (slug.isEmpty()) return;
        network.execute(() -> {
            try {
                HttpURLConnection connection = mobileConnection("/api/obyavleniya/recommendations?slug=" + Uri.encode(slug));
                JSONArray result;
                try {
                    result = readCatalog(connection);
                } finally { connection.disconnect(); }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !slug.equals(viewedSlug)) {
                        return;
                    }
                    recommendations = result;
                    // Re-render only where recommendations are shown: an open listing, or the
                    // first tab with no query, filters or sort once loading is done.
                    boolean searchOpen = tab == 0 && !loading && searchDraft.isEmpty() && category.isEmpty() && searchCity.isEmpty()
                            && minPrice.isEmpty() && maxPrice.isEmpty() && priceSort == 0;
                    if (chatKey == null && !listingForm && (selected != null || searchOpen)) render();
                });
            } catch (Exception ignored) { }
        });
    }

    private void openChat(String slug, String title, boolean show) { openChat(slug, title, show, false); }

    private void openChat(String slug, String title, boolean show, boolean order) {
        if (slug.isEmpty()) return;
        chatVersion++;
        chatKey = slug; chatTitle = title; orderChat = order; chatDraft = ""; chatError = null; chatBusy = false;
        chatMessages = new JSONArray();
        // With show, the chat is loaded through updateChat with no message text. Otherwise it is
        // only rendered.
        if (show) updateChat(null); else render();
    }

    private void showChat() {
        // Notifications take precedence over rentals, then listing versus message list.
        String back = rentalNotificationsOpen ? "← К уведомлениям" : rentalsOpen ? "← К арендам" : (selected == null ? "← К сообщениям" : "← К объявлению");
        action(content, back, this::closeChat);
        text(content, chatTitle, 24, 0xff101820, true);
        if (orderChat) text(content, "Заказ № " + chatKey, 14, 0xff5d6874, false);
        for (int index = 0; index < chatMessages.length(); index++) {
            JSONObject message = chatMessages.optJSONObject(index);
            if (message == null) continue;
            // With a null accountId no message counts as the user's own.
            boolean mine = message.optString("sender_id").equals(accountId);
            LinearLayout bubble = column();
            bubble.setBackground(surface(14, mine ? 0xffe8efff : 0xffffffff));
            bubble.setPadding(dp(12), dp(4), dp(12), dp(4));
            LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(-2, -2);
            style.gravity = mine ? Gravity.END : Gravity.START;
            style.setMarginStart(mine ? dp(44) : 0); style.setMarginEnd(mine ? 0 : dp(44));
            style.topMargin = dp(6); content.addView(bubble, style);
            text(bubble, mine ? "Вы" : "Собеседник", 13, mine ? 0xff0934a6 : 0xff5d6874, true);
            text(bubble, message.optString("body"), 16, 0xff101820, false);
        }
        if (chatError != null) text(content, chatError, 15, 0xff101820, false);
        // While busy the input is hidden. The draft survives in chatDraft.
        if (chatBusy) {
            text(content, "Обновляем переписку…", 15, 0xff101820, false);
            return;
        }
        EditText input = new EditText(this);
        input.setHint("Сообщение");
        input.setText(chatDraft); input.setTextColor(0xff101820); input.setHintTextColor(0xff5d6874);
        input.setTextSize(16);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setMinHeight(dp(48));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(fieldBackground());
        // Messages are capped at 2000 characters.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(12); content.addView(input, inputParams);
        action(content, "Отправить", true, () -> {
            // The raw draft is kept so a rebuild restores it. Only the trimmed text is sent.
            chatDraft = input.getText().toString();
            if (!chatDraft.trim().isEmpty()) updateChat(chatDraft.trim());
        });
        // Manual refresh is offered only for order chats and keys starting with "D-". The draft is
        // saved first because updating rebuilds the screen.
        if (orderChat || chatKey.startsWith("D-")) action(content, "Обновить", () -> { chatDraft = input.getText().toString(); updateChat(null); });
        if (chatMessages.length() > 0) {
            ScrollView chatScroller = scroller;
            LinearLayout chatContent = content;
            // Posted so the scroll runs after layout. It is skipped if the screen was rebuilt with
            // a new scroller or the chat was closed. scrollTo past the end stops at the bottom.
            scroller.post(() -> {
                if (chatScroller == scroller && chatKey != null) chatScroller.scrollTo(0, chatContent.getHeight());
            });
        }
    }

}
