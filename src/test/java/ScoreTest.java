/*
 * Opens the score screen from title entry 6, types a number with deletions, waits for the upload
 * and returns. Then it checks the 13-digit cap and, after a new game from title entry 1, the score
 * MenuScreen computes when it is built. The tests share one game and run in name order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The score screen from the title, and the score and number-entry rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest extends GameTestBase {

    @Test
    public void a_enterANumberUploadItAndGoBackToTheTitle() {
        toTitle();
        chooseTitleEntry(6);
        assertEquals(66, canvas.gameState);
        MenuScreen score = game.menuScreen;
        assertEquals(2, score.selectedIndex);
        press(-6);
        assertEquals("number entry", 1, score.menuState);
        // On empty text the 48 is dropped, but after 49 it is kept, giving "10". Keys 50 and 51
        // make "1023", keys 42 and -8 between them take back those two digits, and 57 adds the 9.
        press(48);
        assertEquals("a leading 0 is dropped", "", game.inputText);
        press(49);
        press(48);
        press(50);
        press(51);
        press(42);
        press(-8);
        press(57);
        assertEquals("10" + "9", game.inputText);
        press(-6);
        // The upload finishes later, so the test waits for sub-state 3 before checking state 30
        // and scene 99.
        until("the upload succeeds", new Check() {
            public boolean holds() {
                return score.subState == 3;
            }
        });
        assertEquals(30, canvas.gameState);
        assertEquals(99, GameState.sceneCode);
        press(-7);
        assertEquals(0, score.menuState);
        press(-7);
        assertEquals(40, canvas.gameState);
    }

    @Test
    public void b_theEntryKeepsThirteenDigits() {
        chooseTitleEntry(6);
        press(-6);
        // Fifteen digits are typed, and the test waits for the text to settle at 13 rather than
        // checking right away.
        for (int i = 0; i < 15; i++) {
            press(55);
        }
        until("the screen cuts the number", new Check() {
            public boolean holds() {
                return game.inputText.length() == 13;
            }
        });
        press(-7);
        press(-7);
        assertEquals(40, canvas.gameState);
    }

    @Test
    public void c_scoreCountsTheStarRanksOfPartyAndStorageAndArenaWins() {
        chooseTitleEntry(1);
        press(-6);
        untilGameState(30);
        // species i has star rank i % 4; the first new-game creature is species 0
        game.party[game.partySize++] = new Creature(game, 0, 6, 0);
        game.party[game.partySize++] = new Creature(game, 1, 5, 0);
        game.storage[game.storageCount++] = new Creature(game, 3, 5, 0);
        game.storage[game.storageCount++] = new Creature(game, 1, 6, 0);
        game.arenaWins = 2;
        // each species counts once, wherever it is held: 3 + 4 + 7; wins 2 * 2
        MenuScreen score = new MenuScreen(game);
        assertEquals(3 + 4 + 7 + 4, score.score);
        int[] counts = score.catchCounts;
        assertEquals("three species caught", 3, counts[0] + counts[1] + counts[2] + counts[3]);
    }
}
