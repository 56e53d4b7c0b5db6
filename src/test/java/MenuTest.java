/*
 * Drives the menus through Handset: each test starts a fresh emulator with an empty record store,
 * presses 5 twice to reach the main menu, then moves with the keys the device maps to UP and DOWN
 * and presses soft keys by label. Results are read from the canvas's private fields by reflection,
 * from the soft-key labels, from what one painted frame draws, and from the scoredb records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    /**
     * Two presses of 5 pass the two screens StartTest walks through before the main menu; each
     * press waits until the canvas has handled it.
     */
    private static GameCanvas mainMenu() {
        GameCanvas canvas = Handset.start();
        Handset.press(Canvas.KEY_NUM5);
        Handset.press(Canvas.KEY_NUM5);
        return canvas;
    }

    /**
     * canvas.getKeyCode maps the DOWN game action to whatever key the emulator's device uses, so
     * the tests do not depend on its keypad layout.
     */
    private static void down(GameCanvas canvas, int times) {
        for (int i = 0; i < times; i++) {
            Handset.press(canvas.getKeyCode(Canvas.DOWN));
        }
    }

    private static void up(GameCanvas canvas) {
        Handset.press(canvas.getKeyCode(Canvas.UP));
    }

    private static int screen(GameCanvas canvas) {
        return Handset.get(canvas, "screen");
    }

    /**
     * From row 0, four DOWN presses reach row 4 and a fifth wraps to 0; UP from 0 wraps to 4 and
     * again gives 3, so the pointer moves modulo five rows both ways.
     */
    @Test
    public void upAndDownMoveThePointerOverTheFiveRowsAndWrapAtBothEnds() {
        GameCanvas canvas = mainMenu();
        for (int row = 1; row <= 4; row++) {
            down(canvas, 1);
            assertEquals(row, Handset.get(canvas, "menuIndex"));
        }
        down(canvas, 1);
        assertEquals(0, Handset.get(canvas, "menuIndex"));
        up(canvas);
        assertEquals(4, Handset.get(canvas, "menuIndex"));
        up(canvas);
        assertEquals(3, Handset.get(canvas, "menuIndex"));
    }

    /**
     * The frame between the commands paints the row-1 screen once; a throw during that paint would
     * come back from the event thread as an AssertionError and fail the test.
     */
    @Test
    public void instructionsOpenOnTheirRowAndBackReturnsToTheMainMenu() {
        GameCanvas canvas = mainMenu();
        down(canvas, 1);
        Handset.command("Select");
        assertEquals(8456, screen(canvas));
        assertEquals(Handset.labels("", "Back"), Handset.labels());
        Handset.frame(canvas);

        Handset.command("Back");
        assertEquals(8195, screen(canvas));
        assertEquals(Handset.labels("Select", "Play"), Handset.labels());
    }

    /**
     * On an empty store all five stage times draw as "0s". The second visit leaves by the 5 key
     * rather than Back, and the main-menu frame that follows draws soundOnImage.
     */
    @Test
    public void highScoresShowTheFiveStageTimesAndBackOrAnyKeyReturnsToTheMainMenu() {
        GameCanvas canvas = mainMenu();
        down(canvas, 3);
        Handset.command("Select");
        assertEquals(8457, screen(canvas));
        assertEquals(Collections.nCopies(5, "0s"), Handset.frame(canvas).strings);

        Handset.command("Back");
        assertEquals(8195, screen(canvas));

        down(canvas, 3);
        Handset.command("Select");
        Handset.press(Canvas.KEY_NUM5);
        assertEquals(8195, screen(canvas));
        assertTrue(Handset.frame(canvas).images.contains(Handset.object(canvas, "soundOnImage")));
    }

    /**
     * UP from row 0 wraps to row 4. The setting sits in highScores[5], after the five stage times,
     * so each flip rewrites all six records: 1 after the first Select, 0 after the second.
     */
    @Test
    public void theSoundRowFlipsTheSettingBothWaysAndStoresItWithTheScores() throws Exception {
        GameCanvas canvas = mainMenu();
        up(canvas);
        Handset.command("Select");
        assertEquals(1, ((int[]) Handset.object(canvas, "highScores"))[5]);
        assertTrue(Handset.frame(canvas).images.contains(Handset.object(canvas, "soundOffImage")));
        // The empty store gets the six records added, with IDs 1 to 6.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "1"), Handset.records());

        Handset.command("Select");
        assertEquals(0, ((int[]) Handset.object(canvas, "highScores"))[5]);
        assertTrue(Handset.frame(canvas).images.contains(Handset.object(canvas, "soundOnImage")));
        // After that the records are overwritten in place.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0"), Handset.records());
    }

    /**
     * startAgain builds a second canvas on the same record store, so 1 in its highScores[5] shows
     * the constructor reads back what the first canvas stored.
     */
    @Test
    public void aNewStartReadsTheSoundSettingBack() throws Exception {
        GameCanvas canvas = mainMenu();
        up(canvas);
        Handset.command("Select");

        GameCanvas fresh = Handset.startAgain();
        assertEquals(1, ((int[]) Handset.object(fresh, "highScores"))[5]);
    }

    /**
     * Row 0 and the Play command both open stage select. There DOWN gives 1, two UP presses give 0
     * then wrap to 4, DOWN wraps to 0 and the last UP to 4, which Select opens.
     */
    @Test
    public void stageSelectOpensFromPlayOrThePlayRowAndUpAndDownSetTheStage() {
        GameCanvas canvas = mainMenu();
        Handset.command("Select");
        assertEquals(8196, screen(canvas));
        Handset.command("Back");
        assertEquals(8195, screen(canvas));

        Handset.command("Play");
        assertEquals(8196, screen(canvas));
        assertEquals(Handset.labels("Back", "Select"), Handset.labels());
        down(canvas, 1);
        assertEquals(1, Handset.get(canvas, "stageIndex"));
        up(canvas);
        up(canvas);
        assertEquals(4, Handset.get(canvas, "stageIndex"));
        down(canvas, 1);
        assertEquals(0, Handset.get(canvas, "stageIndex"));
        up(canvas);

        Handset.command("Select");
        assertEquals(8197, screen(canvas));
        assertEquals(4, Handset.get(canvas, "stageIndex"));
    }

    /**
     * KEY_NUM0 + stage gives the codes of keys 1 to 5, which MIDP numbers in a row; each key opens
     * stage info at one less than its digit.
     */
    @Test
    public void numberKeysOneToFiveOpenThoseStages() {
        GameCanvas canvas = mainMenu();
        Handset.command("Play");
        for (int stage = 1; stage <= 5; stage++) {
            Handset.press(Canvas.KEY_NUM0 + stage);
            assertEquals(8197, screen(canvas));
            assertEquals(stage - 1, Handset.get(canvas, "stageIndex"));
            Handset.command("Back");
            assertEquals(8196, screen(canvas));
        }
    }

    /**
     * Key 3 opens stage index 2, whose frame draws exactly these four strings in this order.
     */
    @Test
    public void stageInfoShowsTheStagesNameLengthDifficultyAndTimeAndBackReturnsToStageSelect() {
        GameCanvas canvas = mainMenu();
        Handset.command("Play");
        Handset.press(Canvas.KEY_NUM3);
        assertEquals(Arrays.asList("ORANGE STAGE", "120", "NORMAL", "150"), Handset.frame(canvas).strings);
        assertEquals(Handset.labels("Back", "Play"), Handset.labels());

        Handset.command("Back");
        assertEquals(8196, screen(canvas));
        assertEquals(Handset.labels("Back", "Select"), Handset.labels());
    }
}
