/*
 * Runs an isometric five-a-side football match on a 128 × 160 canvas. A loop thread alternates
 * updateGame and drawFrame through the synchronized paintSynchronized, so state never changes
 * while a frame is being drawn. updateGame dispatches on mode (open play, restarts, passes,
 * special shots, celebrations, captions and the score tally), and setMode does each mode's entry
 * work. The ten players are int rows in playerStates, shared by identity with playersByTeam,
 * controlledPlayer, activePlayers and the other player fields. Positions are 10-bit fixed point
 * (1024 per tile), time is in ticks of 1/1024 s, and initGameImages must run before startMatch or
 * loadState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * gameState 2 is the match screen; in any other state paint, run and showNotify hand over to
 * BaseCanvas.
 */
public final class GoalPostJumpersCanvas extends BaseCanvas implements Runnable {
    /**
     * Nine groups of five colours, read as colorTable[group * 5 + column]: columns 0-3 are the
     * four kits and column 4 the keepers' kit, and loadImages writes group g into palette entry 2
     * + g of each player sprite. Entries 10-13 (group 2, columns 0-3) also colour the team badges
     * through colorTable[10 + kit].
     */
    private int[] colorTable = {16750950, 16750950, 16750950, 16750950, 1611776, 16764057, 16764057, 16764057, 16764057,
            2541056, 16711680, 56027, 16771328, 10461087, 2541056, 14484741, 376511, 14535173, 9211020, 2140160,
            13369344, 44719, 13416960, 8355711, 1611776, 10040115, 3378059, 10063923, 7566195, 2779662, 13635086,
            963765, 13680398, 8882055, 2268160, 9240576, 31097, 9273600, 5789784, 483328, 10027008, 33668, 10062848,
            6250335, 682496};
    /**
     * Six shades for the lightning trail, picked by strand number >> 1 for the twelve strands
     * drawn per segment.
     */
    private int[] grayPalette = {16777215, 13086189, 12351698, 9183899, 6558328, 4457028};
    /**
     * Held-key flags. Indexes 0-7 equal the facing whose directionVectors entry the key produces
     * (1 for RIGHT, 7 for UP, 0 for key 3), 8 is fire and 9 is key 0; mode 6 relies on this match
     * when it turns pressed keys straight into ball directions.
     */
    private boolean[] keyStates = new boolean[10];
    /**
     * Cleared by hideNotify; run tests it every frame, so the loop thread ends after the frame in
     * progress.
     */
    private boolean running;
    private Thread gameThread;
    private Image optionsImage;
    private int fadeX;
    /**
     * Ticks left for the Options hint at the bottom of the screen; showNotify sets 6144,
     * updateGame counts it down, and the hint slides off during the last 4096.
     */
    private int fadeTimer;
    private int fadeY;
    private long lastFrameTime;
    private int frameDelta;
    /**
     * Ticks elapsed since the previous update, from milliseconds × 1024 / 1000 with the gap capped
     * at 100 ms, so at most 102; every timer and velocity in the class is scaled by it.
     */
    private int frameTicks;
    /**
     * Formation fractions in (x, y) pairs out of 1024 for players 0-4; loadFormation copies ten
     * values from an offset, and both sides use the block at offset 20.
     */
    private int[] positionTable = {512, 0, 300, 300, 724, 300, 300, 900, 724, 900, 512, 0, 512, 300, 300, 900, 512, 900,
            724, 900, 512, 0, 300, 300, 800, 600, 300, 1024, 800, 1024};
    /**
     * Ten values each, pairs of x and y fractions out of 1024 for players 0-4, read by
     * updateFormation and setFormation.
     */
    private int[] computerFormation = new int[10];
    private int[] humanFormation = new int[10];
    /**
     * Five (x, y) pairs placing players 0-4 at kickoff: startMatch puts team 1 at (x, y − 1024)
     * and mirrors team 0 to (19456 − x, 40960 − y), so the keeper pair (9728, 19456) becomes
     * (9728, 18432) and (9728, 21504).
     */
    private int[] kickoffPositions;
    /**
     * Where the ball sits relative to its holder for each facing 0-7; facing 2 puts it 1024 ahead
     * in x and 365 down in y.
     */
    private int[] ballOffsetX;
    private int[] ballOffsetY;
    /**
     * Unit vectors for facings 0-7 in 10-bit fixed point, turning clockwise from (0, −1024); 724
     * is 1024/√2 rounded. Through the isometric projection facing 7 points up on screen, 1 right,
     * 3 down and 5 left.
     */
    private int[][] directionVectors;
    private Image sideStandOddImage;
    private Image endStandOddImage;
    private Image topWallImage;
    private Image bottomWallImage;
    private Image[] sideStandImages;
    private Image[] endStandImages;
    private Image sideStandEvenImage;
    private Image endStandEvenImage;
    private Image[][] ballImages;
    private Image shadowImage;
    private Image selectorImage;
    private Image goalPostImage;
    private Image vsImage;
    public Image[][] pickupImages;
    private Image freezeImage;
    private Image[] centreSpotImages;
    private Image[][] boardImages;
    /**
     * [kit set][facing][frame] arrays of 25 × 30 ARGB 4444 pixels: sets 0 and 1 are the two teams,
     * set 2 the keepers. Facings 4-6 share the arrays of 2-0 and are drawn mirrored; frames 6-7
     * exist only for facings 0 and 4, and keeper frames 8-10 only in set 2.
     */
    private short[][][][] spriteFrames;
    /**
     * Camera state from clampAndCenter: tileCol and tileRow name the tile at the screen's
     * reference corner, tileOffsetX/Y the 10-bit remainder, and screenOffsetX/Y that remainder
     * projected to pixels.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    private int tileCol;
    private int tileRow;
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * Ball position at the start of updateGame; if it differs at the end, the roll frame advances.
     */
    private int prevBallX;
    private int prevBallY;
    private int ballX;
    private int ballY;
    /**
     * Selects the ball sprite row in ballImages (0-5). 4 is the normal ball and 5 is used only
     * while a mode 5 pass is in the air. Values 0-3 come from pickups and change what happens on
     * contact.
     */
    private int ballPower;
    /**
     * Ball velocity in units per 1024 ticks; ballSpeed holds its length, which moveBall lowers
     * linearly to slow a free ball.
     */
    private int ballVelX;
    private int ballVelY;
    /**
     * Roll frame 0-2 of ballImages[ballPower]; in mode 5 it is the height frame instead.
     */
    private int ballFrame;
    private int ballSpeed;
    /**
     * True while a ground pass travels to passReceiver; moveBall then skips friction and counts
     * passTimer down to the landing.
     */
    private boolean passInFlight;
    private int passTimer;
    private int[] passReceiver;
    private boolean showingText;
    /**
     * Current state of updateGame: 0 play, 1 walk to kickoff places, 2 kickoff setup, 3 kickoff, 4
     * goal kick, 5 lob, 6 lightning shot, 7 goal celebration, 8-10 return of the ball to the
     * centre, 12 score tally, 15-20 timed captions, −1 finished.
     */
    private int mode;
    /**
     * Per-mode clock in ticks; setMode starts it at 3072 and, by mode, updateGame counts it up or
     * down.
     */
    private int modeTimer;
    private String modeText;
    private int previousMode;
    private int[][] sortedSprites;
    /**
     * Ten rows of 13 ints, team 0 in rows 0-4 and team 1 in 5-9: [0], [1] position; [2] animation
     * frame; [3] frame timer; [4] facing 0-7; [5] ticks until the next retarget or dribble leg;
     * [6], [7] target, with [6] = −1 asking a computer carrier to pick a new run; [8], [9]
     * velocity per 1024 ticks; [10] index in the team, 0 for the keeper; [11] team; [12] dribble
     * legs since gaining the ball.
     */
    private int[][] playerStates;
    /**
     * playersByTeam[t][k] is the same array object as playerStates[t * 5 + k]. Writes through
     * either name are shared, and players are matched by identity (==).
     */
    private int[][][] playersByTeam;
    /**
     * A player steered directly by a mode (running to the ball, receiving a throw);
     * updateAllPlayers moves it on its own velocity and never retargets it toward the formation.
     */
    private int[] targetPlayer;
    /**
     * The player holding the ball, or null while the ball is loose or passed; the ball is placed
     * at this player plus the facing offset.
     */
    private int[] controlledPlayer;
    /**
     * The player who last released the ball; for loosePossessionTimer ticks after a kick or pass
     * it cannot take the ball back or start a tackle.
     */
    private int[] previousControlled;
    /**
     * The human side's pass target: the nearest teammate ahead of the carrier in play, or the
     * player picked with left and right at a restart.
     */
    private int[] hoveredPlayer;
    private int loosePossessionTimer;
    private int scoringTeam;
    /**
     * Side taking the next kickoff: the side that conceded, or after half time the side other than
     * firstTeam, which kicked off first.
     */
    private int kickoffTeam;
    /**
     * Side taking the current kickoff or goal kick; the human chooses the receiver only when this
     * equals currentTeam.
     */
    private int restartTeam;
    private int firstTeam;
    /**
     * Per-team ints: [0] attacking facing (0 attacks toward y = 0, 4 toward the far end), swapped
     * at half time; [1] control state, −1 during restarts; [2] goals; [3] recovery countdown; [4]
     * ticks spent chasing; [5] keeper state 0-3; [6] keeper home y; [7] kit 0-3; [8] last pickup
     * slot taken.
     */
    private int[][] playerInfo;
    /**
     * Each side's active player: the carrier, the chaser or the pass receiver, or null while a
     * restart has chosen no one.
     */
    private int[][] activePlayers;
    /**
     * The human's side, or −1 when the computer plays both.
     */
    private int currentTeam;
    /**
     * half is 0 or 1 during play and reaches 2 when the match ends; halfTimer counts ticks into
     * the half, 184320 (180 s) per half.
     */
    private int half;
    private int halfTimer;
    private String scoreTextA;
    private String scoreTextB;
    private String scoreText;
    /**
     * Three triples (start, end, end − start) for the sliding goal caption: the x of each team's
     * score and the y of the separator.
     */
    private int[] scoreLayout;
    private int digitWidth;
    private Image[] digitImages;
    /**
     * clockDigits holds mm:ss of the time left; scoreDigits the tens and units of each side's
     * goals.
     */
    private byte[] clockDigits;
    private byte[] scoreDigits;
    private int hudX;
    private int hudCursorX;
    private int colonWidth;
    private Image colonImage;
    /**
     * Fire-button charge: −1 when idle, otherwise ticks rising to 768 and falling back toward 0
     * while fire is held, with goingUp giving the direction.
     */
    private int kickCharge;
    private boolean goingUp;
    private Image selectorRedImage;
    /**
     * When the player to point at is off screen, updateGame stores the offset in screen axes (x −
     * y, x + y) here and sets showArrow; drawFrame turns it into an edge arrow.
     */
    private int arrowDx;
    private int arrowDy;
    private boolean showArrow;
    private Image[] arrowImages;
    /**
     * The human's points: [0] goal timing points, [1] result bonus, [2] action points, [3] match
     * time of the human side's last goal, which checkGoal uses to price the next one.
     */
    private int[] scoreTotals;
    /**
     * Two six-digit rows for the tally screen: [0] the item being transferred, [1] the running
     * total.
     */
    private byte[][] scoreDigitsRows;
    private String[] menuLabels;
    private int maxLabelHeight;
    private int titleHeight;
    private String titleText;
    private String labelText;
    /**
     * Side dancing in mode 7, copied from scoringTeam by setMode; animFrame picks the dance frame
     * 0-2.
     */
    private int celebratingTeam;
    private int animFrame;
    /**
     * Set by a fire press in play so that updateHumanSide can still pass on a tap released before
     * the update saw it held; cleared when updateHumanSide runs to its end.
     */
    private boolean pendingMove;
    /**
     * Ticks after the computer wins the ball during which fire is ignored; below 0 means ready,
     * and entering mode 0 sets −1.
     */
    private int cooldown;
    /**
     * Ticks after a mode change before a key may skip the sequence; setMode sets 256.
     */
    private int skipDelay;
    /**
     * Set by any key press and cleared after each update step and on every mode change, so a press
     * is seen by one update.
     */
    private boolean actionPending;
    /**
     * Four slots of [x, y, timer, visible]; the slot number is the ball power the pickup grants.
     */
    private int[] pickups;
    /**
     * Pickup animation frame, 0 or 1, flipped every 204 ticks by updatePickups.
     */
    private int pickupFrame;
    private int pickupFrameTimer;
    /**
     * A player frozen by a power-1 ball: skipped by movement, keeper and side updates, passed over
     * as receiver and chaser, and drawn with freezeImage until freezeTimer (5120 ticks from
     * contact) runs out in play.
     */
    private int[] frozenPlayer;
    private int freezeTimer;
    private int pendingTeam;
    /**
     * The side defending a lightning shot, the opponents of pendingTeam.
     */
    private int pendingOpponent;
    /**
     * Ticks since the lightning shot started; mode 6 ends after 7168.
     */
    private int lightningTime;
    private Image[] lightningImages;
    /**
     * The last three ball positions while a lightning shot is steered, newest first; trailPoints
     * holds their screen positions for drawing.
     */
    private int[][] ballTrail;
    private int[][] trailPoints;
    /**
     * Lightning node frame 0-3, advanced each time lightningTimer passes 256.
     */
    private int lightningFrame;
    private int lightningTimer;
    /**
     * Ticks a power-0 ball has been loose; after 2048 its power returns to 4.
     */
    private int idleTimer;
    /**
     * Scratch fields for drawFrame's loops and projections, each set there before use.
     */
    private int cameraX;
    private int cameraY;
    private int relX;
    private int relY;
    /**
     * drawnTop and drawnBottom record the first tile seen on the x = 19 edge and on row 39 during
     * the tile pass, so the wall strips can be drawn after the sprites, in front of them.
     */
    private boolean drawnTop;
    private boolean drawnBottom;
    private int topWallX;
    private int bottomWallX;
    private int topWallY;
    private int bottomWallY;
    private int topWallRow;
    private int bottomWallCol;
    private int drawX;
    private int drawY;
    private int rowX;
    private int rowY;
    private int rowTileY;
    private int rowTileX;
    private int tileX;
    private int tileY;
    private int pickupIndex;
    private int pickupOffset;
    /**
     * The side being updated and its opponent; updateGame sets them before updateHumanSide, and
     * updateAllPlayers overwrites them player by player.
     */
    private int actingTeam;
    private int opposingTeam;
    private Image scoreBarImage;
    private int scoreBarX;
    /**
     * hudY slides the clock or the score in from above; hudTimer times the slide and the swap, and
     * showingSecondaryHud selects the score instead of the clock.
     */
    private int hudY;
    private int hudTimer;
    private boolean showingSecondaryHud;
    private Image[] teamBadges;
    /**
     * Nine realized MIDI players from /0.mid to /8.mid; an entry stays null if its creation fails,
     * and playSound skips null entries.
     */
    private Object[] sounds;
    /**
     * Consecutive completed passes, capped at 5; each catch by the human side adds 50 × the new
     * count to scoreTotals[2], and any mode change resets it.
     */
    private int passCombo;
    private Image shadowObjectImage;
    /**
     * Multiplier out of 1024 applied to the computer side's running speeds; 90 % gives 921.
     */
    private int speedFactor;
    public Image splashImage;
    private boolean musicStarted;
    /**
     * CRC-32 lookup table shared by all instances, filled on first use by crc32.
     */
    private static long[] crcTable;
    /**
     * Set once the shared images, and then the keeper and ball sprites, have loaded, so later
     * loadImages calls only rebuild the kit-dependent sprites.
     */
    private boolean imagesLoaded;
    private boolean spritesLoaded;

    public GoalPostJumpersCanvas() {
        int[] is = {1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1};
        kickoffPositions = new int[]{9728, 19456, 8192, 18944, 11264, 18944, 6656, 19968, 12800, 19968};
        ballOffsetX = new int[]{365, 831, 1024, 831, 365, -99, -293, -99};
        ballOffsetY = new int[]{-293, -99, 365, 831, 1024, 831, 365, -99};
        directionVectors = new int[][]{{0, -1024}, {724, -724}, {1024, 0}, {724, 724}, {0, 1024}, {-724, 724},
                {-1024, 0}, {-724, -724}};
        activePlayers = new int[2][];
        hudX = 0;
        hudCursorX = 0;
        bottomWallCol = 0;
        imagesLoaded = false;
        spritesLoaded = false;
        System.gc();
        loadLoadingImage();
        System.gc();
    }

    /**
     * 90 gives 921 and 50 gives 512; 0 makes computer runners stand still while their state
     * machine continues.
     */
    public final void setSpeedPercent(int percent) {
        speedFactor = percent * 1024 / 100;
    }

