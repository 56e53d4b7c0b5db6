/*
 * Plays the ride with the game thread held before any key, so only the tests' own tick and frame
 * calls move the course. The helpers build on each other: stageInfo reaches a stage's info screen,
 * ready shows the stage, riding sets off on GREEN, and cleared and lost push the ride to its two
 * end screens. Tests then write private fields such as ballOffset, snowmanOffset, playerX, speed
 * or timeLeft to place the rider, and check screen, state, the clock and what each frame draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The ride. The game thread is held asleep, so each test steps the course and paints the frames
 * itself, through the canvas's own advanceTrack and paint.
 */
public class RideTest {

    /**
     * Values the game leaves in its screen and state fields, as the asserts below show; GAME and
     * CRASHED are compared with screen, RIDE and JUMP with state.
     */
    private static final int GAME = 8453;
    private static final int CRASHED = 8455;
    private static final int RIDE = 16384;
    private static final int JUMP = 16387;

    /**
     * The thread is held before any key is pressed, so the course cannot step between the presses
     * that follow: 5 twice to the main menu, Play to stage select, then the stage key.
     */
    private static GameCanvas stageInfo(int stageKey) {
        GameCanvas canvas = Handset.start();
        Handset.holdGameThread(canvas);
        Handset.press(Canvas.KEY_NUM5);
        Handset.press(Canvas.KEY_NUM5);
        Handset.command("Play");
        Handset.press(stageKey);
        return canvas;
    }

    /**
     * The one paint here is the same one after which the first test reads 8738 from screen.
     */
    private static GameCanvas ready(int stageKey) {
        GameCanvas canvas = stageInfo(stageKey);
        Handset.command("Play");
        Handset.frame(canvas);
        return canvas;
    }

    /** On GREEN, set off and one step down the course. */
    private static GameCanvas riding() {
        GameCanvas canvas = ready(Canvas.KEY_NUM1);
        press(canvas, Canvas.UP);
        Handset.tick(canvas);
        return canvas;
    }

    /** Rides GREEN past its last entry, until the stage-clear screen shows. */
    private static GameCanvas cleared() {
        GameCanvas canvas = riding();
        finish(canvas);
        return canvas;
    }

    /**
     * Writing trackIndex and tickCounter moves the rider close to the course's end; the loop ticks
     * until 8467 shows, at most ten times, and the assert fails if it never does.
     */
    private static void finish(GameCanvas canvas) {
        Handset.set(canvas, "trackIndex", 71);
        Handset.set(canvas, "tickCounter", 9);
        for (int i = 0; i < 10 && screen(canvas) != 8467; i++) {
            Handset.tick(canvas);
        }
        assertEquals(8467, screen(canvas));
    }

    /**
     * With one unit left, the frame each tick paints runs the clock out; up to ten ticks are
     * allowed before 8466 must show.
     */
    private static GameCanvas lost() {
        GameCanvas canvas = riding();
        Handset.set(canvas, "timeLeft", 1);
        for (int i = 0; i < 10 && screen(canvas) != 8466; i++) {
            Handset.tick(canvas);
        }
        assertEquals(8466, screen(canvas));
        return canvas;
    }

    /**
     * Goes through getKeyCode so the key is the one the device maps to the game action.
     */
    private static void press(GameCanvas canvas, int gameAction) {
        Handset.press(canvas.getKeyCode(gameAction));
    }

    private static int screen(GameCanvas canvas) {
        return Handset.get(canvas, "screen");
    }

    /**
     * Paints without advancing the course; the crash sequence moves on per painted frame, so the
     * crash tests count paints.
     */
    private static void crashFrames(GameCanvas canvas, int frames) {
        for (int i = 0; i < frames; i++) {
            Handset.frame(canvas);
        }
    }

    /**
     * Both frames draw "Time : 90", so the clock stands still while waiting, and "Press UP key"
     * shows on one frame but not the other. timeLeft 360 shows as 90, four units to a second, the
     * same factor the clear test undoes with >> 2.
     */
    @Test
    public void playOnStageInfoShowsTheStageReadyWithItsClockStandingStill() {
        GameCanvas canvas = stageInfo(Canvas.KEY_NUM1);
        Handset.command("Play");
        Handset.frame(canvas);
        assertEquals(8738, screen(canvas));
        Handset.Drawing first = Handset.frame(canvas);
        Handset.Drawing second = Handset.frame(canvas);
        assertTrue(first.images.contains(Handset.object(canvas, "gameBackImage")));
        assertTrue(first.images.contains(Handset.object(canvas, "startFlagImage")));
        assertTrue(first.strings.contains("Time : 90"));
        assertTrue(second.strings.contains("Time : 90"));
        assertNotEquals(first.strings.contains("Press UP key"), second.strings.contains("Press UP key"));
        assertEquals(360, Handset.get(canvas, "timeLeft"));
    }

