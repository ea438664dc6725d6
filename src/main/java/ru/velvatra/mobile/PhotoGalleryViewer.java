/*
 * Shows a list of photo paths in a full-screen dialog, one at a time, with a counter, previous and
 * next buttons, a zoom button, pinch zoom, double-tap zoom, panning and swipe paging. The
 * constructor builds the view tree, and show opens the dialog at a start index, optionally with a
 * bitmap the caller already has. Each showPhoto call loads the full bitmap on the given executor
 * and applies it on the UI thread only if it is still the latest request. ZoomImage keeps the zoom
 * and offset in one matrix, and limitOffset keeps the image inside the view or centres it. When
 * the dialog closes, the last shown index goes to the stateChanged callback.
 */
package ru.velvatra.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.IntConsumer;

/** Полноэкранный просмотр фотографий с масштабированием и листанием. */
final class PhotoGalleryViewer {
    /**
     * Used for the root background and for the status and navigation bar colours, so the bars
     * blend with the viewer.
     */
    private static final int BACKGROUND = 0xff101820;

    private final Activity activity;
    private final Dialog dialog;
    private final ZoomImage image;
    private final TextView counter;
    private final TextView status;
    private final Button previous;
    private final Button next;
    private final Button magnify;
    /**
     * A private copy of the caller's list, so later changes to that list cannot shift indices
     * while the viewer is open.
     */
    private final List<String> paths;
    private final Executor executor;
    private final Function<String, Bitmap> load;
    /**
     * Index of the photo shown now, and the value reported to stateChanged on dismiss.
     */
    private int index;
    /**
     * Grows by one on each showPhoto; a background load whose id no longer matches this was
     * overtaken by a later request and is dropped.
     */
    private int request;

