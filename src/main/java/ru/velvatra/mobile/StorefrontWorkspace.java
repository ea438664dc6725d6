/*
 * Drives the point-management workspace inside one native page: choosing a pickup point, a network
 * summary, one point's overview, storefront settings, inventory moves, branded QR codes, creating
 * a branch, and statistics. Each screen method starts with reset, which clears the panel and bumps
 * a generation counter, then calls request, which runs the account API on the network executor and
 * hands the JSON back on the UI thread. A response is used only if the page is still visible and
 * its generation still matches. Screens install a dirty check and a screenState supplier, so
 * savedState can capture the current screen and show(params) can rebuild it later. Shared fields
 * such as pointId and period carry the selection between screens.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class StorefrontWorkspace {
  private final MainActivity activity;
  /**
   * Passed unchanged to every accountRequest call made by request.
   */
  private final String cookie;
  private final Executor network;
  /**
   * Extra condition checked by visible(); when it reports false, late network results are dropped
   * and savedState returns null.
   */
  private final BooleanSupplier current;
  private NativePage page;
  private LinearLayout panel;
  /**
   * Target for the page's back action, set by reset; null means back closes the page instead of
   * returning to a parent screen.
   */
  private Runnable parentScreen;
  /**
   * True only while a non-GET request is in flight. It blocks new requests and back, close and
   * navigate until the response arrives on a screen that is still current.
   */
  private boolean busy;
  /**
   * Incremented by reset and before every page close. request captures it, so a response that
   * arrives after the screen was rebuilt no longer matches and is ignored.
   */
  private int generation;
  private ProgressBar progress;
  private TextView error;
  private Button retry;
  /**
   * Reports unsaved edits; discard asks for confirmation only when this returns true. reset
   * restores the always-false default.
   */
  private BooleanSupplier dirty = () -> false;
  /**
   * One of "7", "30" or "90"; show falls back to "30" for anything else, and both the network
   * summary and statistics read it.
   */
  private String period = "30";
  /**
   * Either empty, meaning no point is selected, or a 36-character string of hex digits and
   * hyphens, as enforced in show and choosePoint.
   */
  private String pointId = "";
  /**
   * Last store list from /api/storefronts. loadOverview scans it to find the director flag for the
   * selected point.
   */
  private JSONArray points = new JSONArray();
  /**
   * Request key for branch creation. It is kept in screen state, so a restored create screen sends
   * the same key again instead of a new random one.
   */
  private String branchKey = "";
  /**
   * Builds the screen-specific part of savedState; each screen replaces it, and reset sets it back
   * to an empty object.
   */
  private Supplier<JSONObject> screenState = () -> new JSONObject();

  StorefrontWorkspace(
      MainActivity activity, String cookie, Executor network, BooleanSupplier current) {
    this.activity = activity;
    this.cookie = cookie;
    this.network = network;
    this.current = current;
  }

  /**
   * Opens with no parameters, so the previous pointId and period stay in effect and dispatch goes
   * to the overview or the point list.
   */
  void show() {
    show(null);
  }

  /**
   * Wraps the id as restore parameters without a screen name, so a valid id leads to the overview
   * and an invalid one to the point list.
   */
  void showPoint(String storefrontId) {
    JSONObject params = new JSONObject();
    try {
      params.put("pointId", storefrontId);
    } catch (Exception ignored) {
    }
    show(params);
  }

  /**
   * Rebuilds the page and dispatches on params.screen. A screen that needs a point is used only
   * when pointId passed validation; otherwise the blank-id fallback at the end opens the point
   * list.
   */
  void show(JSONObject params) {
    page = new NativePage(activity, "Мои ПВЗ", this::back);
    panel = page.body;
    if (params != null) {
      pointId = params.optString("pointId");
      String requestedPeriod = params.optString("period");
      // Example: a saved period of "14" is not in the allowed list, so period becomes "30".
      period = List.of("7", "30", "90").contains(requestedPeriod) ? requestedPeriod : "30";
    }
    // Any id not made of exactly 36 hex digits or hyphens is cleared. This also covers a missing
    // key, since optString then returns an empty string.
    if (!pointId.matches("[0-9a-fA-F-]{36}")) {
      pointId = "";
    }
    // The network summary is reached even without a point, because it clears pointId itself.
    if (params != null && "network".equals(params.optString("screen"))) {
      networkOverview();
      return;
    }
    if (params != null && !pointId.isBlank() && "statistics".equals(params.optString("screen"))) {
      String requestedPeriod = params.optString("period");
      period = List.of("7", "30", "90").contains(requestedPeriod) ? requestedPeriod : "30";
      statistics();
      return;
    }
    // An edit draft is restored only after reloading the storefront. If the original, the draft or
    // the fresh storefront is missing, or the slug differs, the draft is dropped and the overview
    // opens instead.
    if (params != null && !pointId.isBlank() && "edit".equals(params.optString("screen"))) {
      reset("Восстанавливаем витрину…", null);
      request(
          pointPath(),
          "GET",
          null,
          fresh -> {
            JSONObject original = params.optJSONObject("original");
            JSONObject draft = params.optJSONObject("draft");
            JSONObject storefront = fresh.optJSONObject("storefront");
            if (original == null
                || draft == null
                || storefront == null
                || !original.optString("slug").equals(storefront.optString("slug"))) {
              overview();
              return;
            }
            // The saved original, not the fresh storefront, stays the baseline for the dirty check
            // and the version sent on save, so the draft keeps its earlier starting point.
            edit(original, draft);
            // A version mismatch does not block editing; it only adds a note under the form
            // telling the user to reload before saving.
            if (original.optInt("version") != storefront.optInt("version")) {
              note(
                  "Витрина изменилась на сайте. Ваш черновик сохранён. Загрузите актуальную"
                      + " версию перед сохранением.");
            }
          });
      return;
    }
    if (params != null && !pointId.isBlank() && "inventory".equals(params.optString("screen"))) {
      inventory();
      return;
    }
    if (params != null && !pointId.isBlank() && "qr".equals(params.optString("screen"))) {
      // The placement defaults to "sign" when it is absent; qr validates it again.
      qr(params.optString("placement", "sign"));
      return;
    }
    if (params != null && !pointId.isBlank() && "create".equals(params.optString("screen"))) {
      createBranch(params);
      return;
    }
    // Reached for a plain show() with no point selected, and for screens whose names need a point
    // when pointId was invalid.
    if (pointId.isBlank()) {
      choosePoint();
      return;
    }
    overview();
  }

  /**
   * Returns null when the page is not showing. Otherwise it adds the current pointId and period to
   * the screen's own keys, giving the object that show(params) understands.
   */
  JSONObject savedState() {
    if (!visible()) {
      return null;
    }
    JSONObject state = screenState.get();
    try {
      state.put("pointId", pointId).put("period", period);
    } catch (Exception ignored) {
    }
    return state;
  }

  /**
   * pointId is appended without encoding; callers only reach here after it passed the 36-character
   * hex/hyphen check or was cleared.
   */
  private String pointPath() {
    return "/api/storefront?point=" + pointId;
  }

  /**
   * Clears the selection before loading, so a saved state taken here holds an empty pointId and
   * restores back to this list.
   */
  private void choosePoint() {
    reset("Мои ПВЗ", null);
    pointId = "";
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "points");
          } catch (Exception ignored) {
          }
          return state;
        };
    // These buttons are added before the request, so they stay usable while the list loads and
    // after a failed load.
    activity.action(panel, "Общая сводка ПВЗ", this::networkOverview);
    activity.action(panel, "Обновить список", this::choosePoint);
    request(
        "/api/storefronts",
        "GET",
        null,
        response -> {
          // May be null when the key is missing; the check below treats null and empty alike.
          // overview later replaces the value, with an empty array in place of null.
          points = response.optJSONArray("stores");
          if (points == null || points.length() == 0) {
            text("Нет доступных ПВЗ. Обратитесь к директору или в поддержку.");
            return;
          }
          text("Выберите пункт. Настройки, оборудование и статистика относятся к выбранному ПВЗ.");
          for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            if (point == null) {
              continue;
            }
            String id = point.optString("id");
            // Entries whose id fails the format check get no button, so pointId can only ever be
            // set to a well-formed value here.
            if (!id.matches("[0-9a-fA-F-]{36}")) {
              continue;
            }
            activity.action(
                panel,
                point.optString("title"),
                () -> {
                  // Each button captures its own id, so tapping it selects that point and opens
                  // its overview.
                  pointId = id;
                  overview();
                });
            note(
                point.optString("city")
                    + (point.optBoolean("director") ? " · Директор" : " · Управление ПВЗ"));
          }
        });
  }

  /**
   * Shows the totals across all points assigned to the account for the chosen period, with
   * per-point buttons into each point's overview and statistics.
   */
  private void networkOverview() {
    reset("Мои ПВЗ · общая сводка", null);
    pointId = "";
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "network");
          } catch (Exception ignored) {
          }
          return state;
        };
    LinearLayout segment = new LinearLayout(activity);
    panel.addView(segment);
    // Every period button rebuilds the whole screen with the new value. The button matching the
    // current period is marked selected.
    for (String value : List.of("7", "30", "90")) {
      Button button =
          activity.action(
              segment,
              value + " дней",
              () -> {
                period = value;
                networkOverview();
              });
      // Zero width with weight 1 gives the three buttons equal shares of the row.
      button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      button.setSelected(period.equals(value));
    }
    activity.action(panel, "Выбрать ПВЗ из списка", this::choosePoint);
    activity.action(panel, "Обновить сводку", this::networkOverview);
    request(
        "/api/storefront/network?period=" + period,
        "GET",
        null,
        response -> {
          JSONObject totals = response.optJSONObject("totals");
          JSONObject range = response.optJSONObject("range");
          JSONArray networkPoints = response.optJSONArray("points");
          // All three sections are required; if any one is missing, only a hint to refresh is
          // shown.
          if (totals == null || range == null || networkPoints == null) {
            text("Сводка временно недоступна. Нажмите «Обновить сводку».");
            return;
          }
          text(
              "Точек: "
                  + number(networkPoints.length())
                  + " · Опубликованы: "
                  + number(response.optInt("publishedPoints"))
                  + " · Компаний: "
                  + number(response.optInt("companies")));
          heading("На сейчас");
          text("Опубликованных объявлений: " + number(totals.optInt("published")));
          text("Всего вещей: " + number(totals.optInt("items")));
          text("Незавершённые аренды: " + number(totals.optInt("openOrders")));
          heading("За выбранный период");
          // date turns each year-month-day string into day.month.year; other values pass through
          // unchanged.
          note(date(range.optString("from")) + " — " + date(range.optString("last")) + " · Москва");
          // Each pair is a JSON key in totals and its label; a missing key shows as 0 through
          // optInt.
          for (String[] metric :
              new String[][] {
                {"requests", "Заявки"},
                {"completed", "Завершено"},
                {"views", "Просмотры"},
                {"visitors", "Браузеры"}
              }) {
            text(metric[1] + ": " + number(totals.optInt(metric[0])));
          }
          note(
              "Браузеры сети считаются без повторного сложения по точкам. Один человек на разных"
                  + " устройствах может учитываться несколько раз.");
          heading("Ваши точки");
          for (int i = 0; i < networkPoints.length(); i++) {
            JSONObject point = networkPoints.optJSONObject(i);
            if (point == null) {
              continue;
            }
            String id = point.optString("id");
            if (!id.matches("[0-9a-fA-F-]{36}")) {
              continue;
            }
            String title = point.optString("title");
            heading(title);
            note(
                point.optString("company")
                    + " · "
                    + (point.optBoolean("director") ? "Директор" : "Управляющий"));
            // A block by the administrator takes precedence over status. After that, "published"
            // and "draft" get their own labels, and any other status, including a missing one, is
            // shown as suspended.
            String status =
                point.optBoolean("blocked")
                    ? "Скрыт администратором"
                    : "published".equals(point.optString("status"))
                        ? "Опубликован"
                        : "draft".equals(point.optString("status"))
                            ? "Черновик"
                            : "Приостановлен";
            note(point.optString("city") + " · " + status);
            text(
                "Опубликовано: "
                    + number(point.optInt("published"))
                    + " · Незавершённые: "
                    + number(point.optInt("openOrders")));
            text(
                "Заявки: "
                    + number(point.optInt("requests"))
                    + " · Завершено: "
                    + number(point.optInt("completed")));
            note(
                "Просмотры: "
                    + number(point.optInt("views"))
                    + " · Браузеры: "
                    + number(point.optInt("visitors")));
            // Both buttons assign the captured id first, because overview and statistics both read
            // pointId.
            activity.action(
                panel,
                "Кабинет · " + title,
                () -> {
                  pointId = id;
                  overview();
                });
            activity.action(
                panel,
                "Статистика · " + title,
                () -> {
                  pointId = id;
                  statistics();
                });
          }
          note(
              "Просмотры относятся к текущему каталогу и перемещаются вместе с вещью. Заявки и"
                  + " завершённые аренды остаются у исходного ПВЗ заказа. В сводке только"
                  + " назначенные вам точки.");
        });
  }

  /**
   * The page is treated as live only if the activity is not destroyed, the page exists and is
   * open, and the external condition agrees. Both network callbacks and savedState depend on this.
   */
  private boolean visible() {
    return !activity.isDestroyed()
        && page != null
        && page.isOpen()
        && current.getAsBoolean();
  }

  /**
   * Ignored while a mutation is in flight. Otherwise it returns to the parent screen set by reset,
   * or closes the page, after any unsaved-changes confirmation.
   */
  private void back() {
    if (busy) {
      return;
    }
    Runnable target = parentScreen == null ? () -> {
      // The generation is bumped before closing so that responses still in flight for this page
      // are dropped.
      generation++;
      page.close();
    } : parentScreen;
    discard(target);
  }

  /**
   * Closes the whole workspace regardless of parentScreen, still subject to the busy guard and the
   * unsaved-changes confirmation.
   */
  private void close() {
    if (busy) {
      return;
    }
    discard(() -> {
      generation++;
      page.close();
    });
  }

  /**
   * Leaves the workspace for another activity screen while remembering where to come back to.
   */
  private void navigate(Runnable destination) {
    if (busy) {
      return;
    }
    discard(
        () -> {
          // The state is captured before page.close, because savedState returns null once the page
          // is no longer open.
          activity.rememberWorkspaceReturn(savedState());
          generation++;
          page.close();
          destination.run();
        });
  }

  /**
   * Runs the action at once when nothing is dirty. Otherwise the action runs only if the user
   * confirms leaving; cancelling leaves the screen untouched.
   */
  private void discard(Runnable action) {
    if (!dirty.getAsBoolean()) {
      action.run();
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle("Изменения не сохранены")
        .setMessage("Выйти без сохранения изменений витрины?")
        .setNegativeButton("Продолжить редактирование", null)
        .setPositiveButton("Не сохранять", (dialog, which) -> action.run())
        .show();
  }

  /**
   * Common start for every screen. Bumping the generation drops pending responses from the
   * previous screen, and dirty and screenState go back to their defaults until the new screen
   * installs its own. The progress bar, error text and retry button are rebuilt as the first views
   * of the panel.
   */
  private void reset(String title, Runnable back) {
    generation++;
    dirty = () -> false;
    screenState = () -> new JSONObject();
    parentScreen = back;
    panel.removeAllViews();
    page.clearFooter();
    page.title(title);
    progress = new ProgressBar(activity);
    progress.setContentDescription("Загрузка");
    // -1 is MATCH_PARENT, giving a full-width bar 36 dp high.
    panel.addView(progress, new LinearLayout.LayoutParams(-1, activity.dp(36)));
    progress.setVisibility(View.GONE);
    error = new TextView(activity);
    error.setTextSize(14);
    error.setTextColor(0xFF101820);
    panel.addView(error);
    error.setVisibility(View.GONE);
    // The no-op listener is a placeholder; request installs the real retry listener when a GET
    // fails.
    retry = activity.action(panel, "Повторить загрузку", () -> {});
    retry.setVisibility(View.GONE);
  }

  private void text(String value) {
    activity.text(panel, value, 15, 0xFF101820, false);
  }

  private void note(String value) {
    activity.text(panel, value, 13, 0xFF5D6874, false);
  }

  /**
   * Sends one API call. GETs leave the UI usable; any other method locks all enabled buttons and
   * text fields until the response arrives. The success callback runs on the UI thread only if the
   * same screen generation is still visible.
   */
  private void request(
      String path, String method, JSONObject body, Consumer<JSONObject> success) {
    // A call made during a mutation is dropped without any message.
    if (busy) {
      return;
    }
    int requestGeneration = generation;
    boolean mutation = !method.equals("GET");
    List<View> controls = new ArrayList<>();
    // Only controls that were enabled are collected, so controls that were already disabled stay
    // disabled when the list is re-enabled.
    if (mutation) {
      busy = true;
      disable(panel, controls);
      disable(page.footer, controls);
      page.busy(true);
    }
    error.setVisibility(View.GONE);
    retry.setVisibility(View.GONE);
    progress.setVisibility(View.VISIBLE);
    // The blocking account call runs on the supplied executor; all view changes are posted back to
    // the UI thread.
    network.execute(
        () -> {
          JSONObject response = null;
          String problem = null;
          try {
            response = activity.accountRequest(path, cookie, method, body);
          } catch (Exception exception) {
            String message = exception.getMessage();
            // A missing or blank exception message is replaced by a generic load-failure text;
            // otherwise the exception's own message is shown to the user.
            problem =
                message == null || message.isBlank()
                    ? "Не удалось загрузить данные. Попробуйте ещё раз."
                    : message;
          }
          final String failure = problem;
          final JSONObject result = response;
          activity.runOnUiThread(
              () -> {
                // Results for a screen that was closed or rebuilt meanwhile are dropped.
                if (!visible() || requestGeneration != generation) {
                  return;
                }
                // Reached only for a current screen. A response for a stale generation returns
                // before this, so busy and the disabled controls are left as they are.
                busy = false;
                controls.forEach(view -> view.setEnabled(true));
                page.busy(false);
                progress.setVisibility(View.GONE);
                if (failure != null) {
                  error.setText(failure);
                  error.setVisibility(View.VISIBLE);
                  // Only reads offer a retry. A failed mutation shows its error without re-sending
                  // automatically.
                  if (!mutation) {
                    retry.setVisibility(View.VISIBLE);
                    // The retry repeats the same path, method, body and callback, under whatever
                    // generation is current when it is tapped.
                    retry.setOnClickListener(ignored -> request(path, method, body, success));
                  }
                } else {
                  success.accept(result);
                }
              });
        });
  }

  /**
   * Walks the view tree depth-first. It disables buttons and edit texts that are currently enabled
   * and records them, and descends into any other ViewGroup.
   */
  private void disable(View view, List<View> controls) {
    if (view instanceof Button || view instanceof EditText) {
      if (view.isEnabled()) {
        controls.add(view);
        view.setEnabled(false);
      }
    } else if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        disable(group.getChildAt(index), controls);
      }
    }
  }

  /**
   * Loads the store list first and only then the storefront, so loadOverview can read the director
   * flag from points. Both are GETs, so the second request is not blocked by busy.
   */
  private void overview() {
    if (pointId.isBlank()) {
      choosePoint();
      return;
    }
    reset("Кабинет ПВЗ", this::choosePoint);
    request(
        "/api/storefronts",
        "GET",
        null,
        response -> {
          points = response.optJSONArray("stores");
          if (points == null) {
            points = new JSONArray();
          }
          loadOverview();
        });
  }

  /**
   * Renders the selected point's cabinet. A missing storefront object leaves only a notice under
   * the progress area.
   */
  private void loadOverview() {
    request(
        pointPath(),
        "GET",
        null,
        response -> {
          JSONObject storefront = response.optJSONObject("storefront");
          if (storefront == null) {
            text("Витрина недоступна.");
            return;
          }
          // Called inside the success callback, after request has already checked the generation.
          // It replaces the page title with the storefront's title and clears the panel, including
          // the progress bar, error text and retry button, which reset rebuilds.
          reset(storefront.optString("title"), this::choosePoint);
          screenState =
              () -> {
                JSONObject state = new JSONObject();
                try {
                  state.put("screen", "overview");
                } catch (Exception ignored) {
                }
                return state;
              };
          // Defaults to false when the point is absent from points. If several entries share the
          // id, the last one wins.
          boolean selectedPointIsDirector = false;
          for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            if (point != null && pointId.equals(point.optString("id"))) {
              selectedPointIsDirector = point.optBoolean("director");
            }
          }
          note(
              storefront.optString("company")
                  + " · "
                  + (selectedPointIsDirector ? "Директор" : "Управляющий"));
          // As in the network summary, a moderation block overrides status; here any status other
          // than "published" counts as hidden.
          String status =
              storefront.optBoolean("moderationBlocked")
                  ? "Страница скрыта администратором"
                  : "published".equals(storefront.optString("status"))
                      ? "ПВЗ опубликован"
                      : "ПВЗ скрыт от посетителей";
          text(status);
          if (storefront.optBoolean("moderationBlocked")) {
            note(storefront.optString("moderationReason"));
          }
          String address = storefront.optString("public_address");
          note(address.isBlank() ? "Выдача по договорённости" : address);
          // Hours are shown only when set. Without an address, hours equal to the text already
          // shown as the address fallback (compared ignoring case) are skipped, so the same phrase
          // does not appear twice.
          if (!storefront.optString("pickup_hours").isBlank()
              && (!address.isBlank()
                  || !storefront.optString("pickup_hours").equalsIgnoreCase("По договорённости"))) {
            note(storefront.optString("pickup_hours"));
          }
          activity.action(panel, "Настройки ПВЗ", true, () -> edit(storefront));
          LinearLayout work = page.group("Работа с ПВЗ");
          page.row(
              work,
              "Оборудование этого ПВЗ",
              "Редактирование товаров и перенос между точками",
              this::inventory);
          // Destinations outside this workspace go through navigate, so unsaved changes are
          // confirmed and the return state is remembered. Rows that stay inside call the screen
          // method directly.
          page.row(
              work,
              "Аренды и выдача",
              "Все доступные входящие аренды",
              () -> navigate(activity::openStorefrontRentals));
          page.row(
              work,
              "Сообщения",
              "Общая переписка аккаунта",
              () -> navigate(activity::openStorefrontMessages));
          LinearLayout analytics = page.group("Аналитика и инструменты");
          page.row(
              analytics,
              "Статистика и спрос",
              "Результаты выбранного пункта",
              this::statistics);
          page.row(
              analytics,
              "PRO и услуги этого ПВЗ",
              "Аналитика спроса и управление каталогом",
              () -> activity.showBusinessServices(pointId));
          LinearLayout promotion = page.group("Страница и продвижение");
          page.row(
              promotion,
              "Фирменный QR-код ПВЗ",
              "Скачать, поделиться и скопировать ссылку",
              () -> qr("sign"));
          // The slug is part of paths built below, so it must be lowercase letters and digits in
          // hyphen-separated groups.
          String slug = storefront.optString("slug");
          // Public links are offered only for a published, unblocked page with a valid slug.
          if (slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*")
              && "published".equals(storefront.optString("status"))
              && !storefront.optBoolean("moderationBlocked")) {
            page.row(
                promotion,
                "Открыть страницу ПВЗ",
                "Публичная страница на сайте",
                () -> activity.openWebsite("/prokaty/" + slug));
            page.row(
                promotion,
                "Скопировать ссылку ПВЗ",
                "Для карт и социальных сетей",
                () -> {
                  // getSystemService may return null; in that case nothing is copied and no toast
                  // appears.
                  ClipboardManager clipboard =
                      (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                  if (clipboard != null) {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(
                            "ПВЗ Арендум", "https://arendum.example/prokaty/" + slug));
                    Toast.makeText(activity, "Ссылка ПВЗ скопирована", Toast.LENGTH_SHORT)
                        .show();
                  }
                });
            page.row(
                promotion,
                "Отзывы о ПВЗ",
                "Открыть отзывы на сайте",
                () -> activity.openWebsite("/prokaty/" + slug + "#reviews"));
          }
          LinearLayout point = page.group("Мои точки");
          page.row(
              point,
              "Выбрать другой ПВЗ",
              "Переключить рабочую точку",
              this::choosePoint);
          page.row(
              point,
              "Общая сводка ПВЗ",
              "Показатели всех доступных точек",
              this::networkOverview);
          // Only a director of the selected point is offered branch creation; the creation screen
          // uses pointId as the source point.
          if (selectedPointIsDirector) {
            page.row(
                point,
                "Добавить ещё один ПВЗ",
                "Создать черновик точки компании",
                this::createBranch);
          }
          if (storefront.optBoolean("pilot")) {
            note("Пилотный ПВЗ — без оплаты.");
          }
          note("Договоры от ООО подписывает директор в своём аккаунте.");
          activity.action(panel, "Обновить", this::overview);
        });
  }

  /**
   * Shows the branded QR code for the selected point and one placement, with export, share and
   * link copy actions.
   */
  private void qr(String selectedPlacement) {
    if (pointId.isBlank()) {
      choosePoint();
      return;
    }
    // Any placement outside the three known values becomes "sign", so the request and the file
    // names only ever carry these values.
    String placement =
        List.of("sign", "counter", "equipment").contains(selectedPlacement)
            ? selectedPlacement
            : "sign";
    reset("Фирменный QR-код ПВЗ", this::overview);
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "qr").put("placement", placement);
          } catch (Exception ignored) {
          }
          return state;
        };
    note(
        "Выберите носитель: UTM-метки различают вывеску, стойку выдачи и оборудование этого"
            + " пункта.");
    LinearLayout segment = new LinearLayout(activity);
    panel.addView(segment);
    String[] values = {"sign", "counter", "equipment"};
    String[] labels = {"Вывеска", "Стойка", "Наклейка"};
    // Each placement button reruns qr with its value, so switching placement rebuilds the screen
    // and fetches that placement's image.
    for (int index = 0; index < values.length; index++) {
      String value = values[index];
      Button button = activity.action(segment, labels[index], () -> qr(value));
      button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      button.setSelected(placement.equals(value));
    }
    request(
        "/api/storefront/qr?point=" + pointId + "&placement=" + placement,
        "GET",
        null,
        response -> {
          // getString throws when a key is missing, so a response without slug, url, svg, png or
          // title ends in the catch below, with an error message instead of partial output.
          try {
            String slug = response.getString("slug");
            String url = response.getString("url");
            String svg = response.getString("svg");
            // Rejects a slug longer than 80 characters or outside the lowercase hyphenated
            // pattern. The URL must begin with the site's page for this slug followed by a query
            // string.
            if (slug.length() > 80
                || !slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*")
                || !url.startsWith("https://arendum.example/prokaty/" + slug + "?")) {
              throw new Exception("Некорректная ссылка QR-кода.");
            }
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into the exception's message.
            byte[] png = Base64.decode(response.getString("png"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            // Only a decoded bitmap of exactly 1080 by 1480 pixels is accepted; a null decode or
            // any other size is reported as an image that could not be opened.
            if (bitmap == null || bitmap.getWidth() != 1080 || bitmap.getHeight() != 1480) {
              throw new Exception("Не удалось открыть изображение QR-кода.");
            }
            text(response.getString("title"));
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setContentDescription("Фирменный QR-код выбранного ПВЗ");
            panel.addView(image, new LinearLayout.LayoutParams(-1, -2));
            if (!response.optBoolean("visible")) {
              text("Страница ПВЗ скрыта. Перед печатью и размещением опубликуйте её.");
            }
            note(
                "Логотип и название пункта включены в PNG и SVG. Код ведёт на постоянную страницу"
                    + " ПВЗ с метками выбранного носителя.");
            // The base name joins a fixed prefix, the slug, the placement and "qr". Example: slug
            // "abc" with placement "counter" gives a name ending in "-abc-counter-qr", followed by
            // ".png" or ".svg".
            String name = "vprocat-" + slug + "-" + placement + "-qr";
            activity.action(
                panel,
                "Сохранить PNG",
                () -> exportQr(png, name + ".png", "image/png", false));
            activity.action(
                panel,
                "Сохранить SVG для печати",
                () -> exportQr(svg.getBytes(StandardCharsets.UTF_8), name + ".svg", "image/svg+xml", false));
            activity.action(
                panel,
                "Поделиться PNG",
                () -> exportQr(png, name + ".png", "image/png", true));
            activity.action(
                panel,
                "Скопировать ссылку с UTM",
                () -> {
                  ClipboardManager clipboard =
                      (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                  if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("ПВЗ · QR с UTM", url));
                    Toast.makeText(activity, "Ссылка с UTM скопирована", Toast.LENGTH_SHORT)
                        .show();
                  }
                });
          } catch (Exception exception) {
            // Validation and decode failures appear in the same error view that request uses,
            // without a retry button.
            error.setText(exception.getMessage() == null ? "Не удалось открыть QR-код." : exception.getMessage());
            error.setVisibility(View.VISIBLE);
          }
        });
  }

  /**
   * Any exception from saving or sharing is replaced by a single generic message in the error
   * view.
   */
  private void exportQr(byte[] bytes, String name, String type, boolean share) {
    try {
      activity.exportStorefrontQr(bytes, name, type, share);
    } catch (Exception exception) {
      error.setText("Не удалось сохранить или передать QR-код. Попробуйте снова.");
      error.setVisibility(View.VISIBLE);
    }
  }

  private void createBranch() {
    createBranch(null);
  }

  /**
   * Builds the form for a new point that copies the current point's company. restored carries the
   * city and request key from a saved state.
   */
  private void createBranch(JSONObject restored) {
    reset("Новый ПВЗ компании", this::overview);
    note(
        "Создать пункт может директор. Компания и управляющий останутся прежними. Новый пункт будет"
            + " скрытым черновиком с пустым каталогом. Оплата автоматически не подключается.");
    EditText city = field("Населённый пункт", restored == null ? "" : restored.optString("city"), 120, false);
    // A fresh random key is used for a new form. A restored form keeps its saved key, and falls
    // back to a new one only if the saved state has none.
    branchKey =
        restored == null ? UUID.randomUUID().toString() : restored.optString("requestKey", UUID.randomUUID().toString());
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "create").put("city", value(city)).put("requestKey", branchKey);
          } catch (Exception ignored) {
          }
          return state;
        };
    // Only a non-blank city counts as unsaved, so leaving an empty form needs no confirmation.
    dirty = () -> !value(city).isBlank();
    activity.action(
        panel,
        "Создать черновик ПВЗ",
        true,
        () -> {
          // The city is trimmed by value, so a one-character name or spaces alone fail here
          // without any request.
          if (value(city).length() < 2) {
            error.setText("Укажите населённый пункт.");
            error.setVisibility(View.VISIBLE);
            return;
          }
          JSONObject body = new JSONObject();
          try {
            body.put("sourceId", pointId).put("city", value(city)).put("requestKey", branchKey);
          } catch (Exception ignored) {
            return;
          }
          request(
              "/api/storefronts",
              "POST",
              body,
              created -> {
                // The new point becomes current only if the returned id has the expected format;
                // otherwise the user is asked to refresh the list, and the form stays as it is.
                String createdId = created.optString("id");
                if (!createdId.matches("[0-9a-fA-F-]{36}")) {
                  error.setText("Обновите список ПВЗ.");
                  error.setVisibility(View.VISIBLE);
                  return;
                }
                dirty = () -> false;
                pointId = createdId;
                overview();
              });
        });
  }

  /**
   * Lists equipment for the selected point and gives access to the other points' equipment, with
   * edit and move actions per item.
   */
  private void inventory() {
    if (pointId.isBlank()) {
      choosePoint();
      return;
    }
    reset("Оборудование этого ПВЗ", this::overview);
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "inventory");
          } catch (Exception ignored) {
          }
          return state;
        };
    note(
        "Вещь закрепляется за одним пунктом. Перенос возможен после завершения всех заявок и аренд."
            + " Опубликованное объявление при переносе приостанавливается: проверьте город и место"
            + " перед повторной публикацией.");
    request(
        "/api/storefront/inventory?point=" + pointId,
        "GET",
        null,
        response -> {
          JSONArray items = response.optJSONArray("items");
          JSONArray stores = response.optJSONArray("stores");
          if (items == null || stores == null) {
            text("Оборудование временно недоступно.");
            return;
          }
          // These local lists shadow the current field. They split items by whether the item's
          // pointId equals the selected point.
          List<JSONObject> current = new ArrayList<>();
          List<JSONObject> other = new ArrayList<>();
          for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) {
              (pointId.equals(item.optString("pointId")) ? current : other).add(item);
            }
          }
          heading("В этом пункте");
          if (current.isEmpty()) {
            text("Оборудования пока нет.");
          }
          renderInventory(current, stores, 0);
          if (!other.isEmpty()) {
            // The other points' items open as a separate screen whose back action returns to this
            // inventory, reusing the already loaded lists without a new request.
            activity.action(
                panel,
                "Оборудование других моих пунктов",
                () -> {
                  reset("Другие мои пункты", this::inventory);
                  renderInventory(other, stores, 0);
                });
          }
          // Exactly 500 items is taken as a sign that the list was cut off at that size.
          if (items.length() == 500) {
            note("Показаны первые 500 вещей.");
          }
        });
  }

  /**
   * Renders items from index first in batches of 20. Example: 45 items render 0–19; the next tap
   * renders 20–39, and a third tap renders 40–44 with no further button.
   */
  private void renderInventory(List<JSONObject> items, JSONArray stores, int first) {
    int limit = Math.min(items.size(), first + 20);
    for (int index = first; index < limit; index++) {
      JSONObject item = items.get(index);
      text(item.optString("title"));
      note(
          statusLabel(item.optString("status"))
              + (item.optBoolean("busy") ? " · Есть незавершённая аренда" : ""));
      String status = item.optString("status");
      // Items in moderation or with an unknown status get no edit button; only these four statuses
      // can be edited.
      if (List.of("published", "rejected", "paused", "draft").contains(status)) {
        String listingId = item.optString("id");
        activity.action(
            panel,
            "Редактировать · " + item.optString("title"),
            () -> navigate(() -> activity.editStorefrontListing(listingId)));
      }
      // Moving opens a list of all returned stores, then a confirmation, and sends the item's id,
      // target point and version as a PATCH.
      Button move =
          activity.action(
              panel,
              "Пункт выдачи · " + item.optString("title"),
              () -> {
                String[] names = new String[stores.length()];
                for (int i = 0; i < stores.length(); i++) {
                  names[i] = stores.optJSONObject(i).optString("title");
                }
                new AlertDialog.Builder(activity)
                    .setTitle("Выберите ПВЗ для вещи")
                    .setItems(
                        names,
                        (dialog, selected) -> {
                          String target = stores.optJSONObject(selected).optString("id");
                          // Picking the item's own point does nothing.
                          if (target.equals(item.optString("pointId"))) {
                            return;
                          }
                          new AlertDialog.Builder(activity)
                              .setTitle("Перенести вещь?")
                              .setMessage(
                                  "Данные прежних заказов сохранятся. Опубликованное объявление"
                                      + " будет приостановлено для проверки места выдачи.")
                              .setNegativeButton("Отмена", null)
                              .setPositiveButton(
                                  "Перенести",
                                  (confirmDialog, which) -> {
                                    JSONObject body = new JSONObject();
                                    try {
                                      body.put("listingId", item.optString("id"))
                                          .put("pointId", target)
                                          .put("version", item.optInt("version"));
                                    } catch (Exception ignored) {
                                      return;
                                    }
                                    request(
                                        "/api/storefront/inventory",
                                        "PATCH",
                                        body,
                                        ignored -> inventory());
                                  })
                              .show();
                        })
                    .show();
              });
      // Items with an unfinished rental keep the button but disabled, matching the rule that a
      // move needs all requests and rentals to be finished.
      move.setEnabled(!item.optBoolean("busy"));
    }
    // The button is added at the end of the panel, so the next batch appears after the current
    // one.
    if (limit < items.size()) {
      Button more =
          activity.action(
              panel,
              "Ещё оборудование",
              () -> {});
      // The listener is set after creation so it can remove this same button before rendering the
      // next batch.
      more.setOnClickListener(
          ignored -> {
            panel.removeView(more);
            renderInventory(items, stores, limit);
          });
    }
  }

  /**
   * Adds a label and then an input under it. The label is linked through setLabelFor so
   * accessibility services announce it with the field.
   */
  private EditText field(String label, String initial, int maxLength, boolean multiline) {
    text(label);
    EditText input = new EditText(activity);
    input.setText(initial);
    input.setHint(label);
    input.setTextSize(16);
    input.setId(View.generateViewId());
    // The last child is the label that text() has just added, so this depends on text() appending
    // to the end of panel.
    panel.getChildAt(panel.getChildCount() - 1).setLabelFor(input.getId());
    input.setTextColor(0xFF101820);
    // Multi-line fields allow line breaks. Single-line fields capitalise the start of sentences
    // instead.
    input.setInputType(
        InputType.TYPE_CLASS_TEXT
            | (multiline
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
    input.setSingleLine(!multiline);
    if (multiline) {
      input.setMinLines(2);
    }
    // Input beyond maxLength characters is refused as it is typed or pasted.
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    panel.addView(input, new LinearLayout.LayoutParams(-1, -2));
    return input;
  }

  /**
   * Every read of a field trims it, so leading and trailing spaces never count for saving, dirty
   * checks or the city length rule.
   */
  private static String value(EditText input) {
    return input.getText().toString().trim();
  }

  private void edit(JSONObject storefront) {
    edit(storefront, null);
  }

  /**
   * Builds the settings form from a storefront. restoredDraft, when given, supplies the initial
   * field values and the publish flag in place of the storefront's own.
   */
  private void edit(JSONObject storefront, JSONObject restoredDraft) {
    reset("Настройки ПВЗ", this::overview);
    if (storefront.optBoolean("moderationBlocked")) {
      text("Страница ПВЗ скрыта администратором.");
      note(storefront.optString("moderationReason"));
      note(
          "Исправьте описание и обратитесь в поддержку для повторной проверки. Публикация не"
              + " снимает ограничение.");
    }
    note("Изменения появятся на публичной странице после сохранения.");
    String[] names = {"title", "summary", "description", "city", "public_address", "pickup_hours"};
    String[] labels = {
      "Название",
      "Короткое описание",
      "О пункте выдачи",
      "Город",
      "Адрес выдачи",
      "Время выдачи"
    };
    int[] limits = {120, 260, 2400, 120, 300, 200};
    EditText[] inputs = new EditText[names.length];
    // The title is not editable; it is kept only to be sent back unchanged.
    inputs[0] = new EditText(activity);
    inputs[0].setText(storefront.optString("title"));
    note(
        "Название формируется автоматически из города и адреса. Измените их ниже, чтобы обновить"
            + " название ПВЗ.");
    // Starts at 1 because the title needs no visible field.
    for (int index = 1; index < names.length; index++) {
      inputs[index] =
          field(
              labels[index],
              restoredDraft == null
                  ? storefront.optString(names[index])
                  : restoredDraft.optString(names[index]),
              limits[index],
              index == 1 || index == 2 || index == 4);
    }
    note("Укажите фактическое место выдачи. Если адрес ещё не согласован, оставьте поле пустым.");
    CheckBox publish = new CheckBox(activity);
    publish.setText("Витрина опубликована");
    publish.setChecked(
        "published".equals(
            (restoredDraft == null ? storefront : restoredDraft).optString("status")));
    panel.addView(publish);
    note("Скрытая витрина недоступна посетителям. Объявления остаются в каталоге.");
    // Compares against the storefront, not the draft, so a restored draft that differs from the
    // original counts as unsaved. Stored values are trimmed too, so whitespace differences alone
    // do not mark the form dirty.
    dirty =
        () -> {
          if (publish.isChecked() != storefront.optString("status").equals("published")) {
            return true;
          }
          for (int index = 0; index < names.length; index++) {
            if (!value(inputs[index]).equals(storefront.optString(names[index]).trim())) {
              return true;
            }
          }
          return false;
        };
    // Saves both the baseline and the draft; show restores this form only if the slug of the
    // reloaded storefront still matches the original.
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          JSONObject draft = new JSONObject();
          try {
            for (int index = 0; index < names.length; index++) {
              draft.put(names[index], value(inputs[index]));
            }
            // The checkbox maps only to "published" or "paused", so saving a draft-status
            // storefront unchanged sends "paused".
            draft.put("status", publish.isChecked() ? "published" : "paused");
            state.put("screen", "edit").put("original", storefront).put("draft", draft);
          } catch (Exception ignored) {
          }
          return state;
        };
    page.primaryAction(
        "Сохранить изменения",
        () -> {
          JSONObject body = new JSONObject();
          try {
            for (int index = 0; index < names.length; index++) {
              body.put(names[index], value(inputs[index]));
            }
            body.put("status", publish.isChecked() ? "published" : "paused");
            // getInt throws when the storefront has no version, which stops the save with a
            // message asking to refresh.
            body.put("version", storefront.getInt("version"));
          } catch (Exception exception) {
            error.setText("Обновите данные витрины.");
            error.setVisibility(View.VISIBLE);
            return;
          }
          try {
            body.put("storefrontId", pointId);
          } catch (Exception ignored) {
            return;
          }
          // A successful save clears dirty and reopens the overview, which reloads the storefront
          // from the server.
          request(
              "/api/storefront",
              "PATCH",
              body,
              saved -> {
                dirty = () -> false;
                overview();
              });
        });
    // Goes through discard, so unsaved edits need confirmation before the form is thrown away and
    // the overview is loaded again.
    activity.action(
        panel, "Загрузить актуальную версию", () -> discard(this::overview));
  }

  /**
   * Shows one point's statistics for the selected period; the request sends the current pointId
   * and period.
   */
  private void statistics() {
    reset("Статистика и спрос", this::overview);
    screenState =
        () -> {
          JSONObject state = new JSONObject();
          try {
            state.put("screen", "statistics").put("period", period);
          } catch (Exception ignored) {
          }
          return state;
        };
    LinearLayout segment = new LinearLayout(activity);
    panel.addView(segment);
    // Same period selector as the network summary; a tap sets period and rebuilds this screen.
    for (String value : new String[] {"7", "30", "90"}) {
      Button button =
          activity.action(
              segment,
              value + " дней",
              () -> {
                period = value;
                statistics();
              });
      button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      button.setSelected(period.equals(value));
    }
    activity.action(panel, "Обновить статистику", this::statistics);
    activity.action(panel, "Общая сводка ПВЗ", this::networkOverview);
    request(
        "/api/storefront/analytics?period=" + period + "&point=" + pointId,
        "GET",
        null,
        response -> {
          JSONObject range = response.optJSONObject("range");
          JSONObject store = response.optJSONObject("store");
          JSONObject totals = response.optJSONObject("totals");
          // All three of range, store and totals are required; if any is missing, only a short
          // notice is shown.
          if (range == null || store == null || totals == null) {
            text("Статистика временно недоступна.");
            return;
          }
          text(store.optString("title"));
          note(date(range.optString("from")) + " — " + date(range.optString("last")) + " · Москва");
          heading("Итоги за период");
          counts(totals);
          note(
              "Просмотры — по посетителям с разрешённой аналитикой. Собственные просмотры владельца"
                  + " исключаются при входе. Браузеры считаются без повторного сложения по"
                  + " объявлениям; один человек на разных устройствах может учитываться несколько раз.");
          note(
              "Просмотры относятся к текущему каталогу и перемещаются вместе с вещью. Заявки и"
                  + " завершённые аренды остаются у пункта, зафиксированного в заказе.");
          // Fewer than 10 views, a missing count included, adds a warning that the data is not yet
          // enough to draw conclusions.
          if (totals.optInt("views") < 10) {
            text(
                "Пока недостаточно данных для выводов. Нулевые просмотры не означают отсутствие"
                    + " аудитории.");
          }
          heading("По объявлениям");
          JSONArray items = response.optJSONArray("items");
          if (items == null || items.length() == 0) {
            text("Объявлений пока нет.");
          } else {
            renderItems(items, 0);
          }
          heading("Что ищут: " + store.optString("city"));
          note("Поиски на ARENDUM за выбранный период. Темы — от 5 поисков.");
          JSONArray demand = response.optJSONArray("demand");
          if (demand == null || demand.length() == 0) {
            text(
                response.optBoolean("supported")
                    ? "Пока недостаточно данных. Темы появятся после накопления поисков."
                    : "Сбор поисковой статистики в этом городе пока не подключён.");
          }
          // The null check in the loop condition lets a missing demand array skip the loop after
          // the notice above.
          for (int index = 0; demand != null && index < demand.length(); index++) {
            JSONObject theme = demand.optJSONObject(index);
            if (theme != null) {
              text(theme.optString("label"));
              note(
                  number(theme.optInt("searches"))
                      + " поисков · "
                      + number(theme.optInt("empty"))
                      + " без результатов");
            }
          }
          note(
              "Поиски с выбранным городом и разрешённой аналитикой — это действия, а не люди или"
                  + " состоявшиеся аренды. Пустая выдача не означает отсутствие оборудования на рынке.");
          note(
              "Статистика своих объявлений бесплатна. Для пилотной витрины спрос открыт без оплаты.");
          // Daily rows are built hidden in their own column, and the button toggles that column
          // between GONE and VISIBLE.
          JSONArray daily = response.optJSONArray("daily");
          if (daily != null && daily.length() > 0) {
            LinearLayout details = activity.column();
            panel.addView(details);
            details.setVisibility(View.GONE);
            for (int index = 0; index < daily.length(); index++) {
              JSONObject day = daily.optJSONObject(index);
              if (day != null) {
                activity.text(
                    details,
                    date(day.optString("day"))
                        + " · "
                        + number(day.optInt("views"))
                        + " просм. · "
                        + number(day.optInt("requests"))
                        + " заяв.",
                    13,
                    0xFF5D6874,
                    false);
              }
            }
            activity.action(
                panel,
                "Динамика по дням",
                () ->
                    details.setVisibility(
                        details.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
          }
        });
  }

  private void heading(String value) {
    activity.text(panel, value, 20, 0xFF101820, true);
  }

  /**
   * Prints the five totals in a fixed order, reading each missing key as 0.
   */
  private void counts(JSONObject totals) {
    for (String[] item :
        new String[][] {
          {"impressions", "Показы"},
          {"views", "Просмотры"},
          {"visitors", "Браузеры"},
          {"requests", "Заявки"},
          {"completed", "Завершено"}
        }) {
      text(item[1] + ": " + number(totals.optInt(item[0])));
    }
  }

  /**
   * Puts items into their own column, so batches added later land inside it, above the demand
   * section that follows in the panel, rather than at the end of the page.
   */
  private void renderItems(JSONArray items, int first) {
    LinearLayout container = activity.column();
    panel.addView(container);
    int limit = Math.min(items.length(), first + 20);
    for (int index = first; index < limit; index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) {
        continue;
      }
      activity.text(container, item.optString("title"), 16, 0xFF101820, true);
      activity.text(
          container,
          "Просмотры: "
              + number(item.optInt("views"))
              + " · Браузеры: "
              + number(item.optInt("visitors"))
              + "\nЗаявки: "
              + number(item.optInt("requests"))
              + " · Завершено: "
              + number(item.optInt("completed")),
          14,
          0xFF5D6874,
          false);
    }
    if (limit < items.length()) {
      Button more = activity.action(container, "Ещё объявления", () -> {});
      more.setOnClickListener(
          ignored -> {
            container.removeView(more);
            appendItems(container, items, limit);
          });
    }
    // Exactly 200 items is taken to mean the per-item report reached its limit, while the totals
    // above still cover everything.
    if (items.length() == 200) {
      note("В отчёте до 200 объявлений; общие итоги включают все.");
    }
  }

  /**
   * Same batching as renderItems, but into the existing container and without the limit note, so
   * the note appears only once.
   */
  private void appendItems(LinearLayout container, JSONArray items, int first) {
    int limit = Math.min(items.length(), first + 20);
    for (int index = first; index < limit; index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) {
        continue;
      }
      activity.text(container, item.optString("title"), 16, 0xFF101820, true);
      activity.text(
          container,
          "Просмотры: "
              + number(item.optInt("views"))
              + " · Браузеры: "
              + number(item.optInt("visitors"))
              + "\nЗаявки: "
              + number(item.optInt("requests"))
              + " · Завершено: "
              + number(item.optInt("completed")),
          14,
          0xFF5D6874,
          false);
    }
    if (limit < items.length()) {
      Button more = activity.action(container, "Ещё объявления", () -> {});
      more.setOnClickListener(
          ignored -> {
            container.removeView(more);
            appendItems(container, items, limit);
          });
    }
  }

  /**
   * Maps known item statuses to labels; any other value, including an empty one, gets the generic
   * label.
   */
  private static String statusLabel(String status) {
    return switch (status) {
      case "published" -> "Опубликовано";
      case "draft" -> "Черновик";
      case "moderation" -> "На проверке";
      case "rejected" -> "Отклонено";
      case "paused" -> "Приостановлено";
      default -> "Статус уточняется";
    };
  }

  /**
   * Formats with grouping in the Russian locale, so 12345 is shown with a space-like separator
   * between the thousands and the rest.
   */
  private static String number(int value) {
    return String.format(new Locale("ru"), "%,d", value);
  }

  /**
   * A year-month-day string of four, two and two digits is rearranged into day.month.year.
   * Anything else, such as an empty string, is returned unchanged.
   */
  private static String date(String value) {
    return value.matches("\\d{4}-\\d{2}-\\d{2}")
        ? value.substring(8) + "." + value.substring(5, 7) + "." + value.substring(0, 4)
        : value;
  }
}
