package ru.velvatra.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ru.velvatra.stubs.Screen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsWithHeaderAndBottomBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        String screen = Screen.show(activity);
        System.out.println(screen);
        for (String shown : new String[] {"картинка: VELVATRA", "[Уведомления]", "[Поддержка]", "[Поиск]", "[Избранное]", "[Разместить]", "[Сообщения]", "[Профиль]"})
            assertTrue(shown, screen.contains(shown));
    }
}
