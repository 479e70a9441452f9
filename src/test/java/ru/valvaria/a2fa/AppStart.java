/*
 * Launches the app through AppHost, lets its start-up work finish, saves a PNG of the first screen
 * and prints that screen's activity class and the file path.
 */
package ru.valvaria.a2fa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, its host here (see README): the launcher starts the app as
 * Android would, the main looper runs, and target/start.png shows the screen it then shows.
 * It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // the app's first work (the account file's key) runs on its own threads: let it finish
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
            host.settle();
        // The system property start.png overrides the output path, which otherwise is
        // target/start.png relative to the working directory.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        host.screenshot(png);
        System.out.println("The app shows " + host.top().getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }
}
