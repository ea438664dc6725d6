// Replacement server: support tickets — a customer's own (staff=0) and the staff queue (staff=1,
// for a phone paired with the admin panel with the clients-and-support right), with photos.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the single path /api/mobile/support, choosing the action by method and query. With
 * staff=1 the user comes from Admin.allowed and may open any ticket; otherwise only the caller's
 * own, and an unknown or foreign id answers 404. A POST creates a ticket or adds a reply, and a
 * repeated user and requestKey returns the first ticket's id. touch() raises the version and
 * re-inserts the ticket, so the map keeps the most recently changed last, and list reverses that
 * to show it first. A staff PATCH changes the status only when the sent version matches.
 */
public final class Support {
    static final List<String> TOPICS = List.of("Аренда и заказ", "Оплата и возврат денег", "Объявления и модерация", "Аккаунт и вход", "Другое");
    static final JSONObject STATUSES = obj("open", "Открыто", "in_progress", "В работе", "waiting_user", "Ждёт ответа клиента", "closed", "Закрыто");
    /** Tickets by id, the last changed last: id, user, topic, order (publicId or null), status, assignee, version, messages {staff, body, photos, created_at}. */
    public static final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    /** Photos by "ticket/name"; tickets by "user:requestKey". */
    private static final Map<String, Call.Part> photos = new HashMap<>();
    private static final Map<String, String> keys = new HashMap<>();

    private Support() {}

    static void reset(JSONObject seed) throws Exception {
        tickets.clear();
        photos.clear();
        keys.clear();
        for (JSONObject ticket : Backend.list(seed.optJSONArray("supportTickets")))
            tickets.put(ticket.getString("id"), new JSONObject(ticket.toString()).put("version", 1));
    }

    static boolean route(Call c) throws Exception {
        if (!c.path.equals("/api/mobile/support")) return false;
        boolean staff = c.q("staff").equals("1");
        String user = staff ? Admin.allowed(c, "manage").optString("user") : c.userId();
        JSONObject ticket = c.q("id").isEmpty() ? null : tickets.get(c.q("id"));
        if (ticket == null && !c.q("id").isEmpty() || ticket != null && !staff && !ticket.optString("user").equals(user))
            throw new Call.Fail(404, "Обращение не найдено.");
        if (c.method.equals("POST")) post(c, staff, ticket, user);
        else if (c.method.equals("PATCH") && staff && ticket != null) change(c, ticket, user);
        else if (!c.method.equals("GET")) return false;
        else if (ticket != null && c.has("photo")) {
            Call.Part photo = photos.get(ticket.optString("id") + "/" + c.q("photo"));
            if (photo == null) throw new Call.Fail(404, "Фото не найдено.");
            c.bytes(200, photo.type(), photo.data());
        } else if (ticket != null) {
            JSONArray messages = new JSONArray();
            for (JSONObject message : Backend.list(ticket.getJSONArray("messages")))
                messages.put(obj("staff", message.optBoolean("staff"), "body", message.optString("body"), "photos", message.optJSONArray("photos")));
            c.ok(obj("ticket", view(ticket).put("order", ticket.opt("order")).put("version", ticket.getInt("version")),
                    "messages", messages, "statuses", STATUSES, "topics", Backend.arr(TOPICS)));
        } else list(c, staff, user);
        return true;
    }

    /** Tickets waiting for the support team: open or in work. */
    static int waiting() {
        int count = 0;
        for (JSONObject ticket : tickets.values()) if (List.of("open", "in_progress").contains(ticket.optString("status"))) count++;
        return count;
    }

    private static JSONObject view(JSONObject ticket) {
        JSONObject assignee = Accounts.users.get(ticket.optString("assignee"));
        return obj("id", ticket.optString("id"), "topic", ticket.optString("topic"), "customer", Accounts.name(Accounts.users.get(ticket.optString("user"))),
                "label", "№ " + ticket.optString("id") + " · " + STATUSES.optString(ticket.optString("status")) + (assignee == null ? "" : " · " + Accounts.name(assignee)));
    }

