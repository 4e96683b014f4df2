/*
 * Text, sound and key helpers for the game canvas. Every text method reads glyph images and the
 * glyph height from the static app, which GameMidlet sets in its constructor and fills in
 * createFont, so these methods work only after that. Strings become glyph text in toGlyphText, are
 * measured by textWidth and textHeight, broken into lines by wrapText and drawn by
 * drawGlyphString. matchCheatKey compares the keys typed so far with the cheats given to addCheat.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * What the game canvas rests on: the running MIDlet, the glyph font, sounds, vibration, random
 * numbers, cheat matching and the options soft key. Glyph text holds one char per glyph, glyph k
 * as (char) (32 + k), and '\n' between lines; glyph 0 is the space, where wrapText breaks.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static GameMidlet app;
    public String[] texts;
    public int gameState;
    public boolean paused;
    public boolean paintDone;
    public int softKeyCode = -6;
    public int totalScore;
    public CommandListener commandListener;
    public Command finishCommand;
    private Random random = new Random();
    private Vector cheats = new Vector();
    private StringBuffer typedKeys = new StringBuffer();

    public void keyPressed(int keyCode) {
        // In a match the soft key opens the options, or resumes a paused match.
        if (gameState == 2 && keyCode == softKeyCode) {
            if (paused) {
                paused = false;
                showNotify();
            } else {
                app.showOptions();
            }
        }
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (app.backgroundImage != null) {
            graphics.drawImage(app.backgroundImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void run() {
    }

    /**
     * Stopping and rewinding to 0 makes a sound that is already playing start again from the
     * beginning. A null or non-Player argument, or any media failure, is caught, and the call then
     * does nothing.
     */
    public void playSound(Object sound) {
        try {
            Player player = (Player) sound;
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    public void vibrate(int strength, int duration) {
        Display.getDisplay(app).vibrate(duration);
    }

    public int getRandom(int n) {
        return random.nextInt(n);
    }

    public void addCheat(String cheat) {
        cheats.addElement(cheat);
    }

    /**
     * Takes one more key and returns the index of the cheat that the keys typed so far end with,
     * else −1. A letter is typed on the keypad digit that carries it or as its own key code.
     */
    public int matchCheatKey(int keyCode) {
        // Keys build up across calls, so a cheat may be typed over many calls; only a match
        // empties the buffer.
        typedKeys.append((char) keyCode);
        for (int i = 0; i < cheats.size(); i++) {
            String cheat = (String) cheats.elementAt(i);
            // This is where the cheat would begin if it ends with this key; a negative start means
            // too few keys have been typed, so nothing matches.
            int start = typedKeys.length() - cheat.length();
            int matched = 0;
            while (start >= 0 && matched < cheat.length()
                    && keyTypes(typedKeys.charAt(start + matched), cheat.charAt(matched))) {
                matched++;
            }
            // Cheats are tried in the order addCheat got them, so the first one to fit wins; an
            // empty cheat would fit on any key.
            if (matched == cheat.length()) {
                typedKeys.setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * A lower-case letter also accepts the keypad digit that carries it: for 'h', 'h' − 'a' is 7,
     * and char 7 of the table is '4'.
     */
    private boolean keyTypes(char key, char c) {
        return key == c || c >= 'a' && c <= 'z' && key == "22233344455566677778889999".charAt(c - 'a');
    }

    /**
     * Reads in 1024-byte chunks until read returns −1, then closes the stream. Any exception
     * returns the bytes read so far, and a null stream gives an empty array.
     */
    public static byte[] readResource(InputStream inputStream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Each character takes the glyph of the first key that holds it, and a character in no key is
     * dropped, so the result may be shorter than s. '\n' is char 10, below every glyph, so it
     * passes through unambiguously. With GameMidlet's font, '0' is key 1 and becomes (char) 33.
     */
    public String toGlyphText(String s, String[] keys) {
        StringBuffer glyphText = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                glyphText.append(c);
            } else {
                for (int k = 0; k < keys.length; k++) {
                    if (keys[k].indexOf(c) != -1) {
                        glyphText.append((char) (32 + k));
                        break;
                    }
                }
            }
        }
        return glyphText.toString();
    }

    public int textWidth(String s) {
        int width = 0;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lineWidth = 0;
            } else {
                lineWidth += app.glyphImages[s.charAt(i) - 32].getWidth();
            }
            if (lineWidth > width) {
                width = lineWidth;
            }
        }
        return width;
    }

    /**
     * The result is one line more than the count of '\n', so even an empty string is one glyph
     * height tall.
     */
    public int textHeight(String s) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines * app.glyphHeight;
    }

    /** Breaks glyph text at spaces so that each line fits width; a longer word keeps a line of its own. */
    public String wrapText(String s, int width) {
        StringBuffer wrapped = new StringBuffer();
        int lineStart = 0;
        int wordStart = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Glyph 0 is (char) 32, which is ' ', so this comparison finds the spaces in glyph
            // text.
            if (i == s.length() || s.charAt(i) == ' ' || s.charAt(i) == '\n') {
                String word = s.substring(wordStart, i);
                // A word joins the current line only if the line, a space and the word together
                // fit; an empty line takes any word, so a word that is too wide stands alone. For
                // "Goal time points" at the width of "Goal time", 'time' fits exactly and 'points'
                // starts line two.
                if (wrapped.length() > lineStart && textWidth(wrapped.toString().substring(lineStart) + " " + word) > width) {
                    wrapped.append('\n');
                    lineStart = wrapped.length();
                } else if (wrapped.length() > lineStart) {
                    wrapped.append(' ');
                }
                wrapped.append(word);
                if (i < s.length() && s.charAt(i) == '\n') {
                    wrapped.append('\n');
                    lineStart = wrapped.length();
                }
                wordStart = i + 1;
            }
        }
        return wrapped.toString();
    }

    /** Draws glyph text with each line centred on x, the first line's top at y (anchor TOP | HCENTER). */
    public void drawGlyphString(Graphics graphics, String s, Image[] glyphs, int x, int y, int anchor) {
        int lineStart = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                String line = s.substring(lineStart, i);
                int glyphX = x - (textWidth(line) >> 1);
                for (int j = 0; j < line.length(); j++) {
                    Image glyph = glyphs[line.charAt(j) - 32];
                    graphics.drawImage(glyph, glyphX, y, Graphics.TOP | Graphics.LEFT);
                    glyphX += glyph.getWidth();
                }
                y += app.glyphHeight;
                lineStart = i + 1;
            }
        }
    }
}
