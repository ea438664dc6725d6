// The start: Robolectric is the app's host here. Creates MainActivity on a phone-sized screen and
// reads commands from standard input, one a line, so that a person can use the app from a
// terminal. Not part of the app.
package ru.velvatra.stubs;

import android.content.Intent;
import android.net.Uri;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import ru.velvatra.mobile.MainActivity;
import ru.velvatra.stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Terminal {
    static final String HELP = "Команды: show · tap ТЕКСТ · tap #N · type #N ТЕКСТ · select #N ТЕКСТ · back · intent URI · browser · return · restart · pick ФАЙЛ… · save ФАЙЛ · downloads · shot ФАЙЛ.png · quit";

    public static void main(String[] args) {
        var result = new JUnitCore().run(Terminal.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Backend.start();
        Device.phone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(HELP);
        Screen.settle();
        System.out.print(Screen.show(controller.get()));
        for (String line; (line = input.readLine()) != null; ) {
            MainActivity activity = controller.get();
            line = line.strip();
            if (line.isEmpty()) continue;
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].strip() : "";
            try {
                switch (words[0]) {
                    case "quit" -> {
                        controller.pause().stop().destroy();
                        return;
                    }
                    case "show" -> {}
                    case "tap" -> Screen.tap(rest.matches("#\\d+") ? Screen.find(activity, Integer.parseInt(rest.substring(1))) : Screen.find(activity, rest));
                    case "type" -> Screen.type(numbered(activity, rest), after(rest));
                    case "select" -> Screen.select(numbered(activity, rest), after(rest));
                    case "back" -> Screen.back(activity);
                    case "intent" -> controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                    case "browser" -> System.out.println(Device.browser(controller));
                    case "return" -> System.out.println(Device.comeBack(controller));
                    case "restart" -> {
                        controller.pause().stop().destroy();
                        controller = Robolectric.buildActivity(MainActivity.class).setup();
                    }
                    case "pick" -> System.out.println(Device.pick(activity, rest.isEmpty() ? List.of() : List.of(rest.split("\\s+"))));
                    case "save" -> System.out.println(Device.save(activity, rest));
                    case "downloads" -> System.out.println(Device.downloads(activity));
                    case "shot" -> {
                        Screen.shot(activity, rest);
                        System.out.println("записано: " + rest);
                    }
                    default -> {
                        System.out.println(HELP);
                        continue;
                    }
                }
            } catch (RuntimeException error) {
                System.out.println("! " + error.getMessage());
            }
            Screen.settle();
            String opened = Device.opened(controller.get());
            if (!opened.isEmpty()) System.out.println(opened);
            System.out.println("----");
            System.out.print(Screen.show(controller.get()));
        }
    }

    private static Screen.Item numbered(MainActivity activity, String rest) {
        if (!rest.matches("#\\d+( .*)?")) throw new IllegalArgumentException("нужно: #N ТЕКСТ");
        return Screen.find(activity, Integer.parseInt(rest.split(" ", 2)[0].substring(1)));
    }

    /** The text after #N, empty when there is none. */
    private static String after(String rest) {
        return rest.indexOf(' ') < 0 ? "" : rest.substring(rest.indexOf(' ') + 1);
    }
}
