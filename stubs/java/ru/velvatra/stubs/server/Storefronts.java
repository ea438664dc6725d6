// Replacement server: pickup points (ПВЗ), kept by id, and the people who run them.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Storefronts {
    static final Map<String, JSONObject> points = new LinkedHashMap<>();

    private Storefronts() {}

    static void reset(JSONObject seed) throws Exception {
        points.clear();
        for (JSONObject point : Backend.list(seed.getJSONArray("storefronts")))
            points.put(point.getString("id"), new JSONObject(point.toString()));
    }

    static boolean route(Call c) throws Exception {
        if (!c.is("GET", "/api/storefronts")) return false;
        String user = c.userId();
        JSONArray stores = new JSONArray();
        for (JSONObject point : points.values()) {
            boolean director = user.equals(point.optString("director")), manager = manages(point.getString("id"), user);
            if (director || manager)
                stores.put(obj("id", point.getString("id"), "title", point.getString("title"), "city", point.getString("city"),
                        "manager", manager, "director", director));
        }
        c.ok(obj("stores", stores));
        return true;
    }

    /** Whether USER is one of the managers of the point ID. */
    static boolean manages(String id, String user) {
        JSONObject point = points.get(id);
        JSONArray managers = point == null ? null : point.optJSONArray("managers");
        for (int i = 0; managers != null && i < managers.length(); i++) if (user.equals(managers.optString(i))) return true;
        return false;
    }
}
