/*
 * Chooses title entry 7 and waits until the bridge reports a different current MIDlet, which means
 * this one was destroyed. Meanwhile System.out is captured, and the log is then searched for the
 * page address.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games asks the host to open the page named in the JAD, then the game ends. */
public class MoreGamesTest extends GameTestBase {

    @Test
    public void moreGamesRequestsThePageAndExits() {
        toTitle();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            chooseTitleEntry(7);
            until("the MIDlet is destroyed", new Check() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() != midlet;
                }
            });
            // The pause lets output written during destruction reach the log before it is read.
            sleep(300);
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even if
            // the wait fails.
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().indexOf("http://localhost/more-games") >= 0);
    }
}
