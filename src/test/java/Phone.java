/*
 * Runs the game as the tests' phone. start launches the MIDlet once in MicroEmulator and keeps it
 * and its canvas in static fields shared by every test, and each test begins and ends at the main
 * menu. Helpers select list entries, press keys on the canvas, wait for conditions by polling
 * every 20 ms, and read private game fields by reflection.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.fail;

/**
 * Starts the real GameMidlet once in MicroEmulator's Headless, and uses it as a player would. Each
 * test starts at the main menu and goes back to it.
 */
public abstract class Phone {
    /**
     * These are static, so the one MIDlet launched by start serves every test class; start is
     * synchronized so that it launches only once.
     */
    static GameMidlet app;
    static GoalPostJumpersCanvas canvas;

    @Before
    public void startAtTheMenu() throws Exception {
        start();
        quitToMenu();
    }

    @After
    public void backToTheMenu() throws Exception {
        quitToMenu();
    }

    static synchronized void start() throws Exception {
        if (app == null) {
            // With the system class loader, the MIDlet's classes are the tests' own, so
            // BaseCanvas.app is the same field.
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            waitFor("the main menu", () -> BaseCanvas.app != null && current() instanceof List, 30);
            app = BaseCanvas.app;
            // canvas is private in GameMidlet, so it is read by reflection.
            canvas = (GoalPostJumpersCanvas) field(app, "canvas");
        }
    }

    static Displayable current() {
        return Display.getDisplay(BaseCanvas.app).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure message names the game's mode, once the canvas is known, and the
                // screen shown.
                fail("waited " + seconds + " s for " + what + (canvas == null ? "" : " in mode " + mode()) + ", " + current());
            }
            Thread.sleep(20);
        }
    }

    /** Selects the entry of the list on screen, as the select key does. */
    static void choose(String entry) throws InterruptedException {
        waitFor("a list holding " + entry, () -> current() instanceof List && indexOf((List) current(), entry) != -1, 20);
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, entry), true);
        // Calls commandAction with SELECT_COMMAND directly on the test thread, as an IMPLICIT list
        // does on select.
        app.commandAction(List.SELECT_COMMAND, list);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /** Holds a key for 100 ms, as a thumb does, so that the game's next frame sees it. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
    }

    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            // Each character is its own key code; '2', for instance, is 50.
            press(keys.charAt(i));
        }
    }

    /** Starts a match from the main menu and plays on into open play. */
    static void playToOpenPlay(String entry) throws Exception {
        choose(entry);
        waitFor("the match", () -> current() == canvas && canvas.gameState == 2, 20);
        playOnUntil("open play", () -> canvas.isInPlay(), 30);
    }

    /** Plays on, holding fire at the kick-off and at restarts, until the condition holds. */
    static void playOnUntil(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        waitFor(what, () -> {
            if (mode() == 1 || mode() == 3 || mode() == 4) {
                // 53 is the key code of '5'. It is held in modes 1, 3 and 4 and released
                // otherwise, on every poll.
                canvas.keyPressed(53);
            } else {
                canvas.keyReleased(53);
            }
            return condition.getAsBoolean();
        }, seconds);
        // Released so that no key is left held for the next step.
        canvas.keyReleased(53);
    }

    static void pause() throws InterruptedException {
        press(-6);
        choose("Continue");
        waitFor("the paused match", () -> current() == canvas, 10);
    }

    static void quitToMenu() throws InterruptedException {
        // A running match is quit through the options; otherwise this only waits.
        if (current() == canvas && canvas.gameState == 2) {
            press(-6);
            choose("Quit");
        }
        // Demo tells the main menu apart from the options list, which lacks it.
        waitFor("the main menu", () -> current() instanceof List && indexOf((List) current(), "Demo") != -1, 20);
    }

    static int mode() {
        return intField("mode");
    }

    static int intField(String name) {
        return ((Integer) field(canvas, name)).intValue();
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }
}
