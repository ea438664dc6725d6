// Replacement server: conversations, listing chats (a renter and a listing's owner) and order chats.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Messages {
    /**
     * Threads by key: "D-…" for a listing chat, the order's publicId for an order chat. Each has
     * kind, title, parties (two user ids), messages ({id, sender_id, body, created_at}), seen (user
     * id → messages read) and updated (a counter for the order of the list).
     */
    static final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private static long clock;

    private Messages() {}

    static void reset() { threads.clear(); }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/conversations")) conversations(c);
        else if (c.is("GET", "/api/listing-messages/*")) read(c, listingThread(c, false));
        else if (c.is("POST", "/api/listing-messages/*")) {
            String body = body(c);
            write(c, listingThread(c, true), body);
        } else if (c.is("GET", "/api/orders/*/messages")) read(c, orderThread(Orders.forParty(c.arg(0), c.userId())));
        else if (c.is("POST", "/api/orders/*/messages")) {
            JSONObject order = Orders.forParty(c.arg(0), c.userId());
            write(c, orderThread(order), body(c));
        } else return false;
        return true;
    }

    private static String body(Call c) throws Exception {
        String body = text(c.json(), "body");
        if (body.isEmpty()) throw new Call.Fail(400, "Напишите сообщение.");
        if (body.length() > 2000) throw new Call.Fail(400, "Сообщение длиннее 2000 символов.");
        return body;
    }

    private static JSONObject thread(String key, String kind, String title, String first, String second) {
        return threads.computeIfAbsent(key, k -> obj("key", key, "kind", kind, "title", title, "parties", Backend.arr(List.of(first, second)),
                "messages", new JSONArray(), "seen", new JSONObject(), "updated", ++clock));
    }

    static JSONObject orderThread(JSONObject order) {
        return thread(order.optString("publicId"), "order", order.optString("title"), order.optString("renterId"), order.optString("ownerId"));
    }

    private static boolean party(JSONObject thread, String user) {
        JSONArray parties = thread.optJSONArray("parties");
        return user.equals(parties.optString(0)) || user.equals(parties.optString(1));
    }

    /** A listing chat by its key, or by a listing's slug: the user's thread with its owner (made when CREATE). */
    private static JSONObject listingThread(Call c, boolean create) throws Exception {
        String key = c.arg(0), user = c.userId();
        if (key.startsWith("D-")) {
            JSONObject thread = threads.get(key);
            if (thread == null || !party(thread, user)) throw new Call.Fail(404, "Переписка не найдена.");
            return thread;
        }
        JSONObject listing = Catalog.bySlug(key);
        String owner = listing.getString("ownerId");
        if (owner.equals(user)) throw new Call.Fail(400, "Это ваше объявление: здесь вам напишут арендаторы.");
        for (JSONObject thread : threads.values())
            if (listing.getString("publicId").equals(thread.optString("listing")) && party(thread, user)) return thread;
        if (!create) return null;
        JSONObject thread = thread("D-" + Backend.uuid().substring(0, 8), "listing", listing.getString("title"), user, owner);
        return thread.put("listing", listing.getString("publicId"));
    }

    /** The messages; reading them marks the thread read for the user. */
    private static void read(Call c, JSONObject thread) throws Exception {
        if (thread == null) {
            c.ok(obj("messages", new JSONArray()));
            return;
        }
        JSONArray messages = thread.getJSONArray("messages");
        thread.getJSONObject("seen").put(c.userId(), messages.length());
        c.ok(obj("threadKey", thread.getString("key"), "messages", messages));
    }

    private static void write(Call c, JSONObject thread, String body) throws Exception {
        JSONObject user = c.user();
        String key = thread.getString("key"), sender = user.getString("id");
        JSONObject message = obj("id", Backend.uuid(), "sender_id", sender, "body", body, "created_at", Instant.now().toString());
        thread.getJSONArray("messages").put(message);
        thread.put("updated", ++clock);
        JSONArray parties = thread.getJSONArray("parties");
        Notices.add(parties.getString(sender.equals(parties.getString(0)) ? 1 : 0), "Новое сообщение",
                Accounts.name(user) + " · " + thread.getString("title") + ": " + (body.length() > 120 ? body.substring(0, 120) + "…" : body),
                thread.getString("kind").equals("order") ? "/arendy/" + key : "");
        c.ok(obj("threadKey", key, "message", message));
    }

    private static void conversations(Call c) throws Exception {
        String user = c.userId();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject thread : threads.values())
            if (party(thread, user) && (thread.optString("kind").equals("listing") || c.q("includeOrders").equals("1"))) mine.add(thread);
        mine.sort(Comparator.comparingLong((JSONObject thread) -> thread.optLong("updated")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject thread : mine) {
            JSONArray parties = thread.getJSONArray("parties"), messages = thread.getJSONArray("messages");
            JSONObject other = Accounts.user(parties.getString(user.equals(parties.getString(0)) ? 1 : 0));
            int unread = 0;
            for (int i = thread.getJSONObject("seen").optInt(user); i < messages.length(); i++)
                if (!user.equals(messages.getJSONObject(i).optString("sender_id"))) unread++;
            list.put(obj("title", thread.getString("title"), "kind", thread.getString("kind"), "key", thread.getString("key"),
                    "counterpartName", Accounts.name(other), "unread", unread,
                    "lastMessage", messages.length() == 0 ? null : messages.getJSONObject(messages.length() - 1).getString("body")));
        }
        c.ok(obj("conversations", list));
    }
}
