package ru.velvatra.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;
import ru.velvatra.stubs.server.Backend;

/** Runs MainActivity against the replacement server, started once and reset before each test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
    ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        Backend.start();
        Backend.reset();
        Device.allowPatch();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle();
    }

    /** Ends the app and starts it again, keeping what it stored. */
    void restart() {
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.settle();
    }

    String screen() {
        return Screen.show(app.get());
    }

    void tap(String text) {
        Screen.tap(app.get(), text);
        Screen.settle();
    }

    /** The entry of the screen whose line starts with PREFIX. */
    Screen.Item item(String prefix) {
        for (Screen.Item item : Screen.items(app.get())) if (item.line().startsWith(prefix)) return item;
        throw new AssertionError("нет «" + prefix + "» на экране:\n" + screen());
    }

    /** Types into the field whose hint is HINT. */
    void type(String hint, String text) {
        Screen.type(item("поле «" + hint + "»"), text);
        Screen.settle();
    }

    void select(String label, String choice) {
        Screen.select(item("выбор «" + label + "»"), choice);
        Screen.settle();
    }

    void shows(String... texts) {
        String screen = screen();
        for (String text : texts) assertTrue("нет «" + text + "» на экране:\n" + screen, screen.contains(text));
    }

    void hides(String... texts) {
        String screen = screen();
        for (String text : texts) assertTrue("«" + text + "» на экране:\n" + screen, !screen.contains(text));
    }

    /** Signs in through the provider's button and the browser, as a person does. */
    void signIn(String provider) throws Exception {
        tap("Профиль");
        tap("Войти через " + provider);
        Device.browser(app);
        Screen.settle();
    }
}
