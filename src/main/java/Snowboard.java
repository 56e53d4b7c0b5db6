import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Snowboard extends MIDlet {
    
    /**
     * Called at launch and on every resume, so each resume builds a fresh canvas.
     */
    public void startApp()
    {
        GameCanvas game = new GameCanvas( this );
        Display d = Display.getDisplay( this );
        d.setCurrent( game );
    }
    
    public void pauseApp() {}
    public void destroyApp( boolean unconditional ) {}
}
