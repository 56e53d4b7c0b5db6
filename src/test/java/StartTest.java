/*
 * Checks the launch and the host's life-cycle calls: a fresh start shows screen 8193 with no soft
 * keys, the 5 key moves it to 500 and then to the main menu with Select and Play. A pause and
 * resume keeps the same canvas current on the same screen, and Select on row 2 ends the MIDlet, so
 * the bridge's current MIDlet is no longer a Snowboard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startShowsTheSplashThenTheLogoThenTheMainMenuWithItsCommands() {
        GameCanvas canvas = Handset.start();
        assertEquals(8193, Handset.get(canvas, "screen"));
        assertTrue(Handset.labels().isEmpty());

        Handset.press(Canvas.KEY_NUM5);
        assertEquals(500, Handset.get(canvas, "screen"));

        Handset.press(Canvas.KEY_NUM5);
        assertEquals(8195, Handset.get(canvas, "screen"));
        assertEquals(Handset.labels("Select", "Play"), Handset.labels());
    }

    @Test
    public void aResumeShowsTheSameCanvasWhereItWas() throws Exception {
        GameCanvas canvas = Handset.start();
        Handset.press(Canvas.KEY_NUM5);
        Handset.press(Canvas.KEY_NUM5);

        // pauseAndResume calls pauseApp then startApp and waits for the event thread, so
        // getCurrent is read after both are handled.
        Handset.pauseAndResume();
        assertSame(canvas, Handset.display().getCurrent());
        assertEquals(8195, Handset.get(canvas, "screen"));
    }

    @Test
    public void selectOnTheQuitRowEndsTheMidlet() {
        GameCanvas canvas = Handset.start();
        Handset.press(Canvas.KEY_NUM5);
        Handset.press(Canvas.KEY_NUM5);
        Handset.press(canvas.getKeyCode(Canvas.DOWN));
        Handset.press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(2, Handset.get(canvas, "menuIndex"));

        Handset.command("Select");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Snowboard);
    }
}
