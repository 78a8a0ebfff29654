/*
 * Runs in name order on one shared game. a opens the in-game menu after a new game, and b walks to
 * the shop map to buy and then sell. c and d use the healer near where b ended, and c relies on
 * the 90 gold that b leaves. Private screen text is read by reflection through field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu, the shop and the healer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {

    private static String[] pageLines() {
        // A private field of the game, read by reflection, holding the lines of the page now
        // shown.
        return (String[]) field(game, "pageLines");
    }

    /** Talks to the NPC ahead and pages through its greeting. */
    private static void talk() {
        // Talking is not immediate, so the helper waits for the dialog state before the second
        // press moves past the greeting page.
        press(53);
        untilHeroState(1);
        press(53);
    }

    @Test
    public void a_theMenuShowsThePartyGoesToHelpAndBackAndCloses() {
        newGame();
        hold(-7, 3);
        assertEquals(60, GameState.sceneCode);
        press(-6);
        assertTrue(pageLines()[0], pageLines()[0].startsWith("火焰兽 Lv.5 HP "));
        press(-7);
        assertEquals("back on the list", 1, game.focus);
        // -2 moves the cursor from the party entry to help, which opens the same screen (state 40,
        // sub-state 3) as the title's help entry.
        press(-2);
        press(-6);
        assertEquals(40, canvas.gameState);
        assertEquals(3, subState());
        press(-7);
        assertEquals(30, canvas.gameState);
        assertEquals(60, GameState.sceneCode);
        assertEquals("the help entry", 1, game.selected);
        press(-7);
        assertEquals(-10, GameState.sceneCode);
    }

    @Test
    public void b_buyingSpendsGoldAndSellingGivesItBack() {
        walkTo(11, 10);
        walkTo(11, 2);
        walkTo(10, 2);
        step(-1);
        step(-1);
        // Entering map 1 is animated. Waiting until the animation tick reaches its length keeps
        // the next walkTo from starting mid-move.
        until("the shop map", new Check() {
            public boolean holds() {
                return game.hero.mapId == 1 && hero().state == 0 && hero().animTick >= hero().animLen;
            }
        });
        walkTo(4, 6);
        face(-1);
        // Gold is set to a known 100 rather than carried over. Buying costs 20 (100 to 80), and
        // selling the item back returns 10 (80 to 90), half the buy price.
        game.gold = 100;
        talk();
        untilHeroState(22);
        hold(53, 3);
        untilScene(73);
        assertEquals("opening the shop buys nothing", 100, game.gold);
        press(-6);
        assertEquals(80, game.gold);
        assertEquals(1, game.getCount(1));
        press(-7);
        talk();
        untilHeroState(22);
        // -2 moves to the second dialog option, the one that leads to selling.
        press(-2);
        press(53);
        untilScene(73);
        press(-6);
        assertEquals(90, game.gold);
        assertEquals(0, game.getCount(1));
        press(-7);
        assertEquals(-10, GameState.sceneCode);
    }

    @Test
    public void c_healingCostsGoldAndRestoresHp() {
        walkTo(10, 6);
        face(-1);
        game.party[0].shortStats[0] = 1;
        talk();
        untilHeroState(16);
        // HP was set to 1 and the quote is 40. Paying leaves 90 - 40 = 50 gold from what b left,
        // and HP is raised to shortStats[2].
        assertEquals(40, game.totalCost);
        press(53);
        untilHeroState(0);
        assertEquals(50, game.gold);
        assertEquals(game.party[0].shortStats[2], game.party[0].shortStats[0]);
    }

    @Test
    public void d_tooLittleGoldBuysAndHealsNothing() {
        game.gold = 10;
        game.party[0].shortStats[0] = 1;
        talk();
        untilHeroState(16);
        press(53);
        untilHeroState(0);
        assertEquals(10, game.gold);
        assertEquals(1, game.party[0].shortStats[0]);
        // setChoice(1) and -6 try the item again with 10 gold, below its 20 price, so gold and the
        // count stay the same.
        game.setChoice(1);
        press(-6);
        assertEquals(10, game.gold);
        assertEquals(0, game.getCount(1));
        press(-7);
    }
}
