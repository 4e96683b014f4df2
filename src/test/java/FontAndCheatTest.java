/*
 * Checks the font helpers and cheat matching against the running MIDlet's own glyphs, which Phone
 * starts before each test.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FontAndCheatTest extends Phone {
    private String[] keys;

    @Before
    public void font() {
        // JUnit runs a superclass's @Before first, so Phone has built the font by this point.
        keys = app.glyphKeys;
    }

    @Test
    public void glyphTextTakesForEachCharacterTheGlyphWhoseKeyHoldsIt() {
        String text = "Kick off!";
        String glyphText = canvas.toGlyphText(text, keys);
        assertEquals(text.length(), glyphText.length());
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            assertTrue(keys[glyphText.charAt(i) - 32].indexOf(text.charAt(i)) != -1);
            width += app.glyphImages[glyphText.charAt(i) - 32].getWidth();
        }
        // A line's width is the sum of its glyph widths, and its height is one glyph height.
        assertEquals(width, canvas.textWidth(glyphText));
        assertEquals(app.glyphHeight, canvas.textHeight(glyphText));
    }

    @Test
    public void wrapTextBreaksBetweenWordsSoThatEachLineFits() {
        String glyphText = canvas.toGlyphText("Goal time points", keys);
        String wrapped = canvas.wrapText(glyphText, canvas.textWidth(canvas.toGlyphText("Goal time", keys)));
        assertEquals(canvas.toGlyphText("Goal time\npoints", keys), wrapped);
        assertEquals(2 * app.glyphHeight, canvas.textHeight(wrapped));
        // Wrapping text that already fits keeps its line break unchanged.
        assertEquals(wrapped, canvas.wrapText(wrapped, 128));
        // A word wider than the line keeps a line of its own.
        assertEquals(canvas.toGlyphText("Yellow\nJumpers", keys), canvas.wrapText(canvas.toGlyphText("Yellow Jumpers", keys), 1));
    }

    @Test
    public void cheatsAreTypedOnTheKeypadDigitsOrAsLetters() {
        assertEquals(-1, matchKeys("27243284"));
        // The eight keys typed before still count, because matchCheatKey keeps keys between calls,
        // so this ninth key completes cheat 1.
        assertEquals(1, canvas.matchCheatKey('8'));
        assertEquals(7, matchKeys("bscheatc2"));
        assertEquals(-1, matchKeys("272432899"));
        // Keys typed before a cheat do not stop it.
        assertEquals(0, matchKeys("1272432838"));
    }

    /**
     * Returns only the last key's result, so a cheat counts here only if it ends on the final key.
     */
    private int matchKeys(String keysTyped) {
        int cheat = -1;
        for (int i = 0; i < keysTyped.length(); i++) {
            cheat = canvas.matchCheatKey(keysTyped.charAt(i));
        }
        return cheat;
    }
}
