// Replacement server (the app's backend can't be had here): one request and its answer.
package ru.velvatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class Call {
    /** A failed request: answered with this status and {"error": message[, "code": code]}. */
    public static final class Fail extends RuntimeException {
        final int status;
        final String code;

        public Fail(int status, String message) { this(status, message, null); }

        public Fail(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One part of a multipart/form-data body. */
    public record Part(String name, String filename, String type, byte[] data) {
        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    final HttpExchange http;
    public final String method, path, host;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final List<String> args = new ArrayList<>();
    private byte[] body;
    private Map<String, List<Part>> parts;
    boolean answered;

    Call(HttpExchange http) {
        this.http = http;
        method = http.getRequestMethod();
        path = http.getRequestURI().getRawPath();
        String hostHeader = http.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":443$", "");
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    /** Matches METHOD and a path pattern where each * stands for one segment, kept as an argument. */
    public boolean is(String method, String pattern) {
        if (!this.method.equals(method)) return false;
        String[] want = pattern.split("/"), have = path.split("/", -1);
        if (want.length != have.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                if (have[i].isEmpty()) return false;
                found.add(decode(have[i]));
            } else if (!want[i].equals(have[i])) return false;
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    public String arg(int index) { return args.get(index); }

    /** The first value of a query parameter, or "" when it is absent. */
    public String q(String name) {
        List<String> values = query.get(name);
        return values == null ? "" : values.get(0);
    }

    public List<String> qs(String name) { return query.getOrDefault(name, List.of()); }

    public boolean has(String name) { return query.containsKey(name); }

    public String header(String name) { return http.getRequestHeaders().getFirst(name); }

    public byte[] body() throws IOException {
        if (body == null) body = http.getRequestBody().readAllBytes();
        return body;
    }

    public JSONObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "Некорректный запрос.");
        }
    }

    /** The parts of a multipart/form-data body, by name, in their order. */
    public Map<String, List<Part>> parts() throws IOException {
        if (parts != null) return parts;
        parts = new LinkedHashMap<>();
        String type = String.valueOf(header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new Fail(400, "Ожидалась форма с файлами.");
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = body();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < data.length && data[headerStart] == '-' && data[headerStart + 1] == '-') break;
            headerStart += 2;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(data, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) throw new Fail(400, "Форма повреждена.");
            String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headerEnd + 4, next - 2);
            String name = attribute(headers, "name"), filename = attribute(headers, "filename"), partType = null;
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            parts.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(name, filename, partType, content));
            start = next;
        }
        return parts;
    }

    /** A text field of the multipart body, or null. */
    public String field(String name) throws IOException {
        List<Part> found = parts().get(name);
        return found == null ? null : found.get(0).text();
    }

    public List<Part> files(String name) throws IOException { return parts().getOrDefault(name, List.of()); }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The session token from the Cookie header, or null. */
    public String session() {
        String cookie = header("Cookie");
        if (cookie == null) return null;
        for (String pair : cookie.split(";")) {
            pair = pair.trim();
            if (pair.startsWith(Accounts.COOKIE + "=")) return pair.substring(Accounts.COOKIE.length() + 1);
        }
        return null;
    }

    /** The signed-in user, or null. */
    public JSONObject userOrNull() { return Accounts.userForSession(session()); }

    /** The signed-in user; without one the request is answered 401. */
    public JSONObject user() {
        JSONObject user = userOrNull();
        if (user == null) throw new Fail(401, "Войдите в аккаунт.");
        return user;
    }

    public String userId() { return user().optString("id"); }

    public void ok(JSONObject answer) throws IOException { send(200, answer); }

    public void send(int status, JSONObject answer) throws IOException {
        bytes(status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void bytes(int status, String type, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        reply(status, data);
    }

    public void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        reply(302, new byte[0]);
    }

    void header(String name, String value) { http.getResponseHeaders().add(name, value); }

    private void reply(int status, byte[] data) throws IOException {
        answered = true;
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }
}
