// Replacement server: listings, their photos and the public catalog; owners publish, edit and
// pause their listings, which wait for moderation before the catalog shows them.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Catalog {
    /** A stored photo: uploaded bytes, or a generated picture of one colour. */
    record Photo(String listing, String type, byte[] data, int rgb) {}

    static final Map<String, JSONObject> listings = new LinkedHashMap<>();
    static final Map<String, Photo> photos = new HashMap<>();
    static JSONArray categories = new JSONArray(), conditions = new JSONArray();
    private static final Map<String, byte[]> pictures = new HashMap<>();
    /** Answered submissions: user id + "/" + requestKey → the listing's publicId. */
    private static final Map<String, String> requests = new HashMap<>();
    private static int serial;

    private Catalog() {}

    static void reset(JSONObject seed) throws Exception {
        listings.clear();
        photos.clear();
        requests.clear();
        categories = seed.getJSONArray("categories");
        conditions = seed.getJSONArray("conditions");
        JSONArray list = seed.getJSONArray("listings");
        for (int i = 0; i < list.length(); i++) {
            JSONObject listing = new JSONObject(list.getJSONObject(i).toString());
            JSONArray colours = listing.getJSONArray("photos"), ids = new JSONArray();
            for (int p = 0; p < colours.length(); p++) {
                String id = Backend.uuid();
                photos.put(id, new Photo(listing.getString("publicId"), "image/png", null, Integer.parseInt(colours.getString(p).substring(1), 16)));
                ids.put(id);
            }
            listing.put("photos", ids).put("version", 1);
            listings.put(listing.getString("publicId"), listing);
        }
        serial = 1000 + listings.size();
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/obyavleniya")) search(c);
        else if (c.is("GET", "/api/obyavleniya/saved")) {
            JSONArray found = new JSONArray();
            for (String id : c.qs("id")) {
                JSONObject listing = listings.get(id);
                if (listing != null && published(listing)) found.put(card(listing));
            }
            c.ok(obj("listings", found));
        } else if (c.is("GET", "/api/obyavleniya/recommendations")) recommendations(c);
        else if (c.is("GET", "/api/obyavleniya/*/photos")) {
            JSONObject listing = bySlug(c.arg(0));
            JSONArray list = new JSONArray();
            JSONArray ids = listing.getJSONArray("photos");
            for (int i = 0; i < ids.length(); i++) list.put(obj("src", "/api/listing-photos/" + ids.getString(i)));
            c.ok(obj("photos", list));
        } else if (c.is("GET", "/api/listing-photos/*")) photo(c);
        else if (c.is("GET", "/api/my-listings")) {
            String owner = c.userId();
            JSONArray mine = new JSONArray();
            for (JSONObject listing : listings.values())
                if (listing.getString("ownerId").equals(owner)) mine.put(summary(listing));
            c.ok(obj("listings", mine));
        } else if (c.is("GET", "/api/my-listings/*")) c.ok(obj("listing", form(own(c))));
        else if (c.is("GET", "/api/obyavleniya/options")) {
            c.user();
            JSONArray names = new JSONArray();
            for (JSONObject category : Backend.list(categories)) names.put(category.getString("name"));
            c.ok(obj("categories", names, "conditions", conditions));
        } else if (c.is("POST", "/api/obyavleniya")) save(c, null);
        else if (c.is("PATCH", "/api/obyavleniya/*")) save(c, own(c));
        else return false;
        return true;
    }

    static JSONObject summary(JSONObject listing) throws JSONException {
        return obj("publicId", listing.getString("publicId"), "title", listing.getString("title"),
                "status", listing.getString("status"), "note", listing.opt("note"), "version", listing.getInt("version"));
    }

    /** The signed-in user's listing named in the path. */
    private static JSONObject own(Call c) {
        JSONObject listing = listings.get(c.arg(0));
        if (listing == null || !listing.optString("ownerId").equals(c.userId())) throw new Call.Fail(404, "Объявление не найдено.");
        return listing;
    }

    /** A listing as the editor reads it: the form's fields, which the app sends back, and its photos. */
    private static JSONObject form(JSONObject listing) throws Exception {
        JSONArray ids = listing.getJSONArray("photos"), list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) list.put(obj("id", ids.getString(i)));
        JSONObject fields = obj("title", listing.getString("title"), "description", text(listing, "description"),
                "kit", text(listing, "kit"), "category", categoryName(listing.getString("category")),
                "condition", text(listing, "condition"), "city", listing.getString("city"), "district", text(listing, "district"),
                "privateAddress", text(listing, "privateAddress"), "price", String.valueOf(listing.getInt("pricePerDay")),
                "minDays", String.valueOf(listing.optInt("minRentalDays", 1)), "storefrontId", listing.opt("storefrontId"));
        return summary(listing).put("fields", fields).put("photos", list);
    }

    /**
     * POST (LISTING null) or PATCH of the multipart form ListingUpload writes: action submit sends
     * the listing to moderation, action pause takes it out of the catalog. A requestKey already
     * answered gives back the same listing; an edit must carry the listing's current version.
     */
    private static void save(Call c, JSONObject listing) throws Exception {
        String owner = c.userId(), key = owner + "/" + c.field("requestKey"), action = c.field("action");
        int status = listing == null ? 201 : 200;
        if (!String.valueOf(c.field("requestKey")).matches("[0-9a-f-]{36}")) throw new Call.Fail(400, "Некорректный запрос.");
        if (requests.containsKey(key)) {
            c.send(status, obj("listing", summary(listings.get(requests.get(key)))));
            return;
        }
        if (listing != null && !String.valueOf(listing.getInt("version")).equals(c.field("version")))
            throw new Call.Fail(409, "Объявление уже изменилось, эти правки устарели.");
        if (listing != null && "pause".equals(action)) {
            if (!List.of("published", "moderation").contains(listing.getString("status")))
                throw new Call.Fail(409, "Приостановить можно только опубликованное объявление или объявление на проверке.");
            listing.put("status", "paused");
        } else if ("submit".equals(action)) {
            if (listing != null && !List.of("published", "rejected", "paused", "draft").contains(listing.getString("status")))
                throw new Call.Fail(409, "Объявление на проверке, его пока нельзя изменить.");
            listing = submit(c, owner, listing);
        } else throw new Call.Fail(400, "Некорректный запрос.");
        listing.put("version", listing.getInt("version") + 1);
        requests.put(key, listing.getString("publicId"));
        c.send(status, obj("listing", summary(listing)));
    }

    private static String value(Call c, String name) throws Exception {
        String value = c.field(name);
        return value == null ? "" : value.trim();
    }

    /** Checks the form, then stores it into LISTING (or a new listing), which waits for moderation. */
    private static JSONObject submit(Call c, String owner, JSONObject listing) throws Exception {
        String title = value(c, "title"), description = value(c, "description"), city = value(c, "city"),
                condition = value(c, "condition"), point = value(c, "storefrontId"), category = null;
        for (JSONObject known : Backend.list(categories)) if (known.getString("name").equals(value(c, "category"))) category = known.getString("slug");
        String failure = title.length() < 3 || title.length() > 100 ? "Укажите название — от 3 до 100 символов."
                : description.length() < 20 || description.length() > 3000 ? "Опишите вещь подробнее — от 20 символов."
                : category == null ? "Выберите категорию из списка."
                : !strings(conditions).contains(condition) ? "Выберите состояние из списка."
                : city.length() < 2 || city.length() > 120 ? "Укажите город."
                : !value(c, "price").matches("[1-9][0-9]{0,6}") ? "Укажите цену за сутки — от 1 до 9 999 999 ₽."
                : !value(c, "minDays").matches("[1-9]|[12][0-9]|30") ? "Минимальный срок — от 1 до 30 суток."
                : !point.isEmpty() && !Storefronts.manages(point, owner) ? "Выберите ПВЗ, которым вы управляете."
                : !"true".equals(c.field("confirmed")) ? "Подтвердите правила размещения." : null;
        if (failure != null) throw new Call.Fail(400, failure);
        List<Object> order = photoOrder(c, listing == null ? List.of() : strings(listing.getJSONArray("photos")));
        if (listing == null) {
            String id = "L-" + ++serial;
            listing = obj("publicId", id, "slug", id.toLowerCase(Locale.ROOT), "ownerId", owner, "version", 0,
                    "photos", new JSONArray(), "createdAt", Instant.now().toString());
            listings.put(id, listing);
        }
        // The uploads are stored and the photos no longer kept dropped, in photoOrder's order.
        JSONArray ids = new JSONArray();
        for (Object entry : order) {
            String id = entry instanceof String kept ? kept : Backend.uuid();
            if (entry instanceof Integer index) {
                Call.Part file = c.files("photos").get(index);
                photos.put(id, new Photo(listing.getString("publicId"), file.type(), file.data(), 0));
            }
            ids.put(id);
        }
        for (String old : strings(listing.getJSONArray("photos"))) if (!order.contains(old)) photos.remove(old);
        return listing.put("title", title).put("description", description).put("kit", value(c, "kit"))
                .put("category", category).put("condition", condition).put("city", city)
                .put("district", value(c, "district")).put("privateAddress", value(c, "privateAddress"))
                .put("pricePerDay", Integer.parseInt(value(c, "price"))).put("minRentalDays", Integer.parseInt(value(c, "minDays")))
                .put("storefrontId", point.isEmpty() ? JSONObject.NULL : point).put("status", "moderation")
                .put("note", JSONObject.NULL).put("photos", ids);
    }

    /**
     * photoOrder checked against the listing's SAVED photo ids: each entry once, a kept photo by
     * its id (listed in retainedPhotos too) or an uploaded `photos` part by its index; the first
     * is the cover.
     */
    private static List<Object> photoOrder(Call c, List<String> saved) throws Exception {
        List<Call.Part> files = c.files("photos");
        List<Object> order;
        List<String> kept;
        try {
            order = new ArrayList<>();
            JSONArray entries = new JSONArray(String.valueOf(c.field("photoOrder")));
            for (int i = 0; i < entries.length(); i++) order.add(entries.get(i));
            kept = c.field("retainedPhotos") == null ? List.of() : strings(new JSONArray(c.field("retainedPhotos")));
        } catch (JSONException e) {
            throw new Call.Fail(400, "Некорректный порядок фото.");
        }
        if (order.size() < 1 || order.size() > 12) throw new Call.Fail(400, "Прикрепите от 1 до 12 фото.");
        for (Call.Part file : files)
            if (file.data().length > 5 * 1024 * 1024 || !String.valueOf(file.type()).startsWith("image/"))
                throw new Call.Fail(400, "Фото должно быть изображением до 5 МБ.");
        boolean valid = order.size() == kept.size() + files.size() && new HashSet<>(order).size() == order.size();
        for (Object entry : order)
            valid &= entry instanceof String id ? kept.contains(id) && saved.contains(id)
                    : entry instanceof Integer index && index >= 0 && index < files.size();
        if (!valid) throw new Call.Fail(400, "Некорректный порядок фото.");
        return order;
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    static boolean published(JSONObject listing) { return "published".equals(listing.optString("status")); }

    /** A published listing by its slug. */
    static JSONObject bySlug(String slug) throws Exception {
        for (JSONObject listing : listings.values())
            if (listing.optString("slug").equals(slug) && published(listing)) return listing;
        throw new Call.Fail(404, "Объявление не найдено.");
    }

    static String categoryName(String slug) throws JSONException {
        for (JSONObject category : Backend.list(categories))
            if (category.getString("slug").equals(slug)) return category.getString("name");
        return slug;
    }

    /** A listing as the catalog cards show it. */
    static JSONObject card(JSONObject listing) throws Exception {
        JSONArray ids = listing.getJSONArray("photos");
        return obj("publicId", listing.getString("publicId"), "slug", listing.getString("slug"),
                "title", listing.getString("title"), "pricePerDay", listing.getInt("pricePerDay"),
                "city", listing.getString("city"), "description", text(listing, "description"),
                "minRentalDays", listing.optInt("minRentalDays", 1),
                "coverUrl", ids.length() == 0 ? "" : "/api/listing-photos/" + ids.getString(0));
    }

    private static String fold(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    private static Long number(String value) {
        return value.matches("[0-9]{1,9}") ? Long.parseLong(value) : null;
    }

    private static void search(Call c) throws Exception {
        String query = fold(c.q("q")), city = fold(c.q("city")), category = c.q("category"), order = c.q("order");
        Long min = number(c.q("min")), max = number(c.q("max"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject listing : listings.values()) {
            if (!published(listing)) continue;
            String words = fold(listing.getString("title") + " " + text(listing, "description"));
            boolean match = true;
            for (String word : query.split("\\s+")) if (!words.contains(word)) match = false;
            int price = listing.getInt("pricePerDay");
            if (!city.isEmpty() && !fold(listing.getString("city")).equals(city)) match = false;
            if (!category.isEmpty() && !listing.getString("category").equals(category)) match = false;
            if (min != null && price < min || max != null && price > max) match = false;
            if (match) found.add(listing);
        }
        if (order.equals("asc") || order.equals("desc")) {
            found.sort(Comparator.comparingInt(listing -> listing.optInt("pricePerDay")));
            if (order.equals("desc")) java.util.Collections.reverse(found);
        }
        Insights.searched(c, found);
        int limit = number(c.q("limit")) == null ? 100 : (int) Math.min(100, number(c.q("limit")));
        JSONArray cards = new JSONArray();
        for (JSONObject listing : found.subList(0, Math.min(limit, found.size()))) cards.put(card(listing));
        c.ok(obj("listings", cards, "categories", categories));
    }

    /** Other published listings, closest first: same category, then same city, then nearest price. */
    private static void recommendations(Call c) throws Exception {
        JSONObject base = bySlug(c.q("slug"));
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject listing : listings.values()) if (published(listing) && listing != base) others.add(listing);
        others.sort(Comparator.<JSONObject>comparingInt(l -> l.optString("category").equals(base.optString("category")) ? 0 : 1)
                .thenComparingInt(l -> l.optString("city").equals(base.optString("city")) ? 0 : 1)
                .thenComparingInt(l -> Math.abs(l.optInt("pricePerDay") - base.optInt("pricePerDay"))));
        JSONArray cards = new JSONArray();
        for (JSONObject listing : others.subList(0, Math.min(8, others.size()))) cards.put(card(listing));
        c.ok(obj("listings", cards));
    }

    /** A photo's bytes: anyone's for a published listing, otherwise only its owner's. */
    private static void photo(Call c) throws Exception {
        Photo photo = photos.get(c.arg(0));
        JSONObject listing = photo == null ? null : listings.get(photo.listing());
        if (listing == null) throw new Call.Fail(404, "Фото не найдено.");
        JSONObject user = c.userOrNull();
        if (!published(listing) && (user == null || !user.getString("id").equals(listing.getString("ownerId"))))
            throw new Call.Fail(404, "Фото не найдено.");
        c.bytes(200, photo.type(), bytes(photo, number(c.q("w")) == null ? 800 : (int) Math.min(800, number(c.q("w")))));
    }

    static byte[] bytes(Photo photo, int width) {
        if (photo.data() != null) return photo.data();
        return pictures.computeIfAbsent(photo.rgb() + "/" + width, key -> Backend.picture(width, width * 3 / 4, photo.rgb()));
    }
}
