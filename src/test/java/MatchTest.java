/*
 * Checks that the menu lists every team and that a chosen team reaches open play with its clock
 * running.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MatchTest extends Phone {
    @Test
    public void startsToTheMenuWithATeamEach() {
        List menu = (List) current();
        for (String team : new String[]{"Red Rovers", "Sky Blues", "Yellow Jumpers", "Grey Park"}) {
            assertTrue(team, indexOf(menu, team) != -1);
        }
    }

    @Test
    public void aTeamChosenPlaysIntoOpenPlayWithTheClockCountingDown() throws Exception {
        playToOpenPlay("Yellow Jumpers");
        // Yellow Jumpers is menu team 2, the number that startMatch gets.
        assertEquals(2, ((int[][]) field(canvas, "playerInfo"))[1][7]);
        int halfTimer = intField("halfTimer");
        waitFor("the clock", () -> intField("halfTimer") > halfTimer + 1024, 5);
        assertArrayEquals(new byte[]{0, 5}, java.util.Arrays.copyOf((byte[]) field(canvas, "clockDigits"), 2));
    }
}
