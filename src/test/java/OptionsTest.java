/*
 * Drives the options soft key in a match: pausing, resuming, and cheats typed while paused that
 * end the half or the match.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OptionsTest extends Phone {
    @Test
    public void theSoftKeyPausesTheMatchAndResumesIt() throws Exception {
        playToOpenPlay("Red Rovers");
        pause();
        assertTrue(canvas.paused);
        int halfTimer = intField("halfTimer");
        Thread.sleep(500);
        // A paused match keeps its half timer still.
        assertEquals(halfTimer, intField("halfTimer"));
        press(-6);
        assertFalse(canvas.paused);
        waitFor("the clock", () -> intField("halfTimer") > halfTimer, 5);
    }

    @Test
    public void aCheatTypedWhilePausedEndsTheHalf() throws Exception {
        playToOpenPlay("Sky Blues");
        pause();
        int halfTimer = intField("halfTimer");
        type("272432899");
        // These keys leave the clock where it was.
        assertEquals(halfTimer, intField("halfTimer"));
        type("272432848");
        press(-6);
        // The half-ending cheat shows once play resumes, after which the first half is over.
        playOnUntil("half time", () -> mode() == 16, 30);
        assertEquals(1, intField("half"));
    }

    @Test
    public void aMatchTakenToFullTimeEndsInTheTallyThenTheMenu() throws Exception {
        playToOpenPlay("Grey Park");
        pause();
        type("272432838");
        press(-6);
        playOnUntil("the tally", () -> mode() == 12, 40);
        waitFor("the main menu", () -> current() != canvas, 20);
        assertEquals(0, canvas.gameState);
        // The menu list itself is shown again, not a new one.
        assertSame(field(app, "menu"), current());
    }
}