    PhotoGalleryViewer(
            Activity activity,
            List<String> photoPaths,
            Executor executor,
            Function<String, Bitmap> load,
            IntConsumer stateChanged) {
        this.activity = activity;
        this.paths = new ArrayList<>(photoPaths);
        this.executor = executor;
        this.load = load;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BACKGROUND);
        // Pads the root by the system bar and cutout insets only on API 30 and later; older
        // versions get no padding here.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        counter = new TextView(activity);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(16);
        counter.setGravity(Gravity.CENTER_VERTICAL);
        counter.setPadding(dp(16), 0, 0, 0);
        header.addView(counter, new LinearLayout.LayoutParams(
                0, dp(52), 1));
        Button close = button(
                "×", "Закрыть просмотр", dialog::dismiss);
        close.setTextSize(28);
        header.addView(close, new LinearLayout.LayoutParams(
                dp(56), dp(52)));
        root.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout viewport = new FrameLayout(activity);
        image = new ZoomImage(activity);
        viewport.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        viewport.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 lets the viewport take all the height the header and controls
        // leave over.
        root.addView(viewport, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        previous = button(
                "‹", "Предыдущее фото", () -> move(-1));
        next = button(
                "›", "Следующее фото", () -> move(1));
        previous.setTextSize(28);
        next.setTextSize(28);
        magnify = button(
                "Увеличить", null, image::toggleZoom);
        // With zero or one photo the arrow buttons are never attached, but showPhoto still enables
        // them and sets their alpha.
        if (photoPaths.size() > 1) {
            controls.addView(previous, new LinearLayout.LayoutParams(dp(56), dp(54)));
        }
        controls.addView(magnify, new LinearLayout.LayoutParams(0, dp(54), 1));
        if (photoPaths.size() > 1) {
            controls.addView(next, new LinearLayout.LayoutParams(dp(56), dp(54)));
        }
        root.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        // Reports the index on every dismiss, whether from the close button or the system back
        // action.
        dialog.setOnDismissListener(unused -> stateChanged.accept(index));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setStatusBarColor(BACKGROUND);
            window.setNavigationBarColor(BACKGROUND);
        }
    }

    /**
     * Call after construction; the dialog must be showing before the bar flags are set and before
     * the load result is checked with isShowing. Clearing the light-bar flags gives light bar
     * icons on the dark background.
     */
    void show(int startIndex, Bitmap currentBitmap) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= 30
                    && window.getInsetsController() != null) {
                window.getInsetsController()
                        .setSystemBarsAppearance(0,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            } else {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                        & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        showPhoto(startIndex, currentBitmap);
    }

    /**
     * Ignores moves past either end. For example, at index 0 a move of -1 gives a target of -1 and
     * nothing happens.
     */
    private void move(int direction) {
        int target = index + direction;
        if (target < 0 || target >= paths.size()) {
            return;
        }
        showPhoto(target, null);
    }

    private void showPhoto(int targetIndex, Bitmap currentBitmap) {
        index = targetIndex;
        // Captured per call so the background callback can tell whether a newer photo was
        // requested meanwhile.
        final int requestId = ++request;
        counter.setText("Фото " + (index + 1) + " из " + paths.size());
        image.setContentDescription(
                "Увеличенное фото " + (index + 1) + " из " + paths.size());
        previous.setEnabled(index > 0);
        next.setEnabled(index < paths.size() - 1);
        // Disabled arrows fade to 35% opacity as a visual cue.
        previous.setAlpha(previous.isEnabled() ? 1f : 0.35f);
        next.setAlpha(next.isEnabled() ? 1f : 0.35f);
        // Resets zoom to 1; a null bitmap clears the previous photo, so nothing stale shows while
        // loading.
        image.setPhoto(currentBitmap, true);
        status.setText("Загружаем фото…");
        // The loading text is shown only when there is no preview bitmap to look at.
        status.setVisibility(currentBitmap == null ? View.VISIBLE : View.GONE);

        String path = paths.get(targetIndex);
        // load runs on the executor thread and may return null; only the UI update goes back to
        // the main thread.
        executor.execute(() -> {
            Bitmap loaded = load.apply(path);
            activity.runOnUiThread(() -> {
                // Результат устаревшего запроса или закрытого окна отбрасывается.
                if (!dialog.isShowing() || requestId != request
                        || activity.isDestroyed()) {
                    return;
                }
                // Keeps the current zoom so a sharper bitmap can replace the preview without
                // jumping.
                if (loaded != null) {
                    image.setPhoto(loaded, false);
                }
                // The error text appears only when there is neither a loaded bitmap nor a preview.
                // If loading fails but a preview exists, the preview stays and the status is
                // hidden.
                if (loaded == null && currentBitmap == null) {
                    status.setText("Не удалось открыть фото.");
                } else {
                    status.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Borderless white button with zero minimum width and padding, so the layout params alone
     * decide its size. The description is optional for buttons whose text already says what they
     * do.
     */
    private Button button(String text, String description, Runnable click) {
        Button button = new Button(activity, null,
                android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        if (description != null) {
            button.setContentDescription(description);
        }
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Converts density-independent pixels to pixels, rounding. For example, 48 at density 2.75
     * gives 132.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * zoom is relative to the fit-to-view scale, clamped to 1 to 5, and left/top are the image's
     * offset in view pixels. positionImage turns them into the matrix.
     */
    private final class ZoomImage extends ImageView {
        private final Matrix transform = new Matrix();
        private final ScaleGestureDetector scaling;
        private final GestureDetector gestures;
        private float zoom = 1f;
        private float left;
        private float top;
        private boolean multiTouch;

        ZoomImage(Activity activity) {
            super(activity);
            setScaleType(ScaleType.MATRIX);
            scaling = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            zoomAt(zoom * detector.getScaleFactor(),
                                    detector.getFocusX(), detector.getFocusY());
                            return true;
                        }
                    });
            // Quick scale is off so a double tap reaches onDoubleTap instead of starting a drag
            // zoom.
            scaling.setQuickScaleEnabled(false);
            gestures = new GestureDetector(activity,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent event) {
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent event) {
                            // Toggles between fit (1) and 2.5 around the tapped point.
                            zoomAt(zoom > 1f ? 1f : 2.5f, event.getX(), event.getY());
                            return true;
                        }

                        @Override
                        public boolean onScroll(
                                MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
                            // Panning happens only while zoomed in and not during a gesture that
                            // used two fingers.
                            if (multiTouch || zoom <= 1f) {
                                return false;
                            }
                            // The scroll distances are the old position minus the new one, so they
                            // are subtracted to make the image follow the finger.
                            left -= distanceX;
                            top -= distanceY;
                            positionImage();
                            return true;
                        }

                        @Override
                        public boolean onFling(
                                MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                            // Swipe paging works only at fit zoom with one finger; start can be
                            // null, so that case is skipped.
                            if (start == null || multiTouch || zoom > 1f) {
                                return false;
                            }
                            float horizontal = end.getX() - start.getX();
                            float vertical = end.getY() - start.getY();
                            // Needs at least 48dp of horizontal travel and more horizontal than
                            // vertical movement. A leftward swipe (negative) goes to the next
                            // photo.
                            if (Math.abs(horizontal) < dp(48)
                                    || Math.abs(horizontal) <= Math.abs(vertical)) {
                                return false;
                            }
                            move(horizontal < 0 ? 1 : -1);
                            return true;
                        }
                    });
        }

        /**
         * Without reset the zoom and offsets stay, and positionImage clamps them again for the new
         * bitmap's size.
         */
        void setPhoto(Bitmap bitmap, boolean reset) {
            setImageBitmap(bitmap);
            if (reset) {
                zoom = 1f;
            }
            positionImage();
            updateMagnifyButton();
        }

        void toggleZoom() {
            zoomAt(zoom > 1f ? 1f : 2.5f, getWidth() / 2f, getHeight() / 2f);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            positionImage();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // multiTouch is cleared only when a new gesture starts, so it stays set until the last
            // finger lifts.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                multiTouch = false;
            }
            if (event.getPointerCount() > 1) {
                multiTouch = true;
            }
            scaling.onTouchEvent(event);
            gestures.onTouchEvent(event);
            // Consumes every event so the detectors see the whole sequence.
            return true;
        }

        /**
         * Keeps the focus point fixed on screen. For example, from zoom 1 to 2.5 with left 0 and
         * focusX 100 the factor is 2.5, giving left = 100 − 100 × 2.5 = −150, which positionImage
         * then clamps.
         */
        private void zoomAt(float requested, float focusX, float focusY) {
            if (getDrawable() == null) {
                return;
            }
            // Limits zoom to 1–5, so pinching below fit or above five times fit stops there.
            float clamped = Math.max(1f, Math.min(5f, requested));
            float factor = clamped / zoom;
            left = focusX - (focusX - left) * factor;
            top = focusY - (focusY - top) * factor;
            zoom = clamped;
            positionImage();
            updateMagnifyButton();
        }

        private void positionImage() {
            Drawable drawable = getDrawable();
            // Without a drawable or before layout there is nothing to position; onSizeChanged
            // calls this again once the view has a size.
            if (drawable == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // Fit scale shows the whole bitmap. For example, a 4000×3000 bitmap in a 1080×1920
            // view gives min(0.27, 0.64) = 0.27, a 1080×810 image, and a top of (1920 − 810) / 2 =
            // 555.
            float fit = Math.min(getWidth() / width, getHeight() / height);
            float scaled = fit * zoom;
            left = limitOffset(left, getWidth(), width * scaled);
            top = limitOffset(top, getHeight(), height * scaled);
            transform.setScale(scaled, scaled);
            transform.postTranslate(left, top);
            setImageMatrix(transform);
        }

        private void updateMagnifyButton() {
            // Disabled while no bitmap is shown, since zoomAt does nothing without a drawable.
            magnify.setEnabled(getDrawable() != null);
            magnify.setText(zoom > 1f ? "Уменьшить" : "Увеличить");
        }
    }

    /**
     * Centres the image on an axis where it fits; otherwise it keeps the image edges outside the
     * view. For example, a 2700-pixel image in a 1080-pixel view allows offsets from −1620 to 0.
     */
    private static float limitOffset(float value, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        return Math.max(viewSize - imageSize, Math.min(0f, value));
    }
}