    /**
     * Stage 2 sets off at speed 1 and every tick must raise speed; the loop ends when trackIndex
     * reaches 2, or after 40 ticks. From its starting 400 the clock lost one unit on the frame
     * before the loop and one per tick, giving 400 - 1 - ticks, and the pointer is drawn further
     * across than at the start.
     */
    @Test
    public void upSetsOffAndTheChosenStagesCourseIsReadInTurnAsTheClockRunsDown() {
        GameCanvas canvas = ready(Canvas.KEY_NUM2);
        press(canvas, Canvas.UP);
        assertEquals(GAME, screen(canvas));
        assertEquals(1, Handset.get(canvas, "speed"));

        Object pointer = Handset.object(canvas, "pointerImage");
        int startX = Handset.frame(canvas).x(pointer);
        int ticks = 0;
        int speed = Handset.get(canvas, "speed");
        Handset.Drawing drawing = null;
        while (Handset.get(canvas, "trackIndex") < 2 && ticks < 40) {
            drawing = Handset.tick(canvas);
            ticks++;
            assertTrue(Handset.get(canvas, "speed") > speed);
            speed = Handset.get(canvas, "speed");
        }
        // BLUE's second entry tilts by 3 and its third slopes by 1, where GREEN's are flat.
        assertEquals(2, Handset.get(canvas, "trackIndex"));
        assertEquals(3, Handset.get(canvas, "tilt"));
        assertEquals(1, Handset.get(canvas, "slopeCurrent"));
        assertEquals(400 - 1 - ticks, Handset.get(canvas, "timeLeft"));
        assertTrue(drawing.x(pointer) > startX);
    }

