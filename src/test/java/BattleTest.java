/*
 * Drives one shared MIDlet through encounters, battles, catching, the score screen, a scripted
 * battle and a step-limited dodge. The tests run in name order and each builds on the state left
 * by the one before: test a starts the game, b fills the party and makes the first catch, and c
 * and e rely on that progress. Battles end by pressing the left soft key until sceneCode leaves
 * 70.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Encounters, the battle, catching and the score prompt over the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {


    /** Walks to and fro on the field (map 0), at most steps steps, until done holds. */
    private static void walkOnTheFieldUntil(int steps, Check done) {
        int dir = -4;
        for (int i = 0; i < steps && !done.holds(); i++) {
            int x = hero().pixelX / 16;
            // Paces between columns 3 and 6. At x 6 or more it turns to -3, which lowers x. At x 3
            // or less it turns to -4, which raises x. In between it keeps its direction, so from x
            // 6 it walks 5, 4, 3, then turns back.
            dir = x >= 6 ? -3 : x <= 3 ? -4 : dir;
            step(dir);
        }
    }

    /** Walks to and fro on the field (map 0) until a wild monster appears. */
    private static void walkUntilBattle() {
        // 200 steps is the limit. The assertion below turns a walk with no encounter into a
        // failure instead of a silent pass.
        walkOnTheFieldUntil(200, new Check() {
            public boolean holds() {
                return GameState.sceneCode == 70;
            }
        });
        assertEquals("a wild monster appeared", 70, GameState.sceneCode);
    }

    /** Chooses command (0 fight, 1 catch) until the battle ends, then leaves it. */
    private static void battle(int command) {
        // Each -2 moves the command cursor down one entry, so command 1 lands on the second entry.
        for (int i = 0; i < command; i++) {
            press(-2);
        }
        while (GameState.sceneCode == 70) {
            press(-6);
        }
    }

    @Test
    public void a_stepsOnTheFieldStartABattleFoughtBackToTheMap() {
        newGame();
        // The new game starts on map 2. Stepping with -4 for up to ten more steps should cross
        // onto the field, map 0.
        step(-4);
        for (int i = 0; i < 10 && game.hero.mapId == 2; i++) {
            step(-4);
        }
        assertEquals(0, game.hero.mapId);
        walkUntilBattle();
        battle(0);
        // -10 is the map scene: step treats any other sceneCode as having left the map.
        assertEquals(-10, GameState.sceneCode);
        assertEquals(0, game.hero.mapId);
        assertTrue("the party is standing", game.party[0].shortStats[0] > 0);
    }

    @Test
    public void b_aCatchIntoAFullPartyGoesToStorageAndOffersTheScoreScreen() {
        // A party of six forces the next catch into storage.
        while (game.partySize < 6) {
            game.party[game.partySize++] = new Creature(game, 0, 5, 0);
        }
        for (int i = 0; i < 30 && game.storageCount == 0; i++) {
            walkUntilBattle();
            battle(1);
        }
        assertEquals(1, game.storageCount);
        assertEquals(6, game.partySize);
        assertTrue(game.confirmPending);
        assertEquals(1, game.hero.saveBytes[17]);
        assertEquals(1, game.hero.saveBytes[18]);
        hold(-6, 3);
        assertEquals(99, GameState.sceneCode);
        assertEquals("the score screen shows its list", 0, game.menuScreen.menuState);
        int star = game.storage[0].stats[7];
        // With star 2, for example, the expected score is 3 + 5 = 8.
        assertEquals("the new creature counts", 3 + new int[]{3, 4, 5, 7}[star], game.menuScreen.score);
        press(-7);
        assertEquals(-10, GameState.sceneCode);
        assertEquals(0, game.hero.pageFlag);
    }

    @Test
    public void c_aSpeciesHeldBeforeDoesNotPromptAgain() {
        int caught = game.hero.saveBytes[18];
        int species = game.storage[0].stats[0];
        for (int i = 0; i < 60 && game.hero.saveBytes[18] == caught; i++) {
            walkUntilBattle();
            // Catches only a lone enemy of the species already stored and fights every other
            // battle. The loop ends once the catch counter in saveBytes[18] rises, after at most
            // 60 battles.
            if (game.enemyPairs == null && speciesOfEnemy() == species) {
                battle(1);
            } else {
                battle(0);
            }
        }
        assertEquals(caught + 1, game.hero.saveBytes[18]);
        assertEquals(1, game.hero.saveBytes[17]);
        assertFalse(game.confirmPending);
    }

    private static int speciesOfEnemy() {
        // Reads the game's private enemies array and takes stats[0] as the species, the same slot
        // compared on the stored creature.
        return ((Creature[]) field(game, "enemies"))[0].stats[0];
    }

    @Test
    public void e_theKnightsScriptedBattleThenItsTextPage() {
        game.hero.setEncounterState(1, 18);
        walkTo(12, 8);
        walkTo(12, 5);
        face(-1);
        press(53);
        untilHeroState(1);
        press(53);
        untilScene(70);
        // Two -2 presses reach the third command. Selecting it must leave the battle running.
        press(-2);
        press(-2);
        press(-6);
        assertEquals("no flight from a scripted battle", 70, GameState.sceneCode);
        // Two -1 presses move the cursor back to the first command before fighting.
        press(-1);
        press(-1);
        battle(0);
        untilHeroState(1);
        press(53);
        untilScene(51);
        press(53);
        assertEquals(-10, GameState.sceneCode);
        until("the script ends", new Check() {
            public boolean holds() {
                return game.hero.saveBytes[19] == 1;
            }
        });
    }

    @Test
    public void f_aDodgeOf254StepsWearsOffAndMonstersComeBack() {
        walkTo(4, 8);
        game.hero.setEncounterState(1, 18);
        // 400 steps is enough for the 254-step dodge to run out. The walk also stops early if any
        // scene other than the map appears, which the next assertion reports.
        walkOnTheFieldUntil(400, new Check() {
            public boolean holds() {
                return game.hero.dodgeFlag == 0 || GameState.sceneCode != -10;
            }
        });
        assertEquals("no monster during the dodge", -10, GameState.sceneCode);
        assertEquals("the dodge wore off", 0, game.hero.dodgeFlag);
        walkUntilBattle();
        battle(0);
    }
}
