/*
 * Opens title entry 5, expects gameState 101, then presses 53 and waits until MicroEmulator's
 * current MIDlet is no longer the one this class started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit prompt; select ends the MIDlet. */
public class ExitTest extends GameTestBase {

    @Test
    public void exitPromptThenSelectEndsTheMidlet() {
        toTitle();
        chooseTitleEntry(5);
        assertEquals(101, canvas.gameState);
        press(53);
        until("the MIDlet is destroyed", new Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
