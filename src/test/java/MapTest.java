/*
 * Drives one shared game in name order, so each test starts where the previous one left the hero.
 * a starts a new game, b to d walk the hero onto an exit to map 0, e relies on that tile coming
 * back after save and continue, and f and g cover pause and block storage. assertTile reads the
 * hero's map and pixel position from the shared game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking, talking, map exits, save and continue, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameTestBase {

    private static void assertTile(int map, int x, int y) {
        assertEquals(map, game.hero.mapId);
        // Tiles are 16 pixels square, so a pixelX of 160 is tile 10.
        assertEquals(x, hero().pixelX / 16);
        assertEquals(y, hero().pixelY / 16);
    }


    @Test
    public void a_newGameStartsOnMap2AtTile10_10() {
        newGame();
        assertEquals(-10, GameState.sceneCode);
        assertTile(2, 10, 10);
        assertEquals(1, game.partySize);
    }

    @Test
    public void b_walkingMovesTheHeroAndARockStopsIt() {
        // Key -2 moves one tile down, from row 10 to row 11.
        step(-2);
        assertTile(2, 10, 11);
        step(-4);
        assertEquals("the first press only turns", 4, hero().facing);
        step(-4);
        assertTile(2, 10, 11);
        // The hero still faces 4 from the turn above, so the first -1 only turns and the second
        // walks back to row 10.
        step(-1);
        step(-1);
        assertTile(2, 10, 10);
    }

    @Test
    public void c_talkingToAnNpcOpensItsDialogAndSelectClosesIt() {
        step(-1);
        step(-1);
        // From (10,8), the first -3 only turns and the second reaches column 9.
        step(-3);
        step(-3);
        assertTile(2, 9, 8);
        press(53);
        untilHeroState(1);
        assertEquals("今天天气真好，小村里很平", game.hero.textLines[0].toString());
        // The key is held so that one press closes the dialog; textTimer -1 and state 0 show it
        // did not reopen.
        hold(53, 3);
        assertEquals("closed, and not talking again", 0, hero().state);
        assertEquals(-1, game.hero.textTimer);
    }

    @Test
    public void d_anExitLeadsToTheOtherMapsEntry() {
        step(-2);
        step(-2);
        step(-2);
        step(-4);
        // Each -4 press walks one tile until the map id changes. The cap of 10 ends the loop if no
        // exit is reached, so the assert fails instead of hanging.
        for (int i = 0; i < 10 && game.hero.mapId == 2; i++) {
            step(-4);
        }
        assertTile(0, 2, 8);
        assertEquals(4, hero().facing);
    }

    @Test
    public void e_saveThenContinueRestoresMapAndTile() {
        // This test relies on d leaving the hero at tile (2,8) on map 0.
        press(-6);
        press(-7);
        assertEquals(60, GameState.sceneCode);
        chooseBackToTitle();
        chooseTitleEntry(0);
        untilGameState(30);
        assertTile(0, 2, 8);
        assertEquals(1, game.partySize);
    }

    @Test
    public void f_hidingTheScreenPausesAndAKeyResumes() {
        // The MIDP visibility callbacks are called directly. Hiding sets game state 100, showing
        // again shows scene 98, and key 53 returns to scene -10, the code a new game starts in.
        canvas.hideNotify();
        assertEquals(100, canvas.gameState);
        canvas.showNotify();
        assertEquals(98, GameState.sceneCode);
        press(53);
        assertEquals(-10, GameState.sceneCode);
    }

    @Test
    public void g_anUnwrittenBlockReadsAsMinusOneAndAWrittenOneReadsBack() {
        // Mode 2 writes block 31 and mode 1 reads. Block 30 is never written, so its read gives
        // the single byte -1, not data from block 31.
        game.accessBlock(31, new byte[]{1, 2, 3}, 2);
        assertArrayEquals(new byte[]{-1}, game.accessBlock(30, null, 1));
        assertArrayEquals(new byte[]{1, 2, 3}, game.accessBlock(31, null, 1));
    }

    @Test
    public void i_frameDecoderReadsTheCellsColumnByColumn() {
        // top 0, left 1, 2 rows, 3 columns, 2 skipped, 1 frame (flag, sheet, cell, manipulation), cells
        byte[] data = {0, 1, 2, 3, 0, 0, 1, 7, 0, 0, 0, 10, 11, 12, 13, 14, 15};
        // readPos is the shared cursor the decoder advances. Resetting it starts the read at
        // data[0], and the last assert shows all 17 bytes were consumed.
        game.readPos = 0;
        FrameDecoder decoder = new FrameDecoder(game.hero);
        byte[][] cells = decoder.decodeFrames(data, 3, 4, false);
        // With left 1, the cells fill columns 1 to 3 and column 0 stays -1. Reading column by
        // column puts 10,11 in column 1, 12,13 in column 2 and 14,15 in column 3. Row 2 of the 3
        // requested is never filled.
        assertArrayEquals(new byte[]{-1, 10, 12, 14}, cells[0]);
        assertArrayEquals(new byte[]{-1, 11, 13, 15}, cells[1]);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, cells[2]);
        assertArrayEquals("the flags", new byte[]{7}, decoder.frameFlags);
        assertEquals(data.length, game.readPos);
    }
}
