import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Snowboard extends MIDlet {
    
    private GameCanvas game;
    
    /**
     * Called at launch and on every resume. The canvas is built at launch only, so a resume
     * shows the same canvas and the game goes on where it was.
     */
    public void startApp()
    {
        if ( game == null ) {
            game = new GameCanvas( this );
        }
        Display d = Display.getDisplay( this );
        d.setCurrent( game );
    }
    
    public void pauseApp() {}
    public void destroyApp( boolean unconditional ) {}
}
