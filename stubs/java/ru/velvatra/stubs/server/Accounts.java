// Replacement server: accounts, sign-in and sessions. Yandex ID and Sber ID are sign-in services
// not rebuilt here: their plain stand-in signs in the seed user of that provider at once.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts {
    static final String COOKIE = "velvatra_session";
    private static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, String[]> codes = new HashMap<>();

    private Accounts() {}

    static void reset(JSONObject seed) throws Exception {
        users.clear();
        sessions.clear();
        codes.clear();
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = new JSONObject(list.getJSONObject(i).toString());
            users.put(user.getString("id"), user);
        }
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/auth/oauth/*/start")) start(c);
        else if (c.is("POST", "/api/auth/mobile/exchange")) exchange(c);
        else if (c.is("GET", "/api/auth/me")) c.ok(obj("user", view(c.user())));
        else if (c.is("PATCH", "/api/auth/me")) update(c);
        else if (c.is("POST", "/api/auth/logout")) {
            c.user();
            sessions.remove(c.session());
            c.ok(obj("ok", true));
        } else if (c.is("GET", "/api/users/*/avatar")) avatar(c);
        else return false;
        return true;
    }

    static JSONObject userForSession(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    static JSONObject user(String id) {
        JSONObject user = users.get(id);
        if (user == null) throw new Call.Fail(404, "Пользователь не найден.");
        return user;
    }

    static String name(JSONObject user) {
        return (text(user, "first_name") + " " + text(user, "last_name")).trim();
    }

    /** The account as the app reads it: the stored fields without the sign-in provider. */
    static JSONObject view(JSONObject user) throws Exception {
        JSONObject view = new JSONObject(user.toString());
        view.remove("provider");
        return view;
    }

    /** The provider's page: signs in its seed user and sends the browser back into the app. */
    private static void start(Call c) throws Exception {
        String next = c.q("next"), prefix = "/mobile/login?challenge=";
        if (!next.startsWith(prefix) || !next.substring(prefix.length()).matches("[A-Za-z0-9_-]{43}"))
            throw new Call.Fail(400, "Некорректная ссылка входа.");
        JSONObject user = null;
        // Unlike the real sign-in services, which sign in whoever authenticates on their own page,
        // this asks for no credentials and takes the last user in the users map whose provider
        // equals the path's segment. If several seed users share a provider, only that last one
        // can sign in this way.
        for (JSONObject candidate : users.values())
            if (candidate.optString("provider").equals(c.arg(0))) user = candidate;
        if (user == null) throw new Call.Fail(404, "Неизвестный способ входа.");
        String code = token();
        codes.put(code, new String[] {user.getString("id"), next.substring(prefix.length())});
        c.redirect("velvatra-mobile://login?code=" + code);
    }

    private static void exchange(Call c) throws Exception {
        JSONObject body = c.json();
        String[] pending = codes.remove(body.optString("code"));
        String verifier = body.optString("verifier");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        if (pending == null || !Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(pending[1]))
            throw new Call.Fail(400, "Код входа недействителен.");
        String session = token();
        sessions.put(session, pending[0]);
        c.header("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly; Secure; SameSite=Lax");
        c.ok(obj("ok", true));
    }

    private static void update(Call c) throws Exception {
        JSONObject user = c.user(), body = c.json();
        String first = text(body, "first_name"), last = text(body, "last_name"), city = text(body, "city"), phone = text(body, "phone");
        String digits = phone.replaceAll("[^0-9]", "");
        if (first.length() < 2 || first.length() > 80 || last.length() > 80) throw new Call.Fail(400, "Укажите имя.");
        if (city.length() < 2 || city.length() > 120) throw new Call.Fail(400, "Укажите город.");
        if (!phone.isEmpty() && (!phone.matches("[+0-9 ()-]+") || digits.length() < 10 || digits.length() > 15))
            throw new Call.Fail(400, "Укажите телефон полностью.");
        user.put("first_name", first).put("last_name", last).put("city", city).put("phone", phone);
        c.ok(obj("user", view(user)));
    }

    private static void avatar(Call c) throws Exception {
        JSONObject user = user(c.arg(0));
        c.bytes(200, "image/png", Backend.picture(200, 200, user.getString("id").hashCode() & 0x7F7F7F));
    }

    private static String token() {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }
}
