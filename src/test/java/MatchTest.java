import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MatchTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @After
    public void backToMenu() throws Exception {
        Phone.quitToMenu();
    }

    @Test
    public void startsToTheMenuWithATeamEach() {
        List menu = (List) Phone.current();
        for (String team : new String[]{"Red Rovers", "Sky Blues", "Yellow Jumpers", "Grey Park"}) {
            assertTrue(team, Phone.indexOf(menu, team) != -1);
        }
    }

    @Test
    public void aTeamChosenPlaysIntoOpenPlayWithTheClockCountingDown() throws Exception {
        Phone.playToOpenPlay("Yellow Jumpers");
        assertEquals(2, ((int[][]) Phone.field(Phone.canvas, "playerInfo"))[1][7]);
        int halfTimer = Phone.intField("halfTimer");
        Phone.waitFor("the clock", () -> Phone.intField("halfTimer") > halfTimer + 1024, 5);
        assertArrayEquals(new byte[]{0, 5}, java.util.Arrays.copyOf((byte[]) Phone.field(Phone.canvas, "clockDigits"), 2));
    }
}
