/*
 * Checks what quitting a match saves. Open play is saved and continued with the same score and
 * clock, a quit during a text keeps the earlier save, and a demo match reaches the tally.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SaveTest extends Phone {
    @Test
    public void aMatchQuitInOpenPlayContinuesWithTheSameScoreAndClock() throws Exception {
        playToOpenPlay("Yellow Jumpers");
        // Waits for open play, the only state saveMatch writes, with the timer past 2048.
        playOnUntil("some open play", () -> intField("halfTimer") > 2048 && canvas.isInPlay(), 30);
        quitToMenu();
        // Copied, so later changes to the canvas's arrays cannot alter what is compared.
        int[][] playerInfo = copy((int[][]) field(canvas, "playerInfo"));
        int halfTimer = intField("halfTimer");
        // Continue is listed first now that a match is saved.
        assertEquals(0, indexOf((List) current(), "Continue"));
        choose("Continue");
        waitFor("the match", () -> current() == canvas, 10);
        int[][] continued = (int[][]) field(canvas, "playerInfo");
        for (int team = 0; team < 2; team++) {
            assertEquals(playerInfo[team][2], continued[team][2]);
            assertEquals(playerInfo[team][7], continued[team][7]);
        }
        int continuedTimer = intField("halfTimer");
        // The timer resumes no earlier than at the quit, and within 1024 of it.
        assertTrue(continuedTimer + " after " + halfTimer, continuedTimer >= halfTimer && continuedTimer < halfTimer + 1024);
    }

    @Test
    public void aMatchQuitDuringATextSavesNothingAndContinuesWithoutIt() throws Exception {
        playToOpenPlay("Red Rovers");
        quitToMenu();
        byte[] saved = (byte[]) field(app, "savedMatch");
        choose("Sky Blues");
        waitFor("the team names", () -> current() == canvas && mode() == 20, 10);
        quitToMenu();
        // The same array as before: quitting during the team names stored nothing.
        assertSame(saved, field(app, "savedMatch"));
        choose("Continue");
        waitFor("the match", () -> current() == canvas, 10);
        assertFalse((Boolean) field(canvas, "showingText"));
    }

    @Test
    public void aDemoMatchTakenToFullTimeReachesTheTally() throws Exception {
        choose("Demo");
        waitFor("open play", () -> current() == canvas && canvas.isInPlay(), 30);
        pause();
        // The take-the-ball cheat has no human side to give the ball to.
        type("272432882");
        // This is the key string OptionsTest uses to take a match to full time.
        type("272432838");
        press(-6);
        waitFor("the tally", () -> mode() == 12, 40);
        waitFor("the main menu", () -> current() != canvas, 20);
    }

    private static int[][] copy(int[][] rows) {
        int[][] copy = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = rows[i].clone();
        }
        return copy;
    }
}
