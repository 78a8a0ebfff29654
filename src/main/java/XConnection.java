import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The canvas is created on the first start only, so a resume after pauseApp keeps the
 * running game.
 */
public final class XConnection extends MIDlet {

    public GameCanvas canvas;
    private boolean destroyed = false;

    protected void startApp() {
        // Only the first start builds the canvas and starts the loop.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    /**
     * The host calls this again while it handles notifyDestroyed, so only the first call notifies.
     */
    public void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            // The flag is set before notifyDestroyed so the game loop can see the exit.
            canvas.exitRequested = true;
            notifyDestroyed();
        }
    }

    /**
     * Asks the host to open page index; the address is the JAD or manifest property "Wap-" plus
     * the index.
     */
    public void wap(byte index) {
        try {
            // Any failure, such as a request the host refuses, is printed and not thrown.
            platformRequest(getAppProperty(new StringBuffer().append("Wap-").append(index).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
