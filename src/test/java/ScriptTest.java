/*
 * Plays the sample world's scripts in name order on one shared game. Each test continues from the
 * hero's place, items and mission bits left by the one before. untilIdle and talk wait on the
 * hero's state and animation tick, so each next step starts only after a script or move has
 * finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sample world's event scripts, the world map, the mission list and the forms. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameTestBase {

    private static void untilIdle() {
        until("the hero is idle", new Check() {
            public boolean holds() {
                // Both conditions are checked so that a move still animating counts as busy.
                return hero().state == 0 && hero().animTick >= hero().animLen;
            }
        });
    }

    /** Talks to the NPC ahead and pages through one dialog page. */
    private static void talk() {
        press(53);
        untilHeroState(1);
        press(53);
    }

    @Test
    public void a_theChiefsDialogAndChoiceRunToTheirEnd() {
        newGame();
        walkTo(11, 10);
        walkTo(11, 8);
        face(-4);
        press(53);
        untilHeroState(1);
        assertEquals("年轻人，欢迎来到金色小村", game.hero.textLines[0].toString());
        press(53);
        untilHeroState(11);
        assertEquals("接受任务", game.choices[0]);
        press(53);
        untilHeroState(1);
        assertTrue("the board was given", game.hasFlag(51));
        assertEquals("mission 0 is set", 1, game.hero.saveBytes[0] & 1);
        press(53);
        untilHeroState(20);
        // -6 answers the save prompt. Block 6 then holds 1 at index 51, showing the save wrote the
        // board flag.
        press(-6);
        untilIdle();
        assertEquals("the save prompt saved the board", 1, game.accessBlock(6, null, 1)[51]);
    }

    @Test
    public void aa_inChoiceMode0TheSecondOptionIsHiddenAndTheFirstJumpTaken() throws Exception {
        // choiceMode is private, so reflection sets it. This reuses the chief from a, still
        // standing ahead.
        java.lang.reflect.Field mode = MapController.class.getDeclaredField("choiceMode");
        mode.setAccessible(true);
        mode.setByte(game.hero, (byte) 0);
        press(53);
        untilHeroState(1);
        press(53);
        untilHeroState(11);
        assertEquals(1, game.choices.length);
        press(53);
        untilHeroState(1);
        // The first branch runs a second time, so the count for 51 rises from 1 to 2. After the
        // choice the script sets choiceMode to -1.
        assertEquals("the first branch gave the board again", 2, game.getCount(51));
        assertEquals(-1, ((Byte) field(game.hero, "choiceMode")).intValue());
        press(53);
        untilHeroState(20);
        // Holding -7 declines the save prompt, and the scene code stays -10.
        hold(-7, 3);
        untilIdle();
        assertEquals("declining opens no menu", -10, GameState.sceneCode);
    }

    @Test
    public void b_theWorldMapAndTheMissionListOpenPageAndClose() {
        // Key 51 opens the world map (state 17), -4 turns to page 1, and 51 closes it. Key 49 does
        // the same for the mission list (state 19), where four -4 presses still stop at page 1.
        press(51);
        assertEquals(17, hero().state);
        assertEquals(0, game.sceneIndex);
        press(-4);
        assertEquals(1, game.sceneIndex);
        press(51);
        assertEquals(0, hero().state);
        press(49);
        assertEquals(19, hero().state);
        assertEquals("1、帮少女找苹果 ", canvas.textLines[0].toString());
        hold(-4, 4);
        assertEquals("the side missions", 1, game.sceneIndex);
        press(49);
        assertEquals(0, hero().state);
    }

    @Test
    public void c_key9TogglesTheBoardAndKey7CyclesTheTransformations() {
        press(57);
        assertEquals(1, game.hero.form);
        press(57);
        assertEquals(0, game.hero.form);
        // saveData[1] is set before key 55. The first press shows form 2, and three more presses
        // bring back form 0. images[0] and images[5] are one object, so every cell shares one
        // image.
        canvas.saveData[1] = 1;
        press(55);
        assertEquals(21, hero().state);
        untilIdle();
        assertEquals(2, ((Byte) field(game.hero, "shownForm")).intValue());
        assertNotNull(hero().images[0]);
        assertSame("every cell shows the monster", hero().images[0], hero().images[5]);
        for (int mode = 3; mode < 6; mode++) {
            press(55);
            untilIdle();
        }
        assertEquals("back to the hero", 0, ((Byte) field(game.hero, "shownForm")).intValue());
    }

    @Test
    public void d_theGuardIsShownByATileTriggerAndWalksTheHeroNorth() {
        // Stepping onto (10,5) starts a tile trigger. A dialog opens and actor 4's data[4] becomes
        // 1, and after 53 closes it, the script walks the hero to row 3 and sets data[4] back to
        // 0.
        walkTo(10, 8);
        walkTo(10, 5);
        untilHeroState(1);
        assertEquals(1, game.hero.actors[4].data[4]);
        press(53);
        untilIdle();
        until("the walk ends", new Check() {
            public boolean holds() {
                return hero().pixelY / 16 == 3 && hero().state == 0;
            }
        });
        assertEquals("the guard is hidden again", 0, game.hero.actors[4].data[4]);
    }

    @Test
    public void e_theGoldCheckFailsThenPasses() {
        walkTo(10, 2);
        step(-1);
        step(-1);
        untilMap(1);
        untilIdle();
        walkTo(7, 10);
        face(-1);
        talk();
        // The first talk gives nothing because gold is below 100. At 100 the second talk reaches
        // its dialog, gives item 1 and sets bit 1 of saveBytes[0].
        untilIdle();
        assertEquals("no apple without 100 gold", 0, game.getCount(1));
        game.gold = 100;
        talk();
        untilHeroState(1);
        press(53);
        untilIdle();
        assertEquals(1, game.getCount(1));
        assertEquals("mission 1 is set", 2, game.hero.saveBytes[0] & 2);
    }

    @Test
    public void f_theGirlTakesTheAppleAndTheMissionCountsOnce() {
        walkTo(7, 13);
        step(-2);
        untilMap(2);
        untilIdle();
        walkTo(6, 2);
        walkTo(6, 13);
        face(-2);
        talk();
        untilHeroState(1);
        press(53);
        untilIdle();
        assertEquals(0, game.getCount(1));
        assertEquals("mission 0 is cleared", 0, game.hero.saveBytes[0] & 1);
        assertEquals(1, game.hero.saveBytes[19]);
        // The girl's actor 3 is hidden some time after the apple is handed over, so the test waits
        // for data[4] to reach 0.
        until("the girl goes", new Check() {
            public boolean holds() {
                return game.hero.actors[3].data[4] == 0;
            }
        });
    }

    @Test
    public void g_inHeroState1TheGuardsDialogIsSkippedAndItsWalkRuns() {
        hold(-7, 3);
        chooseBackToTitle();
        newGame();
        // Set after newGame and reset to 0 at the end, so the value does not stay on the shared
        // game. At 1, the step onto (10,5) runs the guard's walk to row 3 without a dialog, and
        // the game stays in state 30.
        game.heroState = 1;
        walkTo(10, 6);
        step(-1);
        until("the walk ends", new Check() {
            public boolean holds() {
                return hero().pixelY / 16 == 3 && hero().state == 0;
            }
        });
        assertEquals(30, canvas.gameState);
        game.heroState = 0;
    }
}
