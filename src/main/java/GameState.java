import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game: the title side, the records, the resources, the drawing helpers and the in-game
 * screens. sceneCode is the in-game screen: -10 the map, 51 the text page of script -16, 60 the
 * game menu, 70 a battle, 73 the shop, 98 pause, 99 the score screen, 101 back from it.
 */
public final class GameState extends ImageRenderer {

    /**
     * Static, so its value is shared by every GameState and outlives any one of them.
     */
    public static int sceneCode = -10;

    public GameCanvas canvas;
    public MapController hero;
    public MenuScreen menuScreen;
    public RecordStore store;
    public int readPos;

    // title side
    public String[] labels;
    public String[] menuItems;
    public int selected;
    public int menuKey;
    public int focus;
    public int choice = -1;
    public int lineOffset;
    public int pageSize = 7;
    public Image bannerImage;
    public Image[] menuImages;
    public Image[] uiImages;
    /** Rects of /uiimage.png, stored less 100 as GameCanvas.loadSprites reads them. */
    public short[][] imageData = {{-100, -100, -84, -92}, {-84, -100, -84, -92}, {-68, -100, -84, -92}, {-52, -100, -84, -92},
            {-36, -100, -84, -92}, {-20, -100, -84, -92}, {-4, -100, -84, -92}, {12, -100, -84, -92}};

    // choices and popups
    public String[] choices;
    public int choiceResult = -1;
    public int choiceLock;
    public int busy;
    private int popupTicks;
    private String popupText;
    public int totalCost;
    public int pickIndex;
    public int visibleLines = 2;
    public byte listScroll;
    public int menuRow;
    public int menuOffset;
    public byte sceneIndex;
    public byte progress;
    public byte scrollBob;
    public int waitState;
    private int waitTicks;
    public String helpText;
    public Image[] picImages;
    public String[] itemDescriptions;

    // the game's state
    public int gold;
    public byte hardMode;
    public byte extraFlag;
    /**
     * Six fixed slots; partySize counts the filled ones from slot 0.
     */
    public Creature[] party = new Creature[6];
    public int partySize;
    public Creature[] storage = new Creature[60];
    public int storageCount;
    /**
     * 73 bytes, the length that openItem and writeOwnBlocks use when packing save block 6.
     */
    public byte[] caughtFlags = new byte[73];
    public byte[][] speciesStats;
    private String[] speciesNames;
    public int highestLevel;
    public int arenaWins;
    public String inputText = "";
    /**
     * One row per map, 71 maps; a row holds (species, level) pairs and is empty when the encounter
     * table gives the map no line.
     */
    public byte[][] mapMonsters = new byte[71][];
    private String[] itemNames;
    private int[] itemPrices;
    private byte[] items;
    public int heroState;
    public byte heroForm;
    public int cutsceneCount;
    public int sceneState = -2;
    public int spriteX;
    public int spriteY;
    public int effectStep;
    public int sceneTick;
    public boolean confirmPending;
    public int targetId = -1;
    public int screenState;
    public int transition;
    /** How far the screen has faded to black, 0 to 4. */
    public int fade;
    private int fadeStep;
    private int hintScroll;

    // map images
    public byte[] tileColors;
    /** The DirectGraphics manipulations that tileColors index: as is, then turned 90, 180, 270. */
    public int[] colorIndices = {0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};
    /** Sprite cell rects {x, y, w, h} per sheet: rows 0 and 1 the hero's forms, then the NPC sheets. */
    public short[][][] frameRects = new short[6][][];

    // battle
    public byte[][] enemyPairs;
    public byte enemyCount;
    private Creature[] enemies;
    private int enemyIndex;
    private boolean wildBattle;
    private int battleCursor;
    private int battleResult;
    private String battleText;

    // game menu and shop
    public int screen;
    public int actionStep;
    private int screenMode;
    private int pageScreen;
    private int pageCursor;
    private String[] pageLines;
    private byte[] pageItems;
    private int shopMode;
    /**
     * Row 0 is null because shop mode 0 sells from the bag; rows 1 and 2 are item indices.
     */
    private byte[][] shopLists = {null, {1, 2, 17, 18}, {3, 4}};
    /**
     * Index for index with menuPages.
     */
    private String[] menuEntries = {"宠物", "帮助", "道具", "任务", "存档", "声音", "回标题"};
    /** The page each game-menu entry opens; -1 help, -2 the title. */
    private byte[] menuPages = {4, -1, 1, 5, 2, 3, -2};

