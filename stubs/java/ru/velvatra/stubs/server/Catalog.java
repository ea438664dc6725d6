// Replacement server: listings, their photos and the public catalog.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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

    private Catalog() {}

    static void reset(JSONObject seed) throws Exception {
        listings.clear();
        photos.clear();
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
                if (listing.getString("ownerId").equals(owner))
                    mine.put(obj("publicId", listing.getString("publicId"), "title", listing.getString("title"),
                            "status", listing.getString("status"), "note", listing.opt("note"), "version", listing.getInt("version")));
            c.ok(obj("listings", mine));
        } else return false;
        return true;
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
