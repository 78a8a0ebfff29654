/*
 * Each test goes to the title with toTitle and then works one menu entry: the cursor, the sound
 * entry's volume steps, help topic paging, and the about page. c and d end back on the title list
 * at state 40, sub-state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title menu, help and about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest extends GameTestBase {

    @Test
    public void a_coldStartShowsTheTitleMenu() {
        toTitle();
        assertEquals(40, canvas.gameState);
        assertEquals(0, subState());
        assertEquals(8, game.menuItems.length);
        assertFalse("music was declined", canvas.soundOn);
    }

    @Test
    public void b_cursorVisitsEveryEntryAndTheSoundEntryCyclesTheVolume() {
        toTitle();
        // Eight -2 presses visit entries 0 to 7 and wrap to 0, and one -1 press wraps back to 7.
        for (int entry = 0; entry < 8; entry++) {
            assertEquals(entry, game.selected);
            press(-2);
        }
        assertEquals("the cursor wraps", 0, game.selected);
        press(-1);
        assertEquals(7, game.selected);
        chooseTitleEntry(2);
        assertEquals(30, canvas.volume);
        assertTrue(canvas.soundOn);
        // Each -6 adds 30: 30, 60, 90. One more press wraps to 0, which also turns the sound off.
        press(-6);
        press(-6);
        assertEquals(90, canvas.volume);
        press(-6);
        assertEquals(0, canvas.volume);
        assertFalse("volume 0 turns the sound off", canvas.soundOn);
    }

    @Test
    public void c_helpTopicShowsItsTextPagedLeftAndRight() {
        toTitle();
        chooseTitleEntry(3);
        assertEquals(3, subState());
        assertEquals("游戏帮助", game.menuItems[0]);
        press(-2);
        press(-6);
        assertTrue("topic 1 wraps to more than one page", canvas.textLines.length > game.pageSize);
        assertTrue(canvas.textLines[0].toString().startsWith("方向键移动"));
        // animFrame is the page index while a topic is shown: 0, then 1 after -4, then 0 after -3.
        // After -7 returns to the list, it reads 1, the topic chosen.
        assertEquals(0, canvas.animFrame);
        press(-4);
        assertEquals("the second page", 1, canvas.animFrame);
        press(-3);
        assertEquals(0, canvas.animFrame);
        press(-7);
        assertEquals("back on topic 1 of the list", 1, canvas.animFrame);
        press(-7);
        assertEquals(0, subState());
        assertEquals(8, game.menuItems.length);
    }

    @Test
    public void d_aboutPageAndBack() {
        toTitle();
        chooseTitleEntry(4);
        assertEquals(4, subState());
        // -7 from the about page goes straight back to the title list.
        press(-7);
        assertEquals(40, canvas.gameState);
        assertEquals(0, subState());
    }
}
