import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single display, canvas and instance as statics so other classes can reach them without
 * a reference.
 */
public class MainMidlet extends MIDlet {
    private static Display display;
    public static GameCanvas gameScreen;
    public static MainMidlet instance = null;

    public MainMidlet() {
        instance = this;
        gameScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
    	display.setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
    }
    
    /**
     * Uses the static instance, so calling this before the constructor ran throws. The instance
     * stays set, as the exit menu still asks the platform for the portal page through it.
     */
    public static void exitApp() {
    	instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
