import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher in this JVM (one per test class) and
 * drives it with key presses, as a player would.
 */
public abstract class GameTestBase {

    protected static XConnection midlet;
    protected static GameCanvas canvas;
    protected static GameState game;

    /** A condition polled until it holds. */
    protected interface Check {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "XConnection"});
        until("the MIDlet starts", new Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof XConnection
                        && ((XConnection) MIDletBridge.getCurrentMIDlet()).canvas != null;
            }
        });
        midlet = (XConnection) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        game = canvas.uiRenderer;
    }

    protected static void until(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void untilGameState(final int state) {
        until("gameState " + state + " (is " + canvas.gameState + ")", new Check() {
            public boolean holds() {
                return canvas.gameState == state;
            }
        });
    }

    protected static void untilScene(final int scene) {
        until("sceneCode " + scene, new Check() {
            public boolean holds() {
                return GameState.sceneCode == scene;
            }
        });
    }

    protected static void untilHeroState(final int state) {
        until("hero state " + state, new Check() {
            public boolean holds() {
                return game.hero.actors[0].state == state;
            }
        });
    }

    /** Presses a key and releases it once the game loop has read it (handleKeys sets stateCode 3). */
    protected static void press(int key) {
        canvas.stateCode = 0;
        canvas.keyPressed(key);
        until("key " + key + " is read", new Check() {
            public boolean holds() {
                return canvas.stateCode == 3;
            }
        });
        canvas.keyReleased(key);
        sleep(130);
    }

    /** Holds a key for about frames frames, then releases it. */
    protected static void hold(int key, int frames) {
        canvas.keyPressed(key);
        sleep(60L * frames);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** GameCanvas's private sub-state of the title side (3 help, 4 about). */
    protected static int subState() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("subState");
            field.setAccessible(true);
            return field.getInt(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the title cursor down to entry and selects it with the left soft key. */
    protected static void chooseTitleEntry(int entry) {
        for (int i = 0; i < 8 && game.selected != entry; i++) {
            press(-2);
        }
        press(-6);
    }

    /** From a cold start through the music prompt (music off) and the intro to the title menu. */
    protected static void toTitle() {
        if (canvas.gameState != 40) {
            untilGameState(12);
            press(-7);
            untilGameState(13);
            press(48);
            untilGameState(40);
        }
    }
}
