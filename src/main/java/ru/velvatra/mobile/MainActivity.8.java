package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout content;
    private ScrollView scroller;
    private String session;
    private String editingListing;
    private boolean listingBusy;
    private boolean listingPhotoPreparing;
    private boolean revealListingPhoto;
    private String listingError;
    private String listingPhotoError;
    private String listingNote;
    private boolean listingRulesConfirmed;
    private LinearLayout listingPhotoControls;
    private JSONObject listingOptions;
    private JSONArray retainedPhotos = new JSONArray();
    private final Map<String, String> listingValues = new LinkedHashMap<>();
    private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos = new LinkedHashMap<>();
    private String listingCoverKey;
    private JSONObject workspaceReturn;
    /**
     * At most three photo loads run at once. Extra thumbnail and viewer loads wait in the queue.
     */
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);

    private void showListingForm() {
        text(content, editingListing == null ? "Сдать в прокат" : "Редактировать объявление", 28, 0xFF101820, true);
        // While a request is in flight, only the title and a wait message are shown. No fields are
        // built, so nothing can be edited or sent twice.
        if (listingBusy) {
            text(content, "Подождите…", 16, 0xFF101820, false);
            return;
        }
        action(content, workspaceReturn == null ? "← В профиль" : "← В ПВЗ", this::exitListingEditor);
        if (listingError != null) text(content, listingError, 15, 0xFF101820, false);
        if (listingNote != null && !listingNote.isEmpty()) {
            LinearLayout note = listingSection();
            note.setBackground(surface(16, 0xFFFFF4D6));
            text(note, "Замечание модератора", 15, 0xFF101820, true);
            text(note, listingNote, 15, 0xFF101820, false);
        }
        // Without loaded options the category and condition spinners can't be filled. Only a retry
        // is offered.
        if (listingOptions == null) { action(content, "Повторить", this::openListingForm); return; }

        LinearLayout basic = listingSection();
        listingPointChoice(basic);
        listingField(basic, "title", "Название", InputType.TYPE_CLASS_TEXT);
        listingField(basic, "description", "Описание от 20 символов", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text(basic, "Не указывайте в тексте телефоны, email, сторонние сайты и контакты мессенджеров. Для общения используйте переписку на Арендика.", 14, 0xFF5D6874, false);
        listingField(basic, "kit", "Что входит в комплект", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Spinner category = listingChoice(basic, "category", "Категория", "categories");
        Spinner condition = listingChoice(basic, "condition", "Состояние", "conditions");

        LinearLayout terms = listingSection();
        listingField(terms, "city", "Город", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "district", "Публичное место выдачи", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "privateAddress", "Точный адрес для оформления аренды", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "price", "Цена за сутки, ₽", InputType.TYPE_CLASS_NUMBER);
        listingField(terms, "minDays", "Минимальный срок, суток", InputType.TYPE_CLASS_NUMBER);

        listingPhotoControls = listingSection();
        showListingPhotoControls();

        LinearLayout confirmation = listingSection();
        if (editingListing != null) text(confirmation, "После отправки объявление снова пройдёт проверку.", 14, 0xFF5D6874, false);
        action(confirmation, "Правила размещения", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rentals.example/pravila-razmeshcheniya"))));
        CheckBox accepted = new CheckBox(this);
        accepted.setText("Согласен с правилами размещения");
        accepted.setTextColor(0xFF101820);
        accepted.setTextSize(15);
        accepted.setMinHeight(dp(48));
        accepted.setChecked(listingRulesConfirmed);
        accepted.setOnCheckedChangeListener((button, checked) -> listingRulesConfirmed = checked);
        confirmation.addView(accepted, new LinearLayout.LayoutParams(-1, -2));
        action(confirmation, "Отправить на проверку", true, () -> {
            // Checks run in this order: photo still preparing, then no photo at all (scrolls to
            // the photo block), then rules and spinners. Spinner values are copied into
            // listingValues only after every check passes.
            if (listingPhotoPreparing) {
                Toast.makeText(this, "Подождите, пока появится фото.", Toast.LENGTH_SHORT).show();
                return;
            } else if (listingPhotos.isEmpty() && retainedPhotos.length() == 0) {
                Toast.makeText(this, "Выберите фото объявления.", Toast.LENGTH_LONG).show();
                scroller.smoothScrollTo(0, listingPhotoControls.getTop());
                return;
            }
            if (!accepted.isChecked() || category.getSelectedItem() == null
                || condition.getSelectedItem() == null) {
                Toast.makeText(this, "Выберите категорию и подтвердите правила.", Toast.LENGTH_LONG).show();
                return;
            }
            listingValues.put("category", category.getSelectedItem().toString());
            listingValues.put("condition", condition.getSelectedItem().toString());
            submitListing();
        });
    }

    private void showListingPhotoControls() {
        LinearLayout box = listingPhotoControls;
        // The block is rebuilt from scratch on every photo change, add, remove or cover pick.
        box.removeAllViews();
        text(box, "Фото объявления", 18, 0xFF101820, true);
        text(box, "На фото тоже не должно быть телефонов, email, ссылок, контактов мессенджеров и QR-кодов для связи вне площадки. Выберите фото без этих данных или закройте их перед загрузкой.", 14, 0xFF5D6874, false);
        if (listingPhotoPreparing) {
            text(box, "Готовим фото…", 14, 0xFF1457FF, true);
            return;
        } else {
            if (listingPhotoError != null) text(box, listingPhotoError, 14, 0xFF101820, false);
            int count = listingPhotoCount();
            if (count > 0) showListingPhotoGallery(box, count);
            // Pick buttons disappear once 12 photos are attached.
            if (count < 12) {
                action(box, count == 0 ? "Выбрать фото" : "Добавить ещё фото",
                    this::pickListingPhotoFromFiles);
                if (Build.VERSION.SDK_INT >= 33) {
                    action(box, "Выбрать из галереи", this::pickListingPhoto);
                }
            }
        }
        // This is a one-shot request. The flag is cleared before scrolling, so later redraws don't
        // jump again.
        if (revealListingPhoto) {
            revealListingPhoto = false;
            ScrollView target = scroller;
            // Posting waits for layout so getTop() is valid. The identity check skips the scroll
            // if the form was rebuilt and this box replaced.
            box.post(() -> {
                if (box == listingPhotoControls) target.smoothScrollTo(0, box.getTop());
            });
        }
    }

    /**
     * Saved photos plus newly picked local ones. The 12-photo limit in the photo controls applies
     * to this sum.
     */
    private int listingPhotoCount() { return retainedPhotos.length() + listingPhotos.size(); }

    /**
     * Saved photos come first, in server order, then local photos in the order they were picked.
     * The photo whose key matches listingCoverKey is then moved to the front. With no cover key,
     * or a key that is no longer present, the order stays as built.
     */
    private List<ListingPhotoRef> orderedListingPhotos() {
        List<ListingPhotoRef> photos = new ArrayList<>();
        for (int index = 0; index < retainedPhotos.length(); index++) {
            String key = retainedPhotos.optString(index);
            photos.add(new ListingPhotoRef(key, key, null));
        }
        int position = 0;
        for (Uri uri : listingPhotos.keySet()) {
            // A local photo's key is its URI string. Its position counts local photos only,
            // starting again at 0 after the saved ones.
            photos.add(new ListingPhotoRef(uri.toString(), Integer.valueOf(position), uri));
            position++;
        }
        // The loop starts at 1 because a cover already at index 0 needs no move.
        for (int index = 1; index < photos.size(); index++) {
            if (photos.get(index).key().equals(listingCoverKey)) { photos.add(0, photos.remove(index)); break; }
        }
        return photos;
    }

    private void removeListingPhoto(ListingPhotoRef photo) {
        // A photo with no local URI is a saved one, so it is removed from retainedPhotos by key.
        if (photo.localUri() == null) {
            for (int index = 0; index < retainedPhotos.length(); index++) {
                if (photo.key().equals(retainedPhotos.optString(index))) { retainedPhotos.remove(index); break; }
            }
        } else {
            listingPhotos.remove(photo.localUri());
            releaseListingPhotoPermission(photo.localUri());
        }
        // Removing the cover photo clears the choice, so the first remaining photo becomes the
        // cover.
        if (photo.key().equals(listingCoverKey)) listingCoverKey = null;
        listingPhotoError = null;
        showListingPhotoControls();
    }

    private void showListingPhotoGallery(LinearLayout box, int count) {
        text(box, "Прикреплено фото: " + count + " из 12", 14, 0xFF1457FF, true);
        LinearLayout gallery = box;
        // A single photo spans the full width. Two or more get 144dp tiles in a horizontal
        // scroller.
        if (count > 1) {
            android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(this);
            box.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
            gallery = new LinearLayout(this);
            android.widget.FrameLayout.LayoutParams galleryParams = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            scroller.addView(gallery, galleryParams);
        }
        List<ListingPhotoRef> photos = orderedListingPhotos();
        for (int index = 0; index < photos.size(); index++) {
            ListingPhotoRef photo = photos.get(index);
            LinearLayout tileBox = column();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                count > 1 ? dp(144) : -1, -2);
            if (index > 0) params.setMarginStart(dp(8));
            gallery.addView(tileBox, params);
            String description = "Фото " + (index + 1);
            Uri localUri = photo.localUri();
            // For a saved photo localUri is null, and the lookup returns null. So only local picks
            // reuse their in-memory preview.
            ListingUpload.Photo cachedPhoto = listingPhotos.get(localUri);
            String retainedKey = localUri == null ? photo.key() : null;
            ImageView preview = addListingPhotoTile(tileBox, description,
                () -> showListingPhotoViewer(cachedPhoto, retainedKey), () -> removeListingPhoto(photo));
            if (cachedPhoto != null) {
                preview.setImageBitmap(cachedPhoto.preview());
            } else {
                // The session is captured now, so a background load uses the token that was
                // current when the tile was built.
                String token = session;
                photoNetwork.execute(() -> {
                    Bitmap thumbnail = loadSavedListingPhoto(retainedKey, token, 2);
                    runOnUiThread(() -> {
                        // The tile may have been discarded by a redraw, or the activity closed,
                        // before the load finished. A failed load leaves the tile empty.
                        if (!isDestroyed() && preview.isAttachedToWindow() && thumbnail != null) {
                            preview.setImageBitmap(thumbnail);
                        }
                    });
                });
            }
            // The first tile is always the cover, because orderedListingPhotos puts it first.
            if (index == 0) text(tileBox, "Обложка", 14, 0xFF0934A6, true);
            else action(tileBox, "На обложку", () -> {
                listingCoverKey = photo.key();
                showListingPhotoControls();
            }).setContentDescription("Сделать обложкой: " + description);
        }
    }

    private ImageView addListingPhotoTile(LinearLayout tileBox, String description, Runnable open, Runnable remove) {
        FrameLayout tile = new FrameLayout(this);
        tile.setBackground(surface(12, 0xFFE9EEF5));
        tile.setClipToOutline(true);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(-1, dp(144));
        tileParams.bottomMargin = dp(8);
        tileBox.addView(tile, tileParams);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Открыть: " + description);
        image.setFocusable(true);
        image.setOnClickListener(v -> open.run());
        tile.addView(image, new FrameLayout.LayoutParams(-1, -1));

        // The minimum sizes and padding are zeroed so the button is exactly 48dp square in the
        // top-end corner.
        Button remove_button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        remove_button.setText("×");
        remove_button.setTextSize(23);
        remove_button.setTextColor(0xFF101820);
        remove_button.setMinWidth(0);
        remove_button.setMinimumWidth(0);
        remove_button.setMinHeight(0);
        remove_button.setMinimumHeight(0);
        remove_button.setPadding(0, 0, 0, 0);
        remove_button.setGravity(Gravity.CENTER);
        remove_button.setContentDescription("Удалить: " + description);
        remove_button.setBackground(pressable(surface(24, 0xFFFFFFFF), 0x241457FF, 24));
        remove_button.setOnClickListener(v -> remove.run());
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(48), dp(48),
            Gravity.TOP | Gravity.END);
        removeParams.topMargin = dp(6);
        removeParams.setMarginEnd(dp(6));
        tile.addView(remove_button, removeParams);
        // The image is returned empty. The caller fills it now or after a background load.
        return image;
    }

    private void showListingPhotoViewer(ListingUpload.Photo local, String retainedKey) {
        String token = session;
        showPhotoViewer(local == null ? null : local.preview(), () -> local == null
            ? loadSavedListingPhoto(retainedKey, token, 1)
            : BitmapFactory.decodeByteArray(local.data(), 0, local.data().length));
    }

    private void showPhotoViewer(Bitmap thumbnail, Supplier<Bitmap> download) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFFF4F7F8);
        frame.setMinimumHeight(dp(220));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Увеличенное фото объявления");
        // The image area is 60% of the screen height, and never less than 180dp.
        int height = Math.round(getResources().getConfiguration().screenHeightDp * 0.6f);
        frame.addView(image, new FrameLayout.LayoutParams(-1, dp(Math.max(180, height))));
        TextView status = new TextView(this);
        status.setText("Загружаем фото…");
        status.setTextColor(0xFF5D6874);
        frame.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Фото объявления").setView(frame).setPositiveButton("Закрыть", null).show();
        // The thumbnail shows at once, and the full image replaces it when the download finishes.
        if (thumbnail != null) image.setImageBitmap(thumbnail);
        photoNetwork.execute(() -> {
            Bitmap full = download.get();
            runOnUiThread(() -> {
                // If the dialog was closed before the download finished, the result is dropped.
                if (isDestroyed() || !dialog.isShowing()) return;
                // An error shows only when there is nothing to display. If the full image fails
                // but a thumbnail exists, the thumbnail stays and the status is hidden.
                if (full == null && thumbnail == null) status.setText("Не удалось открыть фото.");
                else {
                    if (full != null) image.setImageBitmap(full);
                    status.setVisibility(android.view.View.GONE);
                }
            });
        });
    }

}
