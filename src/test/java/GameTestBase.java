import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher in this JVM (one per test class) and
 * drives it with key presses, as a player would.
 */
public abstract class GameTestBase {

    /**
     * Static, because one MIDlet runs per test class and its tests share its state.
     */
    protected static XConnection midlet;
    protected static GameCanvas canvas;
    protected static GameState game;

    /** A condition polled until it holds. */
    protected interface Check {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The MIDlet may still be starting when this returns. startApp sets canvas, hence the poll
        // below.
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
        // Gives up after 20 seconds, checking every 20 ms.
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

    protected static void untilMap(final int map) {
        until("map " + map, new Check() {
            public boolean holds() {
                return game.hero.mapId == map;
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
        // Resetting to 0 first stops a 3 left over from an earlier key from counting as read.
        canvas.stateCode = 0;
        canvas.keyPressed(key);
        until("key " + key + " is read", new Check() {
            public boolean holds() {
                return canvas.stateCode == 3;
            }
        });
        canvas.keyReleased(key);
        // The pause lets the loop see the release before the next press.
        sleep(130);
    }

    /** Holds a key for about frames frames, then releases it. */
    protected static void hold(int key, int frames) {
        canvas.keyPressed(key);
        // About 60 ms a frame; for example, 3 frames hold for 180 ms.
        sleep(60L * frames);
        canvas.keyReleased(key);
        sleep(150);
    }

    protected static Actor hero() {
        return game.hero.actors[0];
    }

    /** One arrow press on the map: a turn or a step, waited out. */
    protected static void step(int key) {
        press(key);
        until("the step ends", new Check() {
            public boolean holds() {
                // && binds tighter than ||. The step ends when the scene leaves the map, as a
                // battle does, or when the animation has run out and the hero is idle.
                return GameState.sceneCode != -10 || hero().animTick >= hero().animLen && hero().state == 0;
            }
        });
    }

    /** Walks along the row, then the column, to tile (x, y) of the current map. */
    protected static void walkTo(int x, int y) {
        // At most 40 steps per axis; a blocked path stops without failing.
        for (int i = 0; i < 40 && hero().pixelX / 16 != x; i++) {
            step(hero().pixelX / 16 < x ? -4 : -3);
        }
        for (int i = 0; i < 40 && hero().pixelY / 16 != y; i++) {
            step(hero().pixelY / 16 < y ? -2 : -1);
        }
    }

    /** Turns to face direction key (an arrow) without moving. */
    protected static void face(int key) {
        // -1 to -4 map to facing 1 to 4; any other key counts as 4.
        int facing = key == -1 ? 1 : key == -2 ? 2 : key == -3 ? 3 : 4;
        if (hero().facing != facing) {
            // One press turns the hero in place when it faces elsewhere.
            step(key);
        }
    }

    /** Starts a new game from the title menu. */
    protected static void newGame() {
        toTitle();
        chooseTitleEntry(1);
        press(-6);
        untilGameState(30);
    }

    /** A private field of the game's, read as the screen shows it. */
    protected static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** GameCanvas's private sub-state of the title side (3 help, 4 about). */
    protected static int subState() {
        // Field.get boxes the int, hence the Integer cast.
        return ((Integer) field(canvas, "subState")).intValue();
    }

    /** Moves the title cursor down to entry and selects it with the left soft key. */
    protected static void chooseTitleEntry(int entry) {
        // At most 8 presses; if the entry is never reached, the current one is selected anyway.
        for (int i = 0; i < 8 && game.selected != entry; i++) {
            press(-2);
        }
        press(-6);
    }

    /** In the open game menu, chooses its last entry, back to the title, and waits for the title. */
    protected static void chooseBackToTitle() {
        for (int i = 0; i < 6; i++) {
            press(-2);
        }
        press(-6);
        untilGameState(40);
    }

    /** From a cold start through the music prompt (music off) and the intro to the title menu. */
    protected static void toTitle() {
        // Already at the title (40), nothing is done. Otherwise -7 at the music prompt (12) leaves
        // music off, and 48 passes the intro (13).
        if (canvas.gameState != 40) {
            untilGameState(12);
            press(-7);
            untilGameState(13);
            press(48);
            untilGameState(40);
        }
    }
}