    public GameState(GameCanvas canvas, Graphics graphics, DirectGraphics directGraphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.directGraphics = directGraphics;
        labels = splitLines(loadText("labels"));
        String[] rows = splitLines(loadText("species"));
        speciesNames = new String[rows.length];
        speciesStats = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = split(rows[i]);
            speciesNames[i] = cells[0];
            speciesStats[i] = new byte[cells.length - 1];
            for (int k = 1; k < cells.length; k++) {
                // The cast keeps only the low 8 bits, so a listed 200 reads back as -56.
                speciesStats[i][k - 1] = (byte) Integer.parseInt(cells[k]);
            }
        }
        rows = splitLines(loadText("items"));
        itemNames = new String[rows.length];
        itemPrices = new int[rows.length];
        itemDescriptions = new String[rows.length];
        items = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = split(rows[i]);
            itemNames[i] = cells[0];
            // A row with fewer than three cells throws here and stops the constructor.
            itemPrices[i] = Integer.parseInt(cells[1]);
            itemDescriptions[i] = cells[2];
        }
        rows = splitLines(loadText("encounter"));
        for (int map = 0; map < mapMonsters.length; map++) {
            // Maps past the end of the table, or with a blank line, get an empty row.
            String[] cells = map < rows.length && rows[map].length() > 0 ? split(rows[map]) : new String[0];
            mapMonsters[map] = new byte[cells.length];
            for (int k = 0; k < cells.length; k++) {
                mapMonsters[map][k] = (byte) Integer.parseInt(cells[k]);
            }
        }
        // The lines are joined with no separator between them.
        helpText = join(splitLines(loadText("ending")));
        // Every sheet has cells of 16x24 in one row: 9 cells (3 per direction), 6 for form 1.
        for (int row = 0; row < frameRects.length; row++) {
            frameRects[row] = new short[row == 1 ? 6 : 9][];
            for (int i = 0; i < frameRects[row].length; i++) {
                // Cell i starts at x = 16 * i, so cell 8 sits at 128..143.
                frameRects[row][i] = new short[]{(short) (i * 16), 0, 16, 24};
            }
        }
    }

    private static String[] split(String text) {
        Vector cells = new Vector();
        int start = 0;
        // The bound is inclusive so the text after the last comma becomes a cell too: "a,,b" gives
        // three cells, "" gives one empty cell.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ',') {
                cells.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[cells.size()];
        cells.copyInto(result);
        return result;
    }

    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- title side

    /** Clears the held key. */
    public void reset() {
        GameCanvas.keyHeld = false;
    }

    /** Back to the title menu; a running game leaves its map first. */
    public void back() {
        if (hero != null) {
            // The map is cleared before the controller is dropped.
            hero.clearMap();
            hero = null;
        }
        menuItems = new String[]{"继续游戏", "新游戏", "声音", "帮助", "关于", "退出", "积分", "更多游戏"};
        selected = 0;
        // The flash images are loaded only once and kept across returns to the title.
        if (canvas.flashImages == null) {
            canvas.loadFlashImages();
        }
        canvas.openMainMenu();
    }

    /** Frees the title's images before a game or the score screen. */
    public void clearMenu() {
        canvas.textImages = null;
        bannerImage = null;
    }

    /** Continues the saved game, or starts a new one when there is none. */
    public void showPage(boolean unused) {
        // Mode 0 only opens or creates the store; n is not used.
        accessBlock(2, null, 0);
        // A block never written reads as {-1}; a record whose first byte is -1 counts as no save
        // too.
        if (accessBlock(2, null, 1)[0] == -1) {
            togglePage(false);
            return;
        }
        // Party, storage and items are restored before the map controller is made.
        openItem(0);
        openItem(1);
        openItem(2);
        hero = new MapController(this);
        startGame();
    }

    /** Starts a new game over the old save. */
    public void togglePage(boolean unused) {
        try {
            // The store is closed first because RecordStore.deleteRecordStore throws while this
            // MIDlet holds it open.
            accessBlock(0, null, 4);
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // no store yet
        }
        // The store is null after the close, so this write opens a fresh "save" store and pads it
        // with empty records up to block 10.
        accessBlock(10, canvas.saveData, 2);
        // 71 zero bytes.
        accessBlock(1, new byte[71], 2);
        // 142 zero shorts, stored as 284 zero bytes.
        accessBlock(11, writeShortTable(new short[142]), 2);
        partySize = 0;
        storageCount = 0;
        caughtFlags = new byte[73];
        items = new byte[itemNames.length];
        highestLevel = 0;
        arenaWins = 0;
        hero = new MapController(this);
        // The party was emptied above, so the starter takes slot 0.
        party[partySize++] = new Creature(this, 0, 5, 0);
        // Written before play starts, so continuing right away finds this game.
        writeOwnBlocks();
        startGame();
    }

    private void startGame() {
        sceneCode = -10;
        confirmPending = false;
        choiceResult = -1;
        // 30 is the value scrollMenu treats as being in a game.
        canvas.gameState = 30;
        hero.playMapMusic(true);
    }

    /** Reads saved block n of the game's own: 0 the party, 1 the storage, 2 items and flags. */
    public void openItem(int n) {
        byte[] block = accessBlock(4 + n, null, 1);
        // An empty list is saved as the single count byte 0, so it also returns here and leaves
        // the list and its count as they were.
        if (block.length == 1) {
            return;
        }
        if (n == 2) {
            // The layout depends on items.length, so a change in the item table's row count shifts
            // where the flags and the two counters are read.
            System.arraycopy(block, 0, items, 0, items.length);
            System.arraycopy(block, items.length, caughtFlags, 0, caughtFlags.length);
            // Block bytes are signed, so a saved 200 reads back as -56.
            highestLevel = block[items.length + 73];
            arenaWins = block[items.length + 74];
            return;
        }
        Creature[] list = n == 0 ? party : storage;
        int pos = 1;
        // Per creature: 22 stat bytes, 5 shorts high byte first, a move count and 3 bytes per
        // move; a creature with 2 moves takes 22 + 10 + 1 + 6 = 39 bytes.
        for (int i = 0; i < block[0]; i++) {
            Creature c = new Creature();
            c.stats = new byte[22];
            System.arraycopy(block, pos, c.stats, 0, 22);
            pos += 22;
            c.shortStats = new short[5];
            for (int k = 0; k < 5; k++, pos += 2) {
                // The high byte keeps its sign and the low byte is masked: 0x01, 0x2C gives 300.
                c.shortStats[k] = (short) ((block[pos] << 8) | (block[pos + 1] & 255));
            }
            c.moves = new byte[block[pos++]][3];
            for (int k = 0; k < c.moves.length; k++, pos += 3) {
                System.arraycopy(block, pos, c.moves[k], 0, 3);
            }
            list[i] = c;
        }
        if (n == 0) {
            partySize = block[0];
        } else {
            storageCount = block[0];
        }
    }

    private static byte[] writeCreatures(Creature[] list, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write keeps only the low 8 bits, so the count must stay below 256 to read back.
        out.write(count);
        for (int i = 0; i < count; i++) {
            out.write(list[i].stats, 0, 22);
            for (int k = 0; k < 5; k++) {
                // High byte first, then the low byte, which write truncates; the layout openItem
                // reads.
                out.write(list[i].shortStats[k] >> 8);
                out.write(list[i].shortStats[k]);
            }
            out.write(list[i].moves.length);
            for (int k = 0; k < list[i].moves.length; k++) {
                out.write(list[i].moves[k], 0, 3);
            }
        }
        return out.toByteArray();
    }

    private void writeOwnBlocks() {
        accessBlock(4, writeCreatures(party, partySize), 2);
        accessBlock(5, writeCreatures(storage, storageCount), 2);
        // items, then the 73 caught flags, then highestLevel and arenaWins, one byte each.
        byte[] block = new byte[items.length + 75];
        System.arraycopy(items, 0, block, 0, items.length);
        System.arraycopy(caughtFlags, 0, block, items.length, 73);
        block[items.length + 73] = (byte) highestLevel;
        block[items.length + 74] = (byte) arenaWins;
        accessBlock(6, block, 2);
        accessBlock(10, canvas.saveData, 2);
    }

    /** Saves everything: the map's progress and the game's own blocks. */
    public void saveGame() {
        // The map's progress is saved before the game's own blocks.
        hero.saveProgress();
        writeOwnBlocks();
    }

    public void saveData() {
        saveGame();
    }

    /** The map's save key. */
    public void beginSave() {
        saveGame();
        showText("保存成功！", 0);
    }

    // ---------------------------------------------------------------- records

    /**
     * Mode 0 opens (creates) the store, 1 reads block n ({-1} when it was never written), 2 writes
     * it, 4 closes the store. Block n is record n; the store opens itself when needed.
     */
    public byte[] accessBlock(int n, byte[] data, int mode) {
        try {
            // Mode 4 returns null, not {-1}.
            if (mode == 4) {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
                return null;
            }
            if (store == null) {
                store = RecordStore.openRecordStore("save", true);
            }
            // Record IDs start at 1 and grow by one, so empty records are added until record n
            // exists: writing block 10 to a new store first adds records 1 to 10. Mode 0 pads
            // nothing.
            while (mode != 0 && store.getNextRecordID() <= n) {
                store.addRecord(null, 0, 0);
            }
            if (mode == 1) {
                byte[] record = store.getRecord(n);
                // getRecord gives null for a record with no data, so a padded but unwritten block
                // reads as {-1}.
                return record == null || record.length == 0 ? new byte[]{-1} : record;
            }
            if (mode == 2) {
                store.setRecord(n, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writes, opens and any failure all return {-1}; only mode 1 gives a result worth reading.
        // Block 0 is never a record ID, so it reads as {-1} and a write to it does nothing.
        return new byte[]{-1};
    }

    /** Two bytes a short, high first. */
    public short[] readShortTable(byte[] data) {
        // An odd trailing byte is ignored.
        short[] table = new short[data.length / 2];
        for (int i = 0; i < table.length; i++) {
            // 0xFF, 0x38 gives -200.
            table[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 255));
        }
        return table;
    }

    public byte[] writeShortTable(short[] table) {
        byte[] data = new byte[table.length * 2];
        for (int i = 0; i < table.length; i++) {
            data[2 * i] = (byte) (table[i] >> 8);
            data[2 * i + 1] = (byte) table[i];
        }
        return data;
    }

    // ---------------------------------------------------------------- resources

    /** The bytes of resource /name, or an empty array when it is missing. */
    public byte[] loadText(String name) {
        try {
            // A missing resource gives a null stream; the NullPointerException lands in the catch
            // and yields the empty array.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The lines of a text resource (UTF-16LE after a 2-byte header). */
    public String[] splitLines(byte[] text) {
        return GameCanvas.decodeLines(text);
    }

    public byte[] readResourceLines(String name) {
        return loadText(name);
    }

    public String[] readTextLines(byte[] text) {
        return splitLines(text);
    }

    /** Packed resource n whole: a count byte, then per block 2 length bytes (high first) and the bytes. */
    public byte[] readBlock(int n) {
        return loadText(n + ".pak");
    }

    /** Block i of packed resource name. */
    public byte[] loadResource(String name, int i) {
        byte[] data = loadText(name);
        // pos starts past the count byte; the count itself is never read, so i must be below it.
        int pos = 1;
        for (int k = 0; k < i; k++) {
            // Each block takes its 2 length bytes plus its length: with blocks of 3 and 5 bytes,
            // block 1's length sits at 6 and its bytes start at 8.
            pos += (((data[pos] & 255) << 8) | (data[pos + 1] & 255)) + 2;
        }
        byte[] block = new byte[((data[pos] & 255) << 8) | (data[pos + 1] & 255)];
        System.arraycopy(data, pos + 2, block, 0, block.length);
        return block;
    }

    /** Image i of a packed image file. */
    public Image loadMonsterImage(String pack, int i) {
        byte[] png = loadResource(pack, i);
        return Image.createImage(png, 0, png.length);
    }

    public Image getTileImage(int i) {
        return GameCanvas.loadImage("/tile/" + i + ".png");
    }

    /** Item icon i, a 16x16 cell of /icon.png. */
    public Image getIcon(int i) {
        return sliceCell(GameCanvas.loadImage("/icon.png"), i, 16, 16, 0);
    }

    /** The i-th w x h cell of img, cells counted along each row. */
    public static Image sliceCell(Image img, int i, int w, int h, int flip) {
        int columns = img.getWidth() / w;
        return cropImage(img, (i % columns) * w, (i / columns) * h, w, h, flip);
    }

    /**
     * The frame images of a map layer from the count frame records at pos, stored as four planes of
     * count bytes: flag (kept by FrameDecoder), tile sheet, cell in the sheet and manipulation index.
     * readPos is left alone. The object layer (withColors) also fills tileColors.
     */
    public Image[] decodeImages(byte[] data, int count, int pos, boolean withColors) {
        Image[] frames = new Image[count];
        // Sheet numbers must be 0 to 31; each sheet is loaded once per call and reused for later
        // frames.
        Image[] sheets = new Image[32];
        if (withColors) {
            tileColors = new byte[count];
        }
        for (int f = 0; f < count; f++) {
            // With count 10 at pos 0, sheets sit at 10..19, cells at 20..29 and manipulations at
            // 30..39.
            int sheet = data[pos + count + f];
            if (sheets[sheet] == null) {
                sheets[sheet] = getTileImage(sheet);
            }
            frames[f] = sliceCell(sheets[sheet], data[pos + 2 * count + f], 16, 16, 0);
            if (withColors) {
                tileColors[f] = data[pos + 3 * count + f];
            }
        }
        return frames;
    }

    /** len 2-byte characters (high byte first) from off. */
    public static String readString(byte[] bytes, int off, int len) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Each character takes two bytes, so len characters read 2 * len bytes from off.
            text.append((char) (((bytes[off + 2 * i] & 255) << 8) | (bytes[off + 2 * i + 1] & 255)));
        }
        return text.toString();
    }

    /** 1234 per mille gives "123.4". */
    public static String formatPercent(int perMille) {
        // Meant for perMille of 0 or more.
        return new StringBuffer().append(perMille / 10).append('.').append(perMille % 10).toString();
    }

    // ---------------------------------------------------------------- the loop

    public void update() {
        if (popupTicks > 0) {
            popupTicks--;
        }
        // A popup nobody waits for (the hero is not in state 11) goes by itself.
        if (busy == 1 && popupTicks == 0 && (hero == null || hero.actors[0].state != 11)) {
            busy = 0;
        }
        if (waitState == 2 && --waitTicks <= 0) {
            waitState = 1;
        }
        // Cycles through -3..3, seven values.
        if (++scrollBob > 3) {
            scrollBob = -3;
        }
        switch (sceneCode) {
            case -10:
                hero.updateScene();
                // fadeStep above 0 darkens one step an update up to 4, then waits until the hero
                // leaves states 5 and 6 before turning to fade back out to 0.
                if (fadeStep > 0 && fade < 4) {
                    fade++;
                } else if (fadeStep > 0 && hero.actors[0].state != 5 && hero.actors[0].state != 6) {
                    fadeStep = -1;
                } else if (fadeStep < 0 && --fade <= 0) {
                    setFade(0);
                }
                return;
            case 51:
                // The text page rises one pixel every third update.
                if (++menuRow % 3 == 0) {
                    menuOffset++;
                }
                return;
            case 99:
                menuScreen.update();
                return;
            case 101:
                // 101 lasts one update and then gives way to the map.
                sceneCode = -10;
                return;
            default:
                return;
        }
    }

    public void paintGame(Graphics g) {
        // Kept so the drawing helpers, which draw on graphics, use this frame's context.
        graphics = g;
        switch (sceneCode) {
            case 51:
                drawTextPage(g);
                return;
            case 60:
                drawGameMenu(g);
                return;
            case 70:
                drawBattle(g);
                return;
            case 73:
                drawShop(g);
                return;
            case 99:
                menuScreen.paint(g);
                return;
            default:
                break;
        }
        hero.render(g);
        if (fade > 0 && hero.actors[0].state != 6) {
            g.setColor(0);
            // Bars of fade * 26 px from the top and the bottom: at 4 each is 104 px and together
            // they cover all 208.
            g.fillRect(0, 0, 176, fade * 26);
            g.fillRect(0, 208 - fade * 26, 176, fade * 26);
        }
        if (sceneCode == 98) {
            // Pause shows menuItems[0] as its message; leaving pause restores the saved menu.
            drawMessage(menuItems[0], 16, 170);
            setButtons(true, false);
        }
    }

    public void handleKey(int key) {
        switch (sceneCode) {
            case 51:
                reset();
                if (key == -6 || key == -5 || key == 53) {
                    sceneCode = -10;
                    hero.actionPhase = 2;
                }
                return;
            case 60:
                menuKey(key);
                return;
            case 70:
                battleKey(key);
                return;
            case 73:
                shopKey(key);
                return;
            case 98:
                reset();
                // Any key leaves pause, back to the saved menu and screen.
                menuItems = canvas.savedMenu;
                sceneCode = canvas.savedState;
                return;
            case 99:
                menuScreen.handleKey(key);
                return;
            default:
                // The right soft key ends a running wait.
                if (waitState == 2 && key == -7) {
                    waitState = -1;
                }
                hero.onKeyPressed(key);
                return;
        }
    }

    /** Back into the game from an overlay screen. */
    public void enterMap(int x, int y) {
        canvas.gameState = 30;
    }

    // ---------------------------------------------------------------- effects

    /** The map change starts fading out; the loading page shows the next help section. */
    public void fadeOut() {
        fadeStep = 1;
        canvas.loadHelpText();
    }

    public void setFade(int level) {
        fade = level;
        fadeStep = 0;
    }

    /** Drops the old map's frame colours before the next map is decoded. */
    public void refreshView(boolean unused) {
        tileColors = null;
    }

    /** Holds the encounter popup on screen for a moment before the battle. */
    public void pauseForEncounter() {
        canvas.serviceRepaints();
        // serviceRepaints makes the popup paint before the 600 ms pause starts.
        canvas.pauseMs = 600;
    }

    /**
     * Draws effect sprite effect falling toward (x, y), one step a call; true once it got there.
     */
    public boolean drawFallingEffect(int effect, int x, int y) {
        // effectStep is not reset here; each call moves the sprite 12 px, so from 0 a target y of
        // 100 is reached on the 10th call.
        int top = effectStep++ * 12;
        graphics.setColor(effect % 2 == 0 ? 16762112 : 6570881);
        graphics.fillArc(x - 8, top - 16, 16, 16, 0, 360);
        return top >= y;
    }

    public void setWaitTicks(int ticks) {
        waitTicks = ticks;
        waitState = 2;
    }

    // ---------------------------------------------------------------- popups and choices

    public void showText(String message, int mode) {
        popupText = message;
        busy = 1;
        // Replaces any popup showing; mode is not used. The popup stays 20 updates, longer while
        // the hero is in state 11.
        popupTicks = 20;
    }

    public void flushPending() {
        if (popupText != null && (busy == 1 || popupTicks > 0)) {
            drawMessage(popupText, 16, 100);
        }
    }

    /**
     * The choice menu's key: up and down move the highlight; in the heal (hero state 16) and the
     * shop menu (22) select confirms and the right soft key cancels.
     */
    public void advance() {
        int key = GameCanvas.lastKey;
        if (key == -1 || key == -3) {
            choiceResult = moveCursor(choiceResult, 0, choices.length - 1, -1);
        } else if (key == -2 || key == -4) {
            choiceResult = moveCursor(choiceResult, 0, choices.length - 1, -2);
        }
        Actor actor = hero.actors[0];
        boolean select = key == -6 || key == -5 || key == 53;
        if (actor.state == 22 && select) {
            // A shop pick is offset by 2, so rows 0 and 1 come back as 2 and 3, apart from -1 for
            // none yet and -2 for cancel.
            choiceResult += 2;
        } else if (actor.state == 22 && key == -7) {
            choiceResult = -2;
        } else if (actor.state == 16 && (select || key == -7)) {
            if (select && choiceResult == 0) {
                // Gold is checked against the whole cost first; nothing is healed when it falls
                // short.
                if (gold >= totalCost) {
                    gold -= totalCost;
                    for (int i = 0; i < partySize; i++) {
                        party[i].shortStats[1] = party[i].shortStats[3];
                        party[i].shortStats[0] = party[i].shortStats[2];
                    }
                    showText("所有怪物体力已回复！", 0);
                } else {
                    showText("金钱不足！", 0);
                }
            }
            choiceResult = -1;
            // State 11 holds the hero while the popup is shown.
            hero.replyFlag = 1;
            actor.state = 11;
            // The held select key must not talk to the healer again on the next frame.
            reset();
        }
    }

    /**
     * Pays level hundreds of gold for count of item; 1 when bought. The popup tells either way.
     */
    public byte chooseOption(int item, int level, int count) {
        // Gold is checked first and tryBuy then adds the items, so gold is taken only when they
        // fit; level 3 costs 300.
        if (gold >= level * 100 && tryBuy(item, count) != -1) {
            gold -= level * 100;
            showText("得到 " + getItemName(item), 0);
            return 1;
        }
        showText("金钱不足！", 0);
        return 0;
    }

    /** The party slot of the count-th creature of species at level or higher, or -1. */
    public byte findMonster(int species, int level, int count) {
        for (int i = 0; i < partySize; i++) {
            // A count of 0 or 1 gives the first match; 2 skips one match first.
            if (party[i].stats[0] == species && party[i].stats[2] >= level && --count <= 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /** Shows party creature i; 1 when it is there. */
    public byte getMonsterInfo(int i) {
        showText(speciesNames[party[i].stats[0]] + " Lv." + party[i].stats[2], 0);
        return 1;
    }

    /** Tells how many of item the hero holds; 1 when at least count. */
    public byte findItemIndex(int item, int count) {
        showText(getItemName(item) + " ×" + getCount(item), 0);
        return (byte) (getCount(item) >= count ? 1 : 0);
    }

    /** Gives item i; 1 when given, 0 when the bag holds no more of it. */
    public byte getTreasure(int i) {
        if (tryBuy(i, 1) != -1) {
            showText("得到 " + getItemName(i), 0);
            return 1;
        }
        showText(getItemName(i) + "已满", 0);
        return 0;
    }

    public void applyShopItem(int i) {
        getTreasure(i);
    }

    public int getCount(int item) {
        return items[item];
    }

    public String getItemName(int item) {
        return itemNames[item];
    }

    public void spendItem(int item, int n) {
        items[item] -= n;
    }

    /** Adds n of item; -1 when the bag can't hold them (99 at most). */
    public int tryBuy(int item, int n) {
        // Counts are bytes; the cap of 99 keeps them in range.
        if (items[item] + n > 99) {
            return -1;
        }
        items[item] += n;
        return items[item];
    }

    /** Flag n is held when item n is. */
    public boolean hasFlag(int n) {
        return getCount(n) > 0;
    }

    /** True when the last battle won was against species n. */
    public boolean checkTarget(int n) {
        return targetId == n;
    }

    public boolean hasAllMissions() {
        // Missions done against the mission file's line count less one, as the percentage in
        // prepareScreen uses.
        return hero.saveBytes[19] >= readTextLines(readResourceLines("mission")).length - 1;
    }

    public void setupCreature(Creature c, int mode) {
        c.stats[1] = (byte) mode;
    }

    /**
     * The menu-cursor step of the open menu: up/left and down/right move it by step within
     * first..count-1, wrapping. The cursor is the title's selected entry, in a game the page index.
     */
    public void scrollMenu(int count, int height, int step, int first) {
        int key = GameCanvas.lastKey;
        int cursor = canvas.gameState == 30 ? sceneIndex : selected;
        if (key == -1 || key == -3) {
            // Wraps to the far end rather than by step: with count 7, first 0 and step 1, up from
            // 0 gives 6.
            cursor = cursor - step < first ? count - 1 : cursor - step;
        } else if (key == -2 || key == -4) {
            cursor = cursor + step > count - 1 ? first : cursor + step;
        }
        if (canvas.gameState == 30) {
            sceneIndex = (byte) cursor;
        } else {
            selected = cursor;
        }
    }

    /** Up/left steps down and down/right up, wrapping within min..max. */
    public static byte moveCursor(int value, int min, int max, int key) {
        if (key == -1 || key == -3) {
            // At min, up wraps to max; at max, down wraps to min. The byte result only holds
            // values up to 127.
            return (byte) (value <= min ? max : value - 1);
        }
        if (key == -2 || key == -4) {
            return (byte) (value >= max ? min : value + 1);
        }
        return (byte) value;
    }

    // ---------------------------------------------------------------- drawing helpers

    /** The backdrop: band image i of /uiimage.png along the top and the bottom. */
    public void drawScene(int i, Graphics g) {
        // Eleven 16-px tiles fill the 176-px width, at the top and at y 200; nothing is drawn
        // before menuImages is loaded.
        for (int x = 0; menuImages != null && x < 176; x += 16) {
            g.drawImage(menuImages[i], x, 0, 20);
            g.drawImage(menuImages[i], x, 200, 20);
        }
    }

    public void drawTitleBar(int x, int y, int w) {
        graphics.setColor(102397);
        graphics.fillRoundRect(x, y, w, 24, 8, 8);
        graphics.setColor(16774656);
        graphics.drawRoundRect(x, y, w - 1, 23, 8, 8);
    }

    /** An outlined label; fill 0 draws no box behind it. */
    public void drawText(String s, int x, int y, int fill, int colour, int anchor) {
        if (fill != 0) {
            int w = GameCanvas.font.stringWidth(s) + 8;
            graphics.setColor(fill);
            // With HCENTER in anchor the box is centred on x; otherwise it starts 4 px left of it.
            graphics.fillRoundRect((anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x - 4, y - 2, w, GameCanvas.font.getHeight() + 4, 6, 6);
        }
        // A black copy 1 px down and right gives the outline.
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(colour);
        graphics.drawString(s, x, y, anchor);
    }

    /** Text wrapped at the screen width, 18 px a line. */
    public void drawText(String s, int x, int y, int colour) {
        // x is the margin on both sides, so x 16 wraps at 144 px.
        StringBuffer[] lines = GameCanvas.wrapText(s, 176 - 2 * x);
        graphics.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i].toString(), x, y + i * 18, 20);
        }
    }

    /** The soft-key labels. */
    public void setButtons(boolean left, boolean right) {
        if (left) {
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT; 20 elsewhere is TOP|LEFT and 17
            // TOP|HCENTER.
            drawText("确定", 2, 206, 0, 16777215, 36);
        }
        if (right) {
            drawText("返回", 174, 206, 0, 16777215, 40);
        }
    }

    public void drawPanel(int x, int y, int w, int h, int fill, int border) {
        graphics.setColor(fill);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(border);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /** A message box with the text wrapped inside. */
    public void drawMessage(String s, int x, int y) {
        StringBuffer[] lines = GameCanvas.wrapText(s, 176 - 2 * x);
        // The box reaches 6 px past the text on each side: x 16 gives a box from 10, 156 wide;
        // three lines make it 64 high.
        drawPanel(x - 6, y - 6, 188 - 2 * x, lines.length * 18 + 10, 11105297, 16774656);
        drawText(s, x, y, 16777215);
    }

    public void drawLine(int y) {
        graphics.setColor(16774656);
        graphics.drawLine(8, y, 168, y);
    }

    /** A dark strip of height h and width w. */
    public void drawTextPanel(int x, int y, int h, int w) {
        graphics.setColor(4539297);
        graphics.fillRect(x, y, w, h);
    }

    /** Arrow marks left of x and right of x + w. */
    public void drawArrows(int x, int y, int w, boolean left, boolean right) {
        graphics.setColor(16774656);
        if (left) {
            graphics.fillTriangle(x, y, x + 6, y - 5, x + 6, y + 5);
        }
        if (right) {
            graphics.fillTriangle(x + w, y, x + w - 6, y - 5, x + w - 6, y + 5);
        }
    }

    public void drawButton(int x, int y, int w, boolean left, boolean right) {
        drawArrows(x, y, w, left, right);
    }

    /** Three bars, one for each 30 of volume. */
    public void drawVolumeBar(int x, int y, int volume, int colour) {
        for (int i = 0; i < 3; i++) {
            // Volume 60 lights two bars, 90 and above all three; the bars are 4, 7 and 10 px high.
            graphics.setColor(i < volume / 30 ? colour : 4539297);
            graphics.fillRect(x + i * 8, y - 4 - i * 3, 6, 4 + i * 3);
        }
    }

    public void drawCenteredText(String s, int y) {
        drawText(s, 88, y, 0, 16777215, 33);
    }

    /** The gold in the top left corner of the map. */
    public void drawHud() {
        drawText("金 " + gold, 2, 2, 0, 16774656, 20);
    }

    /** Scrolls text leftward along y from the right edge; true once it has gone through. */
    public boolean drawHint(String text, int y, int left) {
        // Moves 3 px a call; hintScroll is shared, so only one hint scrolls at a time.
        int x = 176 - (hintScroll += 3);
        drawText(text, x, y, 0, 16777215, 20);
        // Done once the text's right end has passed left; the scroll restarts for the next hint.
        if (x + GameCanvas.font.stringWidth(text) < left) {
            hintScroll = 0;
            return true;
        }
        return false;
    }

    /** The choices centred on x from y, 16 px a row, width 4 * w; choiceResult highlighted. */
    public void drawChoiceMenu(int x, int y, int w) {
        // The panel runs from x - 2 * w to x + 2 * w.
        drawPanel(x - 2 * w, y - 4, 4 * w, choices.length * 16 + 8, 11105297, 16774656);
        for (int i = 0; i < choices.length; i++) {
            drawText(choices[i], x, y + i * 16, i == choiceResult ? 102397 : 0, 16777215, 17);
        }
    }

    // ---------------------------------------------------------------- battle

    /** A random (species, level) of the map's monsters into pair. */
    public void pickWildEnemy(int map, byte[] pair) {
        // An even index so species and level stay paired; a trailing odd byte is never picked.
        int i = GameCanvas.nextRandom(mapMonsters[map].length / 2) * 2;
        pair[0] = mapMonsters[map][i];
        pair[1] = mapMonsters[map][i + 1];
    }

    /** The script's enemies from the (species, level) pairs in enemyPairs. */
    public void enterBattle() {
        enemies = new Creature[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemies[i] = new Creature(this, enemyPairs[i][0], enemyPairs[i][1], 1);
        }
        // A script battle is not wild: no catching and no fleeing.
        wildBattle = false;
    }

    /**
     * Leaves the current screen for the one waiting: a battle when enemies wait in enemyPairs
     * (a wild one when enterBattle made none), otherwise the game menu.
     */
    public void closeMenu() {
        if (enemyPairs == null) {
            sceneCode = 60;
            return;
        }
        if (enemies == null) {
            // Only the first pair is used for a wild battle.
            enemies = new Creature[]{new Creature(this, enemyPairs[0][0], enemyPairs[0][1], GameCanvas.nextRandom(2))};
            wildBattle = true;
        }
        // Cleared so the next call opens the game menu instead of a battle.
        enemyPairs = null;
        enemyIndex = 0;
        battleCursor = 0;
        battleResult = 0;
        battleText = speciesNames[enemies[0].stats[0]] + "出现了！";
        sceneCode = 70;
    }

    private Creature lead() {
        // The lead is the first creature with value 0 above 0; null when all are down.
        for (int i = 0; i < partySize; i++) {
            if (party[i].shortStats[0] > 0) {
                return party[i];
            }
        }
        return null;
    }

    private String strike(Creature attacker, Creature target) {
        // Attack less half the defence plus a random part, at least 1: 20 against 10 gives 15 plus
        // the random part.
        int damage = attacker.stats[3] - target.stats[4] / 2 + GameCanvas.nextRandom(3);
        if (damage < 1) {
            damage = 1;
        }
        target.shortStats[0] = (short) Math.max(0, target.shortStats[0] - damage);
        return speciesNames[attacker.stats[0]] + "造成" + damage + "伤害";
    }

    /** One turn: command 0 fight, 1 catch, 2 flee; the enemy answers unless the battle ended. */
    private void battleTurn(int command) {
        Creature own = lead();
        Creature foe = enemies[enemyIndex];
        boolean foeActs = true;
        if (command == 0) {
            // The faster creature strikes first.
            if (foe.stats[5] > own.stats[5]) {
                battleText = strike(foe, own);
                if (own.shortStats[0] > 0) {
                    battleText += "，" + strike(own, foe);
                }
                // The foe has already struck, so it does not strike again below; on equal speed
                // the own creature goes first.
                foeActs = false;
            } else {
                battleText = strike(own, foe);
            }
        } else if (command == 1 && wildBattle) {
            // 30 percent at full strength, rising toward 100 as the foe weakens: max 40 and
            // current 10 give 30 + 2100 / 40 = 82.
            if (GameCanvas.nextRandom(100) < 30 + 70 * (foe.shortStats[2] - foe.shortStats[0]) / foe.shortStats[2]) {
                catchCreature(foe);
                battleResult = 4;
                battleText = "捕获了" + speciesNames[foe.stats[0]] + "！";
                return;
            }
            battleText = "捕获失败！";
        } else if (command == 1) {
            battleText = "不能捕获！";
        } else if (wildBattle) {
            // Results: 1 won, 2 lost, 3 fled, 4 caught.
            battleResult = 3;
            battleText = "成功逃跑了！";
            return;
        } else {
            battleText = "无法逃跑！";
        }
        if (foe.shortStats[0] == 0) {
            targetId = foe.stats[0];
            // Every beaten foe pays 10 gold per level; the last one ends the battle.
            gold += foe.stats[2] * 10;
            if (++enemyIndex == enemies.length) {
                battleResult = 1;
                battleText = "战斗胜利！得到" + foe.stats[2] * 10 + "金";
            } else {
                battleText = speciesNames[enemies[enemyIndex].stats[0]] + "出现了！";
            }
            return;
        }
        // A surviving foe answers a slower attack and every failed catch or flee.
        if (foeActs) {
            battleText += "，" + strike(foe, own);
        }
        if (lead() == null) {
            battleResult = 2;
            battleText = "全部倒下了……";
        }
    }

    /** The enemy joins the party, or the storage when the party is full. */
    private void catchCreature(Creature c) {
        boolean known = false;
        // Checked before the creature is added, so known means the species was already owned.
        for (int i = 0; i < partySize; i++) {
            known |= party[i].stats[0] == c.stats[0];
        }
        for (int i = 0; i < storageCount; i++) {
            known |= storage[i].stats[0] == c.stats[0];
        }
        if (partySize < party.length) {
            party[partySize++] = c;
        } else {
            storage[storageCount++] = c;
        }
        // saveBytes[18] counts every catch, saveBytes[17] only new species.
        hero.saveBytes[18]++;
        if (!known) {
            hero.saveBytes[17]++;
            confirmPending = true;
        }
    }

    /** Back to the map; a lost battle wakes the party at full strength. */
    private void endBattle() {
        if (battleResult == 2) {
            for (int i = 0; i < partySize; i++) {
                // Only a loss restores strength; a win keeps the damage taken.
                party[i].shortStats[0] = party[i].shortStats[2];
            }
        }
        enemies = null;
        sceneCode = -10;
        hero.playMapMusic(true);
    }

    private void battleKey(int key) {
        reset();
        boolean select = key == -6 || key == -5 || key == 53;
        // Once a result is set, only select does anything, returning to the map.
        if (battleResult != 0) {
            if (select) {
                endBattle();
            }
        } else if (select) {
            battleTurn(battleCursor);
        } else {
            battleCursor = moveCursor(battleCursor, 0, 2, key);
        }
    }

    private void drawCreature(Graphics g, Creature c, int x, int y) {
        Image image = loadMonsterImage("mon.i", c.stats[0]);
        g.drawImage(image, x, y, 33);
        drawText(speciesNames[c.stats[0]] + " Lv." + c.stats[2], x, y + 2, 0, 16777215, 17);
        g.setColor(4539297);
        g.fillRect(x - 25, y + 20, 50, 4);
        g.setColor(3381555);
        // The bar is 50 px at full strength: 30 of 60 gives 25 px.
        g.fillRect(x - 25, y + 20, 50 * c.shortStats[0] / c.shortStats[2], 4);
        drawText(c.shortStats[0] + "/" + c.shortStats[2], x, y + 24, 0, 16777215, 17);
    }

    private void drawBattle(Graphics g) {
        g.setColor(9989129);
        g.fillRect(0, 0, 176, 208);
        if (battleResult != 1 && battleResult != 4) {
            // After the last win enemyIndex equals the length, so it is clamped to the last enemy.
            drawCreature(g, enemies[Math.min(enemyIndex, enemies.length - 1)], 120, 60);
        }
        if (lead() != null) {
            drawCreature(g, lead(), 56, 120);
        }
        drawMessage(battleText, 12, 158);
        if (battleResult == 0) {
            String[] commands = {"攻击", "捕获", "逃跑"};
            for (int i = 0; i < 3; i++) {
                drawText(commands[i], 150, 100 + i * 18, i == battleCursor ? 102397 : 0, 16777215, 17);
            }
        }
        setButtons(true, false);
    }

    // ---------------------------------------------------------------- game menu

    /** Opens page screen of the game menu; mode 0 under the entry list, 1 alone. */
    public void openScreen(int screen, int mode) {
        reset();
        this.screen = screen;
        screenMode = mode;
        if (screen == 0) {
            // The entry list starts on its first entry.
            selected = 0;
        }
        new ActionDispatcher(this, 3);
    }

    public void openScreen() {
        sceneCode = 60;
        if (screen == 0) {
            setFocus(1);
        } else {
            setFocus(2);
            prepareScreen();
        }
    }

    /** 1 the entry list, 2 a page. */
    public void setFocus(int n) {
        focus = n;
    }

    /** Fills the page's lines with the game's own data. */
    public void prepareScreen() {
        Vector lines = new Vector();
        pageCursor = 0;
        pageScreen = screen;
        // Row k of the page maps to item pageItems[k], since only held items get a row.
        pageItems = new byte[itemNames.length];
        if (screen == 1) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] > 0) {
                    pageItems[lines.size()] = (byte) i;
                    lines.addElement(itemNames[i] + " ×" + items[i]);
                }
            }
        } else if (screen == 4) {
            for (int i = 0; i < partySize; i++) {
                lines.addElement(speciesNames[party[i].stats[0]] + " Lv." + party[i].stats[2] + " HP " + party[i].shortStats[0] + "/" + party[i].shortStats[2]);
            }
        } else if (screen == 5) {
            String[] names = readTextLines(readResourceLines("mission"));
            for (int i = 0; i < names.length; i++) {
                // Mission i is bit i % 8 of saveBytes[i / 8]: mission 10 is bit 2 of byte 1.
                if ((hero.saveBytes[i / 8] & (1 << (i % 8))) != 0) {
                    lines.addElement(names[i]);
                }
            }
            // With 11 mission lines and 5 done, 5 * 1000 / 10 = 500 shows as "50.0%".
            lines.addElement("完成 " + formatPercent(hero.saveBytes[19] * 1000 / (names.length - 1)) + "%");
        } else if (screen == 2) {
            lines.addElement("是否存盘?");
        } else {
            lines.addElement("音量 " + canvas.volume);
        }
        pageLines = new String[lines.size()];
        lines.copyInto(pageLines);
    }

    /** The page's key: the cursor, or the volume on the sound page. */
    public void updateScreen() {
        if (screen == 3) {
            // On the sound page every key calls changeVolume(1); the line is rebuilt and the map
            // music started again.
            canvas.changeVolume(1);
            prepareScreen();
            hero.playMapMusic(true);
        } else {
            pageCursor = moveCursor(pageCursor, 0, Math.max(0, pageLines.length - 1), GameCanvas.lastKey);
        }
    }

    public void drawScreen() {
        canvas.repaint();
    }

    public void closeScreen() {
        focus = 0;
        sceneCode = -10;
    }

    /**
     * The action of the page last prepared (the dispatcher has reopened the list by now): use the
     * item under the cursor, or save.
     */
    public void finishAction() {
        if (pageScreen == 1 && pageLines.length > 0) {
            int item = pageItems[pageCursor];
            // Only items 17 and 18 can be used from the menu; one is spent per use.
            if (item == 17 || item == 18) {
                hero.setEncounterState(1, item);
                spendItem(item, 1);
                showText("使用了" + itemNames[item], 0);
            } else {
                showText("现在不能使用", 0);
            }
        } else if (pageScreen == 2) {
            beginSave();
        }
    }

    private void menuKey(int key) {
        reset();
        if (focus == 1) {
            if (key == -6 || key == -5 || key == 53) {
                // selected is the entry list's cursor in a game too.
                int page = menuPages[selected];
                if (page == -1) {
                    canvas.openMenu(1);
                } else if (page == -2) {
                    back();
                } else {
                    screen = page;
                    screenMode = 0;
                    setFocus(2);
                    new ActionDispatcher(this, 1);
                }
            } else if (key == -7) {
                new ActionDispatcher(this, 4);
            } else {
                selected = moveCursor(selected, 0, menuEntries.length - 1, key);
            }
        } else if (key == -7) {
            // Cancel from a page opened under the list and from one opened alone goes through
            // different dispatcher codes.
            new ActionDispatcher(this, screenMode == 0 ? 16 : 4);
        } else if (key == -6 || key == -5 || key == 53) {
            new ActionDispatcher(this, 50);
        } else {
            new ActionDispatcher(this, 32);
        }
    }

    private void drawList(Graphics g, String title, String[] lines, int cursor) {
        g.setColor(11105297);
        g.fillRect(0, 0, 176, 208);
        drawScene(7, g);
        drawTitleBar(44, 10, 88);
        drawText(title, 88, 16, 0, 16777215, 17);
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], 88, 44 + i * 20, i == cursor ? 102397 : 0, 16777215, 17);
        }
        setButtons(true, true);
        flushPending();
    }

    private void drawGameMenu(Graphics g) {
        if (focus == 1) {
            drawList(g, "菜单", menuEntries, selected);
            return;
        }
        drawList(g, screen == 1 ? "道具" : screen == 2 ? "存档" : screen == 3 ? "声音" : screen == 4 ? "宠物" : "任务", pageLines, pageCursor);
        if (screen == 3) {
            drawVolumeBar(76, 90, canvas.volume, 16763648);
        }
    }

    // ---------------------------------------------------------------- shop

    /** Opens the shop: 0 sells the hero's items, k buys from shop list k. */
    public void setChoice(int k) {
        reset();
        shopMode = k;
        pageCursor = 0;
        buildShop();
        sceneCode = 73;
    }

    private void buildShop() {
        // Selling fills a fresh array; buying uses the shop's list as it stands.
        pageItems = shopMode == 0 ? new byte[items.length] : shopLists[shopMode];
        Vector lines = new Vector();
        for (int i = 0; i < pageItems.length; i++) {
            if (shopMode != 0) {
                lines.addElement(itemNames[pageItems[i]] + " " + itemPrices[pageItems[i]] + "金");
            } else if (items[i] > 0) {
                pageItems[lines.size()] = (byte) i;
                // Items sell for half their price, rounded down: 25 sells for 12.
                lines.addElement(itemNames[i] + " ×" + items[i] + " " + itemPrices[i] / 2 + "金");
            }
        }
        pageLines = new String[lines.size()];
        lines.copyInto(pageLines);
    }

    private void shopKey(int key) {
        reset();
        if (key == -7) {
            sceneCode = -10;
        } else if ((key == -6 || key == -5 || key == 53) && pageLines.length > 0) {
            int item = pageItems[pageCursor];
            if (shopMode == 0) {
                spendItem(item, 1);
                gold += itemPrices[item] / 2;
                showText("卖出 " + itemNames[item], 0);
                buildShop();
                // The sold item's row can vanish, so the cursor is pulled back onto the list.
                pageCursor = Math.min(pageCursor, Math.max(0, pageLines.length - 1));
            } else if (gold >= itemPrices[item] && tryBuy(item, 1) != -1) {
                gold -= itemPrices[item];
                showText("买入 " + itemNames[item], 0);
            } else {
                showText("金钱不足！", 0);
            }
        } else {
            pageCursor = moveCursor(pageCursor, 0, Math.max(0, pageLines.length - 1), key);
        }
    }

    private void drawShop(Graphics g) {
        drawList(g, shopMode == 0 ? "卖出" : "买入", pageLines, pageCursor);
        drawHud();
    }

    // ---------------------------------------------------------------- the text page of script -16

    private void drawTextPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (picImages[0] != null) {
            g.drawImage(picImages[0], 88, 0, 17);
        }
        g.setColor(16777215);
        for (int i = 0; i < hero.textLines.length; i++) {
            // Lines are 20 px apart and rise from the bottom edge as menuOffset grows.
            g.drawString(hero.textLines[i].toString(), 88, 208 - menuOffset + i * 20, 17);
        }
        // Once the last line has left the top, the text starts again from the bottom: with 5 lines
        // that is when menuOffset passes 308.
        if (208 - menuOffset + hero.textLines.length * 20 < 0) {
            menuOffset = 0;
        }
        setButtons(true, false);
    }
}
