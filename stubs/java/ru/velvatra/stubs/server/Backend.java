// Replacement server for the app's backend, which can't be had here: one HTTPS server on
// 127.0.0.1:443 answering every host the app names (rental-app.example, rental.example,
// rentals.example, updates.example). Its data lives in memory, loaded from stubs/seed.json.
package ru.velvatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    private static HttpsServer server;

    private Backend() {}

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/server.jks")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
    }

    /** Forgets everything the requests changed and loads the seed again. */
    public static synchronized void reset() throws Exception {
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/seed.json")));
        Accounts.reset(seed);
        Catalog.reset(seed);
        Storefronts.reset(seed);
        Updates.reset();
        Orders.reset();
        Messages.reset();
        Notices.reset();
        Support.reset(seed);
        Admin.reset(seed);
        Insights.reset();
        Partners.reset(seed);
        Billing.reset();
        Workflow.reset(seed);
        Identity.reset();
        Mail.sent.clear();
    }

    private static void handle(HttpExchange http) {
        Call call = new Call(http);
        try {
            try {
                synchronized (Backend.class) {
                    if (!route(call)) throw new Call.Fail(404, "Не найдено.");
                }
            } catch (Call.Fail fail) {
                JSONObject error = obj("error", fail.getMessage());
                if (fail.code != null) error.put("code", fail.code);
                call.send(fail.status, error);
            } catch (Exception error) {
                error.printStackTrace();
                if (!call.answered) call.send(500, obj("error", "Внутренняя ошибка сервера."));
            }
        } catch (Exception ignored) {
        } finally {
            http.close();
        }
    }

    private static boolean route(Call call) throws Exception {
        Insights.watch(call);
        return Accounts.route(call) || Catalog.route(call) || Storefronts.route(call)
                || Updates.route(call)
                || Orders.route(call)
                || Messages.route(call)
                || Notices.route(call)
                || Workflow.route(call)
                || Identity.route(call)
                || Support.route(call)
                || Admin.route(call)
                || Insights.route(call)
                || Business.route(call)
                || Partners.route(call)
                || Billing.route(call);
    }

    /** A JSON object from name, value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The objects of a JSON array, for iterating. */
    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) objects.add(array.optJSONObject(i));
        return objects;
    }

    static JSONArray arr(Collection<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }

    static String uuid() { return UUID.randomUUID().toString(); }

    static String text(JSONObject object, String name) {
        return object.isNull(name) ? "" : object.optString(name, "").trim();
    }

    /** A generated picture: a solid colour with a lighter disc, as a PNG. */
    static byte[] picture(int width, int height, int rgb) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(rgb).brighter());
            int size = Math.min(width, height) / 2;
            g.fillOval((width - size) / 2, (height - size) / 2, size, size);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
