/*
 * Checks the update check against release files served from a folder. At first nothing newer is
 * offered; then 0.2.58 is offered and downloaded, and it is kept only when its size and SHA-256
 * match the manifest.
 */
package ru.velvatra.mobile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;
import ru.velvatra.stubs.server.Updates;

public class UpdateTest extends AppCase {
    /**
     * Holds stable.json and velvatra-60.apk; the server offers them once Updates.folder points
     * here.
     */
    static final Path RELEASE = Path.of("stubs/release-0.2.58");
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    void downloads() throws Exception {
        // Runs the downloads the app enqueued; settle lets the app handle their completion.
        Device.downloads(app.get());
        Screen.settle();
    }

    @Test
    public void findsDownloadsAndVerifiesANewerRelease() throws Exception {
        signIn("Яндекс ID");
        tap("Обновления приложения");
        shows("Установлена последняя версия");
        tap("Понятно");
        Updates.folder = RELEASE;
        tap("Обновления приложения");
        shows("Обновление 0.2.58");
        tap("Понятно");
        downloads();
        shows("Обновление готово", "Версия 0.2.58 уже скачана", "[Установить]");
    }

    @Test
    public void refusesAFileWhoseSizeOrHashDiffersFromTheManifest() throws Exception {
        signIn("Яндекс ID");
        String manifest = Files.readString(RELEASE.resolve("stable.json"));
        long size = Files.size(RELEASE.resolve("velvatra-60.apk"));
        // Two bad manifests, each served with the real APK: in one the size is a byte too large (a
        // 1000-byte APK claimed as 1001), in the other the first sha256 is replaced by 64 zeros.
        for (String wrong : List.of(manifest.replace("\"size\": " + size, "\"size\": " + (size + 1)),
                manifest.replaceFirst("\"sha256\": \"\\w+", "\"sha256\": \"" + "0".repeat(64)))) {
            // A new empty folder for each case keeps the earlier case's files out.
            Updates.folder = temporary.newFolder().toPath();
            Files.writeString(Updates.folder.resolve("stable.json"), wrong);
            Files.copy(RELEASE.resolve("velvatra-60.apk"), Updates.folder.resolve("velvatra-60.apk"));
            tap("Обновления приложения");
            tap("Понятно");
            downloads();
            hides("Обновление готово");
            // The refused file is dropped: asking again downloads the release anew.
            tap("Обновления приложения");
            shows("Обновление 0.2.58");
            tap("Понятно");
        }
    }
}
