package ru.velvatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.yandex.mobile.ads.banner.BannerAdView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final int DARK_BLUE = -16173914, BLUE = -15443969, INK = -15722464,
			MUTED = -10655628, PAPER = -722952;
	static final String AD_CONSENT = "catalog_ad_consent_v1";
	// До 12 фото объявления, не больше 30 МБ каждое.
	private static final int MAX_LISTING_PHOTOS = 12, MAX_LISTING_PHOTO_BYTES = 31457280;
	private static final int PICK_LISTING_PHOTO = 42, PICK_WORKFLOW_PHOTOS = 43, PICK_WORKFLOW_DOCUMENT = 44;
	private static final int SECONDARY_ACTION = -1511425, SECONDARY_RIPPLE = 538204159;
	private static final int UNREAD_ACTION = -4936, UNREAD_INK = -11127808, UNREAD_RIPPLE = 609629184;
	private static final String[] SORT_LABELS = {"По умолчанию", "Сначала дешевле", "Сначала дороже"};
	/**
	 * Parallel to SORT_LABELS by index; the empty string means the default order.
	 */
	private static final String[] SORT_VALUES = {"", "asc", "desc"};
	private static final Category[] CATEGORY_TILES = {
			new Category("", "Все", 0, -1182721, -2299905),
			new Category("instrumenty", "Инструменты", R.drawable.category_instrumenty, -2858, -9079),
			new Category("uborka", "Техника для уборки", R.drawable.category_uborka, -1180685, -3541793),
			new Category("meropriyatiya", "Для мероприятий", R.drawable.category_meropriyatiya, -3864, -13905),
			new Category("turizm", "Туризм", R.drawable.category_turizm, -788005, -2298190),
			new Category("foto-video", "Фото и видео", R.drawable.category_foto_video, -724993, -1911297),
			new Category("sadovaya-tehnika", "Садовая техника", R.drawable.category_sadovaya_tehnika, -788005, -2298190),
			new Category("elektronika", "Электроника", R.drawable.category_elektronika, -724993, -1911297),
			new Category("lestnicy-vyshki", "Лестницы", R.drawable.category_lestnicy_vyshki, -1050369, -3151361),
			new Category("bytovaya-tehnika", "Бытовая техника", R.drawable.category_bytovaya_tehnika, -1180685, -3541793)
	};
	private final String[] tabs = {"Поиск", "Избранное", "Сообщения", "Профиль"};
	private LinearLayout content; private ScrollView scroller; private FrameLayout appFrame;
	private ImageButton noticeBell; private TextView noticeBadge; private TextView adminNoticeSummary; private TextView profileNoticeBadge; private Button profileTabButton; private View baseLayer; private int catalogAdGeneration;
	private BannerAdView catalogBanner;
	private HorizontalScrollView categoryRail; private View resultsHeading; private int railPosition;
	private int tab; private boolean loading = true; private boolean failed, listingForm, listingBusy, listingRulesConfirmed, profileListingsOpen, favoritesLoading,
			noticeForeground, publishAfterLogin, jumpToResults, rentalsOpen, rentalNotificationsOpen, orderChat, signingIn, chatBusy, listingPhotoPreparing, revealListingPhoto, accountLoading; private Intent deferredLogin;
	private String session, accountId, accountName, loginError, search = "", searchDraft = "", searchCity = "", category = "", minPrice = "", maxPrice = "",
			listingError, listingPhotoError, editingListing, listingCoverKey, listingRequestKey, listingNote, chatKey, chatTitle, chatError,
			accountError; private String pendingAdminPairCode; private long pendingAdminPairExpires; private JSONObject actPhotoPicker, supportPhotoPicker; private String restoredSupportState, restoredSupportUser;
	private MobileSupport activeSupport; private RentalOrderPage activeRentalOrder, chatReturnOrder; private int unreadRentalNotices;
	private MobileAdminDialog mobileAdminDialog;
	private RentalRoleFilter rentalRoleFilter = RentalRoleFilter.ALL;
	private RentalStatusFilter rentalStatusFilter = RentalStatusFilter.ALL;
	private String rentalSearch = "";
	private String rentalCountRequestSession;
	private int searchVersion, accountRequestVersion, favoritesVersion, chatVersion, listingVersion, listingPhotoRequest, priceSort; private boolean favoritesFailed; private JSONObject pendingBooking, listingOptions, accountProfile, selected;
	/**
	 * The poll reschedules itself every 60 s only while noticeForeground is true; once that is
	 * false, the next run returns without posting again.
	 */
	private JSONArray listings = new JSONArray(); private Set<String> favorites; private JSONArray favoriteCatalog = new JSONArray(), recommendations = new JSONArray(),
			accountItems, chatMessages = new JSONArray(); private String chatDraft = ""; private final Set<String> catalogCities = new TreeSet<>(); private List<String> publicPhotoPaths = new ArrayList<>(); private final ArrayList<WeakReference<FrameLayout>> pageNoticeBells = new ArrayList<>(); private final Handler noticeHandler = new Handler(Looper.getMainLooper()); private String viewedSlug = ""; private final Runnable noticePoll = new Runnable() { public void run() { if (!noticeForeground) return; refreshInAppNotices(); noticeHandler.postDelayed(this, 60000L); } }; private List<Uri> pendingListingPhotoUris = new ArrayList<>();
	private final ArrayList<NativePage> nativePages = new ArrayList<>();
	private final Map<String, String> listingValues = new LinkedHashMap<>();
	private Consumer<List<Uri>> workflowPhotos; private Consumer<Uri> workflowDocument;
	private SessionStore sessionStore;
	private String restoredProfileState, restoredProfileUser,
			restoredStorefrontState, restoredStorefrontUser, restoredBusinessState, restoredBusinessUser;
	private String workspaceReturnUser;
	private JSONObject workspaceReturn;
	private ProfileEditor profileEditor; private StorefrontWorkspace storefrontWorkspace; private BusinessWorkspace businessWorkspace; private AppUpdates appUpdates;
	private String restoredRentalScreens, restoredRentalUser, pendingQrExportFile;
	private RentalWorkflow activeRentalWorkflow; private CompanyDocuments activeCompanyDocuments;
	private JSONArray retainedPhotos = new JSONArray();
	private JSONArray catalogCategories = new JSONArray();
	private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos = new LinkedHashMap<>();
	private LinearLayout listingPhotoControls;
	private LinearLayout publicGallery;
	private int publicPhotoIndex, publicPhotoRequest, publicGalleryHeight;
	private Button rentalNoticeButton;
	private NotificationCenter notificationCenter; private NoticeSnapshot noticeSnapshot;
	private enum RentalRoleFilter { ALL("Все"), RENTER("Я арендую"), OWNER("У меня арендуют"); final String label; RentalRoleFilter(String label) { this.label = label; } }
	private enum RentalStatusFilter {
		ALL("Все заказы"), CURRENT("В работе"), HISTORY("История");
		final String label;
		RentalStatusFilter(String label) { this.label = label; }
		/**
		 * ALL matches every order. CURRENT and HISTORY need "inHistory" to be a real Boolean, so
		 * an order with the flag missing or of another type shows in neither.
		 */
		boolean includes(JSONObject order) { if (this == ALL) return true; Object history = order.opt("inHistory"); return history instanceof Boolean && (Boolean) history == (this == HISTORY); }
	}

	/**
	 * A single thread, so requests on this executor run one at a time in submission order.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	// Фото загружаются в три потока, готовые обложки держатся в небольшом кэше.
	private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
	/**
	 * With the default sizeOf each entry counts as 1, so the cache holds up to 16 bitmaps
	 * regardless of their size.
	 */
	private final LruCache<String, Bitmap> covers = new LruCache<>(16);

	public void onCreate(Bundle state) {
		super.onCreate(state);
		appUpdates = new AppUpdates(this);
		if (state != null) {
			pendingAdminPairCode = state.getString("adminPairCode");
			pendingAdminPairExpires = state.getLong("adminPairExpires");
			pendingQrExportFile = state.getString("qrExportFile");
			// Malformed saved picker JSON is ignored and the picker stays null; the same holds for
			// the support picker below.
			try { String picker = state.getString("actPhotoPicker");
				if (picker != null) actPhotoPicker = new JSONObject(picker); } catch (Exception ignored) {}
			restoredSupportState = state.getString("supportState");
			restoredSupportUser = state.getString("supportUser");
			try { String picker = state.getString("supportPhotoPicker");
				if (picker != null) supportPhotoPicker = new JSONObject(picker); } catch (Exception ignored) {}
			restoredRentalScreens = state.getString("rentalScreens");
			restoredRentalUser = state.getString("rentalScreensUser");
			restoredStorefrontState = state.getString("storefrontState");
			restoredStorefrontUser = state.getString("storefrontUser");
			// The saved tab is clamped to 0..3, so a bad saved value cannot index past tabs.
			tab = Math.max(0, Math.min(tabs.length - 1, state.getInt("tab")));
			// The draft falls back to the committed search when no draft was saved.
			search = state.getString("search", ""); searchDraft = state.getString("searchDraft", search);
			searchCity = state.getString("searchCity", ""); category = state.getString("category", "");
			minPrice = state.getString("minPrice", ""); maxPrice = state.getString("maxPrice", "");
			// Clamped to 0..2 like the tab, since priceSort indexes SORT_VALUES and SORT_LABELS.
			priceSort = Math.max(0, Math.min(SORT_VALUES.length - 1, state.getInt("priceSort")));
		}
		// Without saved state these flags start false and the restored strings start null.
		profileListingsOpen = state != null && state.getBoolean("profileListingsOpen");
		restoredProfileState = state == null ? null : state.getString("profileEditorState");
		restoredProfileUser = state == null ? null : state.getString("profileEditorUser");
		if (state != null) { workspaceReturnUser = state.getString("workspaceReturnUser");
			try { String saved = state.getString("workspaceReturn"); if (saved != null) workspaceReturn = new JSONObject(saved); }
			catch (Exception ignored) {} }
		restoredBusinessState = state == null ? null : state.getString("businessState");
		restoredBusinessUser = state == null ? null : state.getString("businessUser");
		restoreListingForm(state);
		pruneActPhotoAccess();
		rentalsOpen = state != null && state.getBoolean("rentalsOpen");
		rentalNotificationsOpen = state != null && state.getBoolean("rentalNotificationsOpen");
		if (state != null) {
			publishAfterLogin = state.getBoolean("publishAfterLogin");
			try { String saved = state.getString("pendingBooking");
				if (saved != null) pendingBooking = new JSONObject(saved); } catch (JSONException ignored) {}
		}
		// A pending publish or booking, or an open rentals screen, forces the Profile tab (index
		// 3), overriding the saved tab. restoreListingForm above may already have set it.
		if (publishAfterLogin || pendingBooking != null) tab = 3;
		if (rentalsOpen || rentalNotificationsOpen) tab = 3;
		// The set from getStringSet must not be modified, so it is copied into a new HashSet
		// before use.
		favorites = new HashSet<>(getPreferences(MODE_PRIVATE)
				.getStringSet("favorites", Collections.emptySet()));
		sessionStore = new SessionStore(this);
		// The screen is built before the first data refresh so there is something to show while
		// loading.
		render(); refresh();
		String recent = getPreferences(MODE_PRIVATE).getString("recent:https://velvatra.ru", "");
		if (!recent.isEmpty()) loadRecommendations(recent);
		acceptLogin(getIntent());
		acceptAdminPairing(getIntent());
		// acceptLogin runs before this check, so anything it sets on signingIn is already in
		// place; the stored session is only restored when no sign-in is under way.
		if (!signingIn) restoreSession();
		// Photos left by restoreListingForm are prepared only after the session and screen are set
		// up.
		if (!pendingListingPhotoUris.isEmpty()) prepareListingPhotos(pendingListingPhotoUris, null);
	}

	protected void onSaveInstanceState(Bundle state) {
		// The pairing code is saved only while it is still valid; an expired code is dropped and
		// not restored.
		if (pendingAdminPairCode != null && pendingAdminPairExpires > System.currentTimeMillis()) {
			state.putString("adminPairCode", pendingAdminPairCode);
			state.putLong("adminPairExpires", pendingAdminPairExpires);
		}
		if (supportPhotoPicker != null) state.putString("supportPhotoPicker", supportPhotoPicker.toString());
		// A visible support draft is saved with the current account id. Otherwise the state
		// restored earlier is passed on unchanged, so it survives a second save before the support
		// screen is shown again.
		if (activeSupport != null && activeSupport.visibleDraft()) {
			state.putString("supportState", activeSupport.savedState().toString());
			state.putString("supportUser", accountId);
		} else if (restoredSupportState != null) {
			state.putString("supportState", restoredSupportState);
			state.putString("supportUser", restoredSupportUser);
		}
		if (actPhotoPicker != null) state.putString("actPhotoPicker", actPhotoPicker.toString());
		if (pendingQrExportFile != null) state.putString("qrExportFile", pendingQrExportFile);
		// The entries above are written before the superclass saves the view hierarchy; the rest
		// of the state follows after.
		super.onSaveInstanceState(state);
		JSONObject rentalState = new JSONObject();
		try {
			if (activeRentalOrder != null && activeRentalOrder.page.isOpen()) rentalState.put("order", activeRentalOrder.order);
			if (activeCompanyDocuments != null && activeCompanyDocuments.visible()) rentalState.put("company", true);
			if (activeRentalWorkflow != null) {
				JSONObject workflow = activeRentalWorkflow.savedState();
				if (workflow != null) rentalState.put("workflow", workflow);
			}
			// The same pass-through as for support: with no open order, company or workflow
			// screen, the previously restored rental screens and their user are written back.
			if (rentalState.length() > 0) {
				state.putString("rentalScreens", rentalState.toString());
				state.putString("rentalScreensUser", accountId);
			} else if (restoredRentalScreens != null) {
				state.putString("rentalScreens", restoredRentalScreens);
				state.putString("rentalScreensUser", restoredRentalUser);
			}
		} catch (Exception ignored) {}
		state.putInt("tab", tab);
		state.putBoolean("profileListingsOpen", profileListingsOpen);
		JSONObject businessState = businessWorkspace == null ? null : businessWorkspace.savedState();
		if (businessState != null) {
			state.putString("businessState", businessState.toString());
			state.putString("businessUser", accountId);
		}
		if (workspaceReturn != null) {
			state.putString("workspaceReturn", workspaceReturn.toString());
			state.putString("workspaceReturnUser", workspaceReturnUser);
		}
		if (profileEditor != null && profileEditor.visible()) {
			state.putString("profileEditorState", profileEditor.savedState().toString());
			state.putString("profileEditorUser", accountId);
		}
		if (storefrontWorkspace != null) {
			JSONObject storefrontState = storefrontWorkspace.savedState();
			if (storefrontState != null) {
				state.putString("storefrontState", storefrontState.toString());
				state.putString("storefrontUser", accountId);
			}
		} else if (restoredStorefrontState != null) {
			state.putString("storefrontState", restoredStorefrontState);
			state.putString("storefrontUser", restoredStorefrontUser);
		}
		state.putString("search", search); state.putString("searchDraft", searchDraft);
		state.putString("searchCity", searchCity);
		state.putString("category", category); state.putString("minPrice", minPrice);
		state.putString("maxPrice", maxPrice); state.putInt("priceSort", priceSort);
		state.putBoolean("rentalsOpen", rentalsOpen);
		state.putBoolean("rentalNotificationsOpen", rentalNotificationsOpen);
		state.putBoolean("publishAfterLogin", publishAfterLogin);
		if (pendingBooking != null) state.putString("pendingBooking", pendingBooking.toString());
		// The draft is saved only while the form is open and its options have loaded; without
		// options the form could not be rebuilt.
		if (listingForm && listingOptions != null) {
			Bundle form = new Bundle();
			Bundle values = new Bundle();
			listingValues.forEach(values::putString);
			form.putBundle("values", values);
			form.putString("options", listingOptions.toString());
			form.putString("photos", retainedPhotos.toString());
			ArrayList<String> selectedPhotos = new ArrayList<>();
			for (Uri uri : listingPhotos.keySet()) selectedPhotos.add(uri.toString());
			// URIs still waiting for preparation are saved too. After restore they all land in
			// pendingListingPhotoUris and are prepared again in onCreate.
			for (Uri uri : pendingListingPhotoUris) selectedPhotos.add(uri.toString());
			form.putStringArrayList("selectedPhotoUris", selectedPhotos);
			form.putString("coverKey", listingCoverKey);
			form.putString("editing", editingListing);
			form.putString("note", listingNote);
			form.putString("requestKey", listingRequestKey);
			form.putInt("version", listingVersion);
			form.putBoolean("rules", listingRulesConfirmed);
			state.putBundle("listingDraft", form);
		}
	}

	/**
	 * Restores the listing draft and reopens the form on the Profile tab. If the options or photos
	 * JSON fails to parse, the whole draft is dropped, including values and photos.
	 */
	private void restoreListingForm(Bundle state) {
		Bundle form = state == null ? null : state.getBundle("listingDraft");
		if (form == null) return;
		try {
			listingOptions = new JSONObject(form.getString("options", "{}"));
			retainedPhotos = new JSONArray(form.getString("photos", "[]"));
		} catch (JSONException ignored) { return; }
		Bundle values = form.getBundle("values");
		if (values != null) for (String key : values.keySet()) listingValues.put(key, values.getString(key, ""));
		ArrayList<String> savedPhotos = form.getStringArrayList("selectedPhotoUris");
		if (savedPhotos != null) {
			for (String saved : savedPhotos) pendingListingPhotoUris.add(Uri.parse(saved));
		} else {
			// With no saved URI list, a single URI under "pendingPhotoUri" or, failing that,
			// "photoUri" is used.
			String photo = form.getString("pendingPhotoUri", form.getString("photoUri"));
			if (photo != null) pendingListingPhotoUris.add(Uri.parse(photo));
		}
		editingListing = form.getString("editing"); listingCoverKey = form.getString("coverKey");
		listingNote = form.getString("note"); listingRequestKey = form.getString("requestKey");
		listingVersion = form.getInt("version"); listingRulesConfirmed = form.getBoolean("rules");
		tab = 3; listingForm = true;
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		acceptLogin(intent); acceptAdminPairing(intent);
		// Pairing is resumed only when no sign-in is running and there is no session yet.
		if (!signingIn && session == null) resumeAdminPairing();
	}

}
