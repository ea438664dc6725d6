// Replacement server: applications to open a partner pickup point. A new one waits for review
// (pending); reviewing it is the web admin panel's work (the seed's partnerApplications stand for
// its decisions), and paying for a point is Billing's, which stays unpaid.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Partners {
    /** Oldest first: id, user, requestKey, company_name, inn, city, address, details, status, review_note, paid, created_at. */
    static final List<JSONObject> applications = new ArrayList<>();

    private Partners() {}

    static void reset(JSONObject seed) throws Exception {
        applications.clear();
        for (JSONObject application : Backend.list(seed.optJSONArray("partnerApplications"))) applications.add(new JSONObject(application.toString()));
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/partner-applications")) {
            String user = c.userId();
            JSONArray mine = new JSONArray();
            for (int i = applications.size() - 1; i >= 0; i--) {
                JSONObject application = applications.get(i);
                if (application.optString("user").equals(user))
                    mine.put(obj("id", application.opt("id"), "company_name", application.opt("company_name"), "city", application.opt("city"),
                            "status", application.opt("status"), "review_note", application.opt("review_note")));
            }
            c.ok(obj("applications", mine));
        } else if (c.is("POST", "/api/partner-applications")) apply(c);
        else return false;
        return true;
    }

    /** Checks the form as the app does; a requestKey already answered gives back the same application. */
    private static void apply(Call c) throws Exception {
        String user = c.userId();
        JSONObject body = c.json();
        String key = text(body, "requestKey"), company = text(body, "companyName"), inn = text(body, "inn"), city = text(body, "city"),
                address = text(body, "address"), details = text(body, "details");
        if (!key.matches("[0-9a-fA-F-]{36}")) throw new Call.Fail(400, "Некорректный запрос.");
        for (JSONObject application : applications)
            if (application.optString("user").equals(user) && application.optString("requestKey").equals(key)) {
                c.ok(obj("id", application.opt("id"), "status", application.opt("status")));
                return;
            }
        String failure = company.length() < 2 || company.length() > 200 ? "Укажите название ООО."
                : !inn.matches("[0-9]{10}") ? "ИНН ООО — 10 цифр."
                : city.length() < 2 || city.length() > 120 ? "Укажите город."
                : address.length() < 5 || address.length() > 300 ? "Укажите предполагаемый адрес выдачи."
                : details.length() < 20 || details.length() > 3000 ? "Расскажите о помещении, оборудовании и опыте — от 20 символов." : null;
        if (failure != null) throw new Call.Fail(400, failure);
        JSONObject application = obj("id", Backend.uuid(), "user", user, "requestKey", key, "company_name", company, "inn", inn,
                "city", city, "address", address, "details", details, "status", "pending", "review_note", null, "paid", false,
                "created_at", Instant.now().toString());
        applications.add(application);
        c.send(201, obj("id", application.get("id"), "status", "pending"));
    }
}