    /**
     * A failed load leaves splashImage null, and the next call tries again.
     */
    public final void loadLoadingImage() {
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/loading.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Null entries come from MIDI players that failed to load.
     */
    public final void playSound(Object sound) {
        if (sound != null) {
            super.playSound(sound);
        }
    }

    public final void loadMidiPlayers() {
        sounds = new Object[9];
        for (int i = 0; i < sounds.length; i++) {
            try {
                // Each file is created and realized inside its own try, so one missing track
                // leaves only its slot null.
                sounds[i] = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(i).append(".mid").toString()),
                        "audio/midi");
                ((Player) sounds[i]).realize();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops every pitch decal so the images can be garbage collected.
     */
    public final void clearBoardImages() {
        for (int i = 0; i < 40; i++) {
            for (int i1 = 0; i1 < 20; i1++) {
                boardImages[i][i1] = null;
            }
        }
        System.gc();
    }

    /**
     * Must run before startMatch or loadState: it allocates the per-match arrays, links
     * playersByTeam to playerStates, loads sounds and digit glyphs, and loads both formations.
     */
    public final void initGameImages(Gauge gauge) {
        teamBadges = new Image[2];
        boardImages = new Image[40][20];
        ballTrail = new int[3][2];
        trailPoints = new int[3][2];
        pickups = new int[16];
        sideStandImages = new Image[10];
        endStandImages = new Image[5];
        scoreDigitsRows = new byte[2][6];
        sortedSprites = new int[15][2];
        clockDigits = new byte[4];
        scoreDigits = new byte[4];
        scoreTotals = new int[4];
        playerStates = new int[10][13];
        playersByTeam = new int[2][5][];
        playerInfo = new int[2][9];
        // Each playersByTeam entry is the playerStates row itself; [11] and [10] give every row
        // its team and index, which packPlayerIndex turns back into a flat index.
        for (int i = 0; i < 2; i++) {
            for (int i1 = 0; i1 < 5; i1++) {
                playersByTeam[i][i1] = playerStates[i * 5 + i1];
                playersByTeam[i][i1][11] = i;
                playersByTeam[i][i1][10] = i1;
            }
        }
        System.gc();
        loadMidiPlayers();
        app.menuMusic = sounds[1];
        addCheat("bscheatft");
        addCheat("bscheatht");
        addCheat("bscheatfl");
        addCheat("bscheatfr");
        addCheat("bscheattp");
        addCheat("bscheatli");
        addCheat("bscheattb");
        addCheat("bscheatc2");
        addCheat("bscheatc1");
        digitImages = new Image[10];
        digitWidth = 0;
        // Digits come either from the app's glyph set, taking the first glyph key that contains
        // each digit and ':', or from /nums.mbi. digitWidth ends as the widest digit so numbers
        // line up in fixed cells.
        if (!app.useDigitImages) {
            for (int i = 0; i < 10; i++) {
                for (int glyph = 0; glyph < BaseCanvas.app.glyphKeys.length; glyph++) {
                    if (BaseCanvas.app.glyphKeys[glyph].indexOf(new StringBuffer().append(i).toString())
                            != -1) {
                        digitImages[i] = BaseCanvas.app.glyphImages[glyph];
                        break;
                    }
                }
                if (digitImages[i].getWidth() > digitWidth) {
                    digitWidth = digitImages[i].getWidth();
                }
            }
            for (int glyph = 0; glyph < BaseCanvas.app.glyphKeys.length; glyph++) {
                if (BaseCanvas.app.glyphKeys[glyph].indexOf(":") != -1) {
                    colonImage = BaseCanvas.app.glyphImages[glyph];
                    break;
                }
            }
        } else {
            try {
                DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/nums.mbi"));
                for (int i = 0; i < 11; i++) {
                    // Each record is an int length followed by that many bytes of compact image
                    // data; records 0-9 are digits and record 10 the colon.
                    byte[] bs = new byte[dataInputStream.readInt()];
                    for (int i1 = 0; i1 < bs.length; i1++) {
                        bs[i1] = dataInputStream.readByte();
                    }
                    if (i != 10) {
                        digitImages[i] = createPngImage(bs);
                        if (digitImages[i].getWidth() > digitWidth) {
                            digitWidth = digitImages[i].getWidth();
                        }
                    } else {
                        colonImage = createPngImage(bs);
                    }
                }
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
        System.gc();
        // colonWidth and i are half the separator text's width and height. The first triple slides
        // team 0's score from −digitWidth to just left of centre, the second team 1's from 128 +
        // digitWidth to just right, the third the separator from y 160 up to 80 − i; the loop
        // fills each third slot with end − start.
        colonWidth = textWidth(texts[6]) >> 1;
        int i = textHeight(texts[6]) >> 1;
        scoreLayout = new int[]{-digitWidth, 64 - colonWidth - 3 - digitWidth, 0, 128 + digitWidth,
                64 + colonWidth + 3, 0, 160, 80 - i, 0};
        for (int i1 = 0; i1 < 3; i1++) {
            scoreLayout[i1 * 3 + 2] = scoreLayout[i1 * 3 + 1] - scoreLayout[i1 * 3];
        }
        // Both sides use the same block of positionTable.
        loadFormation(humanFormation, 20);
        loadFormation(computerFormation, 20);
        System.gc();
    }

    /**
     * Wraps the tally title and its three labels (texts[7]-[9]) to 128 px and keeps the tallest
     * label height for the tally layout; texts[0]-[5] are wrapped in place.
     */
    public final void prepareMenuText() {
        if (menuLabels == null) {
            menuLabels = new String[3];
        }
        titleText = wrapText(texts[10], 128);
        maxLabelHeight = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = wrapText(texts[7 + i], 128);
            if (textHeight(menuLabels[i]) > maxLabelHeight) {
                maxLabelHeight = textHeight(menuLabels[i]);
            }
        }
        titleHeight = textHeight(titleText);
        for (int i = 0; i < 6; i++) {
            texts[i] = wrapText(texts[i], 128);
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them, so a field added to one must go in
     * at the same place in the other. Player references come back through playerStateFor and so
     * point at playerStates rows again. Any exception ends reading silently with whatever was
     * read, and the gauge still reaches 100.
     */
    public final void loadState(byte[] data, Gauge gauge) {
        loadLoadingImage();
        setSpeedPercent(90);
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            mode = dataInputStream.readInt();
            modeTimer = dataInputStream.readInt();
            previousMode = dataInputStream.readInt();
            for (int i = 0; i < playerStates.length; i++) {
                for (int i1 = 0; i1 < playerStates[i].length; i1++) {
                    playerStates[i][i1] = dataInputStream.readInt();
                }
            }
            targetPlayer = playerStateFor(dataInputStream.readInt());
            controlledPlayer = playerStateFor(dataInputStream.readInt());
            previousControlled = playerStateFor(dataInputStream.readInt());
            passReceiver = playerStateFor(dataInputStream.readInt());
            frozenPlayer = playerStateFor(dataInputStream.readInt());
            freezeTimer = dataInputStream.readInt();
            for (int i = 0; i < playerInfo.length; i++) {
                for (int i1 = 0; i1 < playerInfo[i].length; i1++) {
                    playerInfo[i][i1] = dataInputStream.readInt();
                }
                // activePlayers[i] follows each playerInfo row, matching saveState's interleaving.
                activePlayers[i] = playerStateFor(dataInputStream.readInt());
            }
            loosePossessionTimer = dataInputStream.readInt();
            scoringTeam = dataInputStream.readInt();
            kickoffTeam = dataInputStream.readInt();
            restartTeam = dataInputStream.readInt();
            firstTeam = dataInputStream.readInt();
            currentTeam = dataInputStream.readInt();
            half = dataInputStream.readInt();
            halfTimer = dataInputStream.readInt();
            ballX = dataInputStream.readInt();
            ballY = dataInputStream.readInt();
            ballPower = dataInputStream.readInt();
            prevBallX = dataInputStream.readInt();
            prevBallY = dataInputStream.readInt();
            ballVelX = dataInputStream.readInt();
            ballVelY = dataInputStream.readInt();
            ballSpeed = dataInputStream.readInt();
            ballFrame = dataInputStream.readInt();
            passTimer = dataInputStream.readInt();
            passInFlight = dataInputStream.readBoolean();
            passCombo = dataInputStream.readInt();
            idleTimer = dataInputStream.readInt();
            for (int i = 0; i < 16; i++) {
                pickups[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < 4; i++) {
                scoreTotals[i] = dataInputStream.readInt();
            }
            showArrow = dataInputStream.readBoolean();
            arrowDx = dataInputStream.readInt();
            arrowDy = dataInputStream.readInt();
            pendingTeam = dataInputStream.readInt();
            pendingOpponent = dataInputStream.readInt();
            // Kick charge, pending fire, held keys and the text are not saved, so they restart
            // cleared; open play shows no text.
            kickCharge = -1;
            showingText = false;
            pendingMove = false;
            for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
            }
            // Sprites are rebuilt for the two saved kits before drawing resumes.
            loadImages(gauge, 0, 70, playerInfo[0][7], playerInfo[1][7]);
            for (int i = 0; i < 40; i++) {
                for (int i1 = 0; i1 < 20; i1++) {
                    boardImages[i][i1] = null;
                }
            }
            for (int i = 0; i < 10; i++) {
                int i1 = getRandom(36) + 1;
                int i2 = getRandom(18) + 1;
                boardImages[i1][i2] = centreSpotImages[0];
            }
            // The centre spot goes on tile row 20, column 9, the middle of the pitch.
            boardImages[20][9] = centreSpotImages[1];
            sortSprites();
            // frameTicks is zeroed so that syncBallToPlayer does not move a loose ball while the
            // state is restored.
            this.frameTicks = 0;
            syncBallToPlayer();
            dataInputStream.close();
        } catch (Exception e) {
        }
        gauge.setValue(100);
    }

    /**
     * Turns a saved team × 5 + index back into the shared row; −1 stands for null. 8 gives
     * playerStates[8], team 1's player 3.
     */
    public final int[] playerStateFor(int index) {
        if (index == -1) {
            return null;
        }
        return playerStates[index];
    }

    /**
     * Writes the match as big-endian ints and booleans and returns null if writing fails. Images,
     * held keys and kickCharge are not stored; loadState rebuilds or resets them.
     */
    public final byte[] saveState(Gauge gauge) {
        try {
            gauge.setValue(5);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(mode);
            dataOutputStream.writeInt(modeTimer);
            dataOutputStream.writeInt(previousMode);
            for (int i = 0; i < playerStates.length; i++) {
                for (int i1 = 0; i1 < playerStates[i].length; i1++) {
                    dataOutputStream.writeInt(playerStates[i][i1]);
                }
            }
            dataOutputStream.writeInt(packPlayerIndex(targetPlayer));
            dataOutputStream.writeInt(packPlayerIndex(controlledPlayer));
            dataOutputStream.writeInt(packPlayerIndex(previousControlled));
            dataOutputStream.writeInt(packPlayerIndex(passReceiver));
            dataOutputStream.writeInt(packPlayerIndex(frozenPlayer));
            dataOutputStream.writeInt(freezeTimer);
            for (int i = 0; i < playerInfo.length; i++) {
                for (int i1 = 0; i1 < playerInfo[i].length; i1++) {
                    dataOutputStream.writeInt(playerInfo[i][i1]);
                }
                dataOutputStream.writeInt(packPlayerIndex(activePlayers[i]));
            }
            dataOutputStream.writeInt(loosePossessionTimer);
            dataOutputStream.writeInt(scoringTeam);
            dataOutputStream.writeInt(kickoffTeam);
            dataOutputStream.writeInt(restartTeam);
            dataOutputStream.writeInt(firstTeam);
            dataOutputStream.writeInt(currentTeam);
            dataOutputStream.writeInt(half);
            dataOutputStream.writeInt(halfTimer);
            dataOutputStream.writeInt(ballX);
            dataOutputStream.writeInt(ballY);
            dataOutputStream.writeInt(ballPower);
            dataOutputStream.writeInt(prevBallX);
            dataOutputStream.writeInt(prevBallY);
            dataOutputStream.writeInt(ballVelX);
            dataOutputStream.writeInt(ballVelY);
            dataOutputStream.writeInt(ballSpeed);
            dataOutputStream.writeInt(ballFrame);
            dataOutputStream.writeInt(passTimer);
            dataOutputStream.writeBoolean(passInFlight);
            dataOutputStream.writeInt(passCombo);
            dataOutputStream.writeInt(idleTimer);
            for (int i = 0; i < 16; i++) {
                dataOutputStream.writeInt(pickups[i]);
            }
            for (int i = 0; i < 4; i++) {
                dataOutputStream.writeInt(scoreTotals[i]);
            }
            dataOutputStream.writeBoolean(showArrow);
            dataOutputStream.writeInt(arrowDx);
            dataOutputStream.writeInt(arrowDy);
            dataOutputStream.writeInt(pendingTeam);
            dataOutputStream.writeInt(pendingOpponent);
            dataOutputStream.flush();
            dataOutputStream.close();
            gauge.setValue(50);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of playerStateFor: team 1's player 3 packs to 1 × 5 + 3 = 8, and null to −1.
     */
    public final int packPlayerIndex(int[] player) {
        if (player == null) {
            return -1;
        }
        return player[11] * 5 + player[10];
    }

    /**
     * choice 0-3 lets the human play kit choice, on team 0 for 0-1 and team 1 for 2-3; any larger
     * choice lets the computer play both sides. The opponent's kit is redrawn until it differs
     * from the other side's.
     */
    public final void startMatch(int choice, Gauge gauge) {
        musicStarted = true;
        loadLoadingImage();
        setSpeedPercent(90);
        activePlayers[0] = null;
        activePlayers[1] = null;
        targetPlayer = null;
        hoveredPlayer = null;
        controlledPlayer = null;
        previousControlled = null;
        if (choice < 4) {
            currentTeam = choice / 2;
            playerInfo[currentTeam][7] = choice;
            int opponent = 0;
            if (currentTeam == 0) {
                opponent = 1;
            }
            playerInfo[opponent][7] = playerInfo[currentTeam][7];
            while (playerInfo[opponent][7] == playerInfo[currentTeam][7]) {
                playerInfo[opponent][7] = getRandom(4);
            }
        } else {
            currentTeam = -1;
            playerInfo[0][7] = getRandom(4);
            playerInfo[1][7] = playerInfo[0][7];
            while (playerInfo[1][7] == playerInfo[0][7]) {
                playerInfo[1][7] = getRandom(4);
            }
        }
        loadImages(gauge, 0, 70, playerInfo[0][7], playerInfo[1][7]);
        for (int i1 = 0; i1 < 40; i1++) {
            for (int i2 = 0; i2 < 20; i2++) {
                boardImages[i1][i2] = null;
            }
        }
        for (int i1 = 0; i1 < 10; i1++) {
            int i2 = getRandom(36) + 1;
            int i3 = getRandom(18) + 1;
            boardImages[i2][i3] = centreSpotImages[0];
        }
        boardImages[20][9] = centreSpotImages[1];
        for (int i1 = 0; i1 < 4; i1++) {
            scoreTotals[i1] = 0;
        }
        controlledPlayer = null;
        targetPlayer = null;
        kickCharge = -1;
        // kickoffTeam is random; firstTeam remembers it so updateClock can give the second-half
        // kickoff to the other side.
        kickoffTeam = getRandom(2);
        if (kickoffTeam == 1) {
            firstTeam = 1;
        } else {
            firstTeam = 0;
        }
        // Team 0 starts attacking toward y = 0 and team 1 toward y = 40960, and both goal counts
        // reset.
        playerInfo[0][0] = 0;
        playerInfo[1][0] = 4;
        playerInfo[0][2] = 0;
        playerInfo[1][2] = 0;
        halfTimer = 0;
        frameTicks = 0;
        half = 0;
        updateClock();
        // The ball starts near the pitch centre; later kickoffs use the targets set by
        // setKickTarget.
        ballX = 10533;
        ballY = 20773;
        for (int i1 = 0; i1 < 10; i1++) {
            playerStates[i1][8] = 0;
            playerStates[i1][9] = 0;
            playerStates[i1][2] = 0;
            playerStates[i1][3] = 0;
            if (i1 < 5) {
                // Team 0 is the point mirror of team 1 through the centre, so it starts in the
                // half it defends.
                playerStates[i1][0] = 19456 - kickoffPositions[i1 * 2];
                playerStates[i1][1] = 39936 - kickoffPositions[i1 * 2 + 1] + 1024;
            } else {
                playerStates[i1][0] = kickoffPositions[(i1 - 5) * 2];
                playerStates[i1][1] = kickoffPositions[(i1 - 5) * 2 + 1] - 1024;
            }
        }
        sortSprites();
        clampAndCenter(ballX, ballY);
        placePickups();
        ballPower = 4;
        // Mode 20 shows the team names, then mode 15 leads to the walk to the kickoff places.
        setMode(20);
        gauge.setValue(100);
    }

    public final boolean isInPlay() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // While paused, keys feed cheat matching. Result 0 moves the clock to the end of the
        // second half and 1 to the end of the current half, 6 gives the human side the ball, 7 and
        // 8 slow the computer runners to 50 % and 0 %, and 2-5 give the carrier's side ball power
        // 0, 1, 3 and 2.
        if (paused) {
            int cheat;
            if ((cheat = matchCheatKey(keyCode)) == 0) {
                half = 1;
                halfTimer = 184320;
                return;
            }
            if (cheat == 1) {
                halfTimer = 184320;
                return;
            }
            if (cheat == 6 && currentTeam > -1) {
                int opponent = 0;
                if (currentTeam == 0) {
                    opponent = 1;
                }
                // Follows the same steps as a tackle in updateAllPlayers. The human side gains the
                // ball and the other side waits 512 ticks in state 5. With no human side (currentTeam
                // −1) the cheat does nothing.
                winBall(currentTeam, opponent, activePlayers[currentTeam]);
                pickChaser(opponent);
                playerInfo[opponent][1] = 5;
                playerInfo[opponent][3] = 512;
                activePlayers[currentTeam][6] = -1;
                keyStates[8] = false;
                passCombo = 0;
                return;
            }
            if (cheat == 7) {
                setSpeedPercent(50);
                return;
            }
            if (cheat == 8) {
                setSpeedPercent(0);
                return;
            }
            if (controlledPlayer != null) {
                if (cheat == 2) {
                    playerInfo[controlledPlayer[11]][8] = 0;
                    ballPower = 0;
                    return;
                }
                if (cheat == 3) {
                    playerInfo[controlledPlayer[11]][8] = 1;
                    ballPower = 1;
                    return;
                }
                if (cheat == 4) {
                    playerInfo[controlledPlayer[11]][8] = 3;
                    ballPower = 3;
                    return;
                }
                if (cheat == 5) {
                    playerInfo[controlledPlayer[11]][8] = 2;
                    ballPower = 2;
                }
            }
            return;
        }
        if (gameState != 2) {
            return;
        }
        // Every press sets actionPending, which skipRequested uses to skip sequences.
        int gameAction = getGameAction(keyCode);
        actionPending = true;
        // Outside restarts every key maps to a held flag; in modes 3 and 4 only left, right and
        // fire count, and only while a receiver is being chosen.
        if (mode != 3 && mode != 4) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                keyStates[5] = true;
                return;
            }
            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                keyStates[1] = true;
                return;
            }
            if (gameAction == UP || keyCode == KEY_NUM2) {
                keyStates[7] = true;
                return;
            }
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                keyStates[3] = true;
                return;
            }
            // Fire counts only during play, and only after the cooldown winBall sets when the
            // computer wins the ball. pendingMove keeps a tap that is released before the next
            // update.
            if ((gameAction == FIRE || keyCode == KEY_NUM5) && mode == 0 && cooldown < 0) {
                keyStates[8] = true;
                pendingMove = true;
                return;
            }
            if (keyCode == KEY_NUM1) {
                keyStates[6] = true;
                return;
            }
            if (keyCode == KEY_NUM3) {
                keyStates[0] = true;
                return;
            }
            if (keyCode == KEY_NUM7) {
                keyStates[4] = true;
                return;
            }
            if (keyCode == KEY_NUM9) {
                keyStates[2] = true;
                return;
            }
            if (keyCode == KEY_NUM0) {
                keyStates[9] = true;
            }
        } else if (hoveredPlayer != null) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                keyStates[5] = true;
                return;
            }
            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                keyStates[1] = true;
                return;
            }
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                keyStates[8] = true;
                return;
            }
        }
    }

    /**
     * Clears flags in every mode, so a key released during a restart or a pause is not left held.
     */
    public final void keyReleased(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == LEFT || keyCode == KEY_NUM4) {
            keyStates[5] = false;
            return;
        }
        if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            keyStates[1] = false;
            return;
        }
        if (gameAction == UP || keyCode == KEY_NUM2) {
            keyStates[7] = false;
            return;
        }
        if (gameAction == DOWN || keyCode == KEY_NUM8) {
            keyStates[3] = false;
            return;
        }
        if (gameAction == FIRE || keyCode == KEY_NUM5) {
            keyStates[8] = false;
            return;
        }
        if (keyCode == KEY_NUM1) {
            keyStates[6] = false;
            return;
        }
        if (keyCode == KEY_NUM3) {
            keyStates[0] = false;
            return;
        }
        if (keyCode == KEY_NUM7) {
            keyStates[4] = false;
            return;
        }
        if (keyCode == KEY_NUM9) {
            keyStates[2] = false;
            return;
        }
        if (keyCode == KEY_NUM0) {
            keyStates[9] = false;
        }
    }

    /**
     * One simulation step of frameTicks ticks. The HUD slide and the score digits update in every
     * mode; then the branch for the current mode runs, and at the end the ball's roll frame
     * advances if the ball moved.
     */
    public final void updateGame() {
        prevBallX = ballX;
        prevBallY = ballY;
        if (fadeTimer > 0) {
            fadeTimer -= frameTicks;
        }
        // The HUD swaps between clock and score every 10240 ticks; after each swap it stays hidden
        // for 512 ticks and then slides down over 1024. At hudTimer 1024 it sits half a glyph
        // above the top.
        if (hudTimer > 10240) {
            hudTimer = 0;
            hudY = -app.glyphHeight;
            showingSecondaryHud = !showingSecondaryHud;
        } else {
            hudTimer += frameTicks;
            if (hudTimer < 512) {
                hudY = -app.glyphHeight;
            } else if (hudTimer < 1536) {
                hudY = (app.glyphHeight * (hudTimer - 512) >> 10) - app.glyphHeight;
            } else {
                hudY = 0;
            }
        }
        updateScoreDigits();
        // Open play: keepers first, then each side's decisions, then updateAllPlayers moves
        // everyone using the states and velocities the earlier calls set.
        if (mode == 0) {
            // The freeze only counts down in play; setMode clears it on entering any other mode
            // except 6.
            if (freezeTimer > 0) {
                freezeTimer -= frameTicks;
                if (freezeTimer < 0) {
                    frozenPlayer = null;
                }
            }
            // Covers the case where the computer side holds the ball but its state is not 0
            // (possession). winBall restores state 0, and pickChaser sets the human side
            // back to chasing. With no human side (currentTeam −1) there is nothing to switch.
            if (currentTeam > -1 && controlledPlayer != null && controlledPlayer[11] != currentTeam) {
                int opponent = 0;
                if (currentTeam == 0) {
                    opponent = 1;
                }
                if (playerInfo[opponent][1] != 0) {
                    winBall(opponent, currentTeam, controlledPlayer);
                    pickChaser(currentTeam);
                }
            }
            updateKeeper(playersByTeam[0][0], 0, 1);
            updateKeeper(playersByTeam[1][0], 1, 0);
            // The human side uses humanFormation and updateHumanSide, with actingTeam and opposingTeam set
            // first. The computer side uses updateComputerSide.
            if (currentTeam == 0) {
                updateFormation(humanFormation, 0);
                updateFormation(computerFormation, 1);
                actingTeam = 0;
                opposingTeam = 1;
                updateHumanSide(activePlayers[0]);
                updateComputerSide(activePlayers[1], 1, 0);
                // A lob begun during the side updates (mode 5) ends this step early, so players do
                // not move under the new mode.
                if (mode == 5) {
                    showArrow = false;
                    syncBallToPlayer();
                    sortSprites();
                    updateClock();
                    return;
                }
                // A lightning shot starts only here, after updateHumanSide has recorded pendingTeam.
                // controlledPlayer is still the shooter when setMode(6) reads its facing.
                if (pendingTeam != -1 && controlledPlayer[11] == pendingTeam) {
                    setMode(6);
                    return;
                }
                pendingTeam = -1;
                updateAllPlayers();
            } else {
                updateFormation(computerFormation, 0);
                updateFormation(humanFormation, 1);
                updateComputerSide(activePlayers[0], 0, 1);
                if (currentTeam == -1) {
                    updateComputerSide(activePlayers[1], 1, 0);
                } else if (activePlayers[1] != null) {
                    actingTeam = 1;
                    opposingTeam = 0;
                    updateHumanSide(activePlayers[1]);
                }
                if (mode == 5) {
                    showArrow = false;
                    syncBallToPlayer();
                    sortSprites();
                    updateClock();
                    return;
                }
                if (pendingTeam != -1 && controlledPlayer[11] == pendingTeam) {
                    setMode(6);
                    return;
                }
                pendingTeam = -1;
                updateAllPlayers();
            }
            // A loose power-0 ball keeps its power for 2048 ticks; while someone holds it the
            // count resets.
            if (ballPower == 0) {
                if (controlledPlayer != null) {
                    idleTimer = 0;
                } else {
                    idleTimer += frameTicks;
                    if (idleTimer > 2048) {
                        ballPower = 4;
                    }
                }
            }
            showArrow = false;
            syncBallToPlayer();
            // While the human side chases or tackles, the arrow points from the ball, which the
            // camera follows, to the human's off-screen active player; in possession it points
            // from the carrier to an off-screen hovered teammate. arrowDx and arrowDy are the
            // offset in screen axes, x − y and x + y.
            if (currentTeam > -1) {
                if (playerInfo[currentTeam][1] != 3 && playerInfo[currentTeam][1] != 4) {
                    if (playerInfo[currentTeam][1] == 0 && hoveredPlayer != null) {
                        int i = hoveredPlayer[0] - activePlayers[currentTeam][0];
                        int i1 = hoveredPlayer[1] - activePlayers[currentTeam][1];
                        int i2 = hoveredPlayer[0] - (tileCol << 10);
                        int i3 = hoveredPlayer[1] - (tileRow << 10);
                        // Projects the player as drawFrame does, 24 × 12 pixel tiles with x − y
                        // across and x + y down, to test whether it is on screen.
                        int i4 = screenOffsetX + ((i2 - i3) * 12 >> 10) + 9;
                        int i5 = screenOffsetY + ((i2 + i3) * 6 >> 10) - 12;
                        if (i4 < 0 || i4 >= 128 || i5 < 0 || i5 >= 160) {
                            showArrow = true;
                            arrowDx = i - i1;
                            arrowDy = i + i1;
                        }
                    }
                } else {
                    int i = activePlayers[currentTeam][0] - ballX;
                    int i1 = activePlayers[currentTeam][1] - ballY;
                    int i2 = activePlayers[currentTeam][0] - (tileCol << 10);
                    int i3 = activePlayers[currentTeam][1] - (tileRow << 10);
                    int i4 = screenOffsetX + ((i2 - i3) * 12 >> 10) + 9;
                    int i5 = screenOffsetY + ((i2 + i3) * 6 >> 10) - 12;
                    if (i4 < 0 || i4 >= 128 || i5 < 0 || i5 >= 160) {
                        showArrow = true;
                        arrowDx = i - i1;
                        arrowDy = i + i1;
                    }
                }
                // drawFrame divides by arrowDx, so no arrow is shown when it is 0.
                if (arrowDx == 0) {
                    showArrow = false;
                }
            }
            // A computer side that has chased for 256 ticks re-picks its chaser, so a
            // better-placed player takes over as the ball moves.
            if (currentTeam != 0 && playerInfo[0][1] == 3) {
                playerInfo[0][4] += frameTicks;
                if (playerInfo[0][4] >= 256) {
                    pickChaser(0);
                }
            }
            if (currentTeam != 1 && playerInfo[1][1] == 3) {
                playerInfo[1][4] += frameTicks;
                if (playerInfo[1][4] >= 256) {
                    pickChaser(1);
                }
            }
            sortSprites();
            updateClock();
            updatePickups();
            // Counts the fire cooldown down until it drops below 0, which keyPressed treats as
            // ready.
            if (cooldown >= 0) {
                cooldown -= frameTicks;
            }
            // previousControlled is released from its pickup ban once loosePossessionTimer runs
            // out.
            if (previousControlled != null) {
                loosePossessionTimer -= frameTicks;
                if (loosePossessionTimer < 0) {
                    previousControlled = null;
                }
            }
        } else if (mode == 6) {
            // Lightning shot: the shooting side stands still and celebrates while the defending
            // keeper and defending side keep playing and the direction keys steer the ball.
            showArrow = false;
            if (lightningTimer > 256) {
                lightningTimer -= 256;
                lightningFrame++;
                if (lightningFrame > 3) {
                    lightningFrame = 0;
                }
            } else {
                lightningTimer += frameTicks;
            }
            for (int i = 0; i < 5; i++) {
                playersByTeam[pendingTeam][i][8] = 0;
                playersByTeam[pendingTeam][i][9] = 0;
                // [5] = 10000 keeps updateAllPlayers from retargeting them during the shot;
                // setMode zeroes it again when the mode ends.
                playersByTeam[pendingTeam][i][5] = 10000;
            }
            // Moves the defending side's keeper.
            updateKeeper(playersByTeam[pendingOpponent][0], pendingOpponent, pendingTeam);
            // updateKeeper may win the ball and start a goal kick, which changes mode, and the
            // rest of this branch must then not run.
            if (mode != 6) {
                sortSprites();
                return;
            }
            updateFormation(computerFormation, pendingOpponent);
            updateComputerSide(activePlayers[pendingOpponent], pendingOpponent, pendingTeam);
            updateAllPlayers();
            // Each held direction key re-aims the ball at speed 14336 and is cleared, so one press
            // turns the ball once; the trail shifts back a slot first.
            for (int i = 0; i < 8; i++) {
                if (keyStates[i]) {
                    for (int i1 = ballTrail.length - 1; i1 > 0; i1--) {
                        ballTrail[i1][0] = ballTrail[i1 - 1][0];
                        ballTrail[i1][1] = ballTrail[i1 - 1][1];
                    }
                    // Facing 1, for example, gives (724 × 14336 >> 10, −724 × 14336 >> 10) =
                    // (10136, −10136).
                    setBallVelocity(directionVectors[i][0] * 14336 >> 10, directionVectors[i][1] * 14336 >> 10);
                    updateBallSpeed();
                    keyStates[i] = false;
                }
            }
            syncBallToPlayer();
            // The newest trail point is offset by 146 in both axes from the ball position.
            ballTrail[0][0] = ballX + 146;
            ballTrail[0][1] = ballY + 146;
            sortSprites();
            // syncBallToPlayer moves the loose ball, and moveBall may score through checkGoal,
            // which leaves mode 6.
            if (mode != 6) {
                return;
            }
            modeTimer += frameTicks;
            // Frames cycle 0, 6, 7 every 128 ticks, offset by player index so neighbours show
            // different frames.
            animFrame = (modeTimer >> 7) % 3;
            if (modeTimer > 768) {
                modeTimer -= 768;
            }
            byte[] bs = {0, 6, 7};
            for (int i = 0; i < 5; i++) {
                playersByTeam[pendingTeam][i][4] = playerInfo[pendingTeam][0];
                playersByTeam[pendingTeam][i][2] = bs[(animFrame + i) % 3];
            }
            lightningTime += frameTicks;
            // The shot ends when a wall or goal resets the power (moveBall sets 4), someone takes
            // the ball, or after 7168 ticks.
            if (ballPower != 2 || controlledPlayer != null || lightningTime > 7168) {
                setMode(0);
            }
        } else if (mode == 5) {
            // Lob: for 1228 ticks the ball is drawn at the passer and then the receiver, its
            // height frame rising over 614 ticks and falling over 614; control passes to the
            // receiver at the midpoint. modeTimer 300 gives frame 300 × 5 >> 10 = 1.
            if (modeTimer < 1228) {
                ballPower = 5;
                if (modeTimer < 614) {
                    ballFrame = modeTimer * 5 >> 10;
                } else {
                    if (controlledPlayer != passReceiver) {
                        controlledPlayer = passReceiver;
                        playSound(sounds[5]);
                    }
                    ballFrame = (1228 - modeTimer) * 5 >> 10;
                }
                clampAndCenter(controlledPlayer[0] + 1024, controlledPlayer[1]);
                ballX = controlledPlayer[0] + ballOffsetX[controlledPlayer[4]];
                ballY = controlledPlayer[1] + ballOffsetY[controlledPlayer[4]];
                modeTimer += frameTicks;
            } else {
                // On landing the receiver becomes its side's active player and holder and waits
                // 1024 plus getRandom(2048) ticks before its first dribble decision.
                activePlayers[passReceiver[11]] = passReceiver;
                controlledPlayer = passReceiver;
                ballX = controlledPlayer[0];
                ballY = controlledPlayer[1];
                controlledPlayer[5] = 1024 + getRandom(2048);
                passInFlight = false;
                ballVelX = 0;
                ballVelY = 0;
                passTimer = 0;
                ballPower = 4;
                syncBallToPlayer();
                setMode(0);
            }
            sortSprites();
        } else if (mode == 7) {
            // Goal celebration: the scorers dance while the camera follows the ball for 1024 ticks
            // and then visits each scorer, players 0-4, for 1024 ticks each; after 6144 ticks, or
            // a key press past the skip delay, mode 8 follows.
            modeTimer += frameTicks;
            animFrame = (modeTimer >> 7) % 3;
            byte[] bs = {0, 6, 7};
            int opponent = 0;
            if (celebratingTeam == 0) {
                opponent = 1;
            }
            for (int i1 = 0; i1 < 5; i1++) {
                playersByTeam[celebratingTeam][i1][4] = playerInfo[celebratingTeam][0];
                playersByTeam[celebratingTeam][i1][2] = bs[(animFrame + i1) % 3];
                playersByTeam[opponent][i1][2] = 0;
            }
            moveBall(frameTicks);
            sortSprites();
            hidePickups();
            if (modeTimer < 1024) {
                clampAndCenter(ballX, ballY);
            } else if (modeTimer < 6144) {
                int i1 = modeTimer - 1024 >> 10;
                clampAndCenter(playersByTeam[celebratingTeam][i1][0], playersByTeam[celebratingTeam][i1][1]);
            } else {
                setMode(8);
            }
            if (skipRequested()) {
                setMode(8);
            }
            hoveredPlayer = null;
        } else if (mode == 8) {
            // Clears possession, sends both sides to the centre formation, and picks who fetches
            // the ball: if it is loose, the player nearest to it by squared distance, with mode 9;
            // if someone holds it, mode 10 at once.
            activePlayers[0] = null;
            activePlayers[1] = null;
            playerInfo[0][1] = -1;
            playerInfo[1][1] = -1;
            // (10240, 20480) is the pitch centre.
            setKickTarget(10240, 20480);
            if (controlledPlayer == null) {
                if (passInFlight) {
                    passInFlight = false;
                    updateBallSpeed();
                }
                moveBall(frameTicks);
                int i = ballX - playerStates[0][0];
                int i1 = ballY - playerStates[0][1];
                int i2 = 0;
                int i3 = i * i + i1 * i1;
                for (int i4 = 1; i4 < 10; i4++) {
                    int i5 = ballX - playerStates[i4][0];
                    int i6 = ballY - playerStates[i4][1];
                    if (i5 * i5 + i6 * i6 < i3) {
                        i2 = i4;
                        i3 = i5 * i5 + i6 * i6;
                    }
                }
                targetPlayer = playerStates[i2];
                setMode(9);
            } else {
                targetPlayer = null;
                setMode(10);
            }
            hoveredPlayer = null;
        } else if (mode == 9) {
            // The chosen player runs straight at the ball each step as targetPlayer; within 768 on
            // both axes it takes the ball and mode 10 starts.
            moveBall(frameTicks);
            updateAllPlayers();
            int i = ballX - targetPlayer[0];
            int i1 = ballY - targetPlayer[1];
            setVelocity(targetPlayer, i, i1);
            int i2 = ballX - targetPlayer[0];
            int i3 = ballY - targetPlayer[1];
            clampAndCenter(ballX, ballY);
            sortSprites();
            hidePickups();
            if (Math.abs(i2) < 768 && Math.abs(i3) < 768) {
                controlledPlayer = targetPlayer;
                ballX = controlledPlayer[0] + ballOffsetX[controlledPlayer[4]];
                ballY = controlledPlayer[1] + ballOffsetY[controlledPlayer[4]];
                targetPlayer = null;
                setMode(10);
            }
            if (skipRequested()) {
                skipToKickoff();
            }
            hoveredPlayer = null;
        } else if (mode == 10) {
            // The holder throws the ball to the kickoff side's player 4; once player 4 holds it,
            // everyone retargets to the kickoff places and mode 1 walks them there.
            hidePickups();
            if (passInFlight) {
                moveBall(frameTicks);
                updateAllPlayers();
                clampAndCenter(ballX, ballY);
                sortSprites();
            } else if (controlledPlayer != playersByTeam[kickoffTeam][4]) {
                // throwBallTo sets passInFlight, so later steps run the first branch until
                // moveBall hands the ball to player 4.
                throwBallTo(playersByTeam[kickoffTeam][4]);
                targetPlayer = playersByTeam[kickoffTeam][4];
            } else {
                targetPlayer = null;
                activePlayers[0] = null;
                activePlayers[1] = null;
                setKickTarget(10240, 20480);
                setMode(1);
            }
            if (skipRequested()) {
                skipToKickoff();
            }
            hoveredPlayer = null;
        } else if (mode == 2) {
            // Kickoff setup: the kickoff side's player 4 holds the ball, everyone stops facing its
            // attacking end, and a human side that kicks off starts with player 3 selected.
            restartTeam = kickoffTeam;
            activePlayers[restartTeam] = playersByTeam[restartTeam][4];
            targetPlayer = activePlayers[restartTeam];
            playerInfo[0][1] = -1;
            playerInfo[1][1] = -1;
            controlledPlayer = activePlayers[restartTeam];
            ballX = controlledPlayer[0] + ballOffsetX[controlledPlayer[4]];
            ballY = controlledPlayer[1] + ballOffsetY[controlledPlayer[4]];
            modeTimer = 1024;
            if (currentTeam == restartTeam) {
                hoveredPlayer = playersByTeam[restartTeam][3];
            } else {
                hoveredPlayer = null;
            }
            for (int i = 0; i < 10; i++) {
                playerStates[i][4] = playerInfo[playerStates[i][11]][0];
                playerStates[i][8] = 0;
                playerStates[i][9] = 0;
            }
            setMode(3);
            // setMode set modeTimer to 3072; the decrement to 3071 skips mode 3's one-time setup,
            // which runs only at exactly 3072, because mode 1 has already placed the players.
            modeTimer--;
        } else if (mode == 3 || mode == 4) {
            // Kickoff (3) or goal kick (4). On the first step, detected by modeTimer still at
            // 3072, both sides take formations on a fixed line and only the kicking side has an
            // active player. A human kicking side picks a receiver with left and right and passes
            // with fire; otherwise the pass goes when modeTimer runs out, about 3 s.
            if (mode == 4) {
                // In a goal kick the keeper is held facing upfield with its target on itself, so
                // updateAllPlayers does not move it.
                controlledPlayer[4] = playerInfo[controlledPlayer[11]][0];
                controlledPlayer[6] = controlledPlayer[0];
                controlledPlayer[7] = controlledPlayer[1];
                controlledPlayer[9] = 0;
                controlledPlayer[8] = 0;
            }
            if (modeTimer == 3072) {
                modeTimer -= frameTicks;
                if (currentTeam == restartTeam && hoveredPlayer == null) {
                    hoveredPlayer = playersByTeam[currentTeam][1];
                }
                int team = controlledPlayer[11];
                int opponent = 0;
                if (team == 0) {
                    opponent = 1;
                }
                if (currentTeam == -1) {
                    setFormation(computerFormation, team, 10094, 20334);
                    setFormation(computerFormation, opponent, 10094, 20334);
                } else if (currentTeam == team) {
                    setFormation(humanFormation, team, 10094, 20334);
                    setFormation(computerFormation, opponent, 10094, 20334);
                } else {
                    setFormation(computerFormation, team, 10094, 20334);
                    setFormation(humanFormation, opponent, 10094, 20334);
                }
                playerInfo[0][1] = -1;
                playerInfo[1][1] = -1;
                activePlayers[team] = controlledPlayer;
                activePlayers[opponent] = null;
                targetPlayer = null;
            }
            // updateAllPlayers recomputes hoveredPlayer by the open-play rule, so the restart
            // choice is saved and restored around it.
            int[] t = hoveredPlayer;
            updateAllPlayers();
            for (int i = 0; i < 10; i++) {
                playerStates[i][4] = playerInfo[playerStates[i][11]][0];
            }
            hoveredPlayer = t;
            syncBallToPlayer();
            sortSprites();
            hidePickups();
            if (currentTeam == restartTeam) {
                clampAndCenter(hoveredPlayer[0], hoveredPlayer[1]);
                if (keyStates[5]) {
                    // findNextPlayer wraps within players 1-4 and skips the holder and the frozen
                    // player.
                    hoveredPlayer = playersByTeam[currentTeam][findNextPlayer(hoveredPlayer[10], -1, currentTeam)];
                    keyStates[5] = false;
                    return;
                }
                if (keyStates[1]) {
                    hoveredPlayer = playersByTeam[currentTeam][findNextPlayer(hoveredPlayer[10], 1, currentTeam)];
                    keyStates[1] = false;
                    return;
                }
                if (keyStates[8]) {
                    keyStates[8] = false;
                    passTo(hoveredPlayer, currentTeam);
                    targetPlayer = null;
                    // passTo may have started a lob (mode 5), which must not be replaced by mode
                    // 0.
                    if (mode != 5) {
                        setMode(0);
                    }
                }
                return;
            }
            clampAndCenter(ballX, ballY);
            modeTimer -= frameTicks;
            if (modeTimer <= 0) {
                if (mode == 4) {
                    // Goal kick receiver: players 1-4 are tried in order, each taken if not frozen
                    // and getRandom(10) < 6; setting i1 to 5 ends the loop. If none is taken,
                    // player 3 receives.
                    int i = 0;
                    for (int i1 = 1; i1 < 5; i1++) {
                        if (playersByTeam[restartTeam][i1] != frozenPlayer && getRandom(10) < 6) {
                            i = i1;
                            i1 = 5;
                        }
                    }
                    if (i == 0) {
                        i = 3;
                    }
                    passTo(playersByTeam[restartTeam][i], restartTeam);
                } else {
                    passTo(playersByTeam[restartTeam][3], restartTeam);
                }
                targetPlayer = null;
                setMode(0);
            }
        } else if (mode == 1) {
            // Walk to kickoff places: players who reach their target turn toward their attacking
            // end, and the kickoff side's player 4 takes the ball once within 1024 of it. When
            // everyone has arrived, mode 2 follows; a key press places them at once through
            // skipToKickoff.
            targetPlayer = null;
            activePlayers[0] = null;
            activePlayers[1] = null;
            updateAllPlayers();
            for (int i = 0; i < 10; i++) {
                if (playerStates[i][6] == playerStates[i][0] && playerStates[i][7] == playerStates[i][1]) {
                    playerStates[i][4] = playerInfo[playerStates[i][11]][0];
                }
            }
            if (controlledPlayer == null) {
                int i = ballX - playersByTeam[kickoffTeam][4][0];
                int i1 = ballY - playersByTeam[kickoffTeam][4][1];
                // 1048576 is 1024², one tile.
                if (i * i + i1 * i1 < 1048576) {
                    controlledPlayer = playersByTeam[kickoffTeam][4];
                }
            }
            if (controlledPlayer != null) {
                ballX = controlledPlayer[0] + ballOffsetX[controlledPlayer[4]];
                ballY = controlledPlayer[1] + ballOffsetY[controlledPlayer[4]];
            }
            clampAndCenter(ballX, ballY);
            sortSprites();
            hidePickups();
            if (allPlayersAtTarget()) {
                setMode(2);
            } else if (skipRequested()) {
                skipToKickoff();
            }
            hoveredPlayer = null;
        } else if (mode == 12) {
            // Score tally: for scoreTotals[0], [1] and [2] in turn the label appears with its
            // amount, the amount drains into the total over 2048 ticks, and then the total shows
            // alone; after 12800 ticks the finish command fires.
            modeTimer += frameTicks;
            if (modeTimer < 512) {
                labelText = null;
                totalScore = 0;
                writeDigits(totalScore, scoreDigitsRows[1]);
            } else if (modeTimer < 1024) {
                labelText = menuLabels[0];
                writeDigits(scoreTotals[0], scoreDigitsRows[0]);
            } else if (modeTimer < 3072) {
                int elapsed = modeTimer - 1024;
                int total = scoreTotals[0];
                // A linear transfer: halfway through (elapsed = 1024), a total of 500 shows 250 left and
                // totalScore + 250.
                writeDigits(total - elapsed * total / 2048, scoreDigitsRows[0]);
                writeDigits(totalScore + elapsed * total / 2048, scoreDigitsRows[1]);
            } else if (modeTimer < 3584) {
                // labelText doubles as a once-only flag: the full amount is added to totalScore a
                // single time at the end of each stage, so rounding in the animated values does
                // not carry into the total.
                if (labelText != null) {
                    labelText = null;
                    totalScore = scoreTotals[0];
                }
                writeDigits(totalScore, scoreDigitsRows[1]);
            } else if (modeTimer < 4608) {
                labelText = menuLabels[1];
                writeDigits(scoreTotals[1], scoreDigitsRows[0]);
            } else if (modeTimer < 6656) {
                int elapsed = modeTimer - 4608;
                int total = scoreTotals[1];
                writeDigits(total - elapsed * total / 2048, scoreDigitsRows[0]);
                writeDigits(totalScore + elapsed * total / 2048, scoreDigitsRows[1]);
            } else if (modeTimer < 7168) {
                if (labelText != null) {
                    labelText = null;
                    totalScore += scoreTotals[1];
                }
                writeDigits(totalScore, scoreDigitsRows[1]);
            } else if (modeTimer < 7680) {
                labelText = menuLabels[2];
                writeDigits(scoreTotals[2], scoreDigitsRows[0]);
            } else if (modeTimer < 9728) {
                int elapsed = modeTimer - 7680;
                int total = scoreTotals[2];
                writeDigits(total - elapsed * total / 2048, scoreDigitsRows[0]);
                writeDigits(totalScore + elapsed * total / 2048, scoreDigitsRows[1]);
            } else if (modeTimer < 12800) {
                if (labelText != null) {
                    labelText = null;
                    totalScore += scoreTotals[2];
                }
                writeDigits(totalScore, scoreDigitsRows[1]);
            } else {
                // The finish command goes to commandListener once, and mode −1 falls into the
                // default branch, where no transition matches it.
                commandListener.commandAction(finishCommand, this);
                setMode(-1);
            }
        } else {
            // Caption modes count modeTimer down from their start and then move on: 20 → 15 → 1 at
            // the start, 16 → 8 after half time, 17 → 12 at the end, 18 → 3 and 19 → 7 after a
            // goal.
            if (mode == 20 && modeTimer == 3584 && musicStarted) {
                musicStarted = false;
            }
            modeTimer -= frameTicks;
            if (modeTimer < 0) {
                // The clock restarts at the first half; one updateAllPlayers step aims everyone,
                // and each target is then replaced by the point its velocity reaches in [5] ticks.
                if (mode == 15) {
                    half = 0;
                    halfTimer = 0;
                    updateAllPlayers();
                    for (int i = 0; i < 10; i++) {
                        playerStates[i][6] = playerStates[i][0] + (playerStates[i][8] * playerStates[i][5] >> 10);
                        playerStates[i][7] = playerStates[i][1] + (playerStates[i][9] * playerStates[i][5] >> 10);
                    }
                    setMode(1);
                } else if (mode == 20) {
                    setMode(15);
                } else if (mode == 18) {
                    setMode(3);
                } else if (mode == 16) {
                    setMode(8);
                } else if (mode == 17) {
                    setMode(12);
                } else if (mode == 19) {
                    setMode(7);
                }
            }
        }
        // The roll frame cycles 0-2 whenever the ball moved during this step.
        if (prevBallX != ballX || prevBallY != ballY) {
            ballFrame++;
            if (ballFrame > 2) {
                ballFrame = 0;
            }
        }
    }

    /**
     * Places every player on its current target at once, skipping the walk, and goes to mode 2.
     */
    public final void skipToKickoff() {
        setKickTarget(10094, 20334);
        for (int i = 0; i < 10; i++) {
            playerStates[i][0] = playerStates[i][6];
            playerStates[i][1] = playerStates[i][7];
        }
        setMode(2);
    }

    // True once the short start delay has passed and a key has been pressed since.
    public final boolean skipRequested() {
        if (skipDelay < 0) {
            if (actionPending) {
                return true;
            }
        } else {
            skipDelay -= frameTicks;
        }
        return false;
    }

    // Sort key is row * width + column, so sprites are drawn back to front.
    public final void sortSprites() {
        // Row 0 is the ball (id −1), rows 1-4 the pickups (ids −2 to −5) and rows 5-14 the players
        // (ids 0-9); hidden pickups get key 0 and drawFrame skips them.
        sortedSprites[0][0] = ballY * 20480 + ballX;
        sortedSprites[0][1] = -1;
        for (int i = 0; i < 4; i++) {
            int i1 = i * 4;
            if (pickups[i1 + 3] == 1) {
                sortedSprites[i + 1][0] = pickups[i1 + 1] * 20480 + pickups[i1 + 0];
            } else {
                sortedSprites[i + 1][0] = 0;
            }
            sortedSprites[i + 1][1] = -(i + 2);
        }
        for (int i = 5; i < sortedSprites.length; i++) {
            int i1 = i - 5;
            sortedSprites[i][0] = playerStates[i1][1] * 20480 + playerStates[i1][0];
            sortedSprites[i][1] = i1;
        }
        sortByKey(sortedSprites, 0, sortedSprites.length - 1);
    }

    /**
     * Moves a side's formation targets with play: y fractions stretch between the side's own goal
     * line and a moving line. For the side attacking y = 40960 the line is max(30720, ballY) while
     * it holds the ball or a pass to it flies, ballY while the ball is loose, 20480 while the
     * opponents pass, and 24576 or 20480 while they hold it; it is capped at 37888. The other side
     * mirrors this with 10240, 16384 and a floor of 3072.
     */
    public final void updateFormation(int[] formation, int team) {
        if (playerInfo[team][0] == 4) {
            int line;
            if (controlledPlayer == null) {
                if (passInFlight) {
                    if (passReceiver[11] == team) {
                        line = 30720;
                        if (30720 < ballY) {
                            line = ballY;
                        }
                    } else {
                        line = 20480;
                    }
                } else {
                    line = ballY;
                }
            } else if (controlledPlayer[11] == team) {
                line = 30720;
                if (30720 < ballY) {
                    line = ballY;
                }
            } else if (ballY > 24576) {
                line = 24576;
            } else {
                line = 20480;
            }
            if (line > 37888) {
                line = 37888;
            }
            for (int i3 = 0; i3 < 5; i3++) {
                // The carrier's target is left alone beyond 31130 (below 9830 for the mirrored
                // side). There updateComputerSide sets its own attacking target.
                if (controlledPlayer != playersByTeam[team][i3] || controlledPlayer[1] <= 31130) {
                    playersByTeam[team][i3][6] = 19456 * formation[i3 << 1] >> 10;
                    playersByTeam[team][i3][7] = formation[(i3 << 1) + 1] * (line - 1024) >> 10;
                }
            }
            return;
        }
        int line;
        if (controlledPlayer == null) {
            if (passInFlight) {
                if (passReceiver[11] == team) {
                    line = 10240;
                    if (10240 > ballY) {
                        line = ballY;
                    }
                } else {
                    line = 20480;
                }
            } else {
                line = ballY;
            }
        } else if (controlledPlayer[11] == team) {
            line = 10240;
            if (10240 > ballY) {
                line = ballY;
            }
        } else if (ballY < 16384) {
            line = 16384;
        } else {
            line = 20480;
        }
        if (line < 3072) {
            line = 3072;
        }
        for (int i3 = 0; i3 < 5; i3++) {
            if (controlledPlayer != playersByTeam[team][i3] || controlledPlayer[1] >= 9830) {
                // Mirror mapping: x measured from the far touchline and y back from 39936, so
                // fraction 0 (the keeper) sits on y = 39936.
                playersByTeam[team][i3][6] = 19456 - (19456 * formation[i3 << 1] >> 10);
                playersByTeam[team][i3][7] = 39936 - (formation[(i3 << 1) + 1] * (39936 - line) >> 10);
            }
        }
    }

    public final void setFormation(int[] formation, int team, int x, int y) {
        // Same mapping as updateFormation, but with a fixed line; [5] = 0 makes every player
        // retarget on the next update. For the side attacking y = 0 the line becomes 40960 − y.
        // With y = 20334, a player at fraction 1024 on that side targets y = 20626, and on the
        // other side y = 19310.
        if (playerInfo[team][0] == 4) {
            for (int i4 = 0; i4 < 5; i4++) {
                playersByTeam[team][i4][6] = 19456 * formation[i4 << 1] >> 10;
                playersByTeam[team][i4][7] = formation[(i4 << 1) + 1] * (y - 1024) >> 10;
                playersByTeam[team][i4][5] = 0;
            }
            return;
        }
        int line = 40960 - y;
        for (int i5 = 0; i5 < 5; i5++) {
            playersByTeam[team][i5][6] = 19456 - (19456 * formation[i5 << 1] >> 10);
            playersByTeam[team][i5][7] = 39936 - (formation[(i5 << 1) + 1] * (39936 - line) >> 10);
            playersByTeam[team][i5][5] = 0;
        }
    }

    /**
     * Puts both sides in formation around line y, then sends the kickoff side's player 4 to (x,
     * y). [5] = −1 makes updateAllPlayers aim every player on its next step, and facings reset to
     * the attacking direction.
     */
    public final void setKickTarget(int x, int y) {
        if (currentTeam == -1) {
            setFormation(computerFormation, 0, x, y);
            setFormation(computerFormation, 1, x, y);
        } else if (currentTeam == 0) {
            setFormation(humanFormation, 0, x, y);
            setFormation(computerFormation, 1, x, y);
        } else {
            setFormation(computerFormation, 0, x, y);
            setFormation(humanFormation, 1, x, y);
        }
        playersByTeam[kickoffTeam][4][6] = x;
        playersByTeam[kickoffTeam][4][7] = y;
        for (int i2 = 0; i2 < 10; i2++) {
            playerStates[i2][5] = -1;
            playerStates[i2][4] = playerInfo[playerStates[i2][11]][0];
            playerStates[i2][2] = 0;
        }
    }

    /**
     * Needs exact equality; players that are neither active nor a target are snapped onto their
     * target once within one step of it, so in mode 1, where no one is active, this eventually
     * holds.
     */
    public final boolean allPlayersAtTarget() {
        for (int i = 0; i < 10; i++) {
            if (playerStates[i][6] != playerStates[i][0] || playerStates[i][7] != playerStates[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves every unfrozen player one step and handles contact with the ball. Keepers in play
     * follow their keeper state; active and target players move on their set velocity and may
     * tackle, take a loose ball, score by dribbling or collect pickups; the rest steer toward
     * formation targets. It also sets hoveredPlayer, the human carrier's nearest teammate ahead.
     */
    public final void updateAllPlayers() {
        int nearest = -1;
        int nearestDistance = 0;
        int aheadX = 0;
        int aheadY = 0;
        int facingX = 0;
        int facingY = 0;
        boolean carrierIsHuman = false;
        // Pass selection applies only while the human side holds the ball; the reference point is
        // one tile ahead of the carrier along its facing.
        if (controlledPlayer != null && controlledPlayer[11] == currentTeam) {
            carrierIsHuman = true;
            facingX = directionVectors[controlledPlayer[4]][0];
            facingY = directionVectors[controlledPlayer[4]][1];
            aheadX = controlledPlayer[0] + facingX;
            aheadY = controlledPlayer[1] + facingY;
        }
        for (int i7 = 0; i7 < 10; i7++) {
            actingTeam = playerStates[i7][11];
            boolean tackling = false;
            if (playerStates[i7] != frozenPlayer) {
                // Keepers in play move by the velocity updateKeeper set. In state 1 they run. In
                // states 2 and 3, [5] counts down and they snap to the target when it runs out. In
                // state 0 they use frames 8-10, which only keepers facing 0 or 4 have.
                if (playerStates[i7][10] == 0 && mode == 0) {
                    playerStates[i7][0] += playerStates[i7][8] * frameTicks >> 10;
                    playerStates[i7][1] += playerStates[i7][9] * frameTicks >> 10;
                    if (playerInfo[actingTeam][5] == 1) {
                        playerStates[i7][4] = directionFor(playerStates[i7][8], playerStates[i7][9],
                                playerStates[i7][4]);
                        advanceAnimation(playerStates[i7], true);
                    } else if (playerInfo[actingTeam][5] != 2 && playerInfo[actingTeam][5] != 3) {
                        if (playerStates[i7][8] == 0) {
                            playerStates[i7][2] = 8;
                            playerStates[i7][5] = 0;
                        } else {
                            playerStates[i7][0] += playerStates[i7][8] * frameTicks >> 10;
                            playerStates[i7][1] += playerStates[i7][9] * frameTicks >> 10;
                            if (playerStates[i7][3] < 0) {
                                if (playerStates[i7][2] != 9 && playerStates[i7][2] != 10) {
                                    if (playerStates[i7][8] < 0) {
                                        playerStates[i7][2] = 10;
                                        playerStates[i7][3] = 122;
                                    } else {
                                        playerStates[i7][2] = 9;
                                        playerStates[i7][3] = 122;
                                    }
                                } else {
                                    playerStates[i7][2] = 8;
                                    playerStates[i7][3] = 122;
                                }
                            } else {
                                playerStates[i7][3] -= frameTicks;
                            }
                        }
                    } else {
                        playerStates[i7][5] -= frameTicks;
                        if (playerStates[i7][5] < 0) {
                            playerStates[i7][0] = playerStates[i7][6];
                            playerStates[i7][1] = playerStates[i7][7];
                        }
                        playerStates[i7][4] = directionFor(playerStates[i7][8], playerStates[i7][9],
                                playerStates[i7][4]);
                        advanceAnimation(playerStates[i7], false);
                    }
                } else {
                    if (carrierIsHuman && actingTeam == currentTeam) {
                        int i8 = playerStates[i7][0] - aheadX;
                        int i9 = playerStates[i7][1] - aheadY;
                        // A positive dot product with the facing means the teammate is beyond that
                        // point; the carrier itself lies a tile behind it and never qualifies.
                        if (i8 * facingX + i9 * facingY > 0) {
                            if (nearest == -1) {
                                nearest = i7;
                                nearestDistance = i8 * i8 + i9 * i9;
                            } else {
                                int i10;
                                if ((i10 = i8 * i8 + i9 * i9) < nearestDistance) {
                                    nearestDistance = i10;
                                    nearest = i7;
                                }
                            }
                        }
                    }
                    // Players who are neither active nor a target follow their formation target:
                    // when [5] runs out they are re-aimed with setVelocity, and one within a step
                    // of the target is snapped onto it first.
                    if (activePlayers[0] != playerStates[i7] && activePlayers[1] != playerStates[i7]
                            && targetPlayer != playerStates[i7]) {
                        int i8;
                        if ((i8 = playerStates[i7][5] - frameTicks) < 1) {
                            int i9 = playerStates[i7][6] - playerStates[i7][0];
                            int i10 = playerStates[i7][7] - playerStates[i7][1];
                            // One step at 4096 per 1024 ticks; at frameTicks 20 that is 80 units.
                            int i11 = frameTicks * 4096 >> 10;
                            if (i9 * i9 + i10 * i10 <= i11 * i11) {
                                playerStates[i7][0] = playerStates[i7][6];
                                playerStates[i7][1] = playerStates[i7][7];
                            }
                            setVelocity(playerStates[i7], i9, i10);
                        } else {
                            playerStates[i7][0] += playerStates[i7][8] * frameTicks >> 10;
                            playerStates[i7][1] += playerStates[i7][9] * frameTicks >> 10;
                            playerStates[i7][5] = i8;
                            // Hitting a pitch edge zeroes [5] so the player is re-aimed on the
                            // next step.
                            if (playerStates[i7][0] < 0) {
                                playerStates[i7][0] = 0;
                                playerStates[i7][5] = 0;
                            } else if (playerStates[i7][0] > 19456) {
                                playerStates[i7][0] = 19456;
                                playerStates[i7][5] = 0;
                            }
                            if (playerStates[i7][1] < 0) {
                                playerStates[i7][1] = 0;
                                playerStates[i7][5] = 0;
                            } else if (playerStates[i7][1] > 39936) {
                                playerStates[i7][1] = 39936;
                                playerStates[i7][5] = 0;
                            }
                        }
                    } else {
                        // Active and target players move on the velocity their side's logic set,
                        // clamped to the pitch.
                        playerStates[i7][0] += playerStates[i7][8] * frameTicks >> 10;
                        playerStates[i7][1] += playerStates[i7][9] * frameTicks >> 10;
                        if (playerStates[i7][0] < 0) {
                            playerStates[i7][0] = 0;
                        } else if (playerStates[i7][0] > 19456) {
                            playerStates[i7][0] = 19456;
                        }
                        // Only the carrier reaching a goal line can score this way, and checkGoal
                        // also needs x inside the mouth.
                        if (playerStates[i7][1] < 0) {
                            playerStates[i7][1] = 0;
                            if (controlledPlayer == playerStates[i7]) {
                                checkGoal(playerStates[i7][0], playerStates[i7][1], false);
                            }
                        } else if (playerStates[i7][1] > 39936) {
                            playerStates[i7][1] = 39936;
                            if (controlledPlayer == playerStates[i7]) {
                                checkGoal(playerStates[i7][0], playerStates[i7][1], false);
                            }
                        }
                        if (mode == 0) {
                            // State 4 is a tackle: within 1024 of the ball (squared 1048576) a
                            // power-1 ball bounces back and freezes the tackler, otherwise the
                            // tackler's side wins it. The guard lets anyone tackle a held ball but
                            // not take a loose power-0 one.
                            if (playerInfo[actingTeam][1] == 4) {
                                if (controlledPlayer != null || controlledPlayer == null && ballPower != 0) {
                                    int i8 = ballX - playerStates[i7][0];
                                    int i9 = ballY - playerStates[i7][1];
                                    tackling = true;
                                    if (i8 * i8 + i9 * i9 < 1048576) {
                                        opposingTeam = 0;
                                        if (actingTeam == 0) {
                                            opposingTeam = 1;
                                        }
                                        if (ballPower == 1) {
                                            ballVelX = -ballVelX;
                                            ballVelY = -ballVelY;
                                            frozenPlayer = playerStates[i7];
                                            if (frozenPlayer[11] != currentTeam) {
                                                scoreTotals[2] += 40;
                                            }
                                            freezeTimer = 5120;
                                            pickChaser(actingTeam);
                                            playSound(sounds[3]);
                                        } else {
                                            winBall(actingTeam, opposingTeam, playerStates[i7]);
                                            pickChaser(opposingTeam);
                                            playerInfo[opposingTeam][1] = 5;
                                            playerInfo[opposingTeam][3] = 512;
                                            // [6] = −1 makes a computer carrier pick a new
                                            // attacking run.
                                            playerStates[i7][6] = -1;
                                            vibrate(100, 300);
                                            keyStates[8] = false;
                                            passCombo = 0;
                                        }
                                        // Any contact returns the ball to normal power.
                                        ballPower = 4;
                                    }
                                }
                            } else if (currentTeam > -1 && controlledPlayer == null
                                    && playerInfo[currentTeam][1] != 5 && playerStates[i7] != previousControlled
                                    && actingTeam == currentTeam) {
                                // Loose-ball pickup for the human side only, not while it is
                                // recovering (state 5) and not by the player who just released the
                                // ball; a loose power-0 ball cannot be taken here.
                                int i8 = ballX - playerStates[i7][0];
                                int i9 = ballY - playerStates[i7][1];
                                if (i8 * i8 + i9 * i9 < 1048576) {
                                    opposingTeam = 0;
                                    if (actingTeam == 0) {
                                        opposingTeam = 1;
                                    }
                                    if (ballPower == 1) {
                                        ballVelX = -ballVelX;
                                        ballVelY = -ballVelY;
                                        frozenPlayer = playerStates[i7];
                                        if (frozenPlayer[11] != currentTeam) {
                                            scoreTotals[2] += 40;
                                        }
                                        freezeTimer = 5120;
                                        ballPower = 4;
                                        pickChaser(actingTeam);
                                        playSound(sounds[3]);
                                    } else if (ballPower != 0) {
                                        winBall(actingTeam, opposingTeam, playerStates[i7]);
                                        pickChaser(opposingTeam);
                                        keyStates[8] = false;
                                        ballPower = 4;
                                        // A catch by the intended receiver extends the pass combo,
                                        // worth 50 × the new count; any other pickup resets it.
                                        if (passInFlight && playerStates[i7] == passReceiver) {
                                            if (passCombo < 5) {
                                                passCombo++;
                                                if (controlledPlayer[11] == currentTeam) {
                                                    scoreTotals[2] += passCombo * 50;
                                                }
                                            }
                                        } else {
                                            passCombo = 0;
                                        }
                                    }
                                }
                            }
                            // Only the carrier collects pickups. The slot number becomes the ball
                            // power, and the slot stays hidden until updatePickups brings it
                            // back.
                            if (playerStates[i7] == controlledPlayer) {
                                for (int i8 = 0; i8 < 4; i8++) {
                                    if (pickups[i8 * 4 + 3] == 1) {
                                        int i9 = playerStates[i7][0] - pickups[i8 * 4 + 0];
                                        int i10 = playerStates[i7][1] - pickups[i8 * 4 + 1];
                                        if (i9 * i9 + i10 * i10 < 1048576) {
                                            pickups[i8 * 4 + 3] = 0;
                                            playerInfo[actingTeam][8] = i8;
                                            ballPower = i8;
                                            if (playerStates[i7][11] == currentTeam) {
                                                scoreTotals[2] += 25;
                                            }
                                            playSound(sounds[6]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Facing follows the velocity (kept when stationary), and tackling switches
                    // the animation to the tackle frames.
                    playerStates[i7][4] = directionFor(playerStates[i7][8], playerStates[i7][9], playerStates[i7][4]);
                    advanceAnimation(playerStates[i7], tackling);
                }
            }
        }
        if (nearest == -1) {
            hoveredPlayer = null;
            return;
        }
        hoveredPlayer = playerStates[nearest];
    }

    public final void advanceAnimation(int[] player, boolean tackling) {
        // Frame 0 is standing. Frames 1-4 loop every 122 ticks, backwards in mode 4. Frames 3 and
        // 5 alternate while tackling is set.
        if (player[8] == 0 && player[9] == 0) {
            player[2] = 0;
        } else if (player[2] == 0) {
            player[3] = 0;
            player[2] = 1;
        } else if (tackling) {
            if (player[2] == 5) {
                if (player[3] < 122) {
                    player[3] += frameTicks;
                } else {
                    player[2] = 3;
                    player[3] = 0;
                }
            } else if (player[2] == 3) {
                if (player[3] < 122) {
                    player[3] += frameTicks;
                } else {
                    player[2] = 5;
                    player[3] = 0;
                }
            } else {
                player[2] = 5;
                player[3] = 0;
            }
        } else if (player[2] == 5) {
            player[3] = 0;
            player[2] = 1;
        } else if ((player[3] += frameTicks) > 122) {
            player[3] = 0;
            if (mode == 4) {
                player[2]--;
                if (player[2] < 1) {
                    player[2] = 4;
                }
            } else {
                player[2]++;
                if (player[2] > 4) {
                    player[2] = 1;
                }
            }
        }
    }

    /**
     * Keeper logic by playerInfo[team][5]: 0 guards the line, sliding to follow the ball's x; 1
     * charges an opposing carrier and 2 a loose ball that came within 6656 (squared 44302336); 3
     * walks back to (10240, home y). A keeper that reaches the ball is frozen, stops, or wins it,
     * depending on ball power.
     */
    public final void updateKeeper(int[] keeper, int team, int opponent) {
        if (this.frozenPlayer == keeper) {
            return;
        }
        if (playerInfo[team][5] == 0) {
            keeper[5] -= frameTicks;
            keeper[4] = playerInfo[team][0];
            if (keeper[5] < 0) {
                if (keeper[8] == 0) {
                    int i2;
                    // The guarding x is 6656 plus an offset from the ball's x: 1024 when the ball
                    // is left of 5632, 6144 right of 12800, and ballX − 5632 in between; a ball at
                    // 9000 gives 10024.
                    if (ballX < 5632) {
                        i2 = 1024;
                    } else if (ballX > 12800) {
                        i2 = 6144;
                    } else {
                        i2 = ballX - 5632;
                    }
                    int i3;
                    // The keeper only moves when more than 512 off; [3] = −1 starts the side-step
                    // animation at once.
                    if (Math.abs(i3 = 6656 + i2 - keeper[0]) > 512) {
                        keeper[3] = -1;
                        setVelocity(keeper, i3, 0);
                    } else {
                        keeper[5] = 512;
                    }
                } else {
                    keeper[0] = keeper[6];
                    keeper[5] = 512;
                }
            } else {
                keeper[8] = 0;
                keeper[9] = 0;
            }
            if (controlledPlayer != null) {
                if (controlledPlayer[11] == opponent) {
                    int i2 = keeper[0] - controlledPlayer[0];
                    int i3 = keeper[1] - controlledPlayer[1];
                    if (i2 * i2 + i3 * i3 < 44302336) {
                        keeper[2] = 0;
                        playerInfo[team][5] = 1;
                        return;
                    }
                }
            } else {
                int i2 = keeper[0] - ballX;
                int i3 = keeper[1] - ballY;
                // A ground pass to the keeper's own side does not trigger a charge.
                if ((!passInFlight || passReceiver[11] != team) && i2 * i2 + i3 * i3 < 44302336) {
                    keeper[2] = 0;
                    playerInfo[team][5] = 2;
                    return;
                }
            }
        } else if (playerInfo[team][5] == 1) {
            if (controlledPlayer == null) {
                keeper[2] = 0;
                playerInfo[team][5] = 2;
                return;
            }
            // The keeper gives up once the ball is more than 6656 from the middle of its own goal
            // line, x 10240 and y from playerInfo[team][6].
            int i2 = playerInfo[team][6] - ballY;
            int i3;
            if ((i3 = 10240 - ballX) * i3 + i2 * i2 > 44302336) {
                playerInfo[team][5] = 3;
                return;
            }
            int i4 = ballX - keeper[0];
            int i5 = ballY - keeper[1];
            setVelocity(keeper, i4, i5);
            keeper[4] = directionFor(keeper[8], keeper[9], keeper[4]);
            if (i4 * i4 + i5 * i5 < 1048576) {
                if (ballPower == 1) {
                    ballVelX = -ballVelX;
                    ballVelY = -ballVelY;
                    this.frozenPlayer = keeper;
                    if (team != currentTeam) {
                        scoreTotals[2] += 40;
                    }
                    freezeTimer = 5120;
                    ballPower = 4;
                    playSound(sounds[3]);
                    return;
                }
                // A loose power-0 ball cannot be held, so the keeper just stops where it is for
                // 2048 ticks.
                if (ballPower == 0 && controlledPlayer == null) {
                    keeper[8] = 0;
                    keeper[9] = 0;
                    keeper[6] = keeper[0];
                    keeper[7] = keeper[1];
                    keeper[5] = 2048;
                    return;
                }
                // The keeper wins the ball, which leads to a goal kick through startGoalKick.
                winBall(team, opponent, keeper);
                pickChaser(opponent);
                startGoalKick(team, opponent);
                playerInfo[team][5] = 3;
                keyStates[8] = false;
                ballPower = 4;
                passCombo = 0;
                vibrate(100, 300);
                return;
            }
        } else if (playerInfo[team][5] == 2) {
            if (controlledPlayer != null) {
                if (controlledPlayer[11] == opponent) {
                    keeper[2] = 0;
                    playerInfo[team][5] = 1;
                    return;
                }
                playerInfo[team][5] = 3;
                return;
            }
            int i2 = playerInfo[team][6] - ballY;
            int i3;
            if ((i3 = 10240 - ballX) * i3 + i2 * i2 > 44302336) {
                playerInfo[team][5] = 3;
                return;
            }
            int i4 = ballX - keeper[0];
            int i5 = ballY - keeper[1];
            setVelocity(keeper, i4, i5);
            if (i4 * i4 + i5 * i5 < 1048576) {
                if (ballPower == 1) {
                    ballVelX = -ballVelX;
                    ballVelY = -ballVelY;
                    this.frozenPlayer = keeper;
                    if (team != currentTeam) {
                        scoreTotals[2] += 40;
                    }
                    freezeTimer = 5120;
                    ballPower = 4;
                    playSound(sounds[3]);
                    return;
                }
                if (ballPower == 0) {
                    keeper[8] = 0;
                    keeper[9] = 0;
                    keeper[6] = keeper[0];
                    keeper[7] = keeper[1];
                    keeper[5] = 2048;
                    return;
                }
                winBall(team, opponent, keeper);
                pickChaser(opponent);
                startGoalKick(team, opponent);
                playerInfo[team][5] = 3;
                keyStates[8] = false;
                ballPower = 4;
                passCombo = 0;
                return;
            }
        } else if (playerInfo[team][5] == 3) {
            keeper[7] = playerInfo[team][6];
            keeper[6] = 10240;
            setVelocity(keeper, keeper[6] - keeper[0], keeper[7] - keeper[1]);
            // Arrival is tested on y alone; then the keeper faces upfield and guards again.
            if (keeper[1] == keeper[7]) {
                keeper[8] = 0;
                keeper[9] = 0;
                keeper[5] = 512;
                keeper[3] = 0;
                keeper[4] = playerInfo[team][0];
                playerInfo[team][5] = 0;
            }
        }
    }

    public final void updateComputerSide(int[] player, int team, int opponent) {
        // Computer side. Control states in playerInfo[team][1]: 2 = a pass is on its way, 3 = chasing
        // the ball, 4 = close enough to tackle, 5 = recovering, 0 = in possession.
        if (frozenPlayer == player) {
            return;
        }
        // State 2, a pass on its way: once someone holds the ball, a catch by anyone else sends
        // this side chasing, a keeper catch becomes a goal kick, and a catch by the receiver gives
        // possession and resets its leg count and timer.
        if (playerInfo[team][1] == 2) {
            if (controlledPlayer != null) {
                if (controlledPlayer != player) {
                    pickChaser(team);
                    return;
                }
                if (player[10] == 0) {
                    startGoalKick(team, opponent);
                    return;
                }
                playerInfo[team][1] = 0;
                controlledPlayer[12] = 0;
                controlledPlayer[5] = 0;
                if (opponent != currentTeam || activePlayers[opponent] == null) {
                    pickChaser(opponent);
                    return;
                }
            }
        } else if (playerInfo[team][1] == 3) {
            // Chasing aims at the ball from activePlayers[team], the same row as player, scaled by
            // speedFactor; within 2048 (squared 4194304) it switches to tackling.
            setVelocity(player, ballX - activePlayers[team][0], ballY - activePlayers[team][1]);
            player[8] = player[8] * speedFactor >> 10;
            player[9] = player[9] * speedFactor >> 10;
            int i2 = ballX - player[0];
            int i3 = ballY - player[1];
            if (i2 * i2 + i3 * i3 < 4194304) {
                playerInfo[team][1] = 4;
                return;
            }
        } else if (playerInfo[team][1] == 4) {
            int i2 = ballX - player[0];
            int i3 = ballY - player[1];
            // A tackler that falls more than 2048 behind the ball goes back to choosing a chaser.
            if (i2 * i2 + i3 * i3 > 4194304) {
                pickChaser(team);
                return;
            }
        } else if (playerInfo[team][1] == 5) {
            playerInfo[team][3] -= frameTicks;
            if (playerInfo[team][3] <= 0) {
                pickChaser(team);
                return;
            }
        } else if (playerInfo[team][1] == 0) {
            // In possession inside the attacking zone (beyond y 31130, or before 9830 for the
            // other side): deep enough (36045 or 4915) it shoots; otherwise it runs toward a
            // shooting spot picked when [6] is −1.
            if (playerInfo[team][0] == 4 && activePlayers[team][1] >= 31130
                    || playerInfo[team][0] == 0 && activePlayers[team][1] <= 9830) {
                if (playerInfo[team][0] == 4 && activePlayers[team][1] >= 36045
                        || playerInfo[team][0] == 0 && activePlayers[team][1] <= 4915) {
                    // The aim maps x 4096-16384 onto the goal mouth 6656-13824, so a carrier at x
                    // 10240 aims at 10240; the ball gets twice the offset to the goal line as its
                    // velocity.
                    int shotDx = 6656 + 7168 * (activePlayers[team][0] - 4096) / 12288 - activePlayers[team][0];
                    int shotDy;
                    if (playerInfo[team][0] == 0) {
                        shotDy = -activePlayers[team][1];
                    } else {
                        shotDy = 40960 - activePlayers[team][1];
                    }
                    setBallVelocity(shotDx << 1, shotDy << 1);
                    // The shooter cannot retake the ball for 1024 ticks, and its side recovers for
                    // 512 ticks before chasing.
                    loosePossessionTimer = 1024;
                    previousControlled = controlledPlayer;
                    controlledPlayer[8] = 0;
                    controlledPlayer[9] = 0;
                    controlledPlayer = null;
                    passInFlight = false;
                    updateBallSpeed();
                    playerInfo[team][3] = 512;
                    playerInfo[team][1] = 5;
                    return;
                }
                if (player[6] == -1) {
                    // The run's x is 4096 or 10240 plus getRandom(6144), by the half the carrier
                    // is in, and its y is the shooting depth.
                    int offset = getRandom(6144);
                    if (player[0] < 10240) {
                        player[6] = 4096 + offset;
                    } else {
                        player[6] = 10240 + offset;
                    }
                    if (playerInfo[team][0] == 4) {
                        player[7] = 36045;
                    } else {
                        player[7] = 4915;
                    }
                    // activePlayers[team] is player here, so this aims the carrier at its own new
                    // target.
                    setVelocity(player, activePlayers[team][6] - activePlayers[team][0],
                            activePlayers[team][7] - activePlayers[team][1]);
                    player[8] = player[8] * speedFactor >> 10;
                    player[9] = player[9] * speedFactor >> 10;
                    return;
                }
            } else {
                // Outside the zone the carrier dribbles in timed legs; when a leg ends it may
                // pass, with the draw bounded by the leg count player[12], unless the ball has
                // freeze power.
                player[5] -= frameTicks;
                if (player[5] <= 0) {
                    if (getRandom(player[12]) >= 3 && ballPower != 1) {
                        // Receiver: the next index up, or 3 for player 4, stepping past a frozen
                        // player up to 4 and then back down; the keeper is never chosen.
                        int receiver = player[10];
                        boolean upward = true;
                        if (receiver == 4) {
                            receiver = 3;
                        } else {
                            receiver++;
                        }
                        while (playersByTeam[team][receiver] == frozenPlayer) {
                            if (upward) {
                                if (++receiver > 4) {
                                    receiver = 4;
                                    upward = !upward;
                                }
                                continue;
                            }
                            if (--receiver < 1) {
                                receiver = 1;
                                upward = !upward;
                            }
                        }
                        passTo(playersByTeam[team][receiver], team);
                        return;
                    }
                    // Starts a new dribble leg, mostly forward at speed 3686 with a random
                    // sideways share; share = 724 gives (1079, 2606) before speed scaling. It turns
                    // away from the x = 19456 touchline, otherwise picks a side at random, and
                    // lasts (5 + getRandom(4)) × 64 ticks.
                    int share = getRandom(300) + 724;
                    int sideways = 3686 * (1024 - share) >> 10;
                    int forward = 3686 * share >> 10;
                    if (playerInfo[team][0] == 0) {
                        forward = -forward;
                    }
                    if (player[0] + sideways >= 19456) {
                        sideways = -sideways;
                    } else if (player[0] - sideways > 0 && getRandom(2) >= 1) {
                        sideways = -sideways;
                    }
                    player[8] = sideways * speedFactor >> 10;
                    player[9] = forward * speedFactor >> 10;
                    player[5] = (5 + getRandom(4)) * 64;
                    player[12]++;
                    return;
                }
                // With the opponents' active player within 2048 the carrier passes on getRandom(4)
                // ≥ 3.
                int i2 = player[0] - activePlayers[opponent][0];
                int i3 = player[1] - activePlayers[opponent][1];
                if (i2 * i2 + i3 * i3 < 4194304 && ballPower != 1) {
                    if (getRandom(4) >= 3) {
                        int receiver = player[10];
                        boolean upward = true;
                        if (receiver == 4) {
                            receiver = 3;
                        } else {
                            receiver++;
                        }
                        while (playersByTeam[team][receiver] == frozenPlayer) {
                            if (upward) {
                                if (++receiver > 4) {
                                    receiver = 4;
                                    upward = !upward;
                                }
                                continue;
                            }
                            if (--receiver < 1) {
                                receiver = 1;
                                upward = !upward;
                            }
                        }
                        passTo(playersByTeam[team][receiver], team);
                        return;
                    }
                } else {
                    int share = getRandom(300) + 724;
                    int sideways = 3686 * (1024 - share) >> 10;
                    int forward = 3686 * share >> 10;
                    if (playerInfo[team][0] == 0) {
                        forward = -forward;
                    }
                    if (player[0] + sideways >= 19456) {
                        sideways = -sideways;
                    } else if (player[0] - sideways > 0 && getRandom(2) >= 1) {
                        sideways = -sideways;
                    }
                    player[8] = sideways * speedFactor >> 10;
                    player[9] = forward * speedFactor >> 10;
                    player[5] = (5 + getRandom(4)) * 64;
                    player[12]++;
                }
                // Clears the attacking run so a new one is picked when the carrier next enters the
                // zone.
                player[6] = -1;
            }
        }
    }

    /**
     * Applies keyStates to the human's active player. In control state 2 it settles a pass as
     * updateComputerSide does; otherwise the keys set the facing, the player runs along it at 4096
     * per 1024 ticks, and fire charges a kick in possession or starts a tackle while chasing.
     */
    public final void updateHumanSide(int[] player) {
        if (frozenPlayer == player) {
            // A frozen player can still press fire to hand the chase to a teammate.
            if (keyStates[8] && playerInfo[actingTeam][1] == 3) {
                pickChaser(player[11]);
            }
            return;
        }
        if (playerInfo[actingTeam][1] == 5) {
            playerInfo[actingTeam][3] -= frameTicks;
            if (playerInfo[actingTeam][3] <= 0) {
                pickChaser(actingTeam);
            }
            return;
        }
        if (player != null) {
            if (playerInfo[actingTeam][1] == 2) {
                if (controlledPlayer != null) {
                    if (controlledPlayer == player) {
                        if (player[10] == 0) {
                            startGoalKick(actingTeam, opposingTeam);
                        } else {
                            playerInfo[actingTeam][1] = 0;
                            controlledPlayer[12] = 0;
                            controlledPlayer[5] = 0;
                            pickChaser(opposingTeam);
                        }
                    } else {
                        pickChaser(actingTeam);
                    }
                }
            } else {
                // Single keys set a facing; left or right then combine with up or down into the
                // screen diagonals, so left with down gives facing 4.
                if (keyStates[3]) {
                    player[4] = 3;
                } else if (keyStates[7]) {
                    player[4] = 7;
                } else if (keyStates[4]) {
                    player[4] = 4;
                } else if (keyStates[2]) {
                    player[4] = 2;
                } else if (keyStates[6]) {
                    player[4] = 6;
                } else if (keyStates[0]) {
                    player[4] = 0;
                }
                if (keyStates[5]) {
                    if (keyStates[3]) {
                        player[4] = 4;
                    } else if (keyStates[7]) {
                        player[4] = 6;
                    } else {
                        player[4] = 5;
                    }
                } else if (keyStates[1]) {
                    if (keyStates[3]) {
                        player[4] = 2;
                    } else if (keyStates[7]) {
                        player[4] = 0;
                    } else {
                        player[4] = 1;
                    }
                }
                player[8] = directionVectors[player[4]][0] * 4096 >> 10;
                player[9] = directionVectors[player[4]][1] * 4096 >> 10;
                if (keyStates[8]) {
                    if (playerInfo[actingTeam][1] == 0) {
                        // The charge rises to 768 and bounces back down, so holding longer does
                        // not always give a harder kick.
                        if (kickCharge == -1) {
                            goingUp = true;
                            kickCharge = frameTicks;
                        } else if (goingUp) {
                            kickCharge += frameTicks;
                            if (kickCharge > 768) {
                                kickCharge = 768;
                                goingUp = false;
                            }
                        } else {
                            kickCharge -= frameTicks;
                            if (kickCharge < 0) {
                                kickCharge = -kickCharge;
                                goingUp = true;
                            }
                        }
                    } else if (playerInfo[actingTeam][1] == 3) {
                        // A press while chasing first re-picks the chaser through pickChaser, then
                        // sets tackling unless this player has just released the ball and
                        // loosePossessionTimer is still running.
                        if (kickCharge == -1) {
                            pickChaser(actingTeam);
                        }
                        if (player != previousControlled || loosePossessionTimer <= 0) {
                            playerInfo[actingTeam][1] = 4;
                        }
                    }
                } else if (playerInfo[actingTeam][1] == 0) {
                    if (kickCharge > -1) {
                        // A lightning shot is only recorded here; updateGame calls setMode(6) once
                        // updateHumanSide returns.
                        if (ballPower == 2) {
                            pendingTeam = actingTeam;
                            pendingOpponent = opposingTeam;
                            return;
                        }
                        // Taps under 109 ticks pass to hoveredPlayer; with lob power and no one
                        // ahead, a random other outfield player receives. passTo does nothing for
                        // a null receiver.
                        if (kickCharge < 109) {
                            if (ballPower == 3 && hoveredPlayer == null) {
                                int i;
                                for (i = player[10]; i == player[10]; i = getRandom(4) + 1) {
                                }
                                passTo(playersByTeam[currentTeam][i], actingTeam);
                            } else {
                                passTo(hoveredPlayer, actingTeam);
                            }
                        } else if (ballPower == 3 && hoveredPlayer != null) {
                            passTo(hoveredPlayer, actingTeam);
                        } else if (ballPower == 3) {
                            int i;
                            for (i = player[10]; i == player[10]; i = getRandom(4) + 1) {
                            }
                            passTo(playersByTeam[currentTeam][i], actingTeam);
                        } else {
                            // A shot: the charge is rescaled to 0-1024 and sets a speed up to
                            // 14336. A charge of 384 gives 512 and, facing 2, a velocity of (7168,
                            // 0).
                            kickCharge <<= 10;
                            kickCharge /= 768;
                            setBallVelocity(directionVectors[player[4]][0] * (kickCharge * 14336 >> 10) >> 10,
                                    directionVectors[player[4]][1] * (kickCharge * 14336 >> 10) >> 10);
                            loosePossessionTimer = 1024;
                            previousControlled = controlledPlayer;
                            controlledPlayer = null;
                            passInFlight = false;
                            updateBallSpeed();
                            passCombo = 0;
                            // After shooting, the human side goes back to chasing.
                            playerInfo[actingTeam][1] = 3;
                            if (ballPower == 0) {
                                scoreTotals[2] += 40;
                                playSound(sounds[4]);
                                vibrate(100, 300);
                            }
                        }
                    } else if (pendingMove) {
                        // A tap that was pressed and released between updates still passes to
                        // hoveredPlayer.
                        passTo(hoveredPlayer, actingTeam);
                    }
                    kickCharge = -1;
                } else if (playerInfo[actingTeam][1] == 4) {
                    // Releasing fire while tackling ends the tackle and re-picks the chaser.
                    pickChaser(actingTeam);
                }
            }
        }
        pendingMove = false;
    }

    public final void setVelocity(int[] player, int dx, int dy) {
        // Sets a velocity of about 4096 per 1024 ticks toward (dx, dy), and [5] to the ticks needed
        // to cover the distance. The direction is a piecewise-linear approximation of the unit
        // vector: (4096, 0) along an axis, (2896, 2896) on the diagonal. dx = 4096, dy = 0 gives
        // [5] = 1024.
        if (dx == 0) {
            if (dy == 0) {
                player[8] = 0;
                player[9] = 0;
            } else {
                player[8] = 0;
                player[9] = 4096 * (dy / Math.abs(dy));
                player[5] = Math.abs((dy << 10) / 4096);
            }
        } else if (dy == 0) {
            player[8] = 4096 * (dx / Math.abs(dx));
            player[9] = 0;
            player[5] = Math.abs((dx << 10) / 4096);
        } else {
            int abs;
            if ((abs = Math.abs((dy << 10) / dx)) <= 1024) {
                player[8] = (4096 * (1024 - (300 * abs >> 10)) >> 10) * (dx / Math.abs(dx));
                player[9] = (4096 * (724 * abs >> 10) >> 10) * (dy / Math.abs(dy));
                player[5] = Math.abs((dx << 10) / player[8]);
            } else {
                player[8] = (4096 * (741376 / abs) >> 10) * (dx / Math.abs(dx));
                player[9] = (4096 * (1024 - 307200 / abs) >> 10) * (dy / Math.abs(dy));
                player[5] = Math.abs((dy << 10) / player[9]);
            }
        }
    }

    // Quicksort on the first element of each row.
    public final void sortByKey(int[][] rows, int first, int last) {
        int low = first;
        int high = last;
        if (low >= high) {
            return;
        }
        if (low == high - 1) {
            if (rows[low][0] > rows[high][0]) {
                int[] swap = rows[low];
                rows[low] = rows[high];
                rows[high] = swap;
            }
            return;
        }
        // The middle row is the pivot, parked at the end; the two scans swap out-of-place rows
        // until they meet, the pivot then moves to high, and each side is sorted recursively.
        // Ranges of two rows are compared directly.
        int[] pivot = rows[(low + high) / 2];
        rows[(low + high) / 2] = rows[high];
        rows[high] = pivot;
        while (low < high) {
            for (; rows[low][0] <= pivot[0] && low < high; low++) {
            }
            for (; pivot[0] <= rows[high][0] && low < high; high--) {
            }
            if (low < high) {
                int[] swap = rows[low];
                rows[low] = rows[high];
                rows[high] = swap;
            }
        }
        rows[last] = rows[high];
        rows[high] = pivot;
        sortByKey(rows, first, low - 1);
        sortByKey(rows, high + 1, last);
    }

    /**
     * On becoming visible the Options hint shows again and held keys clear; during a match the
     * loop thread is started if there is none, or kept by setting running if it is still alive.
     */
    public final void showNotify() {
        fadeTimer = 6144;
        if (gameState != 2) {
            super.showNotify();
            return;
        }
        clearKeys();
        if (!paused && !running) {
            if (gameThread == null) {
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
                return;
            }
            if (gameThread.isAlive()) {
                running = true;
                return;
            }
            running = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void hideNotify() {
        running = false;
    }

    public final void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
    }

    /**
     * Draws under the same lock as updates and then clears paintDone, which lets run go on to the
     * next step.
     */
    public final void paint(Graphics graphics) {
        if (gameState != 2) {
            super.paint(graphics);
            return;
        }
        paintSynchronized(graphics);
        paintDone = false;
    }

    /**
     * Modes below 11, and 15 and up, draw the pitch; modes 11-14 draw the background, with the
     * tally in mode 12. The pitch is drawn as tiles, stands and posts row by row, then shadows,
     * selectors, sorted sprites, lightning, front walls, the off-screen arrow, the kick meter, the
     * HUD, captions and the Options hint, each over the earlier ones.
     */
    public final void drawFrame(Graphics graphics) {
        if (mode < 11 || mode >= 15) {
            graphics.setColor(6710886);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0);
            drawnTop = false;
            drawnBottom = false;
            topWallX = 0;
            bottomWallX = 0;
            topWallY = 0;
            bottomWallY = 0;
            topWallRow = 0;
            bottomWallCol = 0;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Screen rows −2 to 29 sit 6 px apart, each with 13 diamonds 24 px wide and odd rows
            // shifted 12 px; moving right along a row raises tile x and lowers tile y, the
            // isometric diagonal.
            drawY = -2;
            while (drawY < 30) {
                rowX = screenOffsetX - (drawY & 1) * 12;
                rowY = screenOffsetY + drawY * 6 - 6;
                rowTileY = tileRow + (drawY + 1 >> 1);
                rowTileX = tileCol + (drawY >> 1);
                drawX = -3;
                while (drawX < 10) {
                    tileX = drawX + rowTileX;
                    tileY = rowTileY - drawX;
                    // Side stands stand on tile column 0, one image per four rows; from row 35 on,
                    // the area to their left is filled as well.
                    if (tileX == 0 && (tileY & 3) == 3) {
                        if (tileY >= 0 && tileY < 40) {
                            int i3 = drawX * 24 + rowX - 24;
                            graphics.fillRect(i3, 0, 73, rowY - 15);
                            if (tileY == 35) {
                                graphics.fillRect(0, 0, i3 - 28, 160);
                            }
                            graphics.drawImage(sideStandImages[tileY >> 2], i3,
                                    rowY - (sideStandImages[tileY >> 2].getHeight() - 20),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (tileX == 19 && (tileY & 3) == 3 && tileY > 0 && !drawnTop) {
                        // The first tile seen on the far touchline fixes where the top wall strip
                        // starts; it is drawn after the sprites.
                        drawnTop = true;
                        topWallX = drawX * 24 + rowX + 12;
                        topWallY = rowY - 55;
                        topWallRow = tileY;
                    }
                    // Row 0 is the end with the stands; both ends get posts at tile columns 6 and
                    // 13, matching the mouth checkGoal uses (x 6656-13824).
                    if (tileY == 0) {
                        if ((tileX & 3) == 0 && tileX < 20 && tileX > -1) {
                            int i3 = drawX * 24 + 12 + rowX;
                            graphics.fillRect(i3, 0, 73, rowY);
                            if (tileX == 16) {
                                graphics.fillRect(i3 + 48, 0, 80 - i3, 160);
                            }
                            if (endStandImages[tileX >> 2] == endStandOddImage) {
                                graphics.drawImage(endStandImages[tileX >> 2], i3,
                                        rowY - (sideStandImages[tileY >> 2].getHeight() - 62),
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(endStandImages[tileX >> 2], i3,
                                        rowY - (sideStandImages[tileY >> 2].getHeight() - 38),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (tileX == 13 || tileX == 6) {
                            graphics.drawImage(goalPostImage, drawX * 24 + rowX, rowY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (tileY == 39) {
                        if (!drawnBottom && (tileX & 3) == 0 && tileX >= 0) {
                            drawnBottom = true;
                            bottomWallX = drawX * 24 + rowX - 24;
                            bottomWallY = rowY - 37;
                            bottomWallCol = tileX;
                        }
                        if (tileX == 13 || tileX == 6) {
                            graphics.drawImage(goalPostImage, drawX * 24 + rowX, rowY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    int i3;
                    // A decal is drawn only when its 52 × 26 box overlaps the screen.
                    if (tileY > -1 && tileY < 40 && tileX > -1 && tileX < 20 && boardImages[tileY][tileX] != null
                            && (i3 = drawX * 24 + rowX) < 128 && rowY < 160 && i3 + 52 > 0 && rowY + 26 > 0) {
                        graphics.drawImage(boardImages[tileY][tileX], i3, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    drawX++;
                }
                drawY++;
            }
            cameraX = tileCol << 10;
            cameraY = tileRow << 10;
            // First pass: shadows of visible pickups and players, so every shadow lies under every
            // sprite; the ball's shadow is drawn with the ball.
            tileY = 0;
            while (tileY < sortedSprites.length) {
                if (sortedSprites[tileY][1] != -1) {
                    if (sortedSprites[tileY][1] < 0) {
                        tileX = (-sortedSprites[tileY][1] - 2) * 4;
                        if (pickups[tileX + 3] == 1) {
                            relX = pickups[tileX + 0] - cameraX;
                            relY = pickups[tileX + 1] - cameraY;
                            drawX = screenOffsetX + ((relX - relY) * 12 >> 10) + 2;
                            drawY = screenOffsetY + ((relX + relY) * 6 >> 10);
                            if (drawX >= -15 && drawX < 128 && drawY >= -35 && drawY < 160) {
                                graphics.drawImage(shadowObjectImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        tileX = sortedSprites[tileY][1];
                        relX = playerStates[tileX][0] - cameraX;
                        relY = playerStates[tileX][1] - cameraY;
                        drawX = screenOffsetX + ((relX - relY) * 12 >> 10) + 1;
                        drawY = screenOffsetY + ((relX + relY) * 6 >> 10) - 3;
                        if (drawX >= -15 && drawX < 128 && drawY >= -35 && drawY < 160) {
                            graphics.drawImage(shadowObjectImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                tileY++;
            }
            // Selectors mark the human's hovered pass target and active player, under the sprites.
            if (currentTeam > -1) {
                if (hoveredPlayer != null) {
                    relX = hoveredPlayer[0] - cameraX;
                    relY = hoveredPlayer[1] - cameraY;
                    graphics.drawImage(selectorRedImage, screenOffsetX + ((relX - relY) * 12 >> 10),
                            screenOffsetY + ((relX + relY) * 6 >> 10) - 5, Graphics.TOP | Graphics.LEFT);
                }
                if (activePlayers[currentTeam] != null) {
                    relX = activePlayers[currentTeam][0] - cameraX;
                    relY = activePlayers[currentTeam][1] - cameraY;
                    graphics.drawImage(selectorImage, screenOffsetX + ((relX - relY) * 12 >> 10),
                            screenOffsetY + ((relX + relY) * 6 >> 10) - 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Objects in back-to-front order.
            tileY = 0;
            while (tileY < sortedSprites.length) {
                if (sortedSprites[tileY][1] == -1) {
                    relY = ballY - cameraY;
                    relX = ballX - cameraX;
                    graphics.drawImage(shadowImage, screenOffsetX + ((relX - relY) * 12 >> 10) + 9,
                            screenOffsetY + ((relX + relY) * 6 >> 10) - 6, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(ballImages[ballPower][ballFrame], screenOffsetX + ((relX - relY) * 12 >> 10) + 9,
                            screenOffsetY + ((relX + relY) * 6 >> 10) - 9, Graphics.TOP | Graphics.LEFT);
                } else if (sortedSprites[tileY][1] < 0) {
                    tileX = (-sortedSprites[tileY][1] - 2) * 4;
                    if (pickups[tileX + 3] == 1) {
                        relX = pickups[tileX + 0] - cameraX;
                        relY = pickups[tileX + 1] - cameraY;
                        drawX = screenOffsetX + ((relX - relY) * 12 >> 10) + 6;
                        drawY = screenOffsetY + ((relX + relY) * 6 >> 10) - 16;
                        if (drawX >= -15 && drawX < 128 && drawY >= -35 && drawY < 160) {
                            graphics.drawImage(pickupImages[tileX / 4][pickupFrame], drawX, drawY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    tileX = sortedSprites[tileY][1];
                    relX = playerStates[tileX][0] - cameraX;
                    relY = playerStates[tileX][1] - cameraY;
                    drawX = screenOffsetX + ((relX - relY) * 12 >> 10);
                    drawY = screenOffsetY + ((relX + relY) * 6 >> 10) - 25;
                    if (drawX >= -15 && drawX < 128 && drawY >= -35 && drawY < 160) {
                        if (playerStates[tileX] == frozenPlayer) {
                            graphics.drawImage(freezeImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else if (playerStates[tileX][10] == 0) {
                            int manipulation = 0;
                            // Facings 4, 5 and 6 reuse the frames of 2, 1 and 0 drawn with
                            // DirectGraphics.FLIP_HORIZONTAL (8192); 4444 is the ARGB 4444 pixel
                            // format of the arrays.
                            if (playerStates[tileX][4] > 3 && playerStates[tileX][4] != 7) {
                                manipulation = 8192;
                            }
                            directGraphics.drawPixels(spriteFrames[2][playerStates[tileX][4]][playerStates[tileX][2]],
                                    true, 0, 25, drawX, drawY, 25, 30, manipulation, 4444);
                        } else {
                            int manipulation = 0;
                            if (playerStates[tileX][4] > 3 && playerStates[tileX][4] != 7) {
                                manipulation = 8192;
                            }
                            directGraphics.drawPixels(
                                    spriteFrames[playerStates[tileX][11]][playerStates[tileX][4]][playerStates[tileX][2]],
                                    true, 0, 25, drawX, drawY, 25, 30, manipulation, 4444);
                        }
                    }
                }
                tileY++;
            }
            // Lightning: two jagged segments join the three trail points, each of 12 strands in
            // six greys with jitter growing per strand; some strands bend at 256 plus
            // getRandom(512) of 1024 along the segment. The node image is drawn at points 1 and 2.
            if (mode == 6) {
                for (int i3 = 0; i3 < 3; i3++) {
                    relX = ballTrail[i3][0] - cameraX;
                    relY = ballTrail[i3][1] - cameraY;
                    trailPoints[i3][1] = screenOffsetY + ((relX + relY) * 6 >> 10) - 9;
                    trailPoints[i3][0] = screenOffsetX + ((relX - relY) * 12 >> 10) + 14;
                }
                for (int i3 = 0; i3 < 3; i3++) {
                    if (i3 < 2) {
                        for (int i4 = 0; i4 < 12; i4++) {
                            graphics.setColor(grayPalette[i4 >> 1]);
                            int i5 = i4 + 1;
                            int i6 = -i5 + getRandom(i5 << 1);
                            int i7 = -i5 + getRandom(i5 << 1);
                            int i8 = -i5 + getRandom(i5 << 1);
                            int i9 = -i5 + getRandom(i5 << 1);
                            // Strands of the first segment all end exactly on point 1.
                            if (i3 == 0) {
                                i8 = 0;
                                i9 = 0;
                            }
                            if (getRandom(i4 + 1) > 3) {
                                int i10 = trailPoints[i3 + 1][0] - trailPoints[i3][0];
                                int i11 = trailPoints[i3 + 1][1] - trailPoints[i3][1];
                                int i12 = 256 + getRandom(512);
                                int i13 = (i10 * i12 >> 10) + (-(i5 << 1) + getRandom(i5 << 2));
                                int i14 = (i11 * i12 >> 10) + (-(i5 << 1) + getRandom(i5 << 2));
                                graphics.drawLine(trailPoints[i3][0] + i6, trailPoints[i3][1] + i7,
                                        trailPoints[i3][0] + i13, trailPoints[i3][1] + i14);
                                graphics.drawLine(trailPoints[i3][0] + i13, trailPoints[i3][1] + i14,
                                        trailPoints[i3 + 1][0] + i8, trailPoints[i3 + 1][1] + i9);
                            } else {
                                graphics.drawLine(trailPoints[i3][0] + i6, trailPoints[i3][1] + i7,
                                        trailPoints[i3 + 1][0] + i8, trailPoints[i3 + 1][1] + i9);
                            }
                        }
                    }
                    if (i3 > 0) {
                        graphics.drawImage(lightningImages[lightningFrame], trailPoints[i3][0], trailPoints[i3][1],
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                graphics.setColor(0);
            }
            // Walls go on top of the sprites: from the recorded tile they repeat every four tiles,
            // 48 px across and 24 down, until off screen, each with a black fill below it.
            if (drawnTop) {
                while (topWallX > -72 && topWallRow < 40 && topWallY < 160) {
                    graphics.fillRect(topWallX, topWallY + 71, 48, 89 - topWallY);
                    graphics.drawImage(topWallImage, topWallX, topWallY, Graphics.TOP | Graphics.LEFT);
                    topWallX -= 48;
                    topWallY += 24;
                    topWallRow += 4;
                }
            }
            if (drawnBottom) {
                while (bottomWallX < 128 && bottomWallCol < 20) {
                    graphics.fillRect(bottomWallX, bottomWallY + 69, 72, 91 - bottomWallY);
                    graphics.drawImage(bottomWallImage, bottomWallX, bottomWallY, Graphics.TOP | Graphics.LEFT);
                    bottomWallX += 48;
                    bottomWallY += 24;
                    bottomWallCol += 4;
                }
            }
            // The arrow sits where a line from the screen centre (64, 80) with slope arrowDy /
            // arrowDx leaves the screen. drawX is that line's y at the left edge; from it come the
            // x at the top or bottom edge and the y at the right edge, and the signs pick the
            // edge. arrowDx −4 and arrowDy −1 give drawX 64, so the left arrow goes at y 60.
            if (showArrow) {
                drawX = 80 - arrowDy * 64 / arrowDx;
                if (arrowDx < 0) {
                    if (arrowDy < 0) {
                        if (drawX >= 0) {
                            graphics.drawImage(arrowImages[2], 0, drawX - 4, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(arrowImages[0], -drawX * arrowDx / arrowDy - 4,
                                    scoreBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (drawX <= 160) {
                        graphics.drawImage(arrowImages[2], 0, drawX - 4, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(arrowImages[1], (160 - drawX) * arrowDx / arrowDy - 4, 155,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (arrowDy < 0) {
                    if (drawX >= 128) {
                        graphics.drawImage(arrowImages[0], -drawX * arrowDx / arrowDy - 4,
                                scoreBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(arrowImages[3], 123, 128 * arrowDy / arrowDx + drawX - 4,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (drawX >= 0) {
                    graphics.drawImage(arrowImages[3], 123, 128 * arrowDy / arrowDx + drawX - 4,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(arrowImages[1], (160 - drawX) * arrowDx / arrowDy - 4, 155,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            // Kick meter on the right edge: a bar up to 158 px filled in proportion to kickCharge
            // out of 768, with topWallRow reused as scratch for its top. kickCharge 384 gives a
            // top of 80.
            if (kickCharge > -1) {
                graphics.setColor(0);
                graphics.fillRect(116, 0, 12, 160);
                graphics.setColor(16711935);
                topWallRow = 159 - kickCharge * 158 / 768;
                graphics.fillRect(117, topWallRow, 10, 158 - topWallRow);
            }
            graphics.drawImage(scoreBarImage, scoreBarX, 0, Graphics.TOP | Graphics.LEFT);
            if (!showingSecondaryHud) {
                // Clock: four digit cells and the colon, centred on x 64 and offset by hudX.
                hudCursorX = hudX + (64 - (digitWidth << 1) - (colonWidth >> 1));
                for (drawX = 0; drawX < 2; drawX++) {
                    graphics.drawImage(digitImages[clockDigits[drawX]], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                    hudCursorX += digitWidth;
                }
                graphics.drawImage(colonImage, hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                hudCursorX += colonWidth + 2;
                for (drawX = 2; drawX < 4; drawX++) {
                    graphics.drawImage(digitImages[clockDigits[drawX]], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                    hudCursorX += digitWidth;
                }
            } else if (showingSecondaryHud) {
                hudCursorX = 64 - (colonWidth >> 1) - (digitWidth << 1) - teamBadges[0].getWidth() - 1;
                graphics.drawImage(teamBadges[0], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                hudCursorX += teamBadges[0].getWidth() + 1;
                for (drawX = 0; drawX < 2; drawX++) {
                    // Team 0's tens digit is left out when zero; team 1 draws only its units digit
                    // and skips two cells when its tens digit is zero, so the second badge stays
                    // in one place.
                    if (drawX == 1 || scoreDigits[drawX] > 0) {
                        graphics.drawImage(digitImages[scoreDigits[drawX]], hudCursorX, hudY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    hudCursorX += digitWidth;
                }
                graphics.drawImage(colonImage, hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                hudCursorX += colonWidth + 2;
                if (scoreDigits[2] == 0) {
                    graphics.drawImage(digitImages[scoreDigits[3]], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                    hudCursorX += digitWidth + digitWidth;
                } else {
                    graphics.drawImage(digitImages[scoreDigits[2]], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                    hudCursorX += digitWidth;
                    graphics.drawImage(digitImages[scoreDigits[3]], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
                    hudCursorX += digitWidth;
                }
                hudCursorX++;
                graphics.drawImage(teamBadges[1], hudCursorX, hudY, Graphics.TOP | Graphics.LEFT);
            }
            if (paused) {
                drawTextBox(texts[0], 64, 80, graphics);
            } else if (showingText) {
                // Goal caption: in the first 512 ticks of the countdown the two scores and the
                // separator slide from scoreLayout's start points to their end points, in the last
                // 512 they slide back out, and in between scoreText is shown still.
                if (mode == 19) {
                    drawTextBox(modeText, 64, (textHeight(modeText) >> 1) + 6, graphics);
                    if (modeTimer < 512) {
                        drawX = 512 - modeTimer;
                        if (drawX > 3072) {
                            drawX = 3072;
                        }
                        drawTextBox(scoreTextA, scoreLayout[1] + -scoreLayout[2] * drawX / 512, 80, graphics);
                        drawTextBox(scoreTextB, scoreLayout[4] + -scoreLayout[5] * drawX / 512, 80, graphics);
                        drawTextBox(texts[6], 64, scoreLayout[7] + -scoreLayout[8] * drawX / 512, graphics);
                    } else if (modeTimer > 3072) {
                        drawX = 3584 - modeTimer;
                        if (drawX > 3584) {
                            drawX = 3584;
                        }
                        drawTextBox(scoreTextA, scoreLayout[0] + scoreLayout[2] * drawX / 512, 80, graphics);
                        drawTextBox(scoreTextB, scoreLayout[3] + scoreLayout[5] * drawX / 512, 80, graphics);
                        drawTextBox(texts[6], 64, scoreLayout[6] + scoreLayout[8] * drawX / 512, graphics);
                    } else {
                        drawTextBox(scoreText, 64, 80, graphics);
                    }
                } else if (mode == 20) {
                    // Team names slide in the same way around the vs image, shown still inside a
                    // framed box in between.
                    if (modeTimer < 512) {
                        drawX = 512 - modeTimer;
                        if (drawX > 3072) {
                            drawX = 3072;
                        }
                        drawGlyphString(graphics, scoreTextA, app.glyphImages,
                                5 + (textWidth(scoreTextA) >> 1) + (128 + (textHeight(scoreTextA) >> 1)
                                        - (5 + (textWidth(scoreTextA) >> 1))) * drawX / 512,
                                80 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1),
                                Graphics.TOP | Graphics.HCENTER);
                        drawGlyphString(graphics, scoreTextB, app.glyphImages,
                                123 - (textWidth(scoreTextB) >> 1) + (-(textWidth(scoreTextB) >> 1) - 123
                                        - (textWidth(scoreTextB) >> 1)) * drawX / 512,
                                80 + vsImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    } else if (modeTimer > 3072) {
                        drawX = 3584 - modeTimer;
                        if (drawX > 3584) {
                            drawX = 3584;
                        }
                        drawGlyphString(graphics, scoreTextA, app.glyphImages,
                                (5 + (textWidth(scoreTextA) >> 1) + textWidth(scoreTextA)) * drawX / 512
                                        - textWidth(scoreTextA),
                                80 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1),
                                Graphics.TOP | Graphics.HCENTER);
                        drawGlyphString(graphics, scoreTextB, app.glyphImages,
                                128 + (textWidth(scoreTextB) >> 1) + (123 - (textWidth(scoreTextB) >> 1)
                                        - (128 + (textWidth(scoreTextB) >> 1))) * drawX / 512,
                                80 + vsImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        fillColorRect(3, 77 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1), 122,
                                83 + vsImage.getHeight() / 2 + textHeight(scoreTextB)
                                        - (77 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1)),
                                16777215, graphics);
                        fillColorRect(4, 78 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1), 120,
                                82 + vsImage.getHeight() / 2 + textHeight(scoreTextB)
                                        - (78 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1)),
                                16711680, graphics);
                        drawGlyphString(graphics, scoreTextA, app.glyphImages, 5 + (textWidth(scoreTextA) >> 1),
                                80 - vsImage.getHeight() / 2 - (textHeight(scoreTextA) >> 1),
                                Graphics.TOP | Graphics.HCENTER);
                        drawGlyphString(graphics, scoreTextB, app.glyphImages, 123 - (textWidth(scoreTextB) >> 1),
                                80 + vsImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(vsImage, 64 - vsImage.getWidth() / 2, 80 - vsImage.getHeight() / 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    drawTextBox(modeText, 64, 80, graphics);
                }
            }
            // Options hint: fully up until fadeTimer drops below 4096, then sliding down; at 2048
            // half of it is off screen.
            if (fadeTimer > 0) {
                fadeY = 160 - optionsImage.getHeight();
                if (fadeTimer < 4096) {
                    fadeY += optionsImage.getHeight() - fadeTimer * optionsImage.getHeight() / 4096;
                }
                graphics.drawImage(optionsImage, fadeX, fadeY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (app.backgroundImage != null) {
            graphics.drawImage(app.backgroundImage, 128 - app.backgroundImage.getWidth() >> 1,
                    160 - app.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        if (mode == 12) {
            drawGlyphString(graphics, titleText, app.glyphImages, 64, 3, Graphics.TOP | Graphics.HCENTER);
            int labelY = titleHeight + 6;
            boolean started = false;
            int totalX;
            if (labelText != null) {
                drawGlyphString(graphics, labelText, app.glyphImages, 64, labelY, Graphics.TOP | Graphics.HCENTER);
                // Digits are left-trimmed: drawing starts at the first non-zero cell, or the last
                // cell, centred on x 64. The value 480 in six cells starts at 64 − (3 × digitWidth
                // >> 1).
                int digitX = labelY + (maxLabelHeight + 3);
                for (int i4 = 0; i4 < 6; i4++) {
                    if ((scoreDigitsRows[0][i4] > 0 || i4 == 5) && !started) {
                        started = true;
                        digitX = 64 - ((6 - i4) * digitWidth >> 1);
                    }
                    if (started) {
                        graphics.drawImage(digitImages[scoreDigitsRows[0][i4]], digitX,
                                80 - (BaseCanvas.app.glyphHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        digitX += digitWidth;
                    }
                }
                totalX = digitX + (app.glyphHeight + 3);
            } else {
                totalX = labelY + (maxLabelHeight + 3 + app.glyphHeight + 3);
            }
            drawGlyphString(graphics, texts[4], app.glyphImages, 64, 154 - app.glyphHeight - textHeight(texts[4]),
                    Graphics.TOP | Graphics.HCENTER);
            // After 9728 ticks the total blinks, shown for 256 ticks out of every 512.
            if (modeTimer >= 9728 && modeTimer / 256 % 2 == 0 || modeTimer < 9728) {
                boolean totalStarted = false;
                for (int i4 = 0; i4 < 6; i4++) {
                    if ((scoreDigitsRows[1][i4] > 0 || i4 == 5) && !totalStarted) {
                        totalStarted = true;
                        totalX = 64 - ((6 - i4) * digitWidth >> 1);
                    }
                    if (totalStarted) {
                        graphics.drawImage(digitImages[scoreDigitsRows[1][i4]], totalX, 160 - app.glyphHeight - 3,
                                Graphics.TOP | Graphics.LEFT);
                        totalX += digitWidth;
                    }
                }
                return;
            }
        }
    }

    public final void fillColorRect(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawTextBox(String s, int x, int y, Graphics graphics) {
        // A red box with 2 px of padding around the text and a 1-px white border, centred on (x,
        // y).
        fillColorRect(x - (textWidth(s) >> 1) - 3, y - (textHeight(s) >> 1) - 3, textWidth(s) + 6,
                textHeight(s) + 6, 16777215, graphics);
        fillColorRect(x - (textWidth(s) >> 1) - 2, y - (textHeight(s) >> 1) - 2, textWidth(s) + 4,
                textHeight(s) + 4, 16711680, graphics);
        drawGlyphString(graphics, s, app.glyphImages, x, y - (textHeight(s) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    // A null graphics runs one update step instead of drawing.
    public final synchronized void paintSynchronized(Graphics graphics) {
        if (graphics == null) {
            updateGame();
            actionPending = false;
            return;
        }
        drawFrame(graphics);
    }

    /**
     * Game loop: measure the elapsed time, update under the lock, request a repaint, then poll
     * every 16 ms until paint clears paintDone or the loop is stopped, so the next update waits
     * for the frame to be drawn.
     */
    public final void run() {
        if (gameState != 2) {
            super.run();
            return;
        }
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
            if (frameDelta > 100) {
                frameDelta = 100;
            }
            // A 40 ms gap gives 40 × 1024 / 1000 = 40 ticks; a 250 ms stall counts as 100 ms, 102
            // ticks.
            this.frameTicks = (frameDelta << 10) / 1000;
            lastFrameTime = System.currentTimeMillis();
            paintSynchronized(null);
            if (running) {
                paintDone = true;
                repaint();
                try {
                    while (paintDone && running) {
                        Thread.sleep(16L);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Loose ball: one moveBall step and the camera follows the ball. Held ball: placed at the
     * holder's facing offset, kept within 0-20187 and 0-40667, with the camera on the holder
     * shifted one tile in x.
     */
    public final void syncBallToPlayer() {
        if (controlledPlayer == null) {
            moveBall(frameTicks);
            clampAndCenter(ballX, ballY);
            return;
        }
        ballX = controlledPlayer[0] + ballOffsetX[controlledPlayer[4]];
        ballY = controlledPlayer[1] + ballOffsetY[controlledPlayer[4]];
        if (ballX < 0) {
            ballX = 0;
        } else if (ballX > 20187) {
            ballX = 20187;
        }
        if (ballY < 0) {
            ballY = 0;
        } else if (ballY > 40667) {
            ballY = 40667;
        }
        clampAndCenter(controlledPlayer[0] + 1024, controlledPlayer[1]);
    }

    /**
     * Points the camera at (x, y): clamps the point, shifts it so it lands near the screen middle,
     * splits the result into a whole tile and a 10-bit remainder, and projects the remainder to
     * pixels. (10533, 20773) gives tileCol −1, tileRow 16, remainders 549 and 37, screenOffsetX
     * −18 and screenOffsetY −3.
     */
    public final void clampAndCenter(int x, int y) {
        if (y > 39568) {
            y = 39568;
        }
        if (x > 20139) {
            x = 20139;
        }
        if (y < -4096) {
            y = -4096;
        }
        if (x < -4096) {
            x = -4096;
        }
        tileOffsetX = x - 9984;
        tileOffsetY = y - 4352;
        tileCol = (tileOffsetX >> 10) - 1;
        tileRow = tileOffsetY >> 10;
        tileOffsetX &= 0x3ff;
        tileOffsetY &= 0x3ff;
        screenOffsetX = -((tileOffsetX - tileOffsetY) * 12 >> 10) - 12;
        screenOffsetY = -((tileOffsetY + tileOffsetX) * 6 >> 10);
    }

    public final void checkGoal(int x, int y, boolean passing) {
        // A goal needs x strictly between 6656 and 13824 and counts for the side attacking that
        // end. passing (a pass in flight) blocks it, so only shots and dribbles score.
        if ((mode == 0 || mode == 6) && !passing && x > 6656 && x < 13824) {
            if (y < 20480) {
                if (playerInfo[0][0] == 0) {
                    playerInfo[0][2]++;
                    scoringTeam = 0;
                } else {
                    playerInfo[1][2]++;
                    scoringTeam = 1;
                }
            } else if (playerInfo[0][0] == 4) {
                playerInfo[0][2]++;
                scoringTeam = 0;
            } else {
                playerInfo[1][2]++;
                scoringTeam = 1;
            }
            // Human goals also earn points: 500 for a power 0 or 2 ball, and time points in
            // scoreTotals[0]. The first scores matchTime / 64; each later one scores the time
            // since the previous human goal / 64 plus that time × (goals − 1) / 32. A first goal
            // at 30720 ticks gives 480; a second 10240 ticks later gives 160 + 320.
            if (scoringTeam == currentTeam) {
                if (ballPower == 0 || ballPower == 2) {
                    scoreTotals[2] += 500;
                }
                int matchTime = half * 184320 + halfTimer;
                if (scoreTotals[3] == 0) {
                    scoreTotals[3] = matchTime;
                    scoreTotals[0] = matchTime * 512 >> 10 >> 5;
                } else {
                    scoreTotals[0] += (matchTime - scoreTotals[3]) * 512 >> 10 >> 5;
                    scoreTotals[0] += (matchTime - scoreTotals[3]) * (playerInfo[currentTeam][2] - 1) >> 5;
                    scoreTotals[3] = matchTime;
                }
            }
            // setMode(19) gives the next kickoff to the side that conceded.
            setMode(19);
        }
    }

    /**
     * Advances a loose ball by ticks. Edges bounce it back at 819/1024 of its speed and reset its
     * power; the y edges also test for a goal. Outside mode 6 a free ball slows by 3840 per 1024
     * ticks (1920 over 512 ticks), while a pass keeps its speed and lands on the receiver when
     * passTimer runs out.
     */
    public final void moveBall(int ticks) {
        ballX += ballVelX * ticks >> 10;
        ballY += ballVelY * ticks >> 10;
        if (ballX < 0) {
            ballX = 0;
            ballVelX = -(ballVelX * 819) >> 10;
            ballPower = 4;
            updateBallSpeed();
            playSound(sounds[8]);
        } else if (ballX > 20187) {
            ballX = 20187;
            ballVelX = -(ballVelX * 819) >> 10;
            ballPower = 4;
            updateBallSpeed();
            playSound(sounds[8]);
        }
        if (ballY < 0) {
            ballY = 0;
            ballVelY = -(ballVelY * 819) >> 10;
            checkGoal(ballX, ballY, passInFlight);
            ballPower = 4;
            updateBallSpeed();
            if (mode == 0) {
                playSound(sounds[8]);
            }
        } else if (ballY > 40667) {
            ballY = 40667;
            ballVelY = -(ballVelY * 819) >> 10;
            checkGoal(ballX, ballY, passInFlight);
            ballPower = 4;
            updateBallSpeed();
            if (mode == 0) {
                playSound(sounds[8]);
            }
        }
        if (mode != 6) {
            if (!passInFlight) {
                int i3;
                if ((i3 = 3840 * ticks >> 10) >= ballSpeed) {
                    ballVelX = 0;
                    ballVelY = 0;
                    return;
                }
                // Scaling both parts by (speed − loss) / speed keeps the direction; once the loss
                // reaches the speed the ball stops dead.
                ballVelX = ballVelX * (ballSpeed - i3) / ballSpeed;
                ballVelY = ballVelY * (ballSpeed - i3) / ballSpeed;
                ballSpeed -= i3;
                return;
            }
            passTimer -= frameTicks;
            // If no one caught the pass in time, the receiver is given the ball where it stands; a
            // catch in flight was already handled by updateAllPlayers, so only the flag is
            // cleared.
            if (passTimer < 0) {
                if (controlledPlayer == null) {
                    controlledPlayer = passReceiver;
                    ballX = controlledPlayer[0];
                    ballY = controlledPlayer[1];
                    controlledPlayer[5] = 1024 + getRandom(2048);
                    passInFlight = false;
                    ballVelX = 0;
                    ballVelY = 0;
                    if (passCombo < 5) {
                        passCombo++;
                        if (controlledPlayer[11] == currentTeam) {
                            scoreTotals[2] += passCombo * 50;
                            return;
                        }
                    }
                } else {
                    passInFlight = false;
                }
            }
        }
    }

    /**
     * Entry work for a new mode. Leaving mode 6 stops the shooting side's dance. Every change
     * resets the combo, modeTimer, skip state and kick charge; modes other than 0 and 6 also clear
     * the freeze, any mode but 6 clears the pending lightning and resets ball power to 4, and
     * caption modes above 14 show texts[mode − 14].
     */
    public final void setMode(int newMode) {
        if (this.mode == 6 && newMode != 6) {
            for (int i = 0; i < 5; i++) {
                playersByTeam[pendingTeam][i][2] = 0;
                playersByTeam[pendingTeam][i][8] = 0;
                playersByTeam[pendingTeam][i][9] = 0;
                playersByTeam[pendingTeam][i][5] = 0;
            }
        }
        passCombo = 0;
        modeTimer = 3072;
        previousMode = this.mode;
        this.mode = newMode;
        actionPending = false;
        skipDelay = 256;
        kickCharge = -1;
        if (this.mode != 6) {
            pendingTeam = -1;
            pendingOpponent = -1;
            if (this.mode != 0) {
                frozenPlayer = null;
                freezeTimer = -1;
            }
            ballPower = 4;
            if (this.mode > 14) {
                modeText = texts[this.mode - 14];
                showingText = true;
                // Keepers' home lines are set from the attacking direction at the start and after
                // half time, when the ends swap.
                if (this.mode == 15 || this.mode == 16) {
                    for (int i = 0; i < 2; i++) {
                        if (playerInfo[i][0] == 0) {
                            playerInfo[i][6] = 39936;
                        } else {
                            playerInfo[i][6] = 0;
                        }
                    }
                }
                // Goal caption: plays the win or loss sound, builds the score texts, gives the
                // kickoff to the side that conceded, and starts the countdown at 3584.
                if (this.mode == 19) {
                    if (scoringTeam == currentTeam) {
                        playSound(sounds[1]);
                        vibrate(100, 300);
                    } else {
                        playSound(sounds[0]);
                    }
                    scoreTextA = toGlyphText(new StringBuffer().append(playerInfo[0][2]).toString(),
                            app.glyphKeys);
                    scoreTextB = toGlyphText(new StringBuffer().append(playerInfo[1][2]).toString(),
                            app.glyphKeys);
                    scoreText = new StringBuffer().append(scoreTextA).append(texts[6]).append(scoreTextB).toString();
                    modeTimer = 3584;
                    if (scoringTeam == 0) {
                        kickoffTeam = 1;
                        return;
                    }
                    kickoffTeam = 0;
                    return;
                }
                // Intro caption: players retarget to the kickoff places and the team names are
                // wrapped to 96 px.
                if (this.mode == 20) {
                    setKickTarget(10094, 20334);
                    modeTimer = 3584;
                    scoreTextA = wrapText(app.teamNames[playerInfo[0][7]], 96);
                    scoreTextB = wrapText(app.teamNames[playerInfo[1][7]], 96);
                }
                return;
            }
            // The lob and the celebration count modeTimer up from 0; entering play clears the fire
            // cooldown.
            if (this.mode == 5) {
                modeTimer = 0;
            } else if (this.mode == 0) {
                cooldown = -1;
            } else if (this.mode == 7) {
                modeTimer = 0;
                celebratingTeam = scoringTeam;
                animFrame = 0;
            } else if (newMode == 12) {
                modeTimer = 0;
                writeDigits(0, scoreDigitsRows[1]);
                labelText = null;
            }
            showingText = false;
            return;
        }
        // Entering mode 6 launches the shot along the shooter's facing at 14336, frees the ball,
        // sends the shooter's side to chasing, and starts every trail point at the ball.
        setBallVelocity(directionVectors[controlledPlayer[4]][0] * 14336 >> 10,
                directionVectors[controlledPlayer[4]][1] * 14336 >> 10);
        playerInfo[controlledPlayer[11]][1] = 3;
        controlledPlayer = null;
        passInFlight = false;
        updateBallSpeed();
        modeTimer = 0;
        lightningTime = 0;
        for (int i = 0; i < 3; i++) {
            ballTrail[i][0] = ballX;
            ballTrail[i][1] = ballY;
        }
        kickCharge = -1;
        // The lightning shot is worth 40 when the human side shoots.
        if (pendingTeam == currentTeam) {
            scoreTotals[2] += 40;
        }
        vibrate(100, 300);
        playSound(sounds[2]);
    }

    // Square root in 10-bit fixed point (Newton iteration).
    public static final int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int previous = 0;
        // Returns sqrt(value × 1024), i.e. the square root of a 10-bit fixed-point value in the same
        // format: 4096 (4.0) gives 2048 (2.0). The first guess is the average of value and 1.0.
        int guess = value + 1024 >> 1;
        int steps = 0;
        // Runs at most ten Newton steps and stops early once two guesses agree. value << 10 overflows
        // for value ≥ 2^21, so callers shift each squared term right by 10 before passing it in.
        while (steps < 10 && previous != guess) {
            previous = guess;
            guess = guess + (value << 10) / guess >> 1;
            steps++;
        }
        return guess;
    }

    /**
     * Passes from controlledPlayer to receiver; a null receiver means no pass. For a ground pass
     * the receiver becomes its side's active player, with the side in state 2.
     */
    public final void passTo(int[] receiver, int team) {
        if (receiver == null) {
            return;
        }
        throwBallTo(receiver);
        if (ballPower != 3) {
            activePlayers[team] = receiver;
            playerInfo[team][1] = 2;
        }
    }

    /**
     * With power 3 the ball is lobbed: mode 5 carries it and the lob is worth 40 to the human
     * side. Otherwise a ground pass is set up, and the thrower cannot retake the ball for 1024
     * ticks.
     */
    public final void throwBallTo(int[] receiver) {
        if (ballPower == 3) {
            setMode(5);
            this.passReceiver = receiver;
            if (this.passReceiver[11] == currentTeam) {
                scoreTotals[2] += 40;
            }
            playSound(sounds[5]);
            return;
        }
        ballPower = 4;
        // Pass speed is distance × 1024 / 1536, but at least 5000; flightTime is in ticks.
        // For a 6144-unit pass the speed 4096 is raised to 5000, the flight takes 1258 ticks, and
        // the velocity is 5001 along x. Passes longer than 7500 units all take 1536 ticks.
        int dx = receiver[0] - controlledPlayer[0];
        int dy = receiver[1] - controlledPlayer[1];
        int distance;
        int speed;
        if ((speed = ((distance = integerSqrt((dx * dx >> 10) + (dy * dy >> 10))) << 10) / 1536) < 5000) {
            speed = 5000;
        }
        int flightTime;
        if ((flightTime = (distance << 10) / speed) == 0) {
            setBallVelocity(dx, dy);
        } else {
            setBallVelocity((dx << 10) / flightTime, (dy << 10) / flightTime);
        }
        // The receiver stops so it is where the ball was aimed when the pass lands.
        receiver[8] = 0;
        receiver[9] = 0;
        passInFlight = true;
        loosePossessionTimer = 1024;
        previousControlled = controlledPlayer;
        controlledPlayer = null;
        passTimer = flightTime;
        this.passReceiver = receiver;
    }

    /**
     * The length of the velocity through integerSqrt, each squared term shifted right by 10 first;
     * velocity (3000, 4000) gives about 5000.
     */
    public final void updateBallSpeed() {
        ballSpeed = integerSqrt((ballVelX * ballVelX >> 10) + (ballVelY * ballVelY >> 10));
    }

    public final void winBall(int team, int opponent, int[] player) {
        // Gives team the ball through player. A keeper leads to a goal kick through
        // startGoalKick. An outfield player takes possession (state 0) and opponent waits 512 ticks
        // in state 5. When the computer wins the ball, the human's fire is blocked for 256 ticks.
        setBallVelocity(0, 0);
        ballSpeed = 0;
        if (player[10] == 0) {
            if (activePlayers[opponent] != null) {
                activePlayers[opponent][5] = 0;
                activePlayers[opponent] = null;
            }
            this.targetPlayer = player;
            activePlayers[team] = null;
            startGoalKick(team, opponent);
        } else {
            if (team != currentTeam) {
                cooldown = 256;
            }
            playerInfo[team][1] = 0;
            playerInfo[opponent][3] = 512;
            playerInfo[opponent][1] = 5;
            controlledPlayer = player;
            controlledPlayer[12] = 0;
            controlledPlayer[5] = 0;
        }
        kickCharge = -1;
    }

    public final void pickChaser(int team) {
        // Picks team's chaser (state 3) from players 1-4, never the keeper or the frozen player.
        // A nearer player replaces the current pick outright when its squared distance is at most
        // half. Otherwise it must stand on the goal side of the ball: y ≥ ball for the side
        // attacking y = 0.
        playerInfo[team][1] = 3;
        int chosen = 1;
        if (playersByTeam[team][1] == frozenPlayer) {
            chosen++;
        }
        int dx = ballX - playersByTeam[team][chosen][0];
        int dy = ballY - playersByTeam[team][chosen][1];
        int nearest = dx * dx + dy * dy;
        for (int i5 = chosen + 1; i5 < 5; i5++) {
            if (playersByTeam[team][i5] != frozenPlayer) {
                int otherDx = ballX - playersByTeam[team][i5][0];
                int otherDy = ballY - playersByTeam[team][i5][1];
                int distance = otherDx * otherDx + otherDy * otherDy;
                if (nearest > distance) {
                    // distance > 0 avoids dividing by zero when a player stands on the ball.
                    if (distance > 0 && nearest / distance >= 2) {
                        chosen = i5;
                        nearest = distance;
                    } else if (playerInfo[team][0] == 0) {
                        if (playersByTeam[team][i5][1] >= ballY) {
                            chosen = i5;
                            nearest = distance;
                        }
                    } else if (playersByTeam[team][i5][1] <= ballY) {
                        chosen = i5;
                        nearest = distance;
                    }
                }
            }
        }
        // Resetting [4] restarts the chase time that updateGame uses to re-pick a computer chaser.
        playerInfo[team][4] = 0;
        activePlayers[team] = playersByTeam[team][chosen];
    }

    public final void startGoalKick(int team, int opponent) {
        // Goal kick for team: its keeper holds the ball, team lines up on 30720 and opponent on
        // 20480, and mode 4 starts. setMode replaces the 512 written to modeTimer.
        if (currentTeam == -1) {
            setFormation(computerFormation, team, 10240, 30720);
            setFormation(computerFormation, opponent, 10240, 20480);
        } else if (currentTeam == team) {
            setFormation(humanFormation, team, 10240, 30720);
            setFormation(computerFormation, opponent, 10240, 20480);
        } else {
            setFormation(computerFormation, team, 10240, 30720);
            setFormation(humanFormation, opponent, 10240, 20480);
        }
        modeTimer = 512;
        playerInfo[0][1] = -1;
        playerInfo[1][1] = -1;
        controlledPlayer = playersByTeam[team][0];
        activePlayers[team] = controlledPlayer;
        activePlayers[opponent] = null;
        ballX = controlledPlayer[0];
        ballY = controlledPlayer[1];
        controlledPlayer[8] = 0;
        controlledPlayer[9] = 0;
        controlledPlayer[4] = playerInfo[team][0];
        controlledPlayer[6] = controlledPlayer[0];
        controlledPlayer[7] = controlledPlayer[1];
        restartTeam = team;
        targetPlayer = null;
        if (team == currentTeam) {
            hoveredPlayer = playersByTeam[team][1];
        }
        setMode(4);
    }

    public final int directionFor(int dx, int dy, int facing) {
        // Maps a velocity to the nearest of the eight facings, using slope thresholds 0.5 and 2
        // (512 and 2048). Zero velocity keeps facing. (4096, 1024) has slope 256 and gives 2.
        if (dx == 0) {
            if (dy == 0) {
                return facing;
            }
            if (dy > 0) {
                return 4;
            }
            return 0;
        }
        if (dy == 0) {
            if (dx > 0) {
                return 2;
            }
            return 6;
        }
        int slope = (dy << 10) / dx;
        if (dy < 0) {
            if (dx < 0) {
                if (slope < 512) {
                    return 6;
                }
                if (slope > 2048) {
                    return 0;
                }
                return 7;
            }
            if (slope > -512) {
                return 2;
            }
            if (slope < -2048) {
                return 0;
            }
            return 1;
        }
        if (dx < 0) {
            if (slope > -512) {
                return 6;
            }
            if (slope < -2048) {
                return 4;
            }
            return 5;
        }
        if (slope < 512) {
            return 2;
        }
        if (slope > 2048) {
            return 4;
        }
        return 3;
    }

    /**
     * getRandom(0) returns 0 without asking BaseCanvas; updateComputerSide calls it with a leg
     * count that starts at 0.
     */
    public final int getRandom(int n) {
        if (n == 0) {
            return 0;
        }
        return super.getRandom(n);
    }

    public final void updateClock() {
        halfTimer += frameTicks;
        // At 184320 ticks (180 s) a half ends: sides swap ends, and the side that did not kick off
        // first now kicks off. After the first half mode 16 follows. After the second, the result
        // bonus is set (10000 win, 5000 draw, 0 loss or no human side) and mode 17 follows.
        if (halfTimer >= 184320) {
            halfTimer = 0;
            half++;
            for (int i = 0; i < 2; i++) {
                if (playerInfo[i][0] == 0) {
                    playerInfo[i][0] = 4;
                } else {
                    playerInfo[i][0] = 0;
                }
            }
            scoringTeam = firstTeam;
            if (scoringTeam == 0) {
                kickoffTeam = 1;
            } else {
                kickoffTeam = 0;
            }
            if (half == 1) {
                setMode(16);
            } else {
                int opponent = 0;
                if (currentTeam == 0) {
                    opponent = 1;
                }
                if (currentTeam == -1) {
                    scoreTotals[1] = 0;
                } else if (playerInfo[currentTeam][2] > playerInfo[opponent][2]) {
                    scoreTotals[1] = 10000;
                    playSound(sounds[1]);
                } else if (playerInfo[currentTeam][2] == playerInfo[opponent][2]) {
                    scoreTotals[1] = 5000;
                } else {
                    scoreTotals[1] = 0;
                    playSound(sounds[0]);
                }
                playSound(sounds[7]);
                setMode(17);
            }
        }
        // Shows the time left in the match: 368640 ticks is 360 s, so remaining / 1024 is in
        // seconds. The clock reads 06:00 at kickoff and 03:00 at half time.
        int remaining = 368640 - (half * 184320 + halfTimer);
        int minutes = remaining * 6 / 368640;
        int seconds = remaining * 360 / 368640 - minutes * 60;
        clockDigits[0] = (byte) (minutes / 10);
        clockDigits[1] = (byte) (minutes % 10);
        clockDigits[2] = (byte) (seconds / 10);
        clockDigits[3] = (byte) (seconds % 10);
    }

    /**
     * Tens and units of each side's goals; up to 99 displays correctly.
     */
    public final void updateScoreDigits() {
        scoreDigits[0] = (byte) (playerInfo[0][2] / 10);
        scoreDigits[1] = (byte) (playerInfo[0][2] % 10);
        scoreDigits[2] = (byte) (playerInfo[1][2] / 10);
        scoreDigits[3] = (byte) (playerInfo[1][2] % 10);
    }

    /**
     * Steps through players 1-4 with wrap-around (4 → 1 going up, 1 → 4 going down), recursing
     * past the ball holder and the frozen player. From 3 going up, with 4 holding the ball, it
     * returns 1.
     */
    public final int findNextPlayer(int index, int step, int team) {
        int next = index + step;
        if (step < 0 && next < 1) {
            next = 4;
        } else if (step > 0 && next > 4) {
            next = 1;
        }
        if (playersByTeam[team][next] != controlledPlayer && playersByTeam[team][next] != frozenPlayer) {
            return next;
        }
        return findNextPlayer(next, step, team);
    }

    public final void loadFormation(int[] formation, int offset) {
        // Copies ten values from positionTable starting at offset.
        for (int i1 = 0; i1 < 10; i1++) {
            formation[i1] = this.positionTable[offset + i1];
        }
    }

    /**
     * It leaves ballSpeed alone; callers that let the ball roll call updateBallSpeed afterwards.
     */
    public final void setBallVelocity(int velX, int velY) {
        ballVelX = velX;
        this.ballVelY = velY;
    }

    /**
     * Writes value's decimal digits right-aligned, most significant first; digits beyond the array
     * length are dropped. 1234 into six cells gives 0, 0, 1, 2, 3, 4.
     */
    public final void writeDigits(int value, byte[] digits) {
        int power = 10;
        digits[digits.length - 1] = (byte) (value % 10);
        for (int i2 = digits.length - 2; i2 > -1; i2--) {
            digits[i2] = (byte) (value / power % 10);
            power *= 10;
        }
    }

    public final void writeColor(byte[] image, int index, int color) {
        // Palette entry index of a compact image is at byte 8 + 3 × index, stored as R, G, B.
        int offset = index * 3 + 8;
        image[offset] = (byte) (color >> 16 & 0xff);
        image[offset + 1] = (byte) (color >> 8 & 0xff);
        image[offset + 2] = (byte) (color & 0xff);
    }

    public final void hidePickups() {
        for (int i = 0; i < 4; i++) {
            int i1 = i * 4;
            // Hides every pickup; updatePickups brings each back after 2048 ticks of play.
            pickups[i1 + 2] = 2048;
            pickups[i1 + 3] = 0;
        }
    }

    /**
     * Each slot starts visible for 8192 ticks at x (1 + getRandom(18)) tiles and y (6 +
     * getRandom(28)) tiles, unless getRandom(5) returns 0, in which case it appears after 2048
     * ticks.
     */
    public final void placePickups() {
        for (int i = 0; i < 4; i++) {
            int i1 = i * 4;
            if (getRandom(5) > 0) {
                pickups[i1 + 2] = 8192;
                pickups[i1 + 0] = 1 + getRandom(18) << 10;
                pickups[i1 + 1] = 6 + getRandom(28) << 10;
                pickups[i1 + 3] = 1;
            } else {
                pickups[i1 + 2] = 2048;
                pickups[i1 + 3] = 0;
            }
            pickupFrame = 0;
            pickupFrameTimer = 0;
        }
    }

    /**
     * A visible slot times out after its ticks run down and then stays hidden for 256 +
     * getRandom(6) × 128 ticks; a hidden slot reappears at a new random tile for 8192. The
     * animation frame flips every 204 ticks.
     */
    public final void updatePickups() {
        pickupIndex = 0;
        while (pickupIndex < 4) {
            pickupOffset = pickupIndex * 4;
            if (pickups[pickupOffset + 2] > 0) {
                pickups[pickupOffset + 2] -= frameTicks;
            } else if (pickups[pickupOffset + 3] == 1) {
                pickups[pickupOffset + 3] = 0;
                pickups[pickupOffset + 2] = 256 + (getRandom(6) << 7);
            } else {
                pickups[pickupOffset + 3] = 1;
                pickups[pickupOffset + 2] = 8192;
                pickups[pickupOffset + 0] = 1 + getRandom(18) << 10;
                pickups[pickupOffset + 1] = 6 + getRandom(28) << 10;
            }
            pickupIndex++;
        }
        if (pickupFrameTimer > 0) {
            pickupFrameTimer -= frameTicks;
            return;
        }
        pickupFrameTimer = 204;
        if (pickupFrame == 0) {
            pickupFrame = 1;
            return;
        }
        pickupFrame = 0;
    }

    // Builds an in-memory PNG (IHDR, PLTE, optional tRNS, stored IDAT, IEND) from the compact image format.
    public static final Image createPngImage(byte[] data) {
        int width = (data[2] & 0xff) << 8 | data[3] & 0xff;
        int height = (data[4] & 0xff) << 8 | data[5] & 0xff;
        int pixelCount = height * width;
        // The width and height are read from bytes 2-5. payloadSize is the zlib payload size: one
        // filter byte in front of every row. A 25 × 30 image needs 750 + 30 = 780 bytes. The size
        // math assumes one byte per pixel.
        int payloadSize = pixelCount + pixelCount / width;
        int paletteSize;
        // Byte 7 is the palette entry count, read as unsigned.
        if ((paletteSize = data[7]) < 0) {
            paletteSize += 256;
        }
        // Size: 8 signature + 25 IHDR + 12 + 3 per entry for PLTE, 13 for tRNS when bit 7 of byte
        // 6 is set, 12 + 11 + payload for IDAT and 12 for IEND. A 25 × 30 image with 16 entries
        // and transparency needs 921 bytes.
        byte[] png = new byte[41 + paletteSize * 3 + 4 + ((data[6] & 0x80) > 0 ? 13 : 0) + 12 + 11 + payloadSize + 12];
        // PNG signature, then IHDR's length 13 and its type.
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[8] = 0;
        png[9] = 0;
        png[10] = 0;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        // Byte 6 of the source packs the bit depth in bits 3-6 and the colour type in bits 0-2;
        // compression, filter and interlace stay 0.
        png[24] = (byte) (data[6] >> 3 & 0xf);
        png[25] = (byte) (data[6] & 7);
        // Each chunk CRC covers its type and data, here bytes 12-28.
        int crc = crc32(png, 12, 29);
        png[29] = (byte) (crc >> 24);
        png[30] = (byte) (crc >> 16);
        png[31] = (byte) (crc >> 8);
        png[32] = (byte) crc;
        png[33] = (byte) (paletteSize * 3 >> 24);
        png[34] = (byte) (paletteSize * 3 >> 16);
        png[35] = (byte) (paletteSize * 3 >> 8);
        png[36] = (byte) (paletteSize * 3);
        png[37] = 80;
        png[38] = 76;
        png[39] = 84;
        png[40] = 69;
        // Palette entries are copied as stored, three bytes each.
        System.arraycopy(data, 8, png, 41, paletteSize * 3);
        int pos = 41 + paletteSize * 3;
        int paletteCrc = crc32(png, 37, pos);
        png[pos++] = (byte) (paletteCrc >> 24);
        png[pos++] = (byte) (paletteCrc >> 16);
        png[pos++] = (byte) (paletteCrc >> 8);
        png[pos++] = (byte) paletteCrc;
        // crcStart is where the next chunk's type field will start (after the PLTE CRC and the next
        // length), which is the start of that chunk's CRC range. pixelStart is where the pixel indices
        // begin in the source.
        int crcStart = 37 + (12 + paletteSize * 3);
        int pixelStart = 8 + paletteSize * 3;
        if ((data[6] & 0x80) > 0) {
            // tRNS: skips the three zero high bytes of length 1, writes the type, and leaves its
            // single data byte 0, so palette entry 0 gets alpha 0 and is fully transparent.
            pos += 3;
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            pos++;
            int chunkCrc = crc32(png, crcStart, pos);
            png[pos++] = (byte) (chunkCrc >> 24);
            png[pos++] = (byte) (chunkCrc >> 16);
            png[pos++] = (byte) (chunkCrc >> 8);
            png[pos++] = (byte) chunkCrc;
            crcStart += 13;
        }
        // IDAT holds a zlib stream: a 2-byte header, one stored deflate block (final flag, then
        // LEN and its ones' complement, little-endian), the payload and an Adler-32, hence length
        // 11 + payloadSize. LEN is 16 bits, so payloadSize must stay below 65536.
        png[pos++] = (byte) (11 + payloadSize >> 24);
        png[pos++] = (byte) (11 + payloadSize >> 16);
        png[pos++] = (byte) (11 + payloadSize >> 8);
        png[pos++] = (byte) (11 + payloadSize);
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        png[pos++] = 120;
        png[pos++] = -38;
        png[pos++] = 1;
        png[pos++] = (byte) (payloadSize & 0xff);
        png[pos++] = (byte) (payloadSize >> 8 & 0xff);
        png[pos++] = (byte) ((payloadSize ^ 0xff) & 0xff);
        png[pos++] = (byte) ((payloadSize >> 8 ^ 0xff) & 0xff);
        // Rows are copied after a zero filter byte each; pos skips over those bytes, and the
        // decrement after the loop undoes the skip past the last row.
        pos++;
        for (int row = 0; row < height; row++) {
            System.arraycopy(data, pixelStart + row * width, png, pos, width);
            pos += width + 1;
        }
        pos--;
        // Adler-32 over the payload including the filter bytes, both sums modulo 65521.
        int sumA = 1;
        int sumB = 0;
        for (int k = pos - payloadSize; k < pos; k++) {
            sumA = (sumA + (png[k] & 0xff)) % 65521;
            sumB = (sumB + sumA) % 65521;
        }
        int adler32 = (sumB << 16) + sumA;
        png[pos++] = (byte) (adler32 >> 24 & 0xff);
        png[pos++] = (byte) (adler32 >> 16 & 0xff);
        png[pos++] = (byte) (adler32 >> 8 & 0xff);
        png[pos++] = (byte) (adler32 & 0xff);
        int dataCrc = crc32(png, crcStart, pos);
        png[pos++] = (byte) (dataCrc >> 24);
        png[pos++] = (byte) (dataCrc >> 16);
        png[pos++] = (byte) (dataCrc >> 8);
        png[pos++] = (byte) dataCrc;
        // IEND: its zero length is skipped, then its type and its CRC, which is fixed because the
        // chunk has no data.
        pos += 4;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return Image.createImage(png, 0, png.length);
    }

    public static final int crc32(byte[] data, int start, int end) {
        // CRC-32 over data[start] up to, but not including, data[end], using the reflected polynomial. The
        // lookup table is built on the first call.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i2 = 0; i2 < 256; i2++) {
                long l = i2;
                for (int i3 = 0; i3 < 8; i3++) {
                    if ((l & 1L) == 1L) {
                        l = 0xedb88320L ^ l >> 1;
                    } else {
                        l >>= 1;
                    }
                }
                crcTable[i2] = l;
            }
        }
        long l = 4294967295L;
        for (int i2 = start; i2 < end; i2++) {
            l = crcTable[(int) ((l ^ data[i2]) & 0xffL)] ^ l >> 8;
        }
        return (int) (l ^ 0xffffffffL);
    }

    /**
     * Loads art and builds sprites for kits kit0 and kit1, moving the gauge from 'from' to 'to'.
     * Shared images and the keeper and ball sprites load once; the badges and both teams' sprites
     * are rebuilt on every call because the kits change. A failed shared load is swallowed and
     * tried again next call.
     */
    public final void loadImages(Gauge gauge, int from, int to, int kit0, int kit1) {
        gauge.setValue(from);
        System.gc();
        // Facings 0 and 4 get longer frame rows: 8 frames for the teams (jump frames 6-7) and 11
        // for keepers (goal frames 8-10).
        if (spriteFrames == null) {
            spriteFrames = new short[3][8][6][];
            spriteFrames[0][0] = new short[8][];
            spriteFrames[0][4] = new short[8][];
            spriteFrames[1][0] = new short[8][];
            spriteFrames[1][4] = new short[8][];
            spriteFrames[2][0] = new short[11][];
            spriteFrames[2][4] = new short[11][];
        }
        int range = to - from;
        // Progress is reported in thirtieths of the range from..to; with 0..70, step 7 reads 16.
        gauge.setValue(from + range * 1 / 30);
        if (!imagesLoaded) {
            try {
                shadowObjectImage = Image.createImage("/shadow-object.png");
                centreSpotImages = new Image[2];
                centreSpotImages[1] = Image.createImage("/centre-spot.png");
                scoreBarImage = Image.createImage("/score-bar.png");
                scoreBarX = (128 - scoreBarImage.getWidth()) / 2;
                gauge.setValue(from + range * 2 / 30);
                vsImage = Image.createImage("/Vs.png");
                gauge.setValue(from + range * 3 / 30);
                lightningImages = new Image[4];
                lightningImages[0] = Image.createImage("/lightning-node1.png");
                for (int i5 = 1; i5 < 4; i5++) {
                    lightningImages[i5] = lightningImages[0];
                }
                gauge.setValue(from + range * 4 / 30);
                arrowImages = new Image[4];
                arrowImages[0] = Image.createImage("/A_UP.png");
                arrowImages[1] = Image.createImage("/A_DN.png");
                arrowImages[2] = Image.createImage("/A_LT.png");
                arrowImages[3] = Image.createImage("/A_RT.png");
                optionsImage = Image.createImage("/Options.png");
                // The Options hint is aligned left for soft key code −6 and right for −7.
                if (softKeyCode == -6) {
                    fadeX = 0;
                } else if (softKeyCode == -7) {
                    fadeX = 128 - optionsImage.getWidth();
                }
                selectorRedImage = Image.createImage("/selector-red+white.png");
                gauge.setValue(from + range * 5 / 30);
                sideStandOddImage = Image.createImage("/w1.png");
                endStandOddImage = Image.createImage("/w2.png");
                topWallImage = Image.createImage("/w3.png");
                bottomWallImage = Image.createImage("/w4.png");
                sideStandEvenImage = Image.createImage("/w5.png");
                endStandEvenImage = Image.createImage("/w6.png");
                gauge.setValue(from + range * 6 / 30);
                // Stands alternate the two images from one block of four tiles to the next.
                for (int i5 = 0; i5 < sideStandImages.length; i5++) {
                    if (i5 % 2 == 0) {
                        sideStandImages[i5] = sideStandEvenImage;
                        if (i5 < endStandImages.length) {
                            endStandImages[i5] = endStandEvenImage;
                        }
                    } else {
                        sideStandImages[i5] = sideStandOddImage;
                        if (i5 < endStandImages.length) {
                            endStandImages[i5] = endStandOddImage;
                        }
                    }
                }
                shadowImage = Image.createImage("/shadow.png");
                selectorImage = Image.createImage("/selector.png");
                goalPostImage = Image.createImage("/goalpostjumpers.png");
                gauge.setValue(from + range * 7 / 30);
                imagesLoaded = true;
            } catch (Exception e) {
            }
        }
        System.gc();
        gauge.setValue(from + range * 8 / 30);
        if (!spritesLoaded) {
            try {
                gauge.setValue(from);
                freezeImage = createPngImage(BaseCanvas.readResource(this.getClass().getResourceAsStream("/freeze.bsi")));
                gauge.setValue(from + range * 9 / 30);
                System.gc();
                ballImages = new Image[6][3];
                // /bas.mbi holds 6 × 3 length-prefixed compact images: ball power rows 0-5, three
                // roll frames each.
                DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/bas.mbi"));
                for (int i5 = 0; i5 < 6; i5++) {
                    for (int i6 = 0; i6 < 3; i6++) {
                        byte[] bs = new byte[dataInputStream.readInt()];
                        for (int i7 = 0; i7 < bs.length; i7++) {
                            bs[i7] = dataInputStream.readByte();
                        }
                        ballImages[i5][i6] = createPngImage(bs);
                        System.gc();
                    }
                }
                dataInputStream.close();
                gauge.setValue(from + range * 10 / 30);
                System.gc();
                for (int i5 = 0; i5 < 8; i5++) {
                    for (int i6 = 0; i6 < 6; i6++) {
                        // Only facings 0-3 and 7 are stored; 4-6 point at the arrays of 2-0 and
                        // are flipped when drawn. Palette entries 2-10 take the keeper column of
                        // colorTable.
                        if (i5 <= 3 || i5 == 7) {
                            byte[] bs = BaseCanvas.readResource(this.getClass()
                                    .getResourceAsStream(new StringBuffer().append("/").append(i5).append("-")
                                    .append(i6).append(".bsi").toString()));
                            for (int i7 = 0; i7 < 9; i7++) {
                                writeColor(bs, 2 + i7, colorTable[i7 * 5 + 4]);
                            }
                            spriteFrames[2][i5][i6] = decodeSprite(new short[750], 0, bs);
                            System.gc();
                        } else {
                            spriteFrames[2][i5][i6] = spriteFrames[2][6 - i5][i6];
                        }
                    }
                }
                gauge.setValue(from + range * 11 / 30);
                // Facings 0 and 4 only: jump images 1-2 become frames 6-7 and goal images 1-3
                // become frames 8-10.
                for (int i5 = 0; i5 < 5; i5 += 4) {
                    for (int i6 = 1; i6 < 3; i6++) {
                        byte[] bs = BaseCanvas.readResource(this.getClass()
                                .getResourceAsStream(new StringBuffer().append("/jump_").append(i5).append("_")
                                .append(i6).append(".bsi").toString()));
                        for (int i7 = 0; i7 < 9; i7++) {
                            writeColor(bs, 2 + i7, colorTable[i7 * 5 + 4]);
                        }
                        spriteFrames[2][i5][i6 + 5] = decodeSprite(new short[750], 0, bs);
                        System.gc();
                    }
                    for (int i6 = 1; i6 < 4; i6++) {
                        byte[] bs = BaseCanvas.readResource(this.getClass()
                                .getResourceAsStream(new StringBuffer().append("/goal_").append(i5).append("_")
                                .append(i6).append(".bsi").toString()));
                        for (int i7 = 0; i7 < 9; i7++) {
                            writeColor(bs, 2 + i7, colorTable[i7 * 5 + 4]);
                        }
                        spriteFrames[2][i5][i6 + 7] = decodeSprite(new short[750], 0, bs);
                        System.gc();
                    }
                }
                gauge.setValue(from + range * 12 / 30);
                spritesLoaded = true;
            } catch (Exception e) {
            }
        }
        System.gc();
        gauge.setValue(from + range * 13 / 30);
        // The badge's palette entry 2 is set to each kit's colour in turn; the same bytes serve
        // both badges because createPngImage copies them into a new array.
        byte[] bs = BaseCanvas.readResource(this.getClass().getResourceAsStream("/sbs.bsi"));
        gauge.setValue(from + range * 14 / 30);
        writeColor(bs, 2, colorTable[10 + kit0]);
        gauge.setValue(from + range * 15 / 30);
        teamBadges[0] = createPngImage(bs);
        gauge.setValue(from + range * 16 / 30);
        writeColor(bs, 2, colorTable[10 + kit1]);
        gauge.setValue(from + range * 17 / 30);
        teamBadges[1] = createPngImage(bs);
        gauge.setValue(from + range * 18 / 30);
        // Each source sprite is decoded twice, once per kit, with palette entries 2-10 recoloured
        // between the two decodes.
        for (int i5 = 0; i5 < 8; i5++) {
            for (int i6 = 0; i6 < 6; i6++) {
                if (i5 <= 3 || i5 == 7) {
                    byte[] bs1 = BaseCanvas.readResource(this.getClass()
                            .getResourceAsStream(new StringBuffer().append("/").append(i5).append("-").append(i6)
                            .append(".bsi").toString()));
                    for (int i7 = 0; i7 < 9; i7++) {
                        writeColor(bs1, 2 + i7, colorTable[i7 * 5 + kit0]);
                    }
                    spriteFrames[0][i5][i6] = decodeSprite(new short[750], 0, bs1);
                    for (int i7 = 0; i7 < 9; i7++) {
                        writeColor(bs1, 2 + i7, colorTable[i7 * 5 + kit1]);
                    }
                    spriteFrames[1][i5][i6] = decodeSprite(new short[750], 0, bs1);
                    System.gc();
                } else {
                    int i7 = 6 - i5;
                    spriteFrames[0][i5][i6] = spriteFrames[0][i7][i6];
                    spriteFrames[1][i5][i6] = spriteFrames[1][i7][i6];
                }
            }
            gauge.setValue(from + range * (18 + i5) / 30);
        }
        for (int i5 = 0; i5 < 5; i5 += 4) {
            for (int i6 = 1; i6 < 3; i6++) {
                byte[] bs1 = BaseCanvas.readResource(this.getClass()
                        .getResourceAsStream(new StringBuffer().append("/jump_").append(i5).append("_").append(i6)
                        .append(".bsi").toString()));
                System.gc();
                for (int i7 = 0; i7 < 9; i7++) {
                    writeColor(bs1, 2 + i7, colorTable[i7 * 5 + kit0]);
                }
                spriteFrames[0][i5][i6 + 5] = decodeSprite(new short[750], 0, bs1);
                System.gc();
                for (int i7 = 0; i7 < 9; i7++) {
                    writeColor(bs1, 2 + i7, colorTable[i7 * 5 + kit1]);
                }
                spriteFrames[1][i5][i6 + 5] = decodeSprite(new short[750], 0, bs1);
                System.gc();
            }
        }
        gauge.setValue(to);
    }

    // Converts palette-indexed pixels into ARGB4444 values; palette index 0 is transparent.
    private final short[] decodeSprite(short[] pixels, int offset, byte[] image) {
        // Writes width × height shorts starting at pixels[offset]; callers pass 750 for 25 × 30 sprites.
        // Pixel indices follow the palette, at byte 8 + 3n.
        int pixelCount = ((image[2] & 0xff) << 8 | image[3] & 0xff) * ((image[4] & 0xff) << 8 | image[5] & 0xff);
        int paletteSize;
        if ((paletteSize = image[7]) < 0) {
            paletteSize += 256;
        }
        int source = 8 + paletteSize * 3;
        int target = offset;
        for (int i5 = 0; i5 < pixelCount; i5++) {
            // Each index byte selects a palette entry at 8 + 3 × index; index 0 marks
            // transparency, so its colour is read but discarded.
            int entry = 8 + image[source] * 3;
            boolean transparent = false;
            if (image[source] == 0) {
                transparent = true;
            }
            int red = image[entry];
            int green = image[entry + 1];
            int blue = image[entry + 2];
            if (red < 0) {
                red += 256;
            }
            if (green < 0) {
                green += 256;
            }
            if (blue < 0) {
                blue += 256;
            }
            pixels[target] = packColor(transparent, red, green, blue);
            target++;
            source++;
        }
        return pixels;
    }

    /**
     * Scales each 0-255 channel to 0-15 and sets alpha 15; (255, 128, 0) gives 0xFF70, and a
     * transparent pixel is 0.
     */
    private final short packColor(boolean transparent, int red, int green, int blue) {
        if (transparent) {
            return 0;
        }
        return (short) (0xf000 | red * 15 / 255 << 8 | green * 15 / 255 << 4 | blue * 15 / 255);
    }
}
