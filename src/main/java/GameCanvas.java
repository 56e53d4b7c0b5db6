/*
 * Runs a downhill snowboard game on a MIDP canvas. A background thread calls advanceTrack, asks
 * for a repaint and sleeps frameDelay milliseconds, and paint draws the screen named by the screen
 * field into an offscreen image before copying it to the display. During a ride, advanceTrack
 * reads packed course entries for slope, tilt and incoming balls and snowmen, while the drawing
 * helpers that paint calls also move the rider, scroll the scene, test hits and count down the
 * clock. keyPressed, keyRepeated and commandAction move between screens by swapping soft commands,
 * calling loadScreenAssets, which holds one screen's images and clips at a time, and setting
 * screen. Stage best times and the sound setting live in highScores and are kept in the record
 * store "scoredb", and the game thread and the UI callbacks share every field directly, with no
 * locking.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds all game state in fields. screen chooses which drawing and input branch runs, and while
 * screen is SCREEN_GAME or SCREEN_CRASHED, state chooses how the rider is drawn and which keys
 * act.
 */
class GameCanvas extends Canvas implements CommandListener, Runnable {
    Runtime runtime;
    private RecordStore recordStore;
    private Snowboard midlet;
    private Command playCommand;
    private Command optionsCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command blankCommand;
    private static final int MAGIC_SEED = 0x5001;
    private static final int BOARD_MARGIN = 15;
    /**
     * drawPlayer uses this value twice: a crash sprite flies off to the left when playerX is more
     * than 14 right of bumpOffset, and the rider crashes off-course once playerX is more than 14 +
     * 40 = 54 away from bumpOffset on either side.
     */
    private static final int HIT_RANGE = 14;
    /**
     * Rider states. drawPlayer, crash and keyPressed switch on them.
     */
    private static final int STATE_RIDE = 16384;
    /**
     * STATE_LEFT and STATE_RIGHT are set by the steering keys but are drawn exactly like
     * STATE_RIDE; the turn sprite comes from steer, not from the state.
     */
    private static final int STATE_LEFT = 16385;
    private static final int STATE_RIGHT = 16386;
    private static final int STATE_JUMP = 16387;
    private static final int STATE_CRASH = 16388;
    /**
     * Static, and set by the constructor to half of screenHeight; the menus, the score screens and
     * the ready and flag positions are laid out relative to it.
     */
    private static int centerY;
    /**
     * Screen codes. paint, keyPressed, advanceTrack and loadScreenAssets switch on them.
     */
    private static final int SCREEN_SPLASH = 8193;
    private static final int SCREEN_UNUSED_8194 = 8194;
    private static final int SCREEN_MENU = 8195;
    private static final int SCREEN_STAGE_SELECT = 8196;
    private static final int SCREEN_STAGE_INFO = 8197;
    private static final int SCREEN_GAME = 8453;
    private static final int SCREEN_UNUSED_8470 = 8470;
    /**
     * SCREEN_GAME and SCREEN_CRASHED share one paint branch. The crashed code makes advanceTrack
     * skip the frame, turns off the off-course test in drawPlayer, and makes keyPressed wait for
     * the animation to end.
     */
    private static final int SCREEN_CRASHED = 8455;
    private static final int SCREEN_INSTRUCTIONS = 8456;
    private static final int SCREEN_HIGHSCORE = 8457;
    private static final int SCREEN_PAUSE_MENU = 8465;
    private static final int SCREEN_GAMEOVER = 8466;
    private static final int SCREEN_CLEAR = 8467;
    /**
     * The constructor starts on SCREEN_SPLASH; the first key press moves from splash to this logo
     * screen, and the next one opens the main menu.
     */
    private static final int SCREEN_INTRO = 500;
    private static final int SCREEN_READY = 8738;
    /**
     * SCREEN_STAGE_SETUP lasts for a single paint: paint calls startStage and moves on to
     * SCREEN_READY, which waits for Up or key 2 before the ride starts.
     */
    private static final int SCREEN_STAGE_SETUP = 8736;
    /**
     * Rider's horizontal offset from centerX, in units of 2 px on screen. drawPlayer adds steer +
     * slopeNext*speedTier to it each frame and draws the rider at centerX + playerX*2.
     */
    private int playerX;
    private int frameCounter;
    /**
     * Ride speed, 0 when stopped. advanceTrack raises it by 1 per frame while it is positive and
     * takes (speed*|steer|)>>5 away; the HUD shows speed*2 as km/h. Jumps, crashes, the finish and
     * the time-out all lower it.
     */
    private int speed;
    /**
     * Coarse speed from 0 to 3 that scales every moving thing: 0 at speed 0, 1 up to speed 15, 2
     * for 16 to 30, 3 above 30. Speed 20 gives tier 2. crash sets it to 0 directly.
     */
    private int speedTier;
    /**
     * Sideways input, which keyPressed keeps even and within -4..4 by changing it in steps of 2;
     * negative is left. It picks the turn sprite and goes into every horizontal drift.
     */
    private int steer;
    /**
     * Rider's bottom line on screen, worked out again on every drawPlayer call from trackY.
     */
    private int playerY;
    /**
     * Lateral slot of the incoming ball, from bits 4-7 of a course entry; 0 means no ball. That is
     * why drawBall turns a computed 0 into 1, and why advanceTrack takes a new ball only when this
     * is 0.
     */
    private int ballOffset;
    /**
     * Approach step of the ball, 0-17, raised by speedTier each frame; past 17 the ball is gone.
     */
    private int ballPhase;
    /**
     * Lateral slot of the incoming snowman, from bits 0-3 of a course entry, and 0 when there is
     * none; it follows the same rules as ballOffset.
     */
    private int snowmanOffset;
    private int snowmanPhase;
    private int unusedState;
    /**
     * Step within the jump arc, and 0 when the rider is not jumping. onBallHit sets it to 1,
     * drawPlayer moves it on, and the ball and snowman hit tests act only while it is 0.
     */
    private int jumpPhase;
    private int screen;
    private int state;
    /**
     * Frame of the crash animation, 0-8: frames 0-4 draw the falling rider, 5-7 draw nothing, and
     * at frame 8 the rider rides again.
     */
    private int crashFrame;
    /**
     * 2 minus the top nibble of the current course entry, so -2..2 for nibbles 0-4. It is the
     * sideways drift added to the rider and the scene each frame: 8704 (0x2200) gives 0 and 512
     * (0x0200) gives 2.
     */
    private int slopeNext;
    /**
     * Same formula applied to the entry after the current one. drawBoard picks the background and
     * wall layout from it, and drawEdges tilts the edge pair by 6 px per step.
     */
    private int slopeCurrent;
    /**
     * Adds up speedTier each frame. A course entry is read once it reaches 10, so at tier 1 an
     * entry is read every 10 frames and at tier 3 every 4 (3, 6, 9, 12). Before the first read it
     * also lowers the start flag by 0-9 px.
     */
    private int tickCounter;
    /**
     * Index of the current course entry. Each read raises it by one, and the stage ends once it
     * reaches stageLengths[stageIndex].
     */
    private int trackIndex;
    /**
     * Bits 8-11 of the current entry. drawBoard moves boardY by (2 - tilt)*speedTier and trackY by
     * the same amount the other way, so tilt 2 leaves both where they are.
     */
    private int tilt;
    /**
     * Horizontal scroll of the background and walls. It grows by steer + slopeNext*speedTier each
     * frame and is subtracted from their x positions.
     */
    private int trackOffset;
    /**
     * Step 0-17 of the edge pair running toward the rider; drawEdges raises it by speedTier and
     * wraps it once it passes 17.
     */
    private int edgePhase;
    private int unusedValue;
    /**
     * Extra downward offset of the finish flag. startStage sets it to 1 and every frame past the
     * finish doubles it, so the flag sinks 1, 2, 4, 8 px and soon leaves the screen.
     */
    private int finishOffset;
    /**
     * Time left in quarter units. startStage sets it to stageTimes*4, drawHud takes off 1 per
     * frame and shows timeLeft>>2, so stage time 90 starts at 360 and reads 90.
     */
    private int timeLeft;
    /**
     * Horizon line of the slope, which drawBoard keeps between 85 and screenHeight - 35. Edges,
     * ball and snowman are drawn relative to it, and playerY follows it in the same direction at
     * half the distance.
     */
    private int trackY;
    /**
     * Horizontal shift of the course edges. drawEdges subtracts the same steer +
     * slopeNext*speedTier that drawPlayer adds to playerX, so the two move apart at twice the
     * drift, and the rider crashes once they are more than 54 apart.
     */
    private int bumpOffset;
    /**
     * Bottom line of the far background image. drawBoard keeps it at 50 or more and above trackY,
     * and paint clears white above and below the band just over it.
     */
    private int boardY;
    private int unusedCounter;
    /**
     * Cursor row on the main menu, pause menu and stage list, 0-4, wrapping at both ends.
     */
    private int menuIndex;
    /**
     * Chosen stage, 0-4. It indexes stageLengths, stageTimes, the name and difficulty tables and
     * highScores, and picks the course array in advanceTrack.
     */
    private int stageIndex;
    private int subIndex;
    /**
     * Counts the brake clips played at the finish; the clip plays only while this is 0, so once
     * per run.
     */
    private int finishSoundPlayed;
    private int[] unusedSlots;
    /**
     * Flips between 0 and 2 (2 - x) on each menu-type paint; it moves the pointer 2 px back and
     * forth and hides the chosen stage name on alternate frames.
     */
    private int blinkPhase;
    /**
     * Set to SCREEN_PAUSE_MENU when a run is paused and back to 0 when it resumes, so the
     * high-score screen can return to the menu it was opened from.
     */
    private int returnScreen;
    private int backgroundOffset;
    /**
     * Number of course entries in each stage; stage 0 finishes when trackIndex reaches 72. Stage
     * info shows this value as the length.
     */
    private int[] stageLengths;
    /**
     * Time limit of each stage in shown seconds; startStage multiplies it by 4 to get timeLeft.
     */
    private int[] stageTimes;
    private String[] stageNames;
    private String[] stageDifficulties;
    private int unusedCounterB;
    /**
     * Makes "Press UP key" blink on SCREEN_READY. paint raises it to 1, draws the text and sets it
     * to -1, then on the next frame raises it to 0 and draws nothing, so the text shows every
     * other frame.
     */
    private int blinkCounter;
    // entries 0-4 hold the stage high scores, entry 5 the sound setting (0 = on)
    private int[] highScores;
    /**
     * Decimal text of each highScores entry as last written to the record store; of the seven
     * slots, saveHighScores fills the first six.
     */
    private String[] scoreTexts;
    private String recordText;
    private int unusedFlag;
    /**
     * Cleared when a stage is cleared. The clear screen saves highScores on its first paint and
     * sets this so later paints do not write again.
     */
    private boolean scoreSaved;
    /**
     * True while a run is paused in the pause menu. Play, or Select on the first row, then resumes
     * that run instead of opening the stage list.
     */
    private boolean settingsOpen;
    // course entries: bits 12-15 slope, 8-11 tilt, 4-7 ball offset, 0-3 snowman offset
    private int[] courseDataA;
    /**
     * Courses for stages 1-4, in the same packed layout as courseDataA, which is stage 0.
     */
    private int[] courseDataB;
    private int[] courseDataC;
    private int[] courseDataD;
    private int[] courseDataE;
    private int screenWidth;
    /**
     * Canvas height plus 16, so most layout code takes 16 back off; a 160 px canvas gives
     * screenHeight 176 and centerY 88.
     */
    private int screenHeight;
    private int centerX;
    /**
     * Milliseconds the game thread sleeps between frames. The HUD counts four frames per shown
     * second, so one shown second lasts at least 600 ms.
     */
    private int frameDelay;
    /**
     * Each clip exists only while its screen's asset set is loaded, and every play call is guarded
     * by highScores[5] == 0, the sound-on setting.
     */
    private AudioClip skillSound;
    private AudioClip crashSound;
    private AudioClip brakeSound;
    private AudioClip failSound;
    private AudioClip selectSound;
    private AudioClip titleSound;
    private AudioClip clearSound;
    /**
     * Slots 0 and 1 make up the splash and slot 2 is the logo; the intro set loads all three
     * together.
     */
    private Image[] titleImages;
    private Image unusedImageA;
    private Image unusedImageB;
    private Image emptyImage;
    private Image pointerImage;
    private Image optionsImage;
    private Image playImage;
    private Image instructionsImage;
    private Image quitImage;
    private Image highscoreImage;
    private Image soundOnImage;
    private Image soundOffImage;
    private Image instructionsAllImage;
    private Image highscoreTextImage;
    private Image gameBackImage;
    /**
     * Backgrounds that depend on the slope: drawBoard uses slot 0 for slopeCurrent 0, slot 1 for 1
     * and 2, and slot 2 for -1 and -2.
     */
    private Image[] gameBackImages;
    private Image wallImage;
    private Image wallMirrorImage;
    private Image playerJumpImage;
    /**
     * Turn sprites, picked by 2 - (steer >> 1): steer -4 gives slot 4, 0 gives slot 2 and 4 gives
     * slot 0.
     */
    private Image[] playerTurnImages;
    private Image playerDieImage;
    /**
     * Three sizes of the approaching snowman, and of the ball below; larger ones are used as the
     * phase rises.
     */
    private Image[] snowmanImages;
    private Image[] ballImages;
    /**
     * Slots 0 and 2 are the small left and right edges, slots 1 and 3 the large ones that
     * drawEdges uses from phase 6 on.
     */
    private Image[] edgeImages;
    private Image startFlagImage;
    private Image menuBackground;
    private Image stageClearImage;
    private Image gameOverImage;
    private Image stageExplainImage;
    /**
     * Fixed 128 x 160 offscreen buffer. paint draws every screen into it and then copies it to the
     * display in one step.
     */
    private Image offImage;
    private Graphics offGraphics;
    private Random random;
    private Thread gameThread;