    /**
     * RIGHT before the first tick leaves steer at 0, as the rider is not moving yet. After it,
     * RIGHT and 6 each add 2 up to 4, then 4 and LEFT each take 2 down to -4, with extra presses
     * held at the limit; FIRE sets steer to 0 and leaves the state at RIDE.
     */
    @Test
    public void leftAndRightSteerByTwoWithinFourOnlyWhileMovingAndFireStraightens() {
        GameCanvas canvas = ready(Canvas.KEY_NUM1);
        press(canvas, Canvas.UP);
        press(canvas, Canvas.RIGHT);
        assertEquals(0, Handset.get(canvas, "steer"));

        Handset.tick(canvas);
        int[] rights = {canvas.getKeyCode(Canvas.RIGHT), Canvas.KEY_NUM6, canvas.getKeyCode(Canvas.RIGHT)};
        int[] steerAfterRight = {2, 4, 4};
        for (int i = 0; i < rights.length; i++) {
            Handset.press(rights[i]);
            assertEquals(steerAfterRight[i], Handset.get(canvas, "steer"));
        }
        int[] lefts = {Canvas.KEY_NUM4, canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.LEFT),
                canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.LEFT)};
        int[] steerAfterLeft = {2, 0, -2, -4, -4};
        for (int i = 0; i < lefts.length; i++) {
            Handset.press(lefts[i]);
            assertEquals(steerAfterLeft[i], Handset.get(canvas, "steer"));
        }
        press(canvas, Canvas.FIRE);
        assertEquals(0, Handset.get(canvas, "steer"));
        assertEquals(RIDE, Handset.get(canvas, "state"));
    }

    /**
     * These offset and phase values put a ball on the rider's line for the next frame, which tests
     * for hits while it paints; the state turns to JUMP and the screen stays GAME.
     */
    @Test
    public void aBallOnTheRidersLineStartsAJumpAndAddsTime() {
        GameCanvas canvas = riding();
        int time = Handset.get(canvas, "timeLeft");
        Handset.set(canvas, "ballOffset", 8);
        Handset.set(canvas, "ballPhase", 13);
        Handset.frame(canvas);
        assertEquals(JUMP, Handset.get(canvas, "state"));
        // Tier 1 adds 8 units, two shown seconds; the frame's own step takes one.
        assertEquals(time + 8 - 1, Handset.get(canvas, "timeLeft"));
        assertEquals(GAME, screen(canvas));
    }

    /**
     * The snowman values put one in the rider's path, and the hit frame already draws
     * playerDieImage. After six more frames FIRE is ignored; after the seventh it resumes at the
     * same trackIndex, so a crash does not move the rider back.
     */
    @Test
    public void aSnowmanCrashesTheRiderWhoGoesOnFromTheSamePointOnAKeyAfterFrameSeven() {
        GameCanvas canvas = riding();
        int trackIndex = Handset.get(canvas, "trackIndex");
        Handset.set(canvas, "snowmanOffset", 8);
        Handset.set(canvas, "snowmanPhase", 13);
        Handset.Drawing fall = Handset.frame(canvas);
        assertEquals(CRASHED, screen(canvas));
        assertTrue(fall.images.contains(Handset.object(canvas, "playerDieImage")));

        crashFrames(canvas, 6);
        press(canvas, Canvas.FIRE);
        assertEquals(CRASHED, screen(canvas));
        crashFrames(canvas, 1);
        press(canvas, Canvas.FIRE);
        assertEquals(GAME, screen(canvas));
        assertEquals(RIDE, Handset.get(canvas, "state"));
        assertEquals(trackIndex, Handset.get(canvas, "trackIndex"));
    }

    /**
     * playerX 60 puts the rider off the course. Eight further frames keep the crash and the ninth
     * returns to GAME with no key, with playerX reset to 0 and trackIndex unchanged.
     */
    @Test
    public void steeringOffTheCourseCrashesTheRiderWhoGoesOnByItselfAtFrameEight() {
        GameCanvas canvas = riding();
        int trackIndex = Handset.get(canvas, "trackIndex");
        Handset.set(canvas, "playerX", 60);
        Handset.frame(canvas);
        assertEquals(CRASHED, screen(canvas));

        // The crash comes after the frame's rider is drawn, so its fall starts on the next frame.
        crashFrames(canvas, 8);
        assertEquals(CRASHED, screen(canvas));
        crashFrames(canvas, 1);
        assertEquals(GAME, screen(canvas));
        assertEquals(0, Handset.get(canvas, "playerX"));
        assertEquals(trackIndex, Handset.get(canvas, "trackIndex"));
    }

    /**
     * Twelve ticks move the ride on before Options. Play on the pause screen resumes with the
     * ride's labels, an empty one and Options; the second pause leaves by Select on the first row.
     * An unchanged sum of timeLeft and frameCounter shows no frame of the ride ran while paused,
     * and the last tick checks stepping still works.
     */
    @Test
    public void optionsPausesTheRideAndPlayOrSelectOnTheFirstRowResumesItWhereItWas() {
        GameCanvas canvas = riding();
        for (int i = 0; i < 12; i++) {
            Handset.tick(canvas);
        }
        int trackIndex = Handset.get(canvas, "trackIndex");
        // Each frame of the ride takes one unit off the clock and counts one frame.
        int clockAndFrames = Handset.get(canvas, "timeLeft") + Handset.get(canvas, "frameCounter");

        Handset.command("Options");
        assertEquals(8465, screen(canvas));
        assertEquals(Handset.labels("Select", "Play"), Handset.labels());
        Handset.frame(canvas);
        Handset.command("Play");
        assertEquals(GAME, screen(canvas));
        assertEquals(Handset.labels("", "Options"), Handset.labels());

        Handset.command("Options");
        Handset.command("Select");
        assertEquals(GAME, screen(canvas));
        assertEquals(trackIndex, Handset.get(canvas, "trackIndex"));
        assertEquals(clockAndFrames, Handset.get(canvas, "timeLeft") + Handset.get(canvas, "frameCounter"));
        Handset.tick(canvas);
    }

    /**
     * The saved time is timeLeft >> 2, the shown seconds; on an empty store it is both the Save
     * Time and the Hi-Score and is written to record 1. Options leads to the main menu, two UP
     * presses reach the high-score row, which lists the time with "s", and a new canvas on the
     * same store reads it back into highScores[0].
     */
    @Test
    public void passingTheLastEntryClearsTheStageAndABetterTimeIsStoredOnce() throws Exception {
        GameCanvas canvas = cleared();
        assertEquals(Handset.labels("Options", "Play"), Handset.labels());
        Handset.Drawing clear = Handset.frame(canvas);
        int saved = Handset.get(canvas, "timeLeft") >> 2;
        assertTrue(clear.strings.contains("Save Time : " + saved));
        assertTrue(clear.strings.contains("Hi-Score : " + saved));
        assertEquals(String.valueOf(saved), Handset.records().get(0));

        Handset.command("Options");
        assertEquals(8195, screen(canvas));
        Handset.press(canvas.getKeyCode(Canvas.UP));
        Handset.press(canvas.getKeyCode(Canvas.UP));
        Handset.command("Select");
        assertTrue(Handset.frame(canvas).strings.contains(saved + "s"));
        assertEquals(saved, ((int[]) Handset.object(Handset.startAgain(), "highScores"))[0]);
    }

    /**
     * The game-over screen offers the same soft keys as the clear screen and draws gameOverImage.
     */
    @Test
    public void theClockRunningOutStopsTheRiderOnGameOver() {
        GameCanvas canvas = lost();
        assertEquals(Handset.labels("Options", "Play"), Handset.labels());
        assertTrue(Handset.frame(canvas).images.contains(Handset.object(canvas, "gameOverImage")));
    }

    /**
     * A key on the clear screen opens stage select with stageIndex moved on from 0 to 1 and
     * menuIndex at 1; Options there then reaches the main menu.
     */
    @Test
    public void anyKeyOnTheClearScreenOpensStageSelectOnTheNextStage() {
        GameCanvas canvas = cleared();
        Handset.frame(canvas);
        Handset.press(Canvas.KEY_NUM5);
        assertEquals(8196, screen(canvas));
        assertEquals(1, Handset.get(canvas, "stageIndex"));
        assertEquals(1, Handset.get(canvas, "menuIndex"));
        Handset.frame(canvas);
        Handset.command("Options");
        assertEquals(8195, screen(canvas));
    }

    /**
     * Each end screen is reached afresh for each command, as a command leaves it. Play goes to
     * stage select and Options to the main menu, from the clear screen and from game over alike.
     */
    @Test
    public void playOnTheClearAndGameOverScreensOpensStageSelectAndOptionsTheMainMenu() {
        GameCanvas canvas = cleared();
        Handset.command("Play");
        assertEquals(8196, screen(canvas));
        assertEquals(Handset.labels("Select", "Back"), Handset.labels());
        canvas = cleared();
        Handset.command("Options");
        assertEquals(8195, screen(canvas));
        assertEquals(Handset.labels("Select", "Play"), Handset.labels());

        canvas = lost();
        Handset.command("Play");
        assertEquals(8196, screen(canvas));
        canvas = lost();
        Handset.command("Options");
        assertEquals(8195, screen(canvas));
        Handset.frame(canvas);
    }

    /**
     * Each row is speed before one advanceTrack, speed after, and the tier: 15 is tier 1, 16
     * through 30 tier 2, 31 tier 3, and speed 0 stays 0 at tier 0. At 32 with steer 4 one step
     * ends at 29, three down instead of one up.
     */
    @Test
    public void speedRisesByOneThroughItsTiersAndTurningSlowsIt() {
        GameCanvas canvas = riding();
        int[][] speedToTier = {{14, 15, 1}, {15, 16, 2}, {29, 30, 2}, {30, 31, 3}, {0, 0, 0}};
        for (int[] row : speedToTier) {
            Handset.set(canvas, "speed", row[0]);
            canvas.advanceTrack();
            assertEquals(row[1], Handset.get(canvas, "speed"));
            assertEquals(row[2], Handset.get(canvas, "speedTier"));
        }
        Handset.set(canvas, "speed", 32);
        Handset.set(canvas, "steer", 4);
        canvas.advanceTrack();
        assertEquals(29, Handset.get(canvas, "speed"));
    }

    /**
     * The first ride finishes with 40 units left and sets a best time. The second sets off on
     * stage 1 again and finishes with the clock at 0, yet still reaches the clear screen since the
     * finish is checked first, and its worse time leaves the earlier Hi-Score drawn.
     */
    @Test
    public void theFinishIsCheckedBeforeTheClockAndAWorseTimeKeepsTheHighScore() {
        GameCanvas canvas = riding();
        Handset.set(canvas, "timeLeft", 40);
        finish(canvas);
        Handset.frame(canvas);
        int best = ((int[]) Handset.object(canvas, "highScores"))[0];
        assertTrue(best > 0);

        Handset.press(Canvas.KEY_NUM5);
        Handset.press(Canvas.KEY_NUM1);
        Handset.command("Play");
        Handset.frame(canvas);
        press(canvas, Canvas.UP);
        Handset.tick(canvas);
        Handset.set(canvas, "timeLeft", 0);
        finish(canvas);
        assertTrue(Handset.frame(canvas).strings.contains("Hi-Score : " + best));
    }

    /**
     * Record 1 is overwritten with "1" after the first clear frame; the second frame leaves it as
     * it is, so the clear screen saves only on its first paint.
     */
    @Test
    public void theClearScreenWritesTheStoreOnItsFirstPaintOnly() throws Exception {
        GameCanvas canvas = cleared();
        Handset.frame(canvas);
        RecordStore store = RecordStore.openRecordStore("scoredb", false);
        store.setRecord(1, "1".getBytes(), 0, 1);
        store.closeRecordStore();
        Handset.frame(canvas);
        assertEquals("1", Handset.records().get(0));
    }

    /**
     * Mid-jump, a snowman placed on the rider's line leaves the screen at GAME and the state off
     * 16388.
     */
    @Test
    public void aJumpBlocksSnowmanHits() {
        GameCanvas canvas = riding();
        Handset.set(canvas, "state", JUMP);
        Handset.set(canvas, "jumpPhase", 2);
        Handset.set(canvas, "snowmanOffset", 8);
        Handset.set(canvas, "snowmanPhase", 13);
        Handset.frame(canvas);
        assertEquals(GAME, screen(canvas));
        assertFalse(Handset.get(canvas, "state") == 16388);
    }
}
