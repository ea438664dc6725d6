/*
 * Builds a full-screen native page from a top bar (back button, title and a notice bell), a
 * divider, a scrolling body column and a footer that starts hidden, then hands the root to
 * activity.mountPage. Callers fill body directly or through group() cards holding row() entries,
 * and can put one primary action in the footer. Back presses run the goBack runnable, which
 * backAction() can replace and busy() can block by disabling the back button. close() unmounts
 * only once, and isOpen() turns false after close, after the activity is destroyed, or once root
 * loses its parent.
 */
package ru.velvatra.mobile;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativePage {
	private final MainActivity activity;
	final LinearLayout root;
	private final TextView title;
	final ScrollView scroll;
	final LinearLayout body;
	final LinearLayout footer;
	private final Button back;
	/**
	 * May be replaced at any time through backAction(); when null, back() does nothing.
	 */
	private Runnable goBack;
	/**
	 * Set only by close() and never reset, so a closed page stays closed.
	 */
	private boolean closed;

	NativePage(MainActivity activity, String titleText, Runnable goBack) {
		this.activity = activity;
		this.goBack = goBack;
		root = activity.column();
		root.setBackgroundColor(0xFFF4F7F8);
		// Pads the root so content clears system bars and cutouts. On API 30 and later the bottom
		// padding takes the larger of bar and keyboard height, so a 48 px bar with an 800 px
		// keyboard open pads 800. Insets are returned unconsumed in both branches.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT >= 30) {
				Insets bars = insets.getInsets(
						WindowInsets.Type.systemBars()
								| WindowInsets.Type.displayCutout());
				Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
				view.setPadding(bars.left, bars.top, bars.right,
						Math.max(bars.bottom, keyboard.bottom));
				return insets;
			}
			view.setPadding(insets.getSystemWindowInsetLeft(),
					insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(),
					insets.getSystemWindowInsetBottom());
			return insets;
		});

		LinearLayout bar = new LinearLayout(activity);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.WHITE);
		bar.setPadding(activity.dp(8), activity.dp(4), activity.dp(16),
				activity.dp(4));
		back = new Button(activity);
		back.setText("‹");
		back.setTextSize(32);
		back.setTextColor(0xFF101820);
		back.setBackgroundColor(Color.TRANSPARENT);
		back.setContentDescription("Назад");
		back.setOnClickListener(view -> back());
		bar.addView(back, new LinearLayout.LayoutParams(activity.dp(48),
				activity.dp(52)));
		title = new TextView(activity);
		title.setTextSize(19);
		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		title.setTextColor(0xFF101820);
		title.setText(titleText);
		bar.addView(title, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Every page gets the notice bell except the one whose title is exactly that text, which
		// is matched by string comparison.
		if (!titleText.equals("Уведомления")) {
			activity.addNoticeBell(bar);
		}
		root.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		View divider = new View(activity);
		divider.setBackgroundColor(0xFFDCE4EC);
		root.addView(divider, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1)));

		scroll = new ScrollView(activity);
		// Makes the body stretch to at least the visible height even when its content is short.
		scroll.setFillViewport(true);
		body = activity.column();
		body.setPadding(activity.dp(20), activity.dp(16), activity.dp(20),
				activity.dp(28));
		scroll.addView(body, new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// A height of zero with weight 1 lets the scroll area take all the space between the bar
		// and the footer.
		root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		footer = activity.column();
		footer.setPadding(activity.dp(20), activity.dp(8), activity.dp(20),
				activity.dp(12));
		footer.setBackgroundColor(Color.WHITE);
		footer.setElevation(activity.dp(4));
		footer.setVisibility(View.GONE);
		root.addView(footer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Mounting comes last, so the activity receives a page whose views are all built.
		activity.mountPage(this);
	}

	/**
	 * A null heading skips the label; the returned white rounded card is already added to body,
	 * and callers fill it with row().
	 */
	LinearLayout group(String heading) {
		if (heading != null) {
			TextView label = new TextView(activity);
			label.setText(heading);
			label.setTextSize(14);
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			label.setTextColor(0xFF5D6874);
			label.setPadding(0, activity.dp(20), 0, activity.dp(8));
			body.addView(label);
		}
		LinearLayout layout = activity.column();
		GradientDrawable card = new GradientDrawable();
		card.setColor(Color.WHITE);
		card.setCornerRadius(activity.dp(16));
		layout.setBackground(card);
		layout.setPadding(activity.dp(14), activity.dp(4), activity.dp(14),
				activity.dp(4));
		body.addView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	/**
	 * detail must be non-null because isBlank is called on it, and a blank detail shows only the
	 * name. The whole row is focusable and runs action when clicked.
	 */
	void row(LinearLayout parent, String name, String detail, Runnable action) {
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, activity.dp(12), 0, activity.dp(12));
		row.setMinimumHeight(activity.dp(64));
		row.setFocusable(true);
		row.setOnClickListener(view -> action.run());
		row.setBackground(new RippleDrawable(
				ColorStateList.valueOf(0x161457FF),
				null, null));
		LinearLayout texts = activity.column();
		TextView primary = new TextView(activity);
		primary.setText(name);
		primary.setTextSize(16);
		primary.setTextColor(0xFF101820);
		texts.addView(primary);
		if (!detail.isBlank()) {
			TextView secondary = new TextView(activity);
			secondary.setText(detail);
			secondary.setTextSize(12);
			secondary.setTextColor(0xFF5D6874);
			secondary.setPadding(0, activity.dp(4), 0, 0);
			texts.addView(secondary);
		}
		row.addView(texts, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ImageView chevron = new ImageView(activity);
		chevron.setImageResource(R.drawable.chevron_right);
		chevron.setColorFilter(0xFF5D6874);
		row.addView(chevron, new LinearLayout.LayoutParams(
				activity.dp(20), activity.dp(20)));
		parent.addView(row, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	void clearFooter() {
		footer.removeAllViews();
		footer.setVisibility(View.GONE);
	}

	/**
	 * Clearing first keeps at most one action in the footer; the returned button lets the caller
	 * change it later.
	 */
	Button primaryAction(String label, Runnable action) {
		clearFooter();
		footer.setVisibility(View.VISIBLE);
		return activity.action(footer, label, true, action);
	}

	boolean isOpen() {
		return !closed && !activity.isDestroyed() && root.getParent() != null;
	}

	/**
	 * Scrolls back to the top, since a new title usually comes with new body content.
	 */
	void title(String value) {
		title.setText(value);
		scroll.scrollTo(0, 0);
	}

	void backAction(Runnable action) {
		goBack = action;
	}

	/**
	 * Blocking works through the back button's enabled state, which back() checks.
	 */
	void busy(boolean value) {
		back.setEnabled(!value);
	}

	/**
	 * The enabled check sits here rather than only on the button, so calls from elsewhere also
	 * respect busy().
	 */
	void back() {
		if (back.isEnabled() && goBack != null) {
			goBack.run();
		}
	}

	/**
	 * Repeated calls are ignored, so unmountPage runs at most once per page.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		activity.unmountPage(this);
	}
}
