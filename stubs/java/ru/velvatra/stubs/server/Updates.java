// Replacement server: the update host updates.example, which serves the release manifest
// stable.json and the release files from a folder. As shipped that is stubs/updates/, whose
// stable.json describes this build (0.2.57, code 59); a newer release is its stable.json and APK
// put there (stubs/release-0.2.58/ holds one, signed with the release key in stubs/release.jks).
package ru.velvatra.stubs.server;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Updates {
    static final Path SHIPPED = Path.of("stubs/updates");
    /** The folder served; a test may point it at another one. */
    public static volatile Path folder = SHIPPED;

    private Updates() {}

    static void reset() { folder = SHIPPED; }

    static boolean route(Call c) throws Exception {
        if (!c.host.equals("updates.example") || !c.is("GET", "/android-updates/*")) return false;
        String name = c.arg(0);
        Path file = folder.resolve(name);
        if (!name.matches("\\w[\\w.-]*") || !Files.isRegularFile(file)) throw new Call.Fail(404, "Не найдено.");
        c.bytes(200, name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive", Files.readAllBytes(file));
        return true;
    }
}
