// Part of the terminal launcher (and of the tests): reads what the app shows and acts on it as a
// person would, by the texts on screen. Not part of the app.
package ru.velvatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Screen {
    /** One numbered entry of the screen: a view, or one row of a list. */
    public record Item(View view, AdapterView<?> list, int position, String line) {}

    private static Toast lastToast;

    private Screen() {}

    /** Runs the main looper until the app's background requests have all answered. */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = workersIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(quiet == 0 ? 5 : 15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean workersIdle() {
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (!thread.getName().startsWith("pool-")) continue;
            Thread.State state = thread.getState();
            if (state == Thread.State.NEW || state == Thread.State.TERMINATED) continue;
            boolean waitingForTask = false;
            for (StackTraceElement frame : entry.getValue())
                if (frame.getMethodName().equals("getTask")) waitingForTask = true;
            if (!waitingForTask || state == Thread.State.RUNNABLE || queued(thread)) return false;
        }
        return true;
    }

    /**
     * Whether the pool of a worker waiting for a task has tasks queued, which it has not woken up
     * to take yet (the JVM's java.lang and java.util.concurrent must be open to this code).
     */
    private static boolean queued(Thread worker) {
        try {
            Field target = Thread.class.getDeclaredField("target");
            target.setAccessible(true);
            Object task = target.get(worker);
            Field pool = task.getClass().getDeclaredField("this$0");
            pool.setAccessible(true);
            return !((ThreadPoolExecutor) pool.get(task)).getQueue().isEmpty();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The dialog on top, if one is showing: while it shows, it is the screen. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    public static View root(Activity activity) {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static List<Item> items(Activity activity) {
        List<Item> items = new ArrayList<>();
        collect(root(activity), items);
        return items;
    }

    private static void collect(View view, List<Item> out) {
        collect(view, out, false, "");
    }

    /**
     * inClickable: inside a clickable group, whose texts are shown as its buttons; groupLabel: the
     * description of such a group, which stands for the texts it holds.
     */
    private static void collect(View view, List<Item> out, boolean inClickable, String groupLabel) {
        if (!view.isShown()) return;
        CharSequence description = view.getContentDescription();
        if (view instanceof EditText field) {
            String error = field.getError() == null ? "" : " (ошибка: " + field.getError() + ")";
            out.add(new Item(view, null, -1, "поле «" + name(view, field.getHint(), out) + "»: " + field.getText() + error));
        } else if (view instanceof CompoundButton box) {
            out.add(new Item(view, null, -1, (box.isChecked() ? "[x] " : "[ ] ") + box.getText()));
        } else if (view instanceof Button || view instanceof TextView text && text.hasOnClickListeners()) {
            String label = ((TextView) view).getText().toString();
            out.add(new Item(view, null, -1, "[" + (label.isEmpty() ? nonNull(description) : label) + "]" + (view.isEnabled() ? "" : " (недоступно)")));
        } else if (view instanceof TextView text) {
            if (text.getText().length() > 0 && !groupLabel.contains(text.getText()))
                out.add(new Item(view, null, -1, inClickable ? "[" + text.getText() + "]" : text.getText().toString()));
        } else if (view instanceof Spinner spinner) {
            Object choice = spinner.getSelectedItem();
            out.add(new Item(view, null, -1, "выбор «" + name(view, description == null ? spinner.getPrompt() : description, out) + "»: " + (choice == null ? "" : choice)));
        } else if (view instanceof AdapterView<?> list && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.add(new Item(view, list, i, "• " + list.getAdapter().getItem(i)));
        } else if (view instanceof ImageButton || view instanceof ImageView && view.hasOnClickListeners()) {
            out.add(new Item(view, null, -1, "[" + nonNull(description) + "]" + (view.isEnabled() ? "" : " (недоступно)")));
        } else if (view instanceof ImageView) {
            if (description != null && description.length() > 0 && !groupLabel.contains(description)) out.add(new Item(view, null, -1, "картинка: " + description));
        } else if (view instanceof ViewGroup group) {
            boolean clickable = view.hasOnClickListeners(), described = description != null && description.length() > 0;
            if (clickable && described) out.add(new Item(view, null, -1, "[" + description + "]"));
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out, inClickable || clickable, clickable && described ? description.toString() : groupLabel);
        }
    }

    /** A field's name: its hint or description, or else the text of the label shown for it. */
    private static String name(View field, CharSequence own, List<Item> shown) {
        if (own != null && own.length() > 0) return own.toString();
        for (Item item : shown)
            if (field.getId() != View.NO_ID && item.view().getLabelFor() == field.getId() && item.view() instanceof TextView label)
                return label.getText().toString();
        return "";
    }

    private static String nonNull(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    public static String show(Activity activity) {
        StringBuilder text = new StringBuilder();
        List<Item> items = items(activity);
        for (int i = 0; i < items.size(); i++) text.append(i + 1).append(". ").append(items.get(i).line()).append('\n');
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            text.append("(сообщение: ").append(ShadowToast.getTextOfLatestToast()).append(")\n");
        }
        return text.toString();
    }

    /** The entry whose text is TEXT, or else the first that starts with or contains it. */
    public static Item find(Activity activity, String text) {
        List<Item> items = items(activity);
        for (Item item : items) if (label(item).equals(text)) return item;
        for (Item item : items) if (label(item).startsWith(text)) return item;
        for (Item item : items) if (label(item).contains(text)) return item;
        throw new IllegalArgumentException("нет на экране: " + text);
    }

    public static Item find(Activity activity, int number) {
        List<Item> items = items(activity);
        if (number < 1 || number > items.size()) throw new IllegalArgumentException("нет пункта #" + number);
        return items.get(number - 1);
    }

    private static String label(Item item) {
        String line = item.line();
        if (item.view() instanceof CompoundButton box) return box.getText().toString();
        if (line.startsWith("[") && line.contains("]")) return line.substring(1, line.lastIndexOf(']'));
        if (line.startsWith("• ")) return line.substring(2);
        return line;
    }

    public static void tap(Activity activity, String text) {
        tap(find(activity, text));
    }

    public static void tap(Item item) {
        if (item.list() != null) {
            AdapterView<?> list = item.list();
            list.performItemClick(list.getChildAt(item.position() - list.getFirstVisiblePosition()), item.position(), list.getAdapter().getItemId(item.position()));
            return;
        }
        View view = item.view();
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View parent) view = parent;
        if (!view.isEnabled()) throw new IllegalStateException("недоступно: " + item.line());
        view.performClick();
    }

    public static void type(Item item, String text) {
        EditText field = (EditText) item.view();
        field.requestFocus();
        field.setText(text);
    }

    public static void select(Item item, String choice) {
        Spinner spinner = (Spinner) item.view();
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(choice)) {
                spinner.setSelection(i);
                return;
            }
        throw new IllegalArgumentException("нет варианта: " + choice);
    }

    public static void back(Activity activity) {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
    }

    /** Writes what is shown as a PNG: the activity, and a dialog over it. */
    public static void shot(Activity activity, String file) throws Exception {
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        base.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            if (top.getWidth() == 0) {
                top.measure(View.MeasureSpec.makeMeasureSpec(base.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(base.getHeight(), View.MeasureSpec.AT_MOST));
                top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            }
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((base.getWidth() - top.getWidth()) / 2f, (base.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
