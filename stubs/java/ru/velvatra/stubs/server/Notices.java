// Replacement server: a user's notifications, written by the server when something happens to them.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Notices {
    /** Oldest first: id, user, title, body, href, read_at (null: unread), created_at. */
    static final List<JSONObject> notices = new ArrayList<>();

    private Notices() {}

    static void reset() { notices.clear(); }

    /**
     * Adds a notice for USER. HREF is what the app opens: "/arendy/{publicId}" an order (such
     * notices are the rental ones), "/obrashcheniya/{id}" a support ticket, "" nothing.
     */
    public static JSONObject add(String user, String title, String body, String href) {
        JSONObject notice = obj("id", Backend.uuid(), "user", user, "title", title, "body", body, "href", href,
                "read_at", null, "created_at", Instant.now().toString());
        notices.add(notice);
        return notice;
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/notifications")) {
            String user = c.userId();
            boolean rental = c.q("scope").equals("rental");
            JSONArray items = new JSONArray();
            int unread = 0;
            for (int i = notices.size() - 1; i >= 0; i--) {
                JSONObject notice = notices.get(i);
                if (!notice.optString("user").equals(user) || rental && !notice.optString("href").startsWith("/arendy/")) continue;
                if (notice.isNull("read_at")) unread++;
                if (items.length() < 100) items.put(view(notice));
            }
            c.ok(c.q("count").equals("1") ? obj("unread", unread) : obj("items", items, "unread", unread));
        } else if (c.is("PATCH", "/api/notifications")) {
            String user = c.userId(), id = text(c.json(), "id");
            JSONObject found = null;
            for (JSONObject notice : notices) if (notice.optString("id").equals(id) && notice.optString("user").equals(user)) found = notice;
            if (found == null) throw new Call.Fail(404, "Уведомление не найдено.");
            if (found.isNull("read_at")) found.put("read_at", Instant.now().toString());
            c.ok(obj("ok", true));
        } else return false;
        return true;
    }

    private static JSONObject view(JSONObject notice) throws Exception {
        JSONObject view = new JSONObject(notice.toString());
        view.remove("user");
        return view;
    }
}
