// Replacement server: the renter's identity check, a photo of the passport sent with consent and a
// request to check it. Checking is done by people or an outside service, not had here: its plain
// stand-in, check(), verifies a requested check as soon as a photo with consent is on file.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class Identity {
    static final JSONObject CONSENT = obj("text", "Согласен на обработку фото паспорта для проверки личности.", "revision", "passport-1");
    /** Passport photos by user id. */
    private static final Map<String, Call.Part> photos = new HashMap<>();

    private Identity() {}

    static void reset() { photos.clear(); }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/mobile/identity")) {
            JSONObject user = c.user();
            boolean photo = photos.containsKey(user.getString("id"));
            c.ok(obj("status", user.optString("identity_status"), "hasPhoto", photo, "ready", !verified(user) && !photo, "consent", CONSENT));
        } else if (c.is("POST", "/api/identity/passport")) {
            JSONObject user = c.user();
            String type = String.valueOf(c.header("Content-Type"));
            if (!CONSENT.getString("revision").equals(c.header("X-Passport-Consent")))
                throw new Call.Fail(400, "Подтвердите согласие на обработку фото документа.");
            if (!type.startsWith("image/") || c.body().length == 0 || c.body().length > 10 << 20)
                throw new Call.Fail(400, "Загрузите фото документа размером до 10 МБ.");
            if (verified(user)) throw new Call.Fail(409, "Личность уже подтверждена.");
            photos.put(user.getString("id"), new Call.Part("passport", null, type, c.body()));
            check(user);
            c.ok(obj("status", user.optString("identity_status"), "hasPhoto", true));
        } else if (c.is("DELETE", "/api/identity/passport")) {
            photos.remove(c.userId());
            c.ok(obj("hasPhoto", false));
        } else if (c.is("POST", "/api/identity/request")) {
            JSONObject user = c.user();
            if (!verified(user)) {
                user.put("identity_status", "pending");
                for (JSONObject order : Orders.orders.values())
                    if (order.optString("renterId").equals(user.getString("id")) && order.optString("status").equals("accepted"))
                        order.put("status", "identity_pending");
                check(user);
            }
            c.ok(obj("status", user.optString("identity_status")));
        } else return false;
        return true;
    }

    static boolean verified(JSONObject user) { return "verified".equals(user.optString("identity_status")); }

    /** The guard of identity_verified: the order's renter has been verified. */
    static void checked(JSONObject order, String role) {
        if (!verified(Accounts.users.get(order.optString("renterId")))) throw new Call.Fail(409, "Сначала пройдите проверку личности.");
    }

    /** The checking service's stand-in: a requested check passes once a photo with consent is on file. */
    private static void check(JSONObject user) throws Exception {
        if (!"pending".equals(user.optString("identity_status")) || !photos.containsKey(user.getString("id"))) return;
        user.put("identity_status", "verified");
        Notices.add(user.getString("id"), "Личность подтверждена", "Проверка пройдена: можно переходить к подписанию договора.", "");
    }
}