    /** The user's own tickets, or for staff all of them; newest activity first, filtered by status and words. */
    private static void list(Call c, boolean staff, String user) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ticket : tickets.values()) {
            JSONObject view = view(ticket);
            if ((staff || ticket.optString("user").equals(user)) && (c.q("status").isEmpty() || c.q("status").equals(ticket.optString("status")))
                    && Admin.matches(c.q("q"), view.optString("id"), view.optString("topic"), view.optString("customer"))) rows.add(0, view);
        }
        c.ok(Admin.page(c, rows, 25).put("topics", Backend.arr(TOPICS)).put("statuses", STATUSES));
    }

    /** A new ticket (no id) or a reply; the same requestKey gives back the same ticket. */
    private static void post(Call c, boolean staff, JSONObject ticket, String user) throws Exception {
        String body = field(c, "body"), key = user + ":" + field(c, "requestKey");
        if (keys.containsKey(key)) {
            c.ok(obj("id", keys.get(key)));
            return;
        }
        if (body.length() < 2 || body.length() > 4000) throw new Call.Fail(400, "Напишите сообщение: от 2 до 4000 символов.");
        List<Call.Part> files = c.files("files");
        if (files.size() > 5) throw new Call.Fail(400, "Можно прикрепить до 5 фото.");
        for (Call.Part file : files)
            if (!String.valueOf(file.type()).startsWith("image/") || file.data().length > 5 * 1024 * 1024)
                throw new Call.Fail(400, "Прикрепите фото JPEG, PNG или WebP до 5 МБ.");
        if (ticket == null) {
            if (staff) throw new Call.Fail(400, "Обращение создаёт клиент.");
            String topic = field(c, "topic"), order = field(c, "order");
            if (!TOPICS.contains(topic)) throw new Call.Fail(400, "Выберите тему обращения.");
            if (!order.isEmpty()) Orders.forParty(order, user);
            String id = "T-" + (3001 + tickets.size());
            ticket = obj("id", id, "user", user, "topic", topic, "order", order.isEmpty() ? null : order, "status", "open",
                    "assignee", null, "version", 0, "messages", new JSONArray());
            tickets.put(id, ticket);
        }
        String id = ticket.getString("id");
        JSONArray names = new JSONArray();
        for (Call.Part file : files) {
            String name = Backend.uuid().substring(0, 8);
            photos.put(id + "/" + name, file);
            names.put(name);
        }
        ticket.getJSONArray("messages").put(obj("staff", staff, "body", body, "photos", names, "created_at", Instant.now().toString()));
        String status = ticket.getString("status");
        ticket.put("status", staff ? "waiting_user" : List.of("waiting_user", "closed").contains(status) ? "open" : status);
        touch(ticket);
        keys.put(key, id);
        if (staff) Notices.add(ticket.getString("user"), "Ответ поддержки", "Обращение № " + id + " «" + ticket.getString("topic") + "»: "
                + (body.length() > 120 ? body.substring(0, 120) + "…" : body), "/obrashcheniya/" + id);
        c.ok(obj("id", id));
    }

    private static String field(Call c, String name) throws IOException {
        String value = c.field(name);
        return value == null ? "" : value.trim();
    }

    /** Staff: a new status, and «assign to me», with the version the change was made on. */
    private static void change(Call c, JSONObject ticket, String user) throws Exception {
        JSONObject body = c.json();
        if (!text(body, "version").equals(String.valueOf(ticket.getInt("version"))))
            throw new Call.Fail(409, "Обращение уже изменили. Обновите его и повторите.");
        if (!STATUSES.has(text(body, "status"))) throw new Call.Fail(400, "Неизвестный статус обращения.");
        ticket.put("status", text(body, "status"));
        if (body.optBoolean("assignToMe")) ticket.put("assignee", user);
        touch(ticket);
        c.ok(obj("ok", true, "version", ticket.getInt("version")));
    }

    private static void touch(JSONObject ticket) throws Exception {
        ticket.put("version", ticket.getInt("version") + 1);
        tickets.remove(ticket.getString("id"));
        tickets.put(ticket.getString("id"), ticket);
    }
}
