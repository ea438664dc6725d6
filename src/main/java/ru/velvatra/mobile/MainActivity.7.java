package ru.velvatra.mobile;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private enum RentalRoleFilter {
    ALL("Все"),
    RENTER("Я арендую"),
    OWNER("У меня арендуют");

    final String label;

    RentalRoleFilter(String label) {
      this.label = label;
    }
  }

  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private JSONArray accountItems;
  private RentalOrderPage activeRentalOrder;
  private RentalWorkflow activeRentalWorkflow;
  private CompanyDocuments activeCompanyDocuments;
  private RentalRoleFilter rentalRoleFilter = RentalRoleFilter.ALL;
  private RentalStatusFilter rentalStatusFilter = RentalStatusFilter.ALL;
  private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos = new LinkedHashMap<>();
  private List<Uri> pendingListingPhotoUris = new ArrayList<>();

  /**
   * Draws the matching orders of one role, each as a card with an open action. accountItems must
   * be non-null. The heading goes in only before the first card that passes all filters, so a role
   * with no matches adds nothing at all.
   */
  private void showRentalOrdersForRole(
    LinearLayout parent,
    String role,
    String heading,
    String searchNormalized,
    String searchCompact
  ) {
    // True while the heading is still pending, not once it has been shown.
    boolean headingShown = true;
    for (int i = 0; i < accountItems.length(); i++) {
      JSONObject order = accountItems.optJSONObject(i);
      if (order == null || !role.equals(order.optString("role"))
        || !rentalStatusFilter.includes(order)) continue;
      // Titles are lower-cased with ё folded to е, so searchNormalized must be prepared the same
      // way to match.
      String title = order.optString("title").toLowerCase(Locale.ROOT).replace('ё', 'е');
      String publicId = order.optString("publicId");
      if (!title.contains(searchNormalized)
        && !publicId.toLowerCase(Locale.ROOT).contains(searchCompact)) continue;
      if (headingShown) {
        // With one role selected, the filter already names the role, so the heading is skipped.
        if (rentalRoleFilter == RentalRoleFilter.ALL) {
          text(parent, heading, 21, 0xff101820, true);
        }
        headingShown = false;
      }
      LinearLayout row = column();
      row.setBackground(surface(14, 0xffffffff));
      row.setPadding(dp(12), dp(8), dp(12), dp(8));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.bottomMargin = dp(8);
      parent.addView(row, params);
      text(row, "№ " + publicId, 13, 0xff5d6874, false);
      showRentalSummary(row, order);
      action(row, "Открыть заявку", () -> new RentalOrderPage(order).show());
    }
  }

  /**
   * Dates are ISO instants shown in Moscow time. The total is whole roubles with Russian digit
   * grouping, e.g. 12500 becomes "12 500 ₽". A missing total shows as 0.
   */
  private void showRentalSummary(LinearLayout row, JSONObject order) {
    Locale ru = new Locale("ru", "RU");
    NumberFormat ruMoney = NumberFormat.getIntegerInstance(ru);
    DateTimeFormatter ruDate = DateTimeFormatter
      .ofPattern("d MMMM yyyy, HH:mm", ru)
      .withZone(ZoneId.of("Europe/Moscow"));
    text(row, order.optString("title"), 18, 0xff101820, true);
    text(row, order.optString("statusLabel"), 15, 0xff0934a6, true);
    try {
      // Both dates are formatted before either line is added. If one is missing or unparsable,
      // both lines are left out, never just one.
      String start = ruDate.format(Instant.parse(order.optString("startsAt")));
      String end = ruDate.format(Instant.parse(order.optString("endsAt")));
      text(row, "Получение: " + start + " МСК", 14, 0xff5d6874, false);
      text(row, "Возврат: " + end + " МСК", 14, 0xff5d6874, false);
    } catch (DateTimeException ignored) {}
    text(row, "Итого по заказу: " + ruMoney.format(order.optLong("totalAmount")) + " ₽", 16,
      0xff101820, true);
  }

  private void showRentalProgress(LinearLayout parent, JSONObject order) {
    // isNull is also true for a missing key, so orders with no next step get no box.
    if (order == null || order.isNull("nextStep")) return;
    LinearLayout box = column();
    box.setPadding(dp(12), dp(8), dp(12), dp(8));
    box.setBackground(surface(12, 0xffe8efff));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = params.bottomMargin = dp(8);
    parent.addView(box, params);
    int stage = order.optInt("stage");
    int stageCount = order.optInt("stageCount");
    // The bar is drawn only when 1 ≤ stage ≤ stageCount ≤ 10 and a label exists; otherwise only
    // the next-step text shows.
    if (stage > 0 && stage <= stageCount && stageCount <= 10 && !order.isNull("stageLabel")) {
      text(box, "Этап " + stage + " из " + stageCount + " · " + order.optString("stageLabel"),
        14, 0xff0934a6, true);
      LinearLayout line = new LinearLayout(this);
      LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(4));
      lineParams.bottomMargin = dp(4);
      box.addView(line, lineParams);
      // Equal-weight segments, filled up to the current stage. Stage 2 of 4 gives two blue and two
      // pale.
      for (int current = 1; current <= stageCount; current++) {
        View segment = new View(this);
        segment.setBackground(surface(2, current <= stage ? 0xff1457ff : 0xffafbfdf));
        LinearLayout.LayoutParams segmentParams =
          new LinearLayout.LayoutParams(0, -1, 1);
        if (current > 1) segmentParams.setMarginStart(dp(4));
        line.addView(segment, segmentParams);
      }
    }
    text(box, order.optString("nextStep"), 15, 0xff101820, false);
  }

  /**
   * Refreshes only the most specific open view: the order page first, then the company documents,
   * else the whole account tab.
   */
  private void refreshRentalParents() {
    if (activeRentalOrder != null && activeRentalOrder.page.isOpen())
      activeRentalOrder.refreshOrder();
    else if (activeCompanyDocuments != null && activeCompanyDocuments.visible())
      activeCompanyDocuments.refresh();
    else loadAccountTab();
  }

  void trackRentalWorkflow(RentalWorkflow workflow) {
    activeRentalWorkflow = workflow;
  }

  void trackCompanyDocuments(CompanyDocuments documents) {
    activeCompanyDocuments = documents;
  }

  void openRentalOrder(JSONObject order) {
    if (session != null) new RentalOrderPage(order).show();
  }

  private String session;
  private LinearLayout content;
  private boolean listingForm;
  private boolean listingBusy;
  private String editingListing;
  private int listingVersion;
  private String listingNote;
  private boolean listingRulesConfirmed;
  private String listingError;
  private boolean listingPhotoPreparing;
  private int listingPhotoRequest;
  private JSONObject listingOptions;
  private final Map<String, String> listingValues = new LinkedHashMap<>();
  private JSONArray retainedPhotos = new JSONArray();
  private String listingCoverKey;
  private boolean revealListingPhoto;
  private String listingPhotoError;
  private String listingRequestKey;

  private void resetListingForm() {
    editingListing = null;
    listingNote = null;
    retainedPhotos = new JSONArray();
    listingValues.clear();
    // Permissions are released before the collections are cleared, since afterwards the URIs are
    // gone.
    for (Uri photo : pendingListingPhotoUris) releaseListingPhotoPermission(photo);
    for (Uri photo : listingPhotos.keySet()) releaseListingPhotoPermission(photo);
    pendingListingPhotoUris = new ArrayList<>();
    listingPhotos.clear();
    listingCoverKey = null;
    revealListingPhoto = false;
    listingPhotoError = null;
    listingRulesConfirmed = false;
    listingPhotoPreparing = false;
    // Bumping the counter makes it differ from any value captured before this reset.
    listingPhotoRequest++;
    listingRequestKey = null;
  }

  private void editListing(String id) {
    if (listingBusy) return;
    if (session == null || id.isEmpty()) return;
    // Reopening the listing already being edited keeps the unsaved values and skips the reload.
    if (id.equals(editingListing)) {
      openListingForm();
      return;
    }
    String currentSession = session;
    listingBusy = true;
    listingForm = true;
    render();
    network.execute(() -> {
      JSONObject listing = null;
      try {
        listing = accountRequest("/api/my-listings/" + Uri.encode(id), currentSession, false)
          .getJSONObject("listing");
      } catch (Exception ignored) {}
      final JSONObject loaded = listing;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        // Busy is cleared before the session check, so a logout during the load cannot leave the
        // form stuck as busy.
        listingBusy = false;
        // A result fetched under an older session is dropped.
        if (!currentSession.equals(session)) return;
        if (loaded == null || !listingEditable(loaded.optString("status"))
          || loaded.optJSONObject("fields") == null) {
          listingForm = false;
          Toast.makeText(this, "Не удалось открыть объявление для редактирования.",
            Toast.LENGTH_LONG).show();
          if (session != null) loadAccountTab(); else render();
          return;
        }
        // The reset comes only after the listing is known good, because it would clear
        // editingListing and the typed values.
        resetListingForm();
        editingListing = id;
        listingVersion = loaded.optInt("version");
        // The moderator note is kept only for rejected listings.
        if ("rejected".equals(loaded.optString("status")))
          listingNote = loaded.optString("note");
        JSONObject fields = loaded.optJSONObject("fields");
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // JSON null fields are skipped, so the input falls back to empty.
          if (!fields.isNull(key)) listingValues.put(key, fields.optString(key));
        }
        JSONArray photos = loaded.optJSONArray("photos");
        if (photos != null) {
          for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            // Only photo ids are kept, and entries without an id are dropped.
            if (photo != null && !photo.optString("id").isEmpty()) {
              retainedPhotos.put(photo.optString("id"));
            }
          }
        }
        openListingForm();
      });
    });
  }

  private void openListingForm() {
    listingForm = true;
    listingError = null;
    String currentSession = session;
    if (currentSession == null) return;
    listingBusy = true;
    render();
    // Both requests must succeed; any failure leaves options null and shows the category error.
    network.execute(() -> {
      JSONObject options = null;
      try {
        options = accountRequest("/api/obyavleniya/options", currentSession, false);
        options.put("storefronts", accountRequest("/api/storefronts", currentSession, false)
          .optJSONArray("stores"));
      } catch (Exception ignored) {}
      final JSONObject loaded = options;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        listingBusy = false;
        if (!currentSession.equals(session)) return;
        listingOptions = loaded;
        listingError = loaded == null ? "Не удалось загрузить категории." : null;
        render();
      });
    });
  }

  private LinearLayout listingSection() {
    LinearLayout section = column();
    section.setBackground(surface(16, 0xffffffff));
    section.setPadding(dp(12), dp(10), dp(12), dp(12));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(10);
    content.addView(section, params);
    return section;
  }

  private GradientDrawable fieldOutline(int color) {
    GradientDrawable outline = surface(12, 0xffffffff);
    outline.setStroke(dp(1), color);
    return outline;
  }

  private StateListDrawable fieldBackground() {
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[]{android.R.attr.state_focused}, fieldOutline(0xff1457ff));
    background.addState(new int[0], fieldOutline(0xffd9e0e5));
    return background;
  }

  private void listingField(LinearLayout parent, String key, String label, int inputType) {
    text(parent, label, 14, 0xff101820, true);
    EditText input = new EditText(this);
    input.setId(View.generateViewId());
    // text() must have appended exactly one view, the label, just before this.
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(input.getId());
    // 0x20000 is the multi-line text flag of the input type
    boolean multiLine = (inputType & 0x20000) != 0;
    input.setSingleLine(!multiLine);
    input.setInputType(inputType);
    input.setTextColor(0xff101820);
    input.setTextSize(16);
    input.setMinHeight(dp(multiLine ? 94 : 48));
    input.setGravity(multiLine ? Gravity.START | Gravity.TOP : Gravity.START | Gravity.CENTER_VERTICAL);
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    input.setBackground(fieldBackground());
    input.setText(listingValues.getOrDefault(key, ""));
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Every edit goes straight into listingValues, so the typed text survives a re-render of
        // the form.
        listingValues.put(key, value.toString());
      }

      @Override
      public void afterTextChanged(Editable editable) {}

      @Override
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
    });
    parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Stores the chosen label itself, not an index or id. listingOptions must be non-null.
   */
  private Spinner listingChoice(LinearLayout parent, String key, String label, String optionsKey) {
    text(parent, label, 14, 0xff101820, true);
    JSONArray values = listingOptions.optJSONArray(optionsKey);
    List<String> labels = new ArrayList<>();
    if (values != null) {
      for (int i = 0; i < values.length(); i++) labels.add(values.optString(i));
    }
    Spinner spinner = new Spinner(this);
    spinner.setId(View.generateViewId());
    spinner.setMinimumHeight(dp(48));
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(spinner.getId());
    ArrayAdapter<String> adapter =
      new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    int selected = labels.indexOf(listingValues.get(key));
    // A stored value that is not among the options leaves the spinner at its default position.
    if (selected >= 0) spinner.setSelection(selected);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
        listingValues.put(key, labels.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> view) {}
    });
    LinearLayout frame = column();
    frame.setBackground(fieldOutline(0xffd9e0e5));
    frame.setPadding(dp(6), 0, dp(6), 0);
    frame.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
    parent.addView(frame, new LinearLayout.LayoutParams(-1, -2));
    return spinner;
  }

  /**
   * Offers only pickup points the user manages. Index 0 is a placeholder with an empty id, so
   * choosing it clears storefrontId.
   */
  private void listingPointChoice(LinearLayout parent) {
    JSONArray stores = listingOptions.optJSONArray("storefronts");
    List<String> ids = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    ids.add("");
    titles.add("Выберите ПВЗ");
    for (int i = 0; stores != null && i < stores.length(); i++) {
      JSONObject store = stores.optJSONObject(i);
      if (store != null && store.optBoolean("manager")) {
        ids.add(store.optString("id"));
        titles.add(store.optString("title"));
      }
    }
    // With no managed points, the picker is not shown and storefrontId is left as it was.
    if (ids.size() == 1) return;
    // A single managed point is preselected
    if (ids.size() == 2 && listingValues.getOrDefault("storefrontId", "").isBlank()) {
      listingValues.put("storefrontId", ids.get(1));
    }
    text(parent, "Пункт выдачи", 14, 0xff101820, true);
    Spinner spinner = new Spinner(this);
    spinner.setMinimumHeight(dp(48));
    spinner.setId(View.generateViewId());
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(spinner.getId());
    ArrayAdapter<String> adapter =
      new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // An unknown stored id gives indexOf -1, which falls back to the placeholder.
    spinner.setSelection(Math.max(0, ids.indexOf(listingValues.getOrDefault("storefrontId", ""))));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
        listingValues.put("storefrontId", ids.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> view) {}
    });
    parent.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
    text(parent,
      "Вещь появится в каталоге выбранного пункта. Существующие аренды сохраняют свой ПВЗ.",
      13, 0xff5d6874, false);
  }

}