    /**
     * Builds the stage and course tables and the commands, reads the saved scores and sound
     * setting, loads the intro assets, plays the title clip when sound is on, and starts the game
     * thread on the splash screen.
     */
    public GameCanvas(Snowboard snowboard) {
        this.runtime = Runtime.getRuntime();
        this.playerX = 0;
        this.frameCounter = 0;
        this.speed = 0;
        this.steer = 0;
        this.ballPhase = 0;
        this.snowmanPhase = 0;
        this.unusedState = 0;
        this.jumpPhase = 0;
        this.boardY = centerY - 8;
        this.unusedSlots = new int[6];
        this.stageLengths = new int[]{72, 87, 120, 110, 95};
        this.stageTimes = new int[]{90, 100, 150, 115, 120};
        this.stageNames = new String[]{"GREEN", "BLUE", "ORANGE", "RED", "BLACK"};
        this.stageDifficulties = new String[]{"EASY", "EASY", "NORMAL", "HARD", "HARD"};
        this.highScores = new int[6];
        this.scoreTexts = new String[]{"", "", "", "", "", "", ""};
        this.courseDataA = new int[]{8704, 8704, 8711, 8704, 8448, 8736, 8448, 8704, 8708, 8704, 4352, 5024, 8448, 13061, 12800,
                8960, 4352, 4352, 8973, 5120, 8896, 4608, 8960, 12544, 16896, 12544, 8816, 8960, 8704, 8704, 8711, 8704,
                8896, 8704, 8960, 8448, 8448, 8751, 8704, 8704, 8736, 8704, 8960, 8965, 4608, 4608, 4608, 8704, 8704, 8768,
                8704, 12800, 12800, 12800, 13059, 12800, 12800, 8704, 8710, 8704, 8704, 8704, 12544, 12544, 8704, 4623, 512,
                512, 512, 4608, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704,
                8704, 4608, 4864, 4864, 8704, 8704, 12800, 16896, 16896, 16896, 16896, 12807, 8704, 8704, 8704};
        this.courseDataB = new int[]{8704, 8960, 4864, 4615, 4864, 4352, 4352, 8960, 12800, 16911, 12800, 12544, 16640, 17164, 4608,
                4864, 8512, 8453, 8960, 9216, 8704, 512, 8457, 12288, 9120, 4864, 4618, 8960, 12800, 16896, 12800, 8704,
                8448, 8448, 4874, 4608, 4352, 256, 1024, 4608, 4352, 8448, 8896, 12800, 12800, 12800, 17152, 17152, 8452,
                8448, 8704, 8704, 8192, 9216, 4864, 4864, 4874, 4608, 4608, 8704, 8816, 8704, 12544, 8960, 8718, 13056,
                17152, 8704, 4608, 8704, 12800, 8495, 12544, 8448, 4608, 512, 4608, 8704, 13059, 4352, 8704, 8704, 8448,
                8960, 8960, 8960, 8704, 8704, 8448, 8448, 8704, 8960, 8960, 8960, 8960, 8448, 8704, 8704, 8704, 8704};
        this.courseDataC = new int[]{8704, 8448, 4352, 512, 4615, 8960, 12800, 17152, 16896, 16896, 12800, 4352, 576, 4864, 8704,
                8960, 8448, 4352, 4608, 768, 768, 512, 4352, 4615, 8960, 8704, 8448, 8448, 12544, 12800, 12800, 8448, 9216,
                9216, 8704, 4874, 768, 4864, 8704, 13056, 16647, 12544, 4608, 12544, 8896, 12807, 16896, 16896, 16896,
                16896, 12544, 8448, 5127, 512, 512, 512, 772, 8704, 8704, 8704, 4608, 8704, 8456, 8448, 13056, 9216, 12704,
                8704, 4608, 8704, 8716, 4608, 8704, 8816, 8704, 8448, 12544, 5124, 8960, 8704, 8704, 8448, 12551, 12544,
                8704, 8960, 9216, 8768, 8704, 8448, 8457, 8704, 8704, 13312, 8960, 12544, 4352, 5130, 8704, 8704, 8704,
                8448, 9216, 8448, 4900, 8704, 8704, 8704, 8704, 8704, 8448, 8448, 8711, 8960, 8704, 8928, 8704, 8704, 8704,
                8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704};
        this.courseDataD = new int[]{8704, 8448, 8560, 8704, 8967, 8960, 8448, 9072, 8704, 8704, 8704, 8448, 8448, 8960, 512, 8960,
                8448, 8455, 8960, 9216, 1024, 624, 4359, 4208, 8192, 8448, 8704, 8960, 12800, 12800, 12805, 8704, 8704,
                8704, 8704, 8714, 8704, 8704, 8704, 8708, 8704, 8960, 8960, 4873, 16640, 256, 4608, 5120, 8965, 8960, 8448,
                8704, 4608, 4615, 12800, 4617, 12800, 4608, 12800, 8704, 8704, 9223, 8704, 8960, 9072, 8448, 8704, 8704,
                8704, 8448, 8707, 8192, 8704, 8704, 8714, 512, 520, 768, 256, 8448, 8960, 8718, 8704, 17152, 16640, 16896,
                16910, 8928, 8704, 8704, 8704, 8896, 8704, 8716, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704,
                8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704};
        this.courseDataE = new int[]{8704, 8960, 775, 512, 4352, 13056, 16647, 17152, 12544, 512, 512, 16902, 16752, 768, 16896,
                9016, 8704, 4352, 4352, 777, 768, 512, 13061, 12544, 12544, 12704, 12807, 13056, 12800, 256, 512, 1033,
                16896, 16896, 17408, 9220, 8448, 8704, 8768, 8451, 8448, 8448, 8704, 8970, 768, 656, 512, 4366, 8960, 8352,
                8192, 8960, 780, 768, 17152, 17162, 12800, 8448, 4365, 512, 512, 512, 16896, 16899, 16896, 8704, 576, 4869,
                8448, 13056, 16640, 16896, 12840, 512, 256, 4608, 8452, 12800, 17152, 13344, 8448, 261, 256, 17408, 17152,
                8454, 256, 768, 9120, 8960, 8960, 8960, 8704, 8704, 8704, 8704, 8704, 8704, 8704, 8704};
        this.titleImages = new Image[3];
        this.gameBackImages = new Image[3];
        this.playerTurnImages = new Image[5];
        this.snowmanImages = new Image[3];
        this.ballImages = new Image[3];
        this.edgeImages = new Image[4];
        this.random = new Random();
        this.midlet = snowboard;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight() + 16;
        this.centerX = this.screenWidth >> 1;
        centerY = this.screenHeight >> 1;
        this.frameDelay = 150;
        this.playCommand = new Command("Play", Command.SCREEN, 1);
        this.optionsCommand = new Command("Options", Command.SCREEN, 1);
        this.selectCommand = new Command("Select", Command.SCREEN, 1);
        this.backCommand = new Command("Back", Command.SCREEN, 1);
        // A command with an empty label fills a soft-key slot during the ride and on the
        // instructions and high-score screens.
        this.blankCommand = new Command("", Command.SCREEN, 1);
        this.setCommandListener(this);
        // Has to run before the title-clip check below, since highScores[5] holds the sound
        // setting; on a new store every entry stays 0, so sound starts on.
        this.loadHighScores();
        this.settingsOpen = false;
        this.scoreSaved = false;
        this.stageIndex = 0;
        this.unusedState = 0;
        this.returnScreen = 0;
        // Loads the title clip and images; the splash screen painted next draws from this same
        // set.
        this.loadScreenAssets(SCREEN_INTRO);
        if (this.highScores[5] == 0) {
            this.titleSound.play(1, 5);
        }
        this.screen = SCREEN_SPLASH;
        // The buffer has to exist before the thread starts, because the thread's first repaint
        // leads to paint drawing into offGraphics.
        this.offImage = Image.createImage(128, 160);
        this.offGraphics = this.offImage.getGraphics();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Handles the four soft commands according to the current screen. Most branches swap the soft
     * commands, load the new screen's assets and only then set screen; the two Play paths during a
     * pause keep the run's fields untouched.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.optionsCommand) {
            // Options during a ride, on the ready screen or during a crash pauses the run: its
            // fields stay as they are, settingsOpen and returnScreen record the pause, and the
            // menu set takes the place of the ride images.
            if (this.screen == SCREEN_READY || this.screen == SCREEN_GAME || this.screen == SCREEN_CRASHED || this.screen == SCREEN_STAGE_SETUP) {
                this.settingsOpen = true;
                this.removeCommand(this.blankCommand);
                this.removeCommand(this.optionsCommand);
                this.addCommand(this.selectCommand);
                this.addCommand(this.playCommand);
                this.menuIndex = 0;
                this.loadScreenAssets(SCREEN_MENU);
                this.screen = SCREEN_PAUSE_MENU;
                this.returnScreen = SCREEN_PAUSE_MENU;
            } else if (this.screen == SCREEN_CLEAR || this.screen == SCREEN_GAMEOVER) {
                this.menuIndex = 0;
                this.removeCommand(this.optionsCommand);
                this.removeCommand(this.playCommand);
                this.addCommand(this.selectCommand);
                this.addCommand(this.playCommand);
                this.loadScreenAssets(SCREEN_MENU);
                this.screen = SCREEN_MENU;
            } else if (this.screen == SCREEN_STAGE_SELECT) {
                this.loadScreenAssets(SCREEN_MENU);
                this.screen = SCREEN_MENU;
            }
        } else if (command == this.playCommand) {
            // Resuming reloads the ride set, which the menu load released, but sets screen
            // straight to SCREEN_GAME or SCREEN_CRASHED rather than SCREEN_STAGE_SETUP. startStage
            // therefore does not run, and position, time and course index carry on.
            if (this.settingsOpen) {
                this.removeCommand(this.selectCommand);
                this.removeCommand(this.playCommand);
                this.addCommand(this.blankCommand);
                this.addCommand(this.optionsCommand);
                this.loadScreenAssets(SCREEN_STAGE_SETUP);
                this.returnScreen = 0;
                this.settingsOpen = false;
                if (this.state == STATE_CRASH) {
                    this.screen = SCREEN_CRASHED;
                } else {
                    this.screen = SCREEN_GAME;
                }
            } else {
                switch (this.screen) {
                    // From stage info, Play loads the ride set and goes to SCREEN_STAGE_SETUP,
                    // whose first paint calls startStage to reset the run.
                    case SCREEN_STAGE_INFO:
                        this.menuIndex = 0;
                        this.removeCommand(this.playCommand);
                        this.removeCommand(this.backCommand);
                        this.addCommand(this.blankCommand);
                        this.addCommand(this.optionsCommand);
                        this.loadScreenAssets(SCREEN_STAGE_SETUP);
                        this.screen = SCREEN_STAGE_SETUP;
                        break;
                    // After a clear or a game-over, Play opens the stage list with Select and
                    // Back.
                    case SCREEN_GAMEOVER:
                    case SCREEN_CLEAR:
                        this.menuIndex = 0;
                        this.removeCommand(this.optionsCommand);
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.selectCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_STAGE_SELECT);
                        this.screen = SCREEN_STAGE_SELECT;
                        break;
                    // From the main menu, Play opens the stage list with Back in place of Play.
                    default:
                        this.menuIndex = 0;
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_STAGE_SELECT);
                        this.screen = SCREEN_STAGE_SELECT;
                        break;
                }
            }
        } else if (command == this.backCommand) {
            // Back walks up one level: stage list to main menu, stage info to stage list, and any
            // other screen to the main menu.
            switch (this.screen) {
                case SCREEN_STAGE_SELECT:
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.menuIndex = 0;
                    this.loadScreenAssets(SCREEN_MENU);
                    this.screen = SCREEN_MENU;
                    break;
                case SCREEN_STAGE_INFO:
                    this.removeCommand(this.playCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.selectCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_SELECT);
                    this.screen = SCREEN_STAGE_SELECT;
                    break;
                // Covers the instructions and high-score screens, which show the blank command
                // next to Back; the main menu gets Select and Play again.
                default:
                    this.removeCommand(this.blankCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.selectCommand);
                    this.addCommand(this.playCommand);
                    this.menuIndex = 0;
                    this.loadScreenAssets(SCREEN_MENU);
                    this.screen = SCREEN_MENU;
                    break;
            }
        } else if (command == this.selectCommand) {
            // Rows follow drawMenu's order: 0 Play, 1 Instructions, 2 Quit, 3 High score, 4 Sound.
            if (this.screen == SCREEN_MENU) {
                switch (this.menuIndex) {
                    case 0:
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        // With a run paused, Play here resumes it like the Play command, but
                        // always to SCREEN_GAME.
                        if (this.settingsOpen) {
                            this.removeCommand(this.selectCommand);
                            this.removeCommand(this.playCommand);
                            this.addCommand(this.blankCommand);
                            this.addCommand(this.optionsCommand);
                            this.loadScreenAssets(SCREEN_STAGE_SETUP);
                            this.settingsOpen = false;
                            this.returnScreen = 0;
                            this.screen = SCREEN_GAME;
                            break;
                        }
                        // Otherwise Play clears the rider offset and opens the stage list.
                        this.playerX = 0;
                        this.frameCounter = 0;
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_STAGE_SELECT);
                        this.screen = SCREEN_STAGE_SELECT;
                        break;
                    case 1:
                        this.subIndex = 0;
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.removeCommand(this.selectCommand);
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.blankCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_INSTRUCTIONS);
                        this.screen = SCREEN_INSTRUCTIONS;
                        break;
                    // Quit calls destroyApp(true) on the owner, then notifyDestroyed.
                    case 2:
                        this.midlet.destroyApp(true);
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.midlet.notifyDestroyed();
                        break;
                    case 3:
                        this.subIndex = 0;
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.removeCommand(this.selectCommand);
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.blankCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_HIGHSCORE);
                        this.screen = SCREEN_HIGHSCORE;
                        break;
                    // Row 4 flips the sound setting in highScores[5] (0 on, 1 off) and saves all
                    // six entries; the select clip plays only when sound has just been turned back
                    // on.
                    case 4:
                        if (this.highScores[5] == 0) {
                            this.highScores[5] = 1;
                        } else {
                            this.highScores[5] = 0;
                            this.selectSound.stop();
                            if (this.highScores[5] == 0) {
                                this.selectSound.play(1, 5);
                            }
                        }
                        this.saveHighScores();
                }
            } else if (this.screen == SCREEN_STAGE_SELECT) {
                this.stageIndex = this.menuIndex;
                this.removeCommand(this.selectCommand);
                this.removeCommand(this.backCommand);
                this.addCommand(this.playCommand);
                this.addCommand(this.backCommand);
                this.loadScreenAssets(SCREEN_STAGE_INFO);
                this.screen = SCREEN_STAGE_INFO;
            } else if (this.screen == SCREEN_PAUSE_MENU) {
                switch (this.menuIndex) {
                    case 0:
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        if (this.settingsOpen) {
                            this.removeCommand(this.selectCommand);
                            this.removeCommand(this.playCommand);
                            this.addCommand(this.blankCommand);
                            this.addCommand(this.optionsCommand);
                            this.loadScreenAssets(SCREEN_STAGE_SETUP);
                            this.settingsOpen = false;
                            this.returnScreen = 0;
                            this.screen = SCREEN_GAME;
                            break;
                        }
                        this.playerX = 0;
                        this.frameCounter = 0;
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_STAGE_SELECT);
                        this.screen = SCREEN_STAGE_SELECT;
                        break;
                    case 1:
                        this.subIndex = 0;
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.removeCommand(this.selectCommand);
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.blankCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_INSTRUCTIONS);
                        this.screen = SCREEN_INSTRUCTIONS;
                        break;
                    case 2:
                        this.midlet.destroyApp(true);
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.midlet.notifyDestroyed();
                        break;
                    case 3:
                        this.subIndex = 0;
                        this.selectSound.stop();
                        if (this.highScores[5] == 0) {
                            this.selectSound.play(1, 5);
                        }
                        this.removeCommand(this.selectCommand);
                        this.removeCommand(this.playCommand);
                        this.addCommand(this.blankCommand);
                        this.addCommand(this.backCommand);
                        this.loadScreenAssets(SCREEN_HIGHSCORE);
                        this.screen = SCREEN_HIGHSCORE;
                        break;
                    case 4:
                        if (this.highScores[5] == 0) {
                            this.highScores[5] = 1;
                        } else {
                            this.highScores[5] = 0;
                            this.selectSound.stop();
                            if (this.highScores[5] == 0) {
                                this.selectSound.play(1, 5);
                            }
                        }
                        this.saveHighScores();
                }
            }
        }
    }

    /**
     * Runs once per game-thread frame and acts only on SCREEN_GAME. It first updates speed and
     * speedTier, then adds speedTier to tickCounter and, once that reaches 10, reads the entry at
     * trackIndex from the chosen stage's course and moves on.
     */
    void advanceTrack() {
        switch (this.screen) {
            case SCREEN_GAME:
                // Speed rises by 1 and then loses (speed*|steer|)>>5: at speed 20 with steer 4 it
                // becomes 21, then 21 - (84>>5) = 21 - 2 = 19, so full lock slows the board, while
                // with steer 0 it keeps climbing.
                if (this.speed > 0) {
                    this.speedTier = 1;
                    ++this.speed;
                    this.speed -= this.speed * Math.abs(this.steer) >> 5;
                } else {
                    // A stopped board gets tier 0, which freezes every scroll, phase and course
                    // read until Up starts it.
                    this.speedTier = 0;
                }
                // These checks come after the bare tier 1 above, so tier 2 and 3 are set from the
                // new speed. Speed 31 gives tier 3.
                if (this.speed > 30) {
                    this.speedTier = 3;
                } else if (this.speed > 15) {
                    this.speedTier = 2;
                }
                // The five stage cases below differ only in the course array they read.
                this.tickCounter += this.speedTier;
                switch (this.stageIndex) {
                    case 0:
                        if (this.tickCounter < 10) break;
                        // slopeNext comes from this entry and slopeCurrent from the one after it.
                        // 13061 is 0x3305, which gives slopeNext -1, tilt 3, no ball and a snowman
                        // at slot 5.
                        this.slopeNext = 2 - (this.courseDataA[this.trackIndex] >> 12);
                        this.slopeCurrent = 2 - (this.courseDataA[this.trackIndex + 1] >> 12);
                        // A new ball or snowman is taken only when none is on screen (offset 0),
                        // so an entry's object does not appear while the previous one is still
                        // coming; taking one restarts its phase at 0.
                        if (this.ballOffset == 0) {
                            this.ballPhase = 0;
                            this.ballOffset = this.courseDataA[this.trackIndex] >> 4 & 0xF;
                        }
                        if (this.snowmanOffset == 0) {
                            this.snowmanPhase = 0;
                            this.snowmanOffset = this.courseDataA[this.trackIndex] & 0xF;
                        }
                        this.tilt = this.courseDataA[this.trackIndex] >> 8 & 0xF;
                        // Moving to the next entry and clearing tickCounter together mean the next
                        // read needs another 10 points of tier.
                        ++this.trackIndex;
                        this.tickCounter = 0;
                        break;
                    case 1:
                        if (this.tickCounter < 10) break;
                        this.slopeNext = 2 - (this.courseDataB[this.trackIndex] >> 12);
                        this.slopeCurrent = 2 - (this.courseDataB[this.trackIndex + 1] >> 12);
                        if (this.ballOffset == 0) {
                            this.ballPhase = 0;
                            this.ballOffset = this.courseDataB[this.trackIndex] >> 4 & 0xF;
                        }
                        if (this.snowmanOffset == 0) {
                            this.snowmanPhase = 0;
                            this.snowmanOffset = this.courseDataB[this.trackIndex] & 0xF;
                        }
                        this.tilt = this.courseDataB[this.trackIndex] >> 8 & 0xF;
                        ++this.trackIndex;
                        this.tickCounter = 0;
                        break;
                    case 2:
                        if (this.tickCounter < 10) break;
                        this.slopeNext = 2 - (this.courseDataC[this.trackIndex] >> 12);
                        this.slopeCurrent = 2 - (this.courseDataC[this.trackIndex + 1] >> 12);
                        if (this.ballOffset == 0) {
                            this.ballPhase = 0;
                            this.ballOffset = this.courseDataC[this.trackIndex] >> 4 & 0xF;
                        }
                        if (this.snowmanOffset == 0) {
                            this.snowmanPhase = 0;
                            this.snowmanOffset = this.courseDataC[this.trackIndex] & 0xF;
                        }
                        this.tilt = this.courseDataC[this.trackIndex] >> 8 & 0xF;
                        ++this.trackIndex;
                        this.tickCounter = 0;
                        break;
                    case 3:
                        if (this.tickCounter < 10) break;
                        this.slopeNext = 2 - (this.courseDataD[this.trackIndex] >> 12);
                        this.slopeCurrent = 2 - (this.courseDataD[this.trackIndex + 1] >> 12);
                        if (this.ballOffset == 0) {
                            this.ballPhase = 0;
                            this.ballOffset = this.courseDataD[this.trackIndex] >> 4 & 0xF;
                        }
                        if (this.snowmanOffset == 0) {
                            this.snowmanPhase = 0;
                            this.snowmanOffset = this.courseDataD[this.trackIndex] & 0xF;
                        }
                        this.tilt = this.courseDataD[this.trackIndex] >> 8 & 0xF;
                        ++this.trackIndex;
                        this.tickCounter = 0;
                        break;
                    case 4:
                        if (this.tickCounter < 10) break;
                        this.slopeNext = 2 - (this.courseDataE[this.trackIndex] >> 12);
                        this.slopeCurrent = 2 - (this.courseDataE[this.trackIndex + 1] >> 12);
                        if (this.ballOffset == 0) {
                            this.ballPhase = 0;
                            this.ballOffset = this.courseDataE[this.trackIndex] >> 4 & 0xF;
                        }
                        if (this.snowmanOffset == 0) {
                            this.snowmanPhase = 0;
                            this.snowmanOffset = this.courseDataE[this.trackIndex] & 0xF;
                        }
                        this.tilt = this.courseDataE[this.trackIndex] >> 8 & 0xF;
                        ++this.trackIndex;
                        this.tickCounter = 0;
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Loops for the life of the application: advance, ask for a repaint, sleep. repaint only
     * queues a paint, so drawing happens later on the display thread, and an interrupted sleep is
     * ignored.
     */
    public void run() {
        while (true) {
            this.advanceTrack();
            this.repaint();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Draws the current screen into offGraphics and copies the buffer to the display as its last
     * step. For SCREEN_GAME and SCREEN_CRASHED it also runs the ride: the helpers move the scene
     * and rider, test hits and tick the clock, and the end of that case decides between finish and
     * time-out.
     */
    protected void paint(Graphics graphics) {
        switch (this.screen) {
            case SCREEN_INTRO: {
                this.drawLogo(this.offGraphics);
                break;
            }
            case SCREEN_SPLASH: {
                this.drawSplash(this.offGraphics);
                break;
            }
            case SCREEN_MENU: 
            case SCREEN_PAUSE_MENU: {
                this.drawMenu(this.offGraphics);
                break;
            }
            case SCREEN_STAGE_SELECT: {
                this.drawStageSelect(this.offGraphics);
                break;
            }
            case SCREEN_STAGE_INFO: {
                this.drawStageInfo(this.offGraphics);
                break;
            }
            case SCREEN_GAME: 
            case SCREEN_CRASHED: {
                // Clears the areas above and below the background band; the band from boardY - 78
                // to boardY - 9 is left for the far background that drawBoard draws bottom-aligned
                // at boardY - 10.
                this.offGraphics.setColor(0xFFFFFF);
                if (this.boardY - 10 - 68 > 0) {
                    this.offGraphics.fillRect(0, 0, this.screenWidth, this.boardY - 10 - 68);
                }
                this.offGraphics.fillRect(0, this.boardY - 9, this.screenWidth, this.screenHeight - 16);
                // Order matters: drawBoard moves trackY and boardY first, drawHud ticks the clock,
                // drawEdges moves bumpOffset, and drawPlayer runs after the ball and snowman, so
                // their hit tests see last frame's playerX while its off-course test sees this
                // frame's bumpOffset.
                this.drawBoard(this.offGraphics);
                this.drawHud(this.offGraphics);
                this.drawEdges(this.offGraphics);
                // Ball and snowman are drawn and tested only while present, that is with a
                // non-zero offset.
                if (this.ballOffset != 0) {
                    this.drawBall(this.offGraphics);
                }
                if (this.snowmanOffset != 0) {
                    this.drawSnowman(this.offGraphics);
                }
                this.drawPlayer(this.offGraphics);
                ++this.frameCounter;
                this.drawStartFlag(this.offGraphics);
                this.drawProgressBar(this.offGraphics);
                // Past the last entry the brake clip plays once, trackIndex is pinned, and speed
                // falls by 7 each frame, against advanceTrack's +1, until it goes negative and the
                // clear screen opens.
                if (this.trackIndex >= this.stageLengths[this.stageIndex]) {
                    if (this.finishSoundPlayed == 0) {
                        if (this.highScores[5] == 0) {
                            this.brakeSound.play(1, 5);
                        }
                        ++this.finishSoundPlayed;
                    }
                    // Cancels drawHud's decrement so the clock holds still while the board slows
                    // at the finish.
                    ++this.timeLeft;
                    this.trackIndex = this.stageLengths[this.stageIndex];
                    this.speed -= 7;
                    if (this.speed < 0) {
                        // Options and Play are added back in that order for the end screens, and
                        // scoreSaved is cleared so the clear screen saves once.
                        this.removeCommand(this.blankCommand);
                        this.removeCommand(this.optionsCommand);
                        this.addCommand(this.optionsCommand);
                        this.addCommand(this.playCommand);
                        this.loadScreenAssets(SCREEN_CLEAR);
                        this.screen = SCREEN_CLEAR;
                        this.scoreSaved = false;
                    }
                } else if (this.timeLeft <= 0) {
                    if (this.timeLeft == 0 && this.highScores[5] == 0) {
                        this.brakeSound.play(1, 5);
                    }
                    this.speed -= 10;
                    if (this.speed < 0) {
                        this.removeCommand(this.blankCommand);
                        this.removeCommand(this.optionsCommand);
                        this.addCommand(this.optionsCommand);
                        this.addCommand(this.playCommand);
                        this.loadScreenAssets(SCREEN_GAMEOVER);
                        this.screen = SCREEN_GAMEOVER;
                    }
                }
                break;
            }
            case SCREEN_INSTRUCTIONS: {
                this.drawInstructions(this.offGraphics);
                break;
            }
            case SCREEN_HIGHSCORE: {
                this.drawHighScores(this.offGraphics);
                break;
            }
            case SCREEN_GAMEOVER: {
                this.drawGameOver(this.offGraphics);
                break;
            }
            // Shown save time is timeLeft>>2, so timeLeft 83 shows 20. The stage best is raised in
            // memory before it is drawn, and written to the store once because of scoreSaved.
            case SCREEN_CLEAR: {
                if (this.highScores[5] == 0) {
                    this.clearSound.play(1, 5);
                }
                // Anchors here are MIDP Graphics constants: 4|0x10 is LEFT|TOP, 8|0x20
                // RIGHT|BOTTOM, 1|2 HCENTER|VCENTER and 1|0x10 HCENTER|TOP.
                this.offGraphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
                this.offGraphics.drawImage(this.playerJumpImage, this.screenWidth - 3, this.screenHeight - 20, 8 | 0x20);
                this.offGraphics.drawImage(this.stageClearImage, this.centerX, centerY - 33, 1 | 2);
                this.offGraphics.setColor(0xFFFF00);
                this.offGraphics.drawString("Save Time : " + (this.timeLeft >> 2), this.centerX, centerY + 15, 1 | 0x10);
                if (this.highScores[this.stageIndex] < this.timeLeft >> 2) {
                    this.highScores[this.stageIndex] = this.timeLeft >> 2;
                }
                this.offGraphics.drawString("Hi-Score : " + this.highScores[this.stageIndex], this.centerX, centerY + 30, 1 | 0x10);
                if (!this.scoreSaved) {
                    this.saveHighScores();
                    this.scoreSaved = true;
                }
                break;
            }
            // startStage resets the run during this paint; the buffer copied this time holds
            // whatever startStage drew, and SCREEN_READY draws the proper first frame next time.
            case SCREEN_STAGE_SETUP: {
                this.startStage(this.offGraphics);
                this.screen = SCREEN_READY;
                break;
            }
            // Waiting for Up: the increment cancels drawHud's decrement so the clock stands still,
            // and neither ball nor snowman is drawn.
            case SCREEN_READY: {
                ++this.timeLeft;
                this.offGraphics.setColor(0xFFFFFF);
                this.offGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight - 16);
                this.drawBoard(this.offGraphics);
                this.drawHud(this.offGraphics);
                this.drawEdges(this.offGraphics);
                this.drawPlayer(this.offGraphics);
                ++this.frameCounter;
                this.drawStartFlag(this.offGraphics);
                this.drawProgressBar(this.offGraphics);
                // Together with the reset to -1 below, this shows the prompt on alternate frames.
                ++this.blinkCounter;
                if (this.blinkCounter == 0) break;
                this.offGraphics.setColor(0x0000FF);
                this.offGraphics.drawString("Press UP key", this.centerX, centerY + 20, 1 | 0x10);
                this.blinkCounter = -1;
            }
        }
        // Anchor 20 is TOP|LEFT, so the buffer is drawn from the canvas corner.
        graphics.drawImage(this.offImage, 0, 0, 20);
    }

    /**
     * Moves the horizon and far background for this frame and draws them. With tilt 4 and tier 2,
     * boardY goes 4 up the screen and trackY 4 down; if trackY would pass 85 or screenHeight - 35
     * it is clamped and boardY's move is taken back. boardY is then kept at 50 or more and above
     * trackY.
     */
    void drawBoard(Graphics graphics) {
        if (this.speedTier != 0) {
            this.boardY += (2 - this.tilt) * this.speedTier;
            this.trackY -= (2 - this.tilt) * this.speedTier;
        }
        // trackOffset takes the full drift each frame, even at tier 0 while steer is non-zero.
        this.trackOffset += this.steer + this.slopeNext * this.speedTier;
        if (this.trackY < 85) {
            this.trackY = 85;
            this.boardY -= (2 - this.tilt) * this.speedTier;
        } else if (this.trackY > this.screenHeight - 35) {
            this.trackY = this.screenHeight - 35;
            this.boardY -= (2 - this.tilt) * this.speedTier;
        }
        // Runs after the trackY clamp so boardY stays above the final horizon.
        if (this.boardY < 50) {
            this.boardY = 50;
        } else if (this.boardY > this.trackY) {
            this.boardY = this.trackY - 1;
        }
        // The far background stays centred and bottom-aligned just above boardY; backgroundOffset
        // is only ever set to 0 by startStage.
        graphics.drawImage(this.gameBackImage, this.centerX + this.backgroundOffset, this.boardY - 10, 1 | 0x20);
        graphics.setColor(0x808080);
        // slopeCurrent -2..2 picks the background image and offsets the two walls by up to 12 px
        // in opposite directions; for -2 the left wall is raised 12 px and the right lowered 12
        // px, and for -1 by 6.
        switch (this.slopeCurrent) {
            case -2: {
                graphics.drawImage(this.gameBackImages[2], (this.screenWidth >> 1) - this.trackOffset + 30, this.trackY - 5, 1 | 2);
                graphics.drawImage(this.wallImage, this.centerX - this.trackOffset - 15, this.trackY - 12, 8 | 0x20);
                graphics.drawImage(this.wallMirrorImage, this.centerX - this.trackOffset + 15, this.trackY + 12, 4 | 0x20);
                break;
            }
            case -1: {
                graphics.drawImage(this.gameBackImages[2], (this.screenWidth >> 1) - this.trackOffset + 30, this.trackY, 1 | 2);
                graphics.drawImage(this.wallImage, this.centerX - this.trackOffset - 15, this.trackY - 6, 8 | 0x20);
                graphics.drawImage(this.wallMirrorImage, this.centerX - this.trackOffset + 15, this.trackY + 6, 4 | 0x20);
                break;
            }
            case 0: {
                graphics.drawImage(this.gameBackImages[0], (this.screenWidth >> 1) - this.trackOffset + 10, this.trackY - 5, 1 | 2);
                graphics.drawImage(this.wallImage, this.centerX - this.trackOffset - 15, this.trackY, 8 | 0x20);
                graphics.drawImage(this.wallMirrorImage, this.centerX - this.trackOffset + 15, this.trackY, 4 | 0x20);
                break;
            }
            case 1: {
                graphics.drawImage(this.gameBackImages[1], (this.screenWidth >> 1) - this.trackOffset - 30, this.trackY, 1 | 2);
                graphics.drawImage(this.wallImage, this.centerX - this.trackOffset - 15, this.trackY + 6, 8 | 0x20);
                graphics.drawImage(this.wallMirrorImage, this.centerX - this.trackOffset + 15, this.trackY - 6, 4 | 0x20);
                break;
            }
            case 2: {
                graphics.drawImage(this.gameBackImages[1], (this.screenWidth >> 1) - this.trackOffset - 30, this.trackY - 5, 1 | 2);
                graphics.drawImage(this.wallImage, this.centerX - this.trackOffset - 15, this.trackY + 12, 8 | 0x20);
                graphics.drawImage(this.wallMirrorImage, this.centerX - this.trackOffset + 15, this.trackY - 12, 4 | 0x20);
            }
        }
    }

    /**
     * Works out the rider's screen position, adds this frame's drift to playerX and draws by
     * state; jumps and crashes also move their animations on here, and the method ends with the
     * off-course test. With screenHeight 176 and centerY 88, trackY 88 gives playerY 176 - 10 - 22
     * - 0 = 144, and trackY 100 gives 150.
     */
    void drawPlayer(Graphics graphics) {
        this.playerY = this.screenHeight - 10 - (this.screenHeight >> 3) - (centerY - this.trackY >> 1);
        this.playerX += this.steer + this.slopeNext * this.speedTier;
        switch (this.state) {
            case STATE_RIDE: 
            case STATE_LEFT: 
            case STATE_RIGHT: {
                // A stopped rider always shows the upright sprite; while moving, the sprite
                // follows steer.
                if (this.speedTier != 0) {
                    graphics.drawImage(this.playerTurnImages[2 - (this.steer >> 1)], this.centerX + (this.playerX << 1), this.playerY, 1 | 0x20);
                    break;
                }
                graphics.drawImage(this.playerTurnImages[2], this.centerX + (this.playerX << 1), this.playerY, 1 | 0x20);
                break;
            }
            // Each jump frame costs 1 speed. speedTier picks the arc: tier 1 rises to 20 px over 6
            // phases, tier 2 to 40 over 8, and tier 3 or 0 to 65 over 16. trackY rises 1 per
            // rising phase and falls 1 per falling one; if the tier changes mid-jump the phase
            // carries on in the other table, and a phase beyond its end falls to default, which
            // ends the jump.
            case STATE_JUMP: {
                --this.speed;
                switch (this.speedTier) {
                    case 1: {
                        switch (this.jumpPhase) {
                            // The first phase of every arc restarts the trick clip.
                            case 1: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                this.skillSound.stop();
                                if (this.highScores[5] != 0) break;
                                this.skillSound.play(1, 5);
                                break;
                            }
                            case 2: 
                            case 3: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 4: 
                            case 5: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 6: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                                break;
                            }
                            default: {
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (this.jumpPhase) {
                            case 1: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                this.skillSound.stop();
                                if (this.highScores[5] != 0) break;
                                this.skillSound.play(1, 5);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 3: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 30, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 4: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 40, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 5: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 40, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 6: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 30, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 7: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 8: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                                break;
                            }
                            default: {
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (this.jumpPhase) {
                            case 1: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                this.skillSound.stop();
                                if (this.highScores[5] != 0) break;
                                this.skillSound.play(1, 5);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 3: 
                            case 4: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 30, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 5: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 40, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 6: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 50, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 7: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 60, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 8: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 65, 1 | 2);
                                ++this.jumpPhase;
                                ++this.trackY;
                                break;
                            }
                            case 9: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 65, 1 | 2);
                                ++this.jumpPhase;
                                break;
                            }
                            case 10: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 65, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 11: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 60, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 12: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 50, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 13: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 40, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 14: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 30, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 15: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                                ++this.jumpPhase;
                                --this.trackY;
                                break;
                            }
                            case 16: {
                                graphics.drawImage(this.playerJumpImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                                break;
                            }
                            default: {
                                this.jumpPhase = 0;
                                --this.trackY;
                                this.state = STATE_RIDE;
                            }
                        }
                    }
                }
                break;
            }
            // Crash animation: frames 0-4 lift the die sprite up to 60 px and, when playerX is
            // more than 14 right of bumpOffset, drift it 10-50 px to the left; frames 5-7 draw
            // nothing.
            case STATE_CRASH: {
                if (this.playerX > this.bumpOffset + HIT_RANGE) {
                    switch (this.crashFrame) {
                        case 0: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1) - 10, this.playerY - 13, 1 | 2);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1) - 20, this.playerY - 20, 1 | 2);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1) - 30, this.playerY - 30, 1 | 2);
                            break;
                        }
                        case 3: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1) - 40, this.playerY - 45, 1 | 2);
                            break;
                        }
                        case 4: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1) - 50, this.playerY - 60, 1 | 2);
                            break;
                        }
                        // Frame 8 clears the lateral offsets and the ball and returns to riding
                        // with trackIndex, time and course kept; crash already cleared the
                        // snowman.
                        case 8: {
                            if (this.crashFrame <= 7) break;
                            this.trackOffset = 0;
                            this.steer = 0;
                            this.playerX = 0;
                            this.bumpOffset = 0;
                            this.ballPhase = 0;
                            this.playerX = 0;
                            this.ballOffset = 0;
                            this.screen = SCREEN_GAME;
                            this.state = STATE_RIDE;
                        }
                    }
                } else {
                    switch (this.crashFrame) {
                        case 0: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1), this.playerY, 1 | 2);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1), this.playerY - 10, 1 | 2);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1), this.playerY - 20, 1 | 2);
                            break;
                        }
                        case 3: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1), this.playerY - 30, 1 | 2);
                            break;
                        }
                        case 4: {
                            graphics.drawImage(this.playerDieImage, this.centerX + (this.playerX << 1), this.playerY - 40, 1 | 2);
                            break;
                        }
                        case 8: {
                            if (this.crashFrame <= 7) break;
                            this.trackOffset = 0;
                            this.steer = 0;
                            this.playerX = 0;
                            this.bumpOffset = 0;
                            this.ballPhase = 0;
                            this.playerX = 0;
                            this.ballOffset = 0;
                            this.screen = SCREEN_GAME;
                            this.state = STATE_RIDE;
                        }
                    }
                }
                // crashFrame stops at 8, and the next crash restarts it at 0.
                ++this.crashFrame;
                if (this.crashFrame > 8) {
                    this.crashFrame = 8;
                }
                // speedTier stays at the 0 that crash set, because advanceTrack skips
                // SCREEN_CRASHED, so nothing scrolls during the animation.
                this.speed -= 6;
                if (this.speed >= 0) break;
                this.speed = 0;
            }
        }
        // Off-course: once playerX is more than 54 either side of bumpOffset the rider crashes;
        // with bumpOffset 0, playerX 55 crashes and 54 does not. The SCREEN_CRASHED test keeps a
        // running crash from starting itself over.
        if ((this.playerX > this.bumpOffset + HIT_RANGE + 40 || this.playerX < this.bumpOffset - HIT_RANGE - 40) && this.screen != SCREEN_CRASHED) {
            this.crash();
        }
    }

    /**
     * Moves the snowman with the scene, draws it for its phase and tests it against the rider. The
     * drift is (steer + slopeNext*speedTier)>>1, half the rider's. Its lateral distance, offset -
     * 8, is scaled 1x to 8x with the phase while y grows from trackY to trackY + 49; offset 12 at
     * phase 13 is drawn at centerX + 20.
     */
    void drawSnowman(Graphics graphics) {
        this.snowmanOffset -= this.steer + this.slopeNext * this.speedTier >> 1;
        // A result of 0 becomes 1 so the snowman is not taken for absent by paint and
        // advanceTrack.
        if (this.snowmanOffset == 0) {
            this.snowmanOffset = 1;
        }
        switch (this.snowmanPhase) {
            case 0: 
            case 1: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8), this.trackY, 1 | 0x20);
                break;
            }
            case 2: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8 + (this.snowmanOffset - 8 >> 1)), this.trackY + 1, 1 | 0x20);
                break;
            }
            case 3: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8 << 1), this.trackY + 1, 1 | 0x20);
                break;
            }
            case 4: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8 << 1), this.trackY + 2, 1 | 0x20);
                break;
            }
            case 5: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8 << 1), this.trackY + 2, 1 | 0x20);
                break;
            }
            case 6: {
                graphics.drawImage(this.snowmanImages[0], this.centerX + (this.snowmanOffset - 8 << 1), this.trackY + 3, 1 | 0x20);
                break;
            }
            case 7: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + ((this.snowmanOffset - 8 << 1) + (this.snowmanOffset - 8 >> 1)), this.trackY + 4, 1 | 0x20);
                break;
            }
            case 8: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + ((this.snowmanOffset - 8 << 1) + (this.snowmanOffset - 8 >> 1)), this.trackY + 6, 1 | 0x20);
                break;
            }
            case 9: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + (this.snowmanOffset - 8) * 3, this.trackY + 7, 1 | 0x20);
                break;
            }
            case 10: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + (this.snowmanOffset - 8) * 3, this.trackY + 10, 1 | 0x20);
                break;
            }
            case 11: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + (this.snowmanOffset - 8 << 2), this.trackY + 14, 1 | 0x20);
                break;
            }
            case 12: {
                graphics.drawImage(this.snowmanImages[1], this.centerX + (this.snowmanOffset - 8 << 2), this.trackY + 19, 1 | 0x20);
                break;
            }
            case 13: {
                graphics.drawImage(this.snowmanImages[2], this.centerX + (this.snowmanOffset - 8) * 5, this.trackY + 25, 1 | 0x20);
                break;
            }
            case 14: {
                graphics.drawImage(this.snowmanImages[2], this.centerX + (this.snowmanOffset - 8) * 5, this.trackY + 31, 1 | 0x20);
                break;
            }
            case 15: {
                graphics.drawImage(this.snowmanImages[2], this.centerX + (this.snowmanOffset - 8) * 6, this.trackY + 36, 1 | 0x20);
                break;
            }
            case 16: {
                graphics.drawImage(this.snowmanImages[2], this.centerX + (this.snowmanOffset - 8) * 7, this.trackY + 42, 1 | 0x20);
                break;
            }
            case 17: {
                graphics.drawImage(this.snowmanImages[2], this.centerX + (this.snowmanOffset - 8 << 3), this.trackY + 49, 1 | 0x20);
            }
        }
        // Testing starts from phase 11 when the rider is within 27 px below the horizon, and
        // otherwise from phase 13.
        if (this.playerY - this.trackY < 27 && this.snowmanPhase > 10) {
            this.checkSnowmanCollision();
        } else if (this.snowmanPhase > 12) {
            this.checkSnowmanCollision();
        }
        // At tier 0 the phase stays put; past 17 the snowman is gone and its slot is free for the
        // next entry.
        this.snowmanPhase += this.speedTier;
        if (this.snowmanPhase > 17) {
            this.snowmanPhase = 0;
            this.snowmanOffset = 0;
        }
    }

    /**
     * True when value lies strictly inside (center - range, center + range). inRange(24, 30, 16)
     * is true (8 < 30 < 40), and inRange(24, 40, 16) is false.
     */
    boolean inRange(int center, int value, int range) {
        if (center - range < value && value < center + range) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same scale per phase as the drawing and compares it with playerX*2, the rider's
     * drawn offset, within 16 px; a hit while jumpPhase is 0 crashes. Offset 10 at phase 13
     * centres on 10: playerX 5 (10) crashes, while playerX 14 (28) does not, since 28 is not below
     * 26.
     */
    void checkSnowmanCollision() {
        switch (this.snowmanPhase) {
            case 10: {
                if (!this.inRange((this.snowmanOffset - 8) * 3, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 11: {
                if (!this.inRange(this.snowmanOffset - 8 << 2, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 12: {
                if (!this.inRange(this.snowmanOffset - 8 << 2, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 13: {
                if (!this.inRange((this.snowmanOffset - 8) * 5, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 14: {
                if (!this.inRange((this.snowmanOffset - 8) * 5, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 15: {
                if (!this.inRange((this.snowmanOffset - 8) * 6, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 16: {
                if (!this.inRange((this.snowmanOffset - 8) * 7, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
                break;
            }
            case 17: {
                if (!this.inRange(this.snowmanOffset - 8 << 3, this.playerX << 1, 16) || this.jumpPhase != 0) break;
                this.crash();
            }
        }
    }

    /**
     * A ball launches a jump and adds speedTier*8 to timeLeft, which is two shown seconds per
     * tier: at tier 3 that is +24 quarters, 6 seconds.
     */
    void onBallHit() {
        this.jumpPhase = 1;
        this.state = STATE_JUMP;
        // The bonus uses the tier at the moment of the hit; onBallHit does not change speed
        // itself, but each jump frame then takes 1 off it.
        this.timeLeft += this.speedTier << 2 << 1;
    }

    /**
     * Same motion and phase scaling as drawSnowman, with slightly different y steps in the early
     * phases and the sprite size changing at phases 9 and 15; a hit starts a jump instead of a
     * crash.
     */
    void drawBall(Graphics graphics) {
        this.ballOffset -= this.steer + this.slopeNext * this.speedTier >> 1;
        // As with the snowman, a computed 0 becomes 1 so the ball still counts as present.
        if (this.ballOffset == 0) {
            this.ballOffset = 1;
        }
        switch (this.ballPhase) {
            case 0: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8), this.trackY, 1 | 0x20);
                break;
            }
            case 1: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8 + (this.ballOffset - 8 >> 1)), this.trackY, 1 | 0x20);
                break;
            }
            case 2: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8 + (this.ballOffset - 8 >> 1)), this.trackY + 1, 1 | 0x20);
                break;
            }
            case 3: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8 << 1), this.trackY + 1, 1 | 0x20);
                break;
            }
            case 4: 
            case 5: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8 << 1), this.trackY + 2, 1 | 0x20);
                break;
            }
            case 6: {
                graphics.drawImage(this.ballImages[0], this.centerX + (this.ballOffset - 8 << 1), this.trackY + 3, 1 | 0x20);
                break;
            }
            case 7: {
                graphics.drawImage(this.ballImages[0], this.centerX + ((this.ballOffset - 8 << 1) + (this.ballOffset - 8 >> 1)), this.trackY + 4, 1 | 0x20);
                break;
            }
            case 8: {
                graphics.drawImage(this.ballImages[0], this.centerX + ((this.ballOffset - 8 << 1) + (this.ballOffset - 8 >> 1)), this.trackY + 6, 1 | 0x20);
                break;
            }
            case 9: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8) * 3, this.trackY + 7, 1 | 0x20);
                break;
            }
            case 10: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8) * 3, this.trackY + 10, 1 | 0x20);
                break;
            }
            case 11: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8 << 2), this.trackY + 14, 1 | 0x20);
                break;
            }
            case 12: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8 << 2), this.trackY + 19, 1 | 0x20);
                break;
            }
            case 13: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8) * 5, this.trackY + 25, 1 | 0x20);
                break;
            }
            case 14: {
                graphics.drawImage(this.ballImages[1], this.centerX + (this.ballOffset - 8) * 5, this.trackY + 31, 1 | 0x20);
                break;
            }
            case 15: {
                graphics.drawImage(this.ballImages[2], this.centerX + (this.ballOffset - 8) * 6, this.trackY + 36, 1 | 0x20);
                break;
            }
            case 16: {
                graphics.drawImage(this.ballImages[2], this.centerX + (this.ballOffset - 8) * 7, this.trackY + 42, 1 | 0x20);
                break;
            }
            case 17: {
                graphics.drawImage(this.ballImages[2], this.centerX + (this.ballOffset - 8 << 3), this.trackY + 49, 1 | 0x20);
            }
        }
        // Same test timing as for the snowman: from phase 11 near the horizon, otherwise from 13.
        if (this.playerY - this.trackY < 27 && this.ballPhase > 10) {
            this.checkBallCollision();
        } else if (this.ballPhase > 12) {
            this.checkBallCollision();
        }
        // Past phase 17 the ball slot is freed for the next course entry.
        this.ballPhase += this.speedTier;
        if (this.ballPhase > 17) {
            this.ballPhase = 0;
            this.ballOffset = 0;
        }
    }

    /**
     * Same test as for the snowman but 20 px either side instead of 16; the jumpPhase check stops
     * a jump from starting again in mid-air.
     */
    void checkBallCollision() {
        switch (this.ballPhase) {
            case 10: {
                if (!this.inRange((this.ballOffset - 8) * 3, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 11: {
                if (!this.inRange(this.ballOffset - 8 << 2, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 12: {
                if (!this.inRange(this.ballOffset - 8 << 2, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 13: {
                if (!this.inRange((this.ballOffset - 8) * 5, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 14: {
                if (!this.inRange((this.ballOffset - 8) * 5, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 15: {
                if (!this.inRange((this.ballOffset - 8) * 6, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 16: {
                if (!this.inRange((this.ballOffset - 8) * 7, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
                break;
            }
            case 17: {
                if (!this.inRange(this.ballOffset - 8 << 3, this.playerX << 1, 20) || this.jumpPhase != 0) break;
                this.onBallHit();
            }
        }
    }

    /**
     * Draws the course edges as a left and right pair. The pair spreads outward and downward as
     * edgePhase runs 0-17, switching to the larger sprites at phase 6. shift tilts the pair: for
     * slopeCurrent 2, shift = -12, so the left edge sits 12 px lower and the right 12 px higher.
     */
    void drawEdges(Graphics graphics) {
        int shift = -(6 * this.slopeCurrent);
        // bumpOffset moves against playerX by the same amount each frame, so the course edges
        // scroll the opposite way to the rider's drift.
        this.bumpOffset -= this.steer + this.slopeNext * this.speedTier;
        switch (this.edgePhase) {
            case 0: {
                // LEFT|VCENTER and RIGHT|VCENTER anchors put the left edge's left side and the
                // right edge's right side at the given x, so the outer span of the pair widens
                // from 74 px at phase 0 to 168 px at phase 17.
                graphics.drawImage(this.edgeImages[0], this.centerX - 37 + this.bumpOffset, this.trackY - 4 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 37 + this.bumpOffset, this.trackY - 4 + shift, 8 | 2);
                break;
            }
            case 1: {
                graphics.drawImage(this.edgeImages[0], this.centerX - 39 + this.bumpOffset, this.trackY - 3 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 39 + this.bumpOffset, this.trackY - 3 + shift, 8 | 2);
                break;
            }
            case 2: {
                graphics.drawImage(this.edgeImages[0], this.centerX - 41 + this.bumpOffset, this.trackY - 2 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 41 + this.bumpOffset, this.trackY - 2 + shift, 8 | 2);
                break;
            }
            case 3: {
                graphics.drawImage(this.edgeImages[0], this.centerX - 43 + this.bumpOffset, this.trackY - 1 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 43 + this.bumpOffset, this.trackY - 1 + shift, 8 | 2);
                break;
            }
            case 4: {
                graphics.drawImage(this.edgeImages[0], this.centerX - 45 + this.bumpOffset, this.trackY - 0 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 45 + this.bumpOffset, this.trackY - 0 + shift, 8 | 2);
                break;
            }
            case 5: {
                graphics.drawImage(this.edgeImages[0], this.centerX - 47 + this.bumpOffset, this.trackY + 1 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[2], this.centerX + 47 + this.bumpOffset, this.trackY + 1 + shift, 8 | 2);
                break;
            }
            case 6: {
                // At phase 6 the larger sprites take over, and the spread jumps from 47 to 54 on
                // each side.
                graphics.drawImage(this.edgeImages[1], this.centerX - 54 + this.bumpOffset, this.trackY - 0 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 54 + this.bumpOffset, this.trackY + 0 + shift, 8 | 2);
                break;
            }
            case 7: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 56 + this.bumpOffset, this.trackY + 1 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 56 + this.bumpOffset, this.trackY + 1 + shift, 8 | 2);
                break;
            }
            case 8: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 58 + this.bumpOffset, this.trackY + 2 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 58 + this.bumpOffset, this.trackY + 2 + shift, 8 | 2);
                break;
            }
            case 9: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 60 + this.bumpOffset, this.trackY + 3 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 60 + this.bumpOffset, this.trackY + 3 + shift, 8 | 2);
                break;
            }
            case 10: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 63 + this.bumpOffset, this.trackY + 5 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 63 + this.bumpOffset, this.trackY + 5 + shift, 8 | 2);
                break;
            }
            case 11: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 66 + this.bumpOffset, this.trackY + 7 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 66 + this.bumpOffset, this.trackY + 7 + shift, 8 | 2);
                break;
            }
            case 12: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 69 + this.bumpOffset, this.trackY + 9 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 69 + this.bumpOffset, this.trackY + 9 + shift, 8 | 2);
                break;
            }
            case 13: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 71 + this.bumpOffset, this.trackY + 12 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 71 + this.bumpOffset, this.trackY + 12 + shift, 8 | 2);
                break;
            }
            case 14: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 74 + this.bumpOffset, this.trackY + 13 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 74 + this.bumpOffset, this.trackY + 13 + shift, 8 | 2);
                break;
            }
            case 15: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 78 + this.bumpOffset, this.trackY + 15 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 78 + this.bumpOffset, this.trackY + 15 + shift, 8 | 2);
                break;
            }
            case 16: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 81 + this.bumpOffset, this.trackY + 17 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 81 + this.bumpOffset, this.trackY + 17 + shift, 8 | 2);
                break;
            }
            case 17: {
                graphics.drawImage(this.edgeImages[1], this.centerX - 84 + this.bumpOffset, this.trackY + 19 - shift, 4 | 2);
                graphics.drawImage(this.edgeImages[3], this.centerX + 84 + this.bumpOffset, this.trackY + 19 + shift, 8 | 2);
                break;
            }
            // A phase outside 0-17 draws nothing and becomes -1, so tier 1 brings it to 0 next
            // frame; at tier 0 it stays -1 and draws nothing until the board moves.
            default: {
                this.edgePhase = -1;
            }
        }
        // Phase 16 plus tier 3 gives 19, which wraps to 0.
        this.edgePhase += this.speedTier;
        if (this.edgePhase > 17) {
            this.edgePhase = 0;
        }
    }

    /**
     * Puts the rider into the crash animation: state and screen change together, the crash clip
     * restarts, speed, tier and steer drop to 0, and the snowman is cleared so it cannot hit
     * again. The ball is cleared only when the animation ends.
     */
    void crash() {
        this.state = STATE_CRASH;
        this.screen = SCREEN_CRASHED;
        this.crashSound.stop();
        if (this.highScores[5] == 0) {
            this.crashSound.play(1, 5);
        }
        this.crashFrame = 0;
        this.speed = 0;
        this.speedTier = 0;
        this.snowmanOffset = 0;
        this.steer = 0;
    }

    /**
     * At trackIndex 0 the start flag slides down with tickCounter (0-9 px); at the finish it is
     * drawn 33 px below centerY plus finishOffset, which this call doubles.
     */
    void drawStartFlag(Graphics graphics) {
        if (this.trackIndex == 0) {
            graphics.drawImage(this.startFlagImage, this.centerX, centerY + this.tickCounter, 1 | 0x20);
        } else if (this.trackIndex >= this.stageLengths[this.stageIndex]) {
            graphics.drawImage(this.startFlagImage, this.centerX, centerY + 33 + this.finishOffset, 1 | 0x20);
            this.finishOffset *= 2;
        }
    }

    /**
     * Ticks the clock as a side effect, one quarter per call, so screens that should hold the
     * clock add 1 before calling it. Each string is drawn first in black and then in yellow 1 px
     * up and left, which gives a shadow.
     */
    void drawHud(Graphics graphics) {
        --this.timeLeft;
        graphics.setColor(0);
        graphics.drawString("Time : " + (this.timeLeft >> 2), this.centerX, 12, 1 | 0x10);
        // Speed is shown doubled as km/h, so speed 20 reads "40Km/h".
        graphics.drawString("" + (this.speed << 1) + "Km/h", 2, 1, 4 | 0x10);
        graphics.setColor(0xFFFF00);
        graphics.drawString("Time : " + (this.timeLeft >> 2), this.centerX - 1, 11, 1 | 0x10);
        graphics.drawString("" + (this.speed << 1) + "Km/h", 1, 0, 4 | 0x10);
    }

    /**
     * The pointer moves from x 60 to 120 over the stage: 60 + 60*trackIndex/length, with the
     * product taken before the integer division, so entry 36 of 72 gives 90.
     */
    void drawProgressBar(Graphics graphics) {
        graphics.setColor(0xFFE000);
        graphics.fillRect(60, 2, 120, 5);
        graphics.drawImage(this.pointerImage, 60 + 60 * this.trackIndex / this.stageLengths[this.stageIndex], 1, 4 | 0x10);
    }

    /**
     * Resets the rider, scroll, clock and course position for stageIndex. drawBoard runs once
     * before trackY, boardY and the offsets are reset, so it draws with the previous values. Time
     * becomes stageTimes*4: a limit of 100 becomes 400 quarters.
     */
    void startStage(Graphics graphics) {
        this.state = STATE_RIDE;
        this.speed = 0;
        this.frameCounter = 0;
        this.speedTier = 0;
        this.tickCounter = 0;
        this.steer = 0;
        this.edgePhase = 0;
        this.drawBoard(graphics);
        this.trackY = centerY;
        this.playerX = 0;
        this.trackOffset = 0;
        this.bumpOffset = 0;
        this.trackIndex = 0;
        this.finishOffset = 1;
        this.backgroundOffset = 0;
        this.boardY = centerY - 8;
        this.ballOffset = 0;
        this.snowmanOffset = 0;
        this.timeLeft = this.stageTimes[this.stageIndex] << 2;
        this.finishSoundPlayed = 0;
        this.slopeNext = 2 - (this.courseDataA[this.trackIndex] >> 12);
        this.slopeCurrent = 2 - (this.courseDataA[this.trackIndex + 1] >> 12);
        this.tilt = this.courseDataA[this.trackIndex] >> 8 & 0xF;
    }

    /**
     * Title art anchored to the bottom: slot 0 centred, slot 1 at the right edge 16 px higher.
     */
    void drawSplash(Graphics graphics) {
        graphics.drawImage(this.titleImages[0], this.centerX, this.screenHeight, 1 | 0x20);
        graphics.drawImage(this.titleImages[1], this.screenWidth, this.screenHeight - 16, 8 | 0x20);
    }

    /**
     * Logo drawn from the top-right corner.
     */
    void drawLogo(Graphics graphics) {
        graphics.drawImage(this.titleImages[2], this.screenWidth, 0, 8 | 0x10);
    }

    /**
     * Rows sit 12 px apart starting at centerY - 30 (centres of Play, Instructions, Quit, High
     * score, Sound), and the pointer uses the same spacing from menuIndex, moved 0 or 2 px by
     * blinkPhase.
     */
    void drawMenu(Graphics graphics) {
        this.blinkPhase = 2 - this.blinkPhase;
        graphics.drawImage(this.menuBackground, this.centerX, this.screenHeight - 16, 1 | 0x20);
        graphics.drawImage(this.pointerImage, 7 + this.blinkPhase, centerY - 30 + this.menuIndex * 12, 4 | 2);
        graphics.drawImage(this.optionsImage, this.centerX, 5, 1 | 0x10);
        graphics.drawImage(this.playImage, 14, centerY - 6 - 12 - 12, 4 | 2);
        graphics.drawImage(this.instructionsImage, 14, centerY - 6 - 12, 4 | 2);
        graphics.drawImage(this.quitImage, 14, centerY - 6, 4 | 2);
        graphics.drawImage(this.highscoreImage, 14, centerY + 6, 4 | 2);
        // The sound row shows the on or off image from highScores[5], so it changes as soon as row
        // 4 flips the setting.
        if (this.highScores[5] == 0) {
            graphics.drawImage(this.soundOnImage, 14, centerY + 6 + 12, 4 | 2);
        } else {
            graphics.drawImage(this.soundOffImage, 14, centerY + 6 + 12, 4 | 2);
        }
    }

    /**
     * Menu background with the instructions image bottom-centred 20 px above screenHeight.
     */
    void drawInstructions(Graphics graphics) {
        graphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
        graphics.drawImage(this.instructionsAllImage, this.centerX, this.screenHeight - 20, 1 | 0x20);
    }

    /**
     * Lists the five stage bests in seconds, right-aligned at x 103, about 15 px apart from y 23.
     */
    void drawHighScores(Graphics graphics) {
        graphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
        graphics.drawImage(this.highscoreTextImage, 10, 20, 4 | 0x10);
        graphics.drawImage(this.highscoreImage, this.screenWidth >> 1, 8, 1 | 2);
        graphics.drawImage(this.playerJumpImage, this.screenWidth - 3, this.screenHeight - 20, 8 | 0x20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("" + this.highScores[0] + "s", 103, 23, 8 | 0x10);
        graphics.drawString("" + this.highScores[1] + "s", 103, 39, 8 | 0x10);
        graphics.drawString("" + this.highScores[2] + "s", 103, 54, 8 | 0x10);
        graphics.drawString("" + this.highScores[3] + "s", 103, 69, 8 | 0x10);
        graphics.drawString("" + this.highScores[4] + "s", 103, 84, 8 | 0x10);
    }

    /**
     * Stage labels are bottom-aligned 15 px apart from centerY - 42. The chosen label is hidden
     * while blinkPhase is 0, so it blinks; blinkPhase flips between the labels and the pointer, so
     * the pointer moves in step with the blink.
     */
    void drawStageSelect(Graphics graphics) {
        graphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
        graphics.drawImage(this.playerJumpImage, this.screenWidth - 3, this.screenHeight - 20, 8 | 0x20);
        graphics.setColor(0xFFFF00);
        if (this.blinkPhase != 0 || this.menuIndex != 0) {
            graphics.drawString("1.GREEN", 20, centerY - 42, 4 | 0x20);
        }
        if (this.blinkPhase != 0 || this.menuIndex != 1) {
            graphics.drawString("2.BLUE", 20, centerY - 27, 4 | 0x20);
        }
        if (this.blinkPhase != 0 || this.menuIndex != 2) {
            graphics.drawString("3.ORANGE", 20, centerY - 12, 4 | 0x20);
        }
        if (this.blinkPhase != 0 || this.menuIndex != 3) {
            graphics.drawString("4.RED", 20, centerY + 3, 4 | 0x20);
        }
        if (this.blinkPhase != 0 || this.menuIndex != 4) {
            graphics.drawString("5.BLACK", 20, centerY + 18, 4 | 0x20);
        }
        this.blinkPhase = 2 - this.blinkPhase;
        graphics.drawImage(this.pointerImage, 14 + this.blinkPhase, centerY - 52 + this.menuIndex * 15, 1 | 2);
    }

    /**
     * Shows the chosen stage's name, its length in entries, its difficulty and its time limit
     * beside the explanation image.
     */
    void drawStageInfo(Graphics graphics) {
        this.blinkPhase = 2 - this.blinkPhase;
        graphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
        graphics.drawImage(this.playerJumpImage, this.screenWidth - 3, this.screenHeight - 20, 8 | 0x20);
        graphics.drawImage(this.stageExplainImage, this.centerX - 30, 29, 1 | 0x10);
        graphics.setColor(0xFFFF00);
        graphics.drawString(this.stageNames[this.stageIndex] + " STAGE", this.centerX, 8, 1 | 0x10);
        graphics.drawString("" + this.stageLengths[this.stageIndex], this.centerX - 2, 29, 4 | 0x10);
        graphics.drawString(this.stageDifficulties[this.stageIndex], this.centerX - 2, 43, 4 | 0x10);
        graphics.drawString("" + this.stageTimes[this.stageIndex], this.centerX - 2, 58, 4 | 0x10);
    }

    /**
     * Plays the fail clip when sound is on, then draws the game-over image over the menu
     * background.
     */
    void drawGameOver(Graphics graphics) {
        if (this.highScores[5] == 0) {
            this.failSound.play(1, 5);
        }
        this.blinkPhase = 2 - this.blinkPhase;
        graphics.drawImage(this.menuBackground, 0, 0, 4 | 0x10);
        graphics.drawImage(this.playerJumpImage, this.screenWidth - 3, this.screenHeight - 20, 8 | 0x20);
        graphics.drawImage(this.gameOverImage, this.screenWidth >> 1, (this.screenHeight >> 1) - 20, 1 | 2);
    }

    /**
     * Held keys repeat as presses only where the device reports repeat events; holding Left then
     * steers in steps of 2 down to -4.
     */
    protected void keyRepeated(int keyCode) {
        if (this.hasRepeatEvents()) {
            this.keyPressed(keyCode);
        }
    }

    /**
     * action is the game action of keyCode. On the ride, keys 2, 4 and 6 work as Up, Left and
     * Right, and on stage select keys 1-5 pick stages 1-5.
     */
    protected void keyPressed(int keyCode) {
        // getGameAction maps keys such as the joystick to UP, DOWN, LEFT, RIGHT and FIRE; the
        // number keys are checked through keyCode as well.
        int action = this.getGameAction(keyCode);
        switch (this.screen) {
            // Any key on the logo opens the main menu and adds Select and Play.
            case SCREEN_INTRO: {
                this.blinkPhase = 0;
                this.loadScreenAssets(SCREEN_MENU);
                this.addCommand(this.selectCommand);
                this.addCommand(this.playCommand);
                this.screen = SCREEN_MENU;
                break;
            }
            // Any key leaves the splash for the logo and stops the title clip when sound is on.
            case SCREEN_SPLASH: {
                this.screen = SCREEN_INTRO;
                if (this.highScores[5] != 0) break;
                this.titleSound.stop();
                break;
            }
            case SCREEN_GAME: {
                switch (this.state) {
                    case STATE_RIDE: 
                    case STATE_LEFT: 
                    case STATE_RIGHT: {
                        // Up starts a stopped board at speed 1; from there advanceTrack raises it
                        // each frame.
                        if (action == UP || keyCode == KEY_NUM2 || action == KEY_NUM2) {
                            if (this.speed == 0) {
                                this.speed = 1;
                                this.brakeSound.stop();
                                if (this.highScores[5] == 0) {
                                    this.brakeSound.play(1, 5);
                                }
                            }
                            this.jumpPhase = 0;
                            break;
                        }
                        // Steering works only while moving and stays within -4..4: at -4 another
                        // Left still sets STATE_LEFT but leaves steer as it is.
                        if (action == LEFT || keyCode == KEY_NUM4 || action == KEY_NUM4) {
                            this.state = STATE_LEFT;
                            if (this.steer > -4 && this.speedTier != 0) {
                                this.steer -= 2;
                                this.brakeSound.stop();
                                if (this.highScores[5] == 0) {
                                    this.brakeSound.play(1, 5);
                                }
                            }
                            break;
                        }
                        if (action == RIGHT || keyCode == KEY_NUM6 || action == KEY_NUM6) {
                            this.state = STATE_RIGHT;
                            if (this.steer < 4 && this.speedTier != 0) {
                                this.steer += 2;
                                this.brakeSound.stop();
                                if (this.highScores[5] == 0) {
                                    this.brakeSound.play(1, 5);
                                }
                            }
                            break;
                        }
                        // FIRE straightens the board by zeroing steer. During a jump no key is
                        // handled here, because only the three riding states are listed.
                        if (action != FIRE) break;
                        this.state = STATE_RIDE;
                        this.steer = 0;
                    }
                }
                break;
            }
            // Once the animation reaches frame 8, any key resumes riding with the same reset
            // drawPlayer does at that frame.
            case SCREEN_CRASHED: {
                if (this.crashFrame <= 7) break;
                this.ballOffset = 0;
                this.playerX = 0;
                this.screen = SCREEN_GAME;
                this.state = STATE_RIDE;
                this.ballPhase = 0;
                this.bumpOffset = 0;
                this.playerX = 0;
                this.steer = 0;
                this.trackOffset = 0;
                this.bumpOffset = 0;
                break;
            }
            // Any key leaves the high scores and reloads the menu set.
            case SCREEN_HIGHSCORE: {
                this.loadScreenAssets(SCREEN_MENU);
                // returnScreen is 0 unless the high scores were opened from the pause menu.
                this.screen = this.returnScreen == 0 ? SCREEN_MENU : this.returnScreen;
                break;
            }
            case SCREEN_MENU: {
                // Up from row 0 wraps to row 4, and Down from row 4 to row 0.
                if (action == UP) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                } else if (action == DOWN) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    ++this.menuIndex;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                }
                break;
            }
            case SCREEN_PAUSE_MENU: {
                // Same wrap as the main menu; here the select clip plays without being stopped
                // first.
                if (action == UP) {
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                } else if (action == DOWN) {
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    ++this.menuIndex;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                }
                break;
            }
            // Any key after a clear moves stageIndex to the next stage, wrapping from 4 back to 0,
            // points menuIndex at it and opens stage select.
            case SCREEN_CLEAR: {
                this.loadScreenAssets(SCREEN_STAGE_SELECT);
                this.playerX = 0;
                ++this.stageIndex;
                this.frameCounter = 0;
                if (this.stageIndex >= 5) {
                    this.stageIndex = 0;
                }
                this.menuIndex = this.stageIndex;
                this.screen = SCREEN_STAGE_SELECT;
                break;
            }
            // Any key after game-over only resets position and points menuIndex at the current
            // stage; the screen itself changes through the soft commands.
            case SCREEN_GAMEOVER: {
                this.playerX = 0;
                this.frameCounter = 0;
                this.menuIndex = this.stageIndex;
                break;
            }
            // Up and Down move the highlight and make it the stage straight away; keys 1-5 open
            // stage info for their stage directly, without touching menuIndex.
            case SCREEN_STAGE_SELECT: {
                if (action == UP) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                    this.stageIndex = this.menuIndex;
                } else if (action == DOWN) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    ++this.menuIndex;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                    this.stageIndex = this.menuIndex;
                } else if (keyCode == KEY_NUM1) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    this.stageIndex = 0;
                    this.removeCommand(this.selectCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_INFO);
                    this.screen = SCREEN_STAGE_INFO;
                } else if (keyCode == KEY_NUM2) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    this.stageIndex = 1;
                    this.removeCommand(this.selectCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_INFO);
                    this.screen = SCREEN_STAGE_INFO;
                } else if (keyCode == KEY_NUM3) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    this.stageIndex = 2;
                    this.removeCommand(this.selectCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_INFO);
                    this.screen = SCREEN_STAGE_INFO;
                } else if (keyCode == KEY_NUM4) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    this.stageIndex = 3;
                    this.removeCommand(this.selectCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_INFO);
                    this.screen = SCREEN_STAGE_INFO;
                } else if (keyCode == KEY_NUM5) {
                    this.selectSound.stop();
                    if (this.highScores[5] == 0) {
                        this.selectSound.play(1, 5);
                    }
                    this.stageIndex = 4;
                    this.removeCommand(this.selectCommand);
                    this.removeCommand(this.backCommand);
                    this.addCommand(this.playCommand);
                    this.addCommand(this.backCommand);
                    this.loadScreenAssets(SCREEN_STAGE_INFO);
                    this.screen = SCREEN_STAGE_INFO;
                }
                break;
            }
            // Up or key 2 starts the ride at speed 1 and resets the blink, so the next ready
            // screen opens with the prompt showing.
            case SCREEN_READY: {
                if (action != UP && keyCode != KEY_NUM2) break;
                this.screen = SCREEN_GAME;
                this.blinkCounter = 0;
                this.speed = 1;
                this.jumpPhase = 0;
            }
        }
    }

    /**
     * Releases every image and clip, then loads only the set for screenCode. Each drawing method may
     * therefore use only what its screen's set loads; everything else is null. On an IOException
     * the message is printed and the rest of the set stays null. Loading the stage-setup set does
     * not reset the run; startStage does that, from paint.
     */
    void loadScreenAssets(int screenCode) {
        try {
            // Releasing first means the old and new sets are not held in memory together.
            this.releaseAssets();
            switch (screenCode) {
                // The intro set also serves the splash screen.
                case SCREEN_INTRO: {
                    this.titleSound = new AudioClip(1, "/SND_Title.mmf");
                    this.titleImages[0] = Image.createImage("/Title0.png");
                    this.titleImages[1] = Image.createImage("/Title1.png");
                    this.titleImages[2] = Image.createImage("/logo.png");
                    this.pointerImage = Image.createImage("/StageBar_Point.png");
                    break;
                }
                // The menu set serves both the main menu and the pause menu.
                case SCREEN_MENU: {
                    this.selectSound = new AudioClip(1, "/SND_Select.mmf");
                    this.pointerImage = Image.createImage("/StageBar_Point.png");
                    this.optionsImage = Image.createImage("/mOptions.png");
                    this.playImage = Image.createImage("/mPlay.png");
                    this.instructionsImage = Image.createImage("/mInstructions.png");
                    this.quitImage = Image.createImage("/mQuit.png");
                    this.highscoreImage = Image.createImage("/mHighscore.png");
                    this.soundOnImage = Image.createImage("/mSoundon.png");
                    this.soundOffImage = Image.createImage("/mSoundoff.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    break;
                }
                // Player_Turn1 goes into playerJumpImage here; it is the figure drawn in the
                // corner of the stage list.
                case SCREEN_STAGE_SELECT: {
                    this.selectSound = new AudioClip(1, "/SND_Select.mmf");
                    this.pointerImage = Image.createImage("/StageBar_Point.png");
                    this.playerJumpImage = Image.createImage("/Player_Turn1.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    break;
                }
                // Stage info draws playerJumpImage, menuBackground and stageExplainImage from this
                // set.
                case SCREEN_STAGE_INFO: {
                    this.instructionsAllImage = Image.createImage("/instructionsall.png");
                    this.playerJumpImage = Image.createImage("/Player_Turn4.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    this.stageExplainImage = Image.createImage("/stage-explain.png");
                    break;
                }
                case SCREEN_INSTRUCTIONS: {
                    this.instructionsAllImage = Image.createImage("/instructionsall.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    break;
                }
                case SCREEN_HIGHSCORE: {
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    this.highscoreTextImage = Image.createImage("/highscoretext.png");
                    this.highscoreImage = Image.createImage("/mHighscore.png");
                    this.playerJumpImage = Image.createImage("/Player_Jump.png");
                    break;
                }
                // Here playerJumpImage holds the die sprite, which drawGameOver puts in the
                // corner.
                case SCREEN_GAMEOVER: {
                    this.failSound = new AudioClip(1, "/SND_stagefail.mmf");
                    this.gameOverImage = Image.createImage("/gameover.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    this.playerJumpImage = Image.createImage("/Player_Die.png");
                    break;
                }
                case SCREEN_CLEAR: {
                    this.clearSound = new AudioClip(1, "/SND_StageClear.mmf");
                    this.stageClearImage = Image.createImage("/StageClear.png");
                    this.menuBackground = Image.createImage("/MenuBG.png");
                    this.playerJumpImage = Image.createImage("/Player_Jump.png");
                    break;
                }
                // The ride set holds the images and clips that drawBoard, drawEdges, drawBall,
                // drawSnowman, drawPlayer, drawStartFlag, drawProgressBar and the finish and
                // time-out checks in paint use.
                case SCREEN_STAGE_SETUP: {
                    this.crashSound = new AudioClip(1, "/SND_Arrr.mmf");
                    this.brakeSound = new AudioClip(1, "/SND_Brake.mmf");
                    this.skillSound = new AudioClip(1, "/SND_skillsuccess.mmf");
                    this.gameBackImage = Image.createImage("/GameBack0.png");
                    this.gameBackImages[0] = Image.createImage("/GameBack1.png");
                    this.gameBackImages[1] = Image.createImage("/GameBack3.png");
                    this.gameBackImages[2] = Image.createImage("/GameBack3_Mirror.png");
                    this.wallImage = Image.createImage("/Wall.png");
                    this.wallMirrorImage = Image.createImage("/Wall_Mirror.png");
                    this.edgeImages[0] = Image.createImage("/Edge0.png");
                    this.edgeImages[1] = Image.createImage("/Edge1.png");
                    this.edgeImages[2] = Image.createImage("/Edge0_Mirror.png");
                    this.edgeImages[3] = Image.createImage("/Edge1_Mirror.png");
                    this.startFlagImage = Image.createImage("/Startflag.png");
                    this.snowmanImages[0] = Image.createImage("/Snowman0.png");
                    this.snowmanImages[1] = Image.createImage("/Snowman1.png");
                    this.snowmanImages[2] = Image.createImage("/Snowman2.png");
                    this.ballImages[0] = Image.createImage("/Ball0.png");
                    this.ballImages[1] = Image.createImage("/Ball1.png");
                    this.ballImages[2] = Image.createImage("/Ball2.png");
                    this.playerJumpImage = Image.createImage("/Player_Jump.png");
                    this.playerTurnImages[0] = Image.createImage("/Player_Turn0.png");
                    this.playerTurnImages[1] = Image.createImage("/Player_Turn1.png");
                    this.playerTurnImages[2] = Image.createImage("/Player_Turn2.png");
                    this.playerTurnImages[3] = Image.createImage("/Player_Turn3.png");
                    this.playerTurnImages[4] = Image.createImage("/Player_Turn4.png");
                    this.playerDieImage = Image.createImage("/Player_Die.png");
                    this.pointerImage = Image.createImage("/StageBar_Point.png");
                }
            }
        }
        catch (IOException e) {
            System.out.println("LOAD Error(in allocRES) " + e);
            e.printStackTrace();
        }
    }

    /**
     * Drops references to the loaded images and clips; the arrays themselves are kept and only
     * their slots cleared.
     */
    void releaseAssets() {
        this.clearSound = null;
        this.titleSound = null;
        this.failSound = null;
        this.brakeSound = null;
        this.crashSound = null;
        this.skillSound = null;
        this.selectSound = null;
        this.stageClearImage = null;
        this.instructionsAllImage = null;
        this.gameOverImage = null;
        this.playerDieImage = null;
        this.playerTurnImages[4] = null;
        this.playerTurnImages[3] = null;
        this.playerTurnImages[2] = null;
        this.playerTurnImages[1] = null;
        this.playerTurnImages[0] = null;
        this.playerJumpImage = null;
        this.ballImages[2] = null;
        this.ballImages[1] = null;
        this.ballImages[0] = null;
        this.snowmanImages[2] = null;
        this.snowmanImages[1] = null;
        this.snowmanImages[0] = null;
        this.pointerImage = null;
        this.startFlagImage = null;
        this.edgeImages[3] = null;
        this.edgeImages[2] = null;
        this.edgeImages[1] = null;
        this.edgeImages[0] = null;
        this.wallMirrorImage = null;
        this.wallImage = null;
        this.gameBackImage = null;
        this.soundOnImage = null;
        this.highscoreImage = null;
        this.quitImage = null;
        this.instructionsImage = null;
        this.stageExplainImage = null;
        this.highscoreTextImage = null;
        this.playImage = null;
        this.unusedImageA = null;
        this.menuBackground = null;
        this.optionsImage = null;
        this.emptyImage = null;
        this.pointerImage = null;
        this.titleImages[2] = null;
        this.titleImages[1] = null;
        this.titleImages[0] = null;
        this.gameBackImages[2] = null;
        this.gameBackImages[1] = null;
        this.gameBackImages[0] = null;
        // Asks the VM to run the garbage collector so the released images can be reclaimed before
        // the next set is created.
        System.gc();
    }

    /**
     * Writes all six highScores entries as decimal text, one record each. On a new store it
     * appends them with addRecord, which gives ids 1-6 in order; otherwise it overwrites ids 1-6
     * with setRecord. A store error is printed and the values in memory stay as they are.
     */
    void saveHighScores() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("scoredb", true);
            // Counted once before the loop, so all six entries are either added or overwritten,
            // never a mix.
            int records = recordStore.getNumRecords();
            for (int i = 0; i < this.highScores.length; ++i) {
                this.scoreTexts[i] = Integer.toString(this.highScores[i]);
                byte[] data = this.scoreTexts[i].getBytes();
                if (records <= 0) {
                    recordStore.addRecord(data, 0, data.length);
                    continue;
                }
                recordStore.setRecord(i + 1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads records 1 to getNumRecords into highScores in order, parsing each as decimal text.
     * With no records, as on a first run, every entry stays 0, which also means sound on.
     */
    void loadHighScores() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("scoredb", true);
            for (int i = 0; i < recordStore.getNumRecords(); ++i) {
                byte[] data = recordStore.getRecord(i + 1);
                this.recordText = new String(data);
                this.highScores[i] = Integer.parseInt(this.recordText);
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
