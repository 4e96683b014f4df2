/*
 * Drives the game's screens. startApp builds the canvas and the options list once. startJob then
 * shows a Loading form with a 0-100 gauge and runs run() on a new thread, which reads the job
 * field to load the game, or to start, continue or save a match. Choices from the menu and the
 * options come back through commandAction and become jobs. A match saved in open play is kept as
 * record 1 of the "match" record store, and savedMatch mirrors it: while it is non-null, the menu
 * offers Continue.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts: it builds the glyph font and the texts, loads the game behind a
 * loading screen, and holds the main menu, the options and the saved match.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {
    // The canvas's texts by index: pause box, kick-off, half time, full time, total, goal, score
    // separator, the tally's three labels and its title.
    private static final String[] TEXTS = {"Paused. Press the left soft key to play on", "Kick off!", "Half time",
            "Full time", "Total", "GOAL!", "-", "Goal time points", "Result bonus", "Skill points", "Match tally"};
    /**
     * The menu lists the teams in this order, so a team's index here is its job number and the
     * number startMatch gets.
     */
    private static final String[] TEAMS = {"Red Rovers", "Sky Blues", "Yellow Jumpers", "Grey Park"};
    private static final String RECORD_STORE = "match";
    /**
     * glyphKeys[k] holds one character and glyphImages[k] its picture; glyph text writes that
     * glyph as (char) (32 + k).
     */
    public String[] glyphKeys;
    public Image[] glyphImages;
    public int glyphHeight;
    public boolean useDigitImages = false;
    public Object menuMusic;
    public Image backgroundImage;
    public String[] teamNames;
    private Display display;
    private GoalPostJumpersCanvas canvas;
    private Gauge gauge;
    private List menu;
    private List options;
    /**
     * What run() does off the UI thread: −2 loads the game, −1 continues the saved match, 0-3
     * start a match as that team, 4 the demo, and 5 saves and quits the match.
     */
    private int job;
    private byte[] savedMatch;

    public GameMidlet() {
        BaseCanvas.app = this;
    }

    protected void startApp() {
        // MIDP calls startApp again after a pause; this check keeps the setup to the first call.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new GoalPostJumpersCanvas();
        canvas.setFullScreenMode(true);
        canvas.commandListener = this;
        canvas.finishCommand = new Command("Finish", Command.OK, 1);
        options = new List("Options", List.IMPLICIT, new String[]{"Continue", "Quit"}, null);
        options.setCommandListener(this);
        startJob(-2);
    }

    protected void pauseApp() {
        // Only a running match pauses; the soft key in BaseCanvas.keyPressed clears the flag.
        if (canvas.gameState == 2) {
            canvas.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas.gameState == 2) {
            saveMatch();
        }
    }

    public void showOptions() {
        options.setSelectedIndex(0, true);
        display.setCurrent(options);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == canvas.finishCommand) {
            storeMatch(null);
            endMatch();
        } else if (displayable == options) {
            if (options.getSelectedIndex() == 0) {
                // Continue returns to the canvas still paused, and the soft key resumes play.
                canvas.paused = true;
                display.setCurrent(canvas);
            } else {
                startJob(5);
            }
        } else {
            // Without a saved match the menu has no Continue, so its entries move up by one.
            int choice = menu.getSelectedIndex();
            if (savedMatch == null) {
                choice++;
            }
            // With a saved match, the entries are Continue 0, the teams 1-4, Demo 5 and Exit 6,
            // and choice − 1 gives job −1, 0-3 or 4. Without one, Red Rovers sits at 0, becomes
            // choice 1 and so job 0.
            if (choice == 6) {
                notifyDestroyed();
            } else {
                startJob(choice - 1);
            }
        }
    }

    /**
     * The new thread reads job when it runs, so the field is set first; each job gets a fresh
     * gauge.
     */
    private void startJob(int job) {
        this.job = job;
        gauge = new Gauge(null, false, 100, 0);
        Form loadingForm = new Form("Loading");
        if (canvas.splashImage != null) {
            loadingForm.append(canvas.splashImage);
        }
        loadingForm.append(gauge);
        display.setCurrent(loadingForm);
        new Thread(this).start();
    }

    public void run() {
        if (job == -2) {
            loadGame();
            showMenu();
        } else if (job == 5) {
            saveMatch();
            endMatch();
        } else {
            canvas.paused = false;
            if (job == -1) {
                canvas.loadState(savedMatch, gauge);
            } else {
                canvas.startMatch(job, gauge);
            }
            canvas.gameState = 2;
            display.setCurrent(canvas);
        }
    }

    private void loadGame() {
        // The font comes first, because toGlyphText needs glyphKeys and text measuring needs
        // glyphImages.
        createFont();
        canvas.texts = new String[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            canvas.texts[i] = canvas.toGlyphText(TEXTS[i], glyphKeys);
        }
        teamNames = new String[TEAMS.length];
        for (int i = 0; i < TEAMS.length; i++) {
            teamNames[i] = canvas.toGlyphText(TEAMS[i], glyphKeys);
        }
        canvas.pickupImages = new Image[4][2];
        try {
            for (int i = 0; i < 8; i++) {
                // For example, i = 5 loads /pickup2-1.png into [2][1].
                canvas.pickupImages[i >> 1][i & 1] = Image.createImage(new StringBuffer().append("/pickup")
                        .append(i >> 1).append("-").append(i & 1).append(".png").toString());
            }
            backgroundImage = Image.createImage("/background.png");
        } catch (IOException e) {
        }
        gauge.setValue(20);
        canvas.initGameImages(gauge);
        canvas.prepareMenuText();
        try {
            // Opened with false, a store that does not exist throws; savedMatch then stays null
            // and the menu has no Continue.
            RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE, false);
            savedMatch = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        gauge.setValue(100);
    }

    /**
     * Builds one glyph for each character the texts and team names use, digits and ':' included,
     * white on transparent in the phone's own font. Glyph 0 is the space.
     */
    private void createFont() {
        // Space comes first, so glyph 0 is (char) 32, which is ' ', as wrapText needs. Digits and
        // ':' are always present.
        StringBuffer characters = new StringBuffer(" 0123456789:");
        for (int i = 0; i < TEXTS.length + TEAMS.length; i++) {
            String text = i < TEXTS.length ? TEXTS[i] : TEAMS[i - TEXTS.length];
            for (int j = 0; j < text.length(); j++) {
                if (characters.toString().indexOf(text.charAt(j)) == -1) {
                    characters.append(text.charAt(j));
                }
            }
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        glyphHeight = font.getHeight();
        glyphKeys = new String[characters.length()];
        glyphImages = new Image[characters.length()];
        for (int k = 0; k < characters.length(); k++) {
            char c = characters.charAt(k);
            int width = font.charWidth(c);
            Image image = Image.createImage(width, glyphHeight);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, glyphHeight);
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[width * glyphHeight];
            image.getRGB(rgb, 0, width, 0, 0, width, glyphHeight);
            // A pixel read as 0xff808080, for example, becomes 0x80ffffff, which is half-opaque
            // white; createRGBImage with true keeps that alpha.
            for (int i = 0; i < rgb.length; i++) {
                // How bright the white-on-black drawing is becomes the glyph's opacity.
                rgb[i] = (rgb[i] & 0xff) << 24 | 0xffffff;
            }
            glyphKeys[k] = String.valueOf(c);
            glyphImages[k] = Image.createRGBImage(rgb, width, glyphHeight, true);
        }
    }

    private void showMenu() {
        // The list is rebuilt each time, so Continue is present exactly when savedMatch is set,
        // which matches the index shift in commandAction.
        menu = new List("Goal Post Jumpers", List.IMPLICIT);
        if (savedMatch != null) {
            menu.append("Continue", null);
        }
        for (int i = 0; i < TEAMS.length; i++) {
            menu.append(TEAMS[i], null);
        }
        menu.append("Demo", null);
        menu.append("Exit", null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
        canvas.playSound(menuMusic);
    }

    private void endMatch() {
        canvas.gameState = 0;
        canvas.paused = false;
        canvas.clearBoardImages();
        showMenu();
    }

    /** Saves the match only in open play, the one mode that loadState restores whole. */
    private void saveMatch() {
        // Outside open play nothing is written, so an earlier saved match stays.
        if (canvas.isInPlay()) {
            // Holds the canvas's lock while saveState reads it, so code that also locks the canvas
            // cannot change it mid-save.
            synchronized (canvas) {
                storeMatch(canvas.saveState(gauge));
            }
        }
    }

    /**
     * Deletes the store first, so the new record is record 1, the only one loadGame reads; null
     * only deletes. Failures are swallowed, and savedMatch changes either way.
     */
    private void storeMatch(byte[] match) {
        savedMatch = match;
        try {
            RecordStore.deleteRecordStore(RECORD_STORE);
        } catch (Exception e) {
        }
        try {
            if (match != null) {
                RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE, true);
                recordStore.addRecord(match, 0, match.length);
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
