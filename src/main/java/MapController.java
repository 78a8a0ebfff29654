/*
 * Runs the top-down map scene: it loads one map's tile layers, NPC actors, exits, event scripts
 * and messages from packed resources and saved blocks, moves the hero and NPCs a tile at a time,
 * and draws the map, actors, dialog boxes and overlay screens. The public entry points are
 * updateScene (scripts, map transitions, actor movement), render (drawing) and onKeyPressed
 * (input). Almost every branch is chosen by the state byte of the actor at heroIndex, which
 * selects dialog, scripted control, world map, mission list, save prompt, transformation or the
 * loading screen. Progress for each map lives in mapStatus, scriptPositions and actorBlocks, and
 * saveProgress writes these back through game.accessBlock together with the hero block and the
 * mission bytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapController {
    /**
     * Two layers, both rebuilt by loadTileLayers for every map. tileMapA is the ground layer:
     * drawMapView blits it into the back buffer, and tryMove treats any nonzero flag in it as
     * solid. tileMapB is the upper layer: its frameFlags value is what tileAt returns, what
     * decides walkability in tryStep, and what decides whether the tile is drawn before or after
     * the actors.
     */
    private FrameDecoder tileMapA;
    private FrameDecoder tileMapB;
    private DirectGraphics directGraphics;
    public Graphics graphics;
    /**
     * Screen position of the map's top-left pixel, added to every actor's pixel position when
     * drawing. It is negative once the map has scrolled right or down. setupLimits,
     * updateActorPos, script command -68 and clampView change it.
     */
    private int mapX;
    private int mapY;
    /**
     * The hero pixel range inside which the camera follows the hero. 80 is half of the 176-pixel
     * view minus half a tile. For a 30-column map, rightLimit is 480 - 88 - 8 = 384, so the map
     * stops scrolling once the hero is 6 tiles from the right edge.
     */
    private short leftLimit;
    private short rightLimit;
    private short topLimit;
    private short bottomLimit;
    /**
     * Holds the hero only while loadNpcTables replaces the actors array, and is nulled again right
     * after.
     */
    private Actor savedHero;
    /**
     * Slot 0 is the hero and slots 1 and up are NPCs built from npcRows in the same order, so
     * npcRows[i - 1] always belongs to actors[i].
     */
    public Actor[] actors;
    private byte mapCols;
    private byte mapRows;
    private byte tileStartCol;
    private byte tileStartRow;
    /**
     * Both are indexed [column][row]. -1 means the cell is empty. Any other value indexes the
     * matching decoder's frames and frameFlags arrays.
     */
    private byte[][] tileIndexA;
    private byte[][] tileIndexB;
    /**
     * The command performAction carries out. onKeyPressed stores the negated key code, and scripts
     * store a direction 1..4 or other codes directly.
     */
    private byte pendingAction;
    /**
     * The actor that input, movement and most state checks apply to. Script command -70 switches
     * it to another actor for the length of one command.
     */
    private byte heroIndex = 0;
    /**
     * The actor last made the camera target by script command -68. Command -70 restores heroIndex
     * to this value after each step it drives.
     */
    private byte lastTargetIndex = 0;
    /**
     * Set to 5 when an exit or startMapChange starts a map change. updateScene clears it once it
     * has begun the fade-out.
     */
    private byte state;
    /**
     * The map and exit index the hero last left by. chooseExit uses them for exits whose
     * destination entry is -1, and they are saved as bytes 5 and 6 of the hero block.
     */
    private byte savedMapId;
    private byte savedDirection;
    /**
     * Number of animation ticks one step takes. It is multiplied by the moveOffsets step in
     * performAction. Form 0 moves 4 px over 4 ticks and form 1 moves 8 px over 2 ticks, so either
     * way one step covers one 16-pixel tile.
     */
    private byte moveStep = 4;
    /**
     * One row per form. updateActorPos adds an entry to frameBase, indexed by animTick / 2 plus 2
     * on every other step. For form 0 over ticks 0..3 that gives offsets 1,1,0,0 and, on the next
     * step, 2,2,0,0, so the legs alternate.
     */
    private byte[][] frameOffsets = {{1, 0, 2, 0}, {0, 0, 1, 1}, {1, 0, 2, 0}, {1, 0, 2, 0}};
    /**
     * One row per form giving the first frame for facings 1 to 4 (index facing - 1). Facings 3 and
     * 4 share a frame because drawActor mirrors the image for facing 4.
     */
    private byte[][] frameTable = {{6, 0, 3, 3}, {4, 0, 2, 2}, {6, 0, 3, 3}, {6, 0, 3, 3}};
    /**
     * The hero sprite set loadHeroImages was last asked for (0 to 4). form drives movement, frame
     * tables and several input checks. Key 7 changes shownForm without changing form.
     */
    private byte shownForm = 0;
    public byte form = 0;
    /**
     * Two shorts per map. Entry map*2 is above 0 once the map's actors were saved, and entry
     * map*2+1 holds one bit per finished event script. For example, finishing script 2 of map 3
     * ORs 4 into mapStatus[7].
     */
    private short[] mapStatus;
    /**
     * Steps left before the next random encounter, or the length of a dodge effect;
     * setEncounterState fills it.
     */
    private short encounterSteps = 4;
    /**
     * One byte per map. 1 means actorBlocks holds that map's tables and they have not yet been
     * written to block 12 + map. The constructor preloads those blocks and saveProgress writes and
     * clears them.
     */
    private byte[] unsavedMaps;
    /**
     * One row per exit. Bytes 0 and 1 are the tile, 2 is the facing that triggers the exit, 3 is
     * the entry index in the destination map (-1 means go back), 4 is the destination map, and 5
     * is the type. Type 2 with byte 2 equal to 0 fires whatever the facing, and type 1 makes the
     * hero take one step on arrival.
     */
    private byte[][] mapExits;
    /**
     * Read from the map's actor data between npcRows and mapExits and written back in the same
     * place, so that the saved block keeps the same layout.
     */
    private byte[][] npcPaths;
    private byte[][] npcRows;
    /**
     * Actor indices in drawing order. sortDrawOrder re-sorts them by pixelY every frame, and
     * drawEffects walks the same order.
     */
    private byte[] drawOrder;
    private short stepCount;
    /**
     * When a command leaves this at 1 (resetActorTimer does so), runScripts runs the same script's
     * next command in the same call. At 0, that script waits until the next call.
     */
    private byte continueFlag = 0;
    /**
     * Lines of the current dialog page shown so far. drawTextBox raises it by one per frame up to
     * game.visibleLines.
     */
    private byte lineCounter;
    /**
     * Scratch values that multi-frame script commands carry between calls, such as a byte offset,
     * a pair index or a step count. resetActorTimer clears both.
     */
    private byte argA;
    private byte argB;
    /**
     * One entry per map id, the same count as mapMusic. Each holds the bytes buildActorBytes
     * produced, or a block read back from storage.
     */
    private byte[][] actorBlocks = new byte[71][];
    /**
     * The script bytes of each event of the current map, at the same index as scriptPos. An entry
     * is null when the script had already finished at load time or finished while running.
     */
    private byte[][] activeScripts;
    private int eventCount;
    public byte mapId = 0;
    public byte replyFlag;
    public byte dodgeFlag = 0;
    /**
     * -1 while no dialog is open. Otherwise it is the index in textLines of the first line of the
     * page being shown.
     */
    public byte textTimer = -1;
    /**
     * The same array as scriptPositions[mapId] once loadEvents has run, so advancing a script also
     * updates the table that gets saved.
     */
    private short[] scriptPos;
    private short[][] scriptPositions;
    /**
     * Shared text buffer. It holds dialog pages from splitText, wrapped text for commands 23 and
     * -16, and the side-mission list from openMissionList.
     */
    public StringBuffer[] textLines;
    public boolean firstFrame = true;
    public GameState game;
    private String[] messageTexts;
    private Image[] effectIcons;
    /**
     * pendingEntry -2 means no scripted destination. startMapChange fills both fields, and
     * reenterScene consumes them.
     */
    private byte pendingMap = 0;
    private byte pendingEntry = -2;
    /**
     * -1 hides the key hint. Otherwise render counts it up each frame and hides the hint after 80
     * frames or when drawHint reports it is done.
     */
    public byte hintTimer = -1;
    public String hintText;
    /**
     * Sub-step of the script command in progress. 0 means it has not started, and 1 means it is
     * waiting for a result. Command 81 waits for 2 or 3, which onSaveQuestionKey sets.
     */
    public byte actionPhase;
    private String actorTitle;
    private byte choiceMode = -1;
    private String[] encounterTexts = {"敌人出现了，战斗吧！", "前面有敌人！", "遇到敌人了！"};
    /**
     * Steps from -3 to 3 while a transformed hero is drawn. Its absolute value lifts the sprite 3,
     * 2, 1, 0, 1, 2, 3 px, one value per frame.
     */
    public byte bobCounter = 0;
    private byte[] bobOffsets = {0, 1, 1, 2, 2, 3, 2, 2, 1, 1, 0};
    /**
     * 0 makes the next drawMap clear the back buffer and redraw every ground tile. hideActor and
     * reenterScene reset it.
     */
    private byte redrawState = 0;
    // animated tiles: {current frame, last frame, frame images...}
    private byte[][] tileRules = {{0, 30, -1, -1, 0, 0, 1, 1}, {0, 30, -1, -1, 2, 2, 3, 3}, {0, 20, -1, 4, -1, 4, -1, 5, 5, 5},
            {0, 6, -1, -1, 6, 6, 7, 7}, {0, 6, -1, -1, 8, 8, 9, 9}, {0, 6, -1, -1, 12, 12, 13, 13},
            {0, 6, -1, -1, 10, 10, 11, 11}, {0, 4, -1, -1, 14, 14}, {0, 4, -1, -1, 15, 15}, {0, 4, -1, -1, 16, 16},
            {0, 20, 17, 17, 18, 18}, {0, 6, -1, -1, 19, 19, 10, 10}, {0, 6, -1, -1, 20, 20}};
    /**
     * 21 cells of 16 x 16 px cut from tile image 15 by loadTileImages. The frame numbers in
     * tileRules index them.
     */
    private Image[] overlayImages;
    /**
     * Cursor fields shared by the tile drawing loops. updateScroll and resetTileCursor set them,
     * and drawMapView also moves tileRow and tileCol, which is why drawMap saves tileRow.
     */
    private int viewX = 0;
    private int viewY = 0;
    private int drawX = 0;
    private int drawY = 0;
    private int tileCol = 0;
    private int tileRow = 0;
    /**
     * Frames of screen shake left. render lowers it by one each frame and shifts the drawing by 1
     * px whenever the remaining count is odd.
     */
    private byte shakeAmount = 0;
    /**
     * While 1, render draws only the scene backdrop instead of the map, except during the loading
     * screen.
     */
    private byte cutsceneFlag = 0;
    /**
     * drawRevealedText shows lines up to revealLine, and the clip of the current line is
     * revealWidth * 2 pixels wide.
     */
    public byte revealLine;
    public byte revealWidth;
    /**
     * Steps from 4 down to -3 and wraps to 4. Its absolute value makes effect icons float up and
     * down.
     */
    private byte floatPhase = 0;
    public byte pageFlag = 0;
    private Image[] shopIcons;
    /**
     * Indexed by form, then by direction 0..4: none, up, down, left, right. Form 1 steps 8 px per
     * tick and the others 4 px per tick.
     */
    private byte[][][] moveOffsets = {{{0, 0}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}}, {{0, 0}, {0, -8}, {0, 8}, {-8, 0}, {8, 0}}, {{0, 0}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}}, {{0, 0}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}}};
    /**
     * Flips on each successful step and chooses which half of frameOffsets is used.
     */
    private boolean stepParity = false;
    /**
     * The tile result of the hero's last step attempt. Script command 1 reads 1, the blocked
     * result of tryMove, to try the other axis.
     */
    private byte lastTile = 0;
    /**
     * Seven pages, one for each name openWorldMap puts in game.choices. Each entry is {mapId, x,
     * y, w, h} in screen pixels.
     */
    private byte[][][] worldMapAreas = {{{5, 47, 68, 76, 34}, {6, 121, 68, 26, 28}, {3, 62, 100, 50, 68}, {7, 23, 67, 26, 28}, {4, 67, 24, 38, 46}}, {{0, 68, 118, 50, 48}, {1, 80, 70, 28, 50}, {8, 116, 118, 60, 42}, {28, 112, 56, 38, 64}, {29, 0, 118, 70, 46}, {39, 32, 62, 46, 58}}, {{9, 2, 31, 38, 44}, {11, 52, 57, 62, 50}, {12, 31, 105, 78, 60}, {16, 107, 105, 62, 46}}, {{18, 87, 102, 74, 54}, {19, 75, 44, 68, 60}, {21, 15, 47, 62, 68}}, {{23, 71, 112, 64, 62}, {24, 55, 56, 54, 58}, {25, 63, 22, 38, 36}}, {{35, 30, 93, 44, 66}, {36, 20, 41, 70, 54}, {38, 88, 41, 74, 50}}, {{30, 105, 119, 42, 52}, {31, 41, 91, 66, 68}, {33, 46, 26, 44, 68}}};
    /**
     * Per page, entries of {kind, x, y}. Kind -1 draws a vertical 4 x 6 marker, -2 a horizontal 6
     * x 4 marker, and 0 to 2 draw that placeIcons image.
     */
    private short[][][] worldMapMarks = {{{-2, 84, 165}, {-2, 82, 99}, {-2, 82, 67}, {-1, 120, 78}, {-1, 46, 79}}, {{-1, 67, 130}, {-1, 115, 145}, {-2, 90, 117}, {-2, 126, 117}, {-2, 159, 117}, {-2, 47, 117}, {-2, 3, 117}, {-2, 91, 69}, {-1, 31, 78}, {1, 93, 69}, {2, 162, 117}, {2, 132, 69}, {0, 86, 151}}, {{-2, 19, 72}, {2, 20, 45}, {-2, 65, 104}, {1, 42, 154}, {2, 58, 98}, {0, 89, 126}, {2, 160, 123}, {-1, 106, 139}, {-1, 166, 139}}, {{-2, 124, 101}, {-1, 86, 109}, {2, 129, 152}, {-1, 74, 74}, {1, 103, 58}, {0, 117, 84}, {2, 22, 63}}, {{-2, 88, 111}, {2, 127, 156}, {2, 80, 166}, {-2, 79, 55}, {1, 80, 37}, {0, 101, 102}}, {{-2, 48, 92}, {2, 67, 156}, {-1, 87, 78}, {0, 52, 71}, {1, 40, 57}, {-1, 159, 52}}, {{-2, 126, 168}, {-1, 104, 142}, {-2, 68, 90}, {0, 77, 126}, {1, 55, 138}, {2, 66, 40}}};
    private Image[] placeIcons;
    /**
     * Start off screen, at -100, until locateOnWorldMap finds the hero's map on a world-map page.
     */
    private short markerX = -100;
    private short markerY = -100;
    private short markerPage;
    private String[] missionNames;
    /**
     * 33 bytes. The low bytes are one bit per mission (see setMissionFlag), and byte 19 counts
     * missions whose flag was cleared. Script commands -65 and 82 read bytes 17 and 18 as
     * counters.
     */
    public byte[] saveBytes;
    /**
     * Steps from -5 to 5 and wraps. drawActor lifts NPCs whose data[4] is 11 to 82 by its absolute
     * value, except on maps 2 and 68.
     */
    private byte blinkPhase = 0;
    private Image[] faceImages;
    /**
     * Index in faceImages of the current speaker's portrait, or -1 for none.
     */
    private byte faceIndex = -1;
    /**
     * Music track per map id, read by playMapMusic.
     */
    private byte[] mapMusic = {2, 3, 4, 3, 3, 3, 3, 3, 5, 5, 7, 6, 2, 4, 3, 2, 6, 7, 6, 0, 4, 6, 7, 6, 1, 1, 3, 7, 5, 5, 5, 1, 3, 5, 7, 5, 1, 3, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7};

    /**
     * kind 0 draws a new random number of steps before the next encounter. kind 1 starts a dodge
     * lasting 127 steps for each point of value above 16. Any other kind changes nothing.
     */
    public final void setEncounterState(int kind, int value) {
        if (kind == 0) {
            encounterSteps = (short) (GameCanvas.nextRandom(19) + 1);
            stepCount = (short) ((encounterSteps - 10) * (encounterSteps - 10));
            // For example, a roll of 2 gives 64, so it is rerolled whenever nextRandom(120) is below
            // 64. A roll of 10 gives 0 and is never rerolled.
            if (stepCount > GameCanvas.nextRandom(120)) {
                // The replacement draw is 10 plus one random term minus another, so extreme first
                // rolls are pulled back toward 10.
                encounterSteps = (short) ((10 + GameCanvas.nextRandom(9)) - GameCanvas.nextRandom(7));
            }
            // Form 1 adds 15 steps, so encounters come less often in that form.
            if (form == 1) {
                encounterSteps += 15;
            }
            // stepCount held the rejection test above. It is reset here so that it counts steps
            // from zero.
            stepCount = 0;
            return;
        }
        if (kind == 1) {
            dodgeFlag = 1;
            // For example, value 18 gives 127 * 2 = 254 steps. countEncounterStep shows the message
            // that the dodge has ended once this count is reached.
            encounterSteps = (short) (127 * ((value - 17) + 1));
            stepCount = 0;
        }
    }

    /**
     * Construction order matters. The map data sets mapId and the hero, which every later loader
     * reads. loadNpcTables needs mapStatus and actorBlocks. loadTileLayers needs the hero position.
     * loadEvents needs scriptPositions.
     */
    public MapController(GameState game) {
        this.game = game;
        lastTargetIndex = 0;
        firstFrame = true;
        loadMapData();
        setEncounterState(0, 0);
        // Block 11 holds mapStatus as a short table. It must be read before loadNpcTables and
        // loadEvents, because both check the visited entry.
        mapStatus = this.game.readShortTable(game.accessBlock(11, null, 1));
        unsavedMaps = game.accessBlock(1, null, 1);
        byte[] block;
        // A first byte of -1 marks block 7 as never written. saveBytes then stays null until
        // loadMissionList gives it 33 zero bytes.
        if ((block = game.accessBlock(7, null, 1))[0] == -1) {
            saveBytes = null;
        } else {
            saveBytes = block;
        }
        // Maps that still had unsaved actor data when last stored are preloaded, so that
        // saveProgress can write them and loadNpcTables can use them.
        for (int idx = 0; idx < unsavedMaps.length; idx++) {
            if (unsavedMaps[idx] == 1 && actorBlocks[idx] == null) {
                actorBlocks[idx] = game.accessBlock(12 + idx, null, 1);
            }
        }
        loadNpcTables();
        loadTileLayers();
        loadEvents();
        loadHeroImages(form);
        loadMessages();
        loadTileImages();
        loadFaces();
        loadMissionList();
    }

    private void loadMessages() {
        // readBlock(7) holds one length-prefixed message block per map, and extractBlock selects
        // this map's block before it is split into lines.
        messageTexts = GameCanvas.decodeLines(extractBlock(game.readBlock(7), mapId));
    }

    /**
     * Cuts one image per rectangle in game.frameRects[idx], where each rectangle is {x, y, w, h}.
     * The result has exactly as many frames as the table has rows.
     */
    private Image[] sliceImages(Image image, int idx) {
        Image[] list = new Image[game.frameRects[idx].length];
        for (int frame = 0; frame < list.length; frame++) {
            list[frame] = GameState.cropImage(image, game.frameRects[idx][frame][0], game.frameRects[idx][frame][1], game.frameRects[idx][frame][2], game.frameRects[idx][frame][3], 0);
        }
        return list;
    }

    /**
     * Forms 0 and 1 slice tile image 16 or 17 with frame table 0 or 1. Forms 2 to 4 load a single
     * monster image and place it in every one of 9 cells. Any other value leaves all 9 cells null.
     * The face icons for effects are loaded once here.
     */
    private void loadHeroImages(int idx) {
        if (null == effectIcons) {
            effectIcons = game.canvas.loadNumberedImages(8, "face");
        }
        Image image = null;
        actors[heroIndex].images = null;
        int offset = idx == 1 ? 1 : 0;
        // For forms 2 to 4 this array is the one filled below. For forms 0 and 1 sliceImages
        // replaces it with its own array.
        actors[heroIndex].images = new Image[idx == 1 ? 6 : 9];
        if (idx < 2) {
            actors[heroIndex].images = sliceImages(game.getTileImage(offset + 16), offset);
            return;
        }
        if (idx == 2) {
            image = game.loadMonsterImage("mon.i", 47);
        } else if (idx == 3) {
            image = game.loadMonsterImage("mon.i", 54);
        } else if (idx == 4) {
            image = game.loadMonsterImage("mon.i", 69);
        }
        for (byte cell = 0; cell < actors[heroIndex].images.length; cell++) {
            actors[heroIndex].images[cell] = image;
        }
    }

    private void loadMapData() {
        actors = new Actor[1];
        // A one-slot array holds the hero until loadNpcTables sizes the array for the map's NPCs.
        actors[heroIndex] = new Actor(9);
        game.accessBlock(2, null, 0);
        byte[] heroBlock;
        // Block 2 starting with -1 means there is no save. A default hero block is stored,
        // together with an empty 73-row script position table in block 3, so later reads find
        // both.
        if ((heroBlock = game.accessBlock(2, null, 1))[0] == -1) {
            // Default layout: map 2, tile (10, 10), facing 2, frame 6, saved map 1, saved exit 2,
            // zero gold, then hardMode 1 and extraFlag 0.
            heroBlock = new byte[]{2, 10, 10, 2, 6, 1, 2, 0, 0, 0, 0, 1, 0};
            game.accessBlock(2, heroBlock, 2);
            scriptPositions = new short[73][];
            game.accessBlock(3, writePositionTable(scriptPositions), 2);
        } else {
            scriptPositions = readPositionTable();
        }
        mapId = heroBlock[0];
        // The block stores tiles, so the hero always starts aligned to the 16-pixel grid. Tile 10
        // becomes pixel 160.
        actors[heroIndex].pixelX = heroBlock[1] * 16;
        actors[heroIndex].pixelY = heroBlock[2] * 16;
        savedMapId = heroBlock[5];
        savedDirection = heroBlock[6];
        actors[heroIndex].facing = heroBlock[3];
        actors[heroIndex].frameBase = heroBlock[4];
        setFrameTable(heroIndex);
        // Bytes 7 to 10 hold gold in little-endian order. For example 16, 39, 0, 0 gives 39 * 256
        // + 16 = 10000.
        game.gold = ((heroBlock[10] & 255) << 24) | ((heroBlock[9] & 255) << 16) | ((heroBlock[8] & 255) << 8) | (heroBlock[7] & 255);
        game.hardMode = heroBlock[11];
        game.extraFlag = heroBlock[12];
    }

    private void saveHeroBlock() {
        // Only bytes 0 to 12 are filled. The rest stay zero, and the layout matches what
        // loadMapData reads.
        byte[] block = new byte[33];
        block[0] = mapId;
        block[5] = savedMapId;
        block[6] = savedDirection;
        // Integer division rounds a mid-step position down to the tile the hero's top-left pixel
        // is in.
        block[1] = (byte) (actors[heroIndex].pixelX / 16);
        block[2] = (byte) (actors[heroIndex].pixelY / 16);
        block[3] = actors[heroIndex].facing;
        block[4] = actors[heroIndex].frameBase;
        block[7] = (byte) (game.gold & 255);
        block[8] = (byte) ((game.gold >> 8) & 255);
        block[9] = (byte) ((game.gold >> 16) & 255);
        block[10] = (byte) ((game.gold >> 24) & 255);
        block[11] = game.hardMode;
        block[12] = game.extraFlag;
        game.accessBlock(2, block, 2);
    }

    /**
     * Writes hero, actors, per-map status, flag tables and mission bytes. The NPC rows are
     * taken from the live actors before syncActors serializes them.
     */
    public final void saveProgress() {
        saveHeroBlock();
        // Actor data arrays replace the NPC rows first so that syncActors serializes current
        // positions, facings and visibility.
        for (int idx = 1; idx < actors.length; idx++) {
            npcRows[idx - 1] = actors[idx].data;
        }
        syncActors();
        // mapStatus has two entries per map, so this visits each map once. Only maps flagged in
        // unsavedMaps are written, and the flag is cleared first so the stored table reads 0.
        for (int map = 0; map < mapStatus.length / 2; map++) {
            if (unsavedMaps[map] == 1) {
                unsavedMaps[map] = 0;
                game.accessBlock(12 + map, actorBlocks[map], 2);
            }
        }
        game.accessBlock(11, game.writeShortTable(mapStatus), 2);
        game.accessBlock(3, writePositionTable(scriptPositions), 2);
        game.accessBlock(1, unsavedMaps, 2);
        game.accessBlock(1, null, 4);
        game.accessBlock(7, saveBytes, 2);
    }

    // skips "count" length-prefixed blocks and returns the next one
    private static byte[] extractBlock(byte[] data, int count) {
        // Byte 0 is skipped. Every block is a 2-byte big-endian length followed by that many
        // bytes. With data = {n, 0, 3, a, b, c, 0, 2, d, e} and count 1, the first loop jumps to
        // index 6, and the block read there has length 2 and holds d and e.
        int pos = 1;
        for (int idx = 0; idx < count; idx++) {
            int len = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            pos += len;
        }
        byte[] block = new byte[((data[pos++] & 255) << 8) | (data[pos++] & 255)];
        System.arraycopy(data, pos, block, 0, block.length);
        return block;
    }

    private void loadEvents() {
        // The event resource of a map is a script count, then for each script a 2-byte big-endian
        // length and its bytes. A resource of length 1 means the map has no events.
        byte[] data = game.loadResource("JinEv.ev", mapId);
        int pos = 0;
        if (data.length == 1) {
            eventCount = 0;
            return;
        }
        pos++;
        eventCount = data[0];
        // mapStatus[mapId*2] <= 0 means the map has not been visited. A fresh zeroed position
        // array is created and stored in scriptPositions so that progress persists.
        if (mapStatus[mapId * 2] <= 0) {
            scriptPos = new short[eventCount];
            scriptPositions[mapId] = scriptPos;
            mapStatus[(mapId * 2) + 1] = 0;
        } else {
            // Scripts whose finished bit is set get position 24224. Any script not longer than
            // that then fails the length test below and is not loaded, even if its saved position
            // was lost.
            for (int idx = 0; idx < scriptPositions[mapId].length; idx++) {
                if ((mapStatus[(mapId * 2) + 1] & (1 << idx)) != 0) {
                    scriptPositions[mapId][idx] = 24224;
                }
            }
            scriptPos = scriptPositions[mapId];
        }
        activeScripts = new byte[eventCount][];
        for (int script = 0; script < eventCount; script++) {
            short length = (short) ((data[pos++] << 8) | (data[pos++] & 255));
            // A script that had already reached its end in a previous visit stays null, so
            // runScripts never runs it again.
            if (scriptPos[script] < length) {
                activeScripts[script] = new byte[length];
                System.arraycopy(data, pos, activeScripts[script], 0, activeScripts[script].length);
            }
            pos += length;
        }
    }

    /**
     * Sprite kind data[3] picks tile image data[3] + 1 and frame table data[3] - 15. For example
     * kind 16 uses tile image 17 and frameRects[1]. Kind 35 with data[4] above 9 instead shows one
     * monster image, number data[4] - 10.
     */
    private void createNpcActors() {
        // Slot 0 is the hero, so NPC actors start at 1. Each uses row idx-1 of npcRows.
        for (byte actIdx = 1; actIdx < actors.length; actIdx++) {
            createNpcActor(actIdx);
            if (actors[actIdx].data[3] + 1 == 36 && actors[actIdx].data[4] > 9) {
                actors[actIdx].images = new Image[1];
                actors[actIdx].images[0] = game.loadMonsterImage("mon.i", actors[actIdx].data[4] - 10);
            } else {
                Image image = game.getTileImage(actors[actIdx].data[3] + 1);
                actors[actIdx].images = sliceImages(image, (actors[actIdx].data[3] - 16) + 1);
            }
        }
    }

    /**
     * Builds NPC actor idx from a copy of its NPC row. Row layout used here: [0] x tile, [1] y
     * tile, [2] facing, [3] sprite kind, [4] visibility, [5] message, [6] packed effect, [7] name
     * length, [8..] name.
     */
    private void createNpcActor(int idx) {
        actors[idx] = new Actor();
        // The actor works on its own copy of the row. npcRows only receives the changes when
        // saveProgress or syncActors assigns the actor's array back.
        actors[idx].data = new byte[npcRows[idx - 1].length];
        System.arraycopy(npcRows[idx - 1], 0, actors[idx].data, 0, npcRows[idx - 1].length);
        actors[idx].facing = actors[idx].data[2];
        setActorFrame((byte) idx, actors[idx].facing);
        actors[idx].pixelX = actors[idx].data[0] * 16;
        actors[idx].pixelY = actors[idx].data[1] * 16;
        drawOrder[idx] = (byte) idx;
        // Byte 6 packs an icon cell (the value modulo 20) and a timer that is a multiple of 20.
        // For example 43 gives cell 3 and timer 40. A value below 20 has timer 0, so the cell is
        // cleared too and no icon is shown.
        actors[idx].cell = (byte) (npcRows[idx - 1][6] % 20);
        actors[idx].fxTimer = (byte) (npcRows[idx - 1][6] - actors[idx].cell);
        if (actors[idx].fxTimer == 0) {
            actors[idx].cell = 0;
        }
    }

    private void loadNpcTables() {
        // readTable moves game.readPos, so it starts at 0 for each new tables block.
        game.readPos = 0;
        byte[] tables;
        // An unvisited map reads its initial tables from resource block 0. A visited one uses the
        // saved copy in actorBlocks, loading block 12 + mapId if it is not held yet.
        if (mapStatus[mapId * 2] <= 0) {
            tables = extractBlock(game.readBlock(0), mapId);
        } else {
            if (actorBlocks[mapId] == null) {
                actorBlocks[mapId] = game.accessBlock(12 + mapId, null, 1);
            }
            tables = actorBlocks[mapId];
        }
        // The three tables are read in the same order buildActorBytes writes them: NPC rows, paths,
        // exits. The order must stay in step.
        npcRows = readTable(tables, npcRows);
        savedHero = actors[heroIndex];
        actors = null;
        actors = new Actor[npcRows.length + 1];
        actors[heroIndex] = savedHero;
        drawOrder = new byte[actors.length];
        savedHero = null;
        createNpcActors();
        npcPaths = readTable(tables, npcPaths);
        mapExits = readTable(tables, mapExits);
    }

    /**
     * The format is a row count byte, then for each row a length byte followed by that many bytes,
     * read from game.readPos onward. The second argument is not read.
     */
    private byte[][] readTable(byte[] data, byte[][] unused) {
        byte[][] table = new byte[data[game.readPos++]][];
        for (int idx = 0; idx < table.length; idx++) {
            table[idx] = new byte[data[game.readPos++]];
            int col = 0;
            while (col < table[idx].length) {
                table[idx][col] = data[game.readPos];
                col++;
                game.readPos++;
            }
        }
        return table;
    }

    /**
     * Writes live NPC state into npcRows and serializes this map's tables. The map is then
     * marked as visited and as having a pending save.
     */
    private void syncActors() {
        actorBlocks[mapId] = null;
        for (int idx = 0; idx < npcRows.length; idx++) {
            // After this line the row and the actor's data are the same array.
            npcRows[idx] = actors[idx + 1].data;
            // Re-packs the icon and timer into data[6], the reverse of createNpcActor.
            npcRows[idx][6] = (byte) (actors[idx + 1].cell + actors[idx + 1].fxTimer);
        }
        // The block gets the same three tables loadNpcTables reads, in the same order.
        actorBlocks[mapId] = buildActorBytes();
        mapStatus[mapId * 2] = 1;
        unsavedMaps[mapId] = 1;
    }

    private void setupLimits() {
        // Centres the camera on the hero for a view of 11 by 13 tiles (176 by 208 px), held
        // against the map edges by centerOffset.
        mapX = centerOffset(actors[heroIndex].pixelX / 16, mapCols, 11, 6, 176, 16);
        mapY = centerOffset(actors[heroIndex].pixelY / 16, mapRows, 13, 7, 208, 16);
        leftLimit = 80;
        // The limits match centerOffset. Between them the hero stays at the view's centre, and
        // outside them the camera holds still and the hero walks toward the edge.
        rightLimit = (short) (((mapCols * 16) - 88) - 8);
        topLimit = 96;
        bottomLimit = (short) (((mapRows * 16) - 104) - 8);
    }

    private void loadTileLayers() {
        this.tileMapA = null;
        this.tileMapB = null;
        this.tileMapA = new FrameDecoder(this);
        this.tileMapB = new FrameDecoder(this);
        // The map resource starts with the column and row counts. After them, readPos is left
        // where the two decoder calls start.
        byte[] data = game.loadResource("Jinmap.dat", mapId);
        System.gc();
        game.readPos = 0;
        mapCols = data[game.readPos++];
        mapRows = data[game.readPos++];
        // The ground layer is decoded first and the upper layer second, the order the two calls
        // consume the resource.
        tileIndexA = this.tileMapA.decodeFrames(data, mapCols, mapRows, false);
        tileIndexB = this.tileMapB.decodeFrames(data, mapCols, mapRows, true);
        setupLimits();
    }

    /**
     * Returns the entry index to use in the destination map and switches mapId to that map. With
     * byte 3 equal to -1 the hero goes back to savedMapId, and -1 tells reenterScene to reuse the
     * exit index the hero left that map by. For example, leaving map A by exit 3 into B, then
     * taking such an exit in B, puts the hero back at A's exit 3.
     */
    private byte chooseExit(byte[][] exits) {
        byte result;
        if (exits[actors[heroIndex].target][3] == -1) {
            byte tmp = mapId;
            mapId = savedMapId;
            savedMapId = tmp;
            // Either way, the exit just used and the map just left are stored for a later return
            // trip.
            savedDirection = actors[heroIndex].target;
            result = -1;
        } else {
            byte tmp = mapId;
            mapId = exits[actors[heroIndex].target][4];
            savedMapId = tmp;
            savedDirection = actors[heroIndex].target;
            result = exits[actors[heroIndex].target][3];
        }
        return result;
    }

    private void storeMapActors() {
        // Serializes the current map's actors before mapId changes, because syncActors stores
        // under the current mapId. The unsaved flags are written to storage at once.
        syncActors();
        unsavedMaps[mapId] = 1;
        game.accessBlock(1, unsavedMaps, 2);
    }

    private void clearKeys() {
        // Drops the held key and the last key code so a press made before a scene change does not
        // carry into the new one.
        GameCanvas.keyHeld = false;
        GameCanvas.lastKey = 0;
    }

    /**
     * Sets the loading-bar step and forces an immediate repaint. drawLoadingScreen fills 11 px per
     * step, so step 10 fills 110 of the 112 px.
     */
    private void showLoadingStep(int value) {
        game.progress = (byte) value;
        game.canvas.repaint();
        game.canvas.serviceRepaints();
    }

    /**
     * Map transition. It runs only from updateScene after the fade-out, and the progress steps
     * 1..10 drive the loading bar.
     */
    private void reenterScene() {
        showKeyHint();
        showLoadingStep(1);
        lastTargetIndex = 0;
        firstFrame = true;
        // Hero cell 3 is kept while the others are dropped. locateOnWorldMap still uses the old
        // map's size and position here.
        for (int idx = 0; idx < actors[heroIndex].images.length; idx++) {
            if (idx != 3) {
                actors[heroIndex].images[idx] = null;
            }
        }
        locateOnWorldMap();
        System.gc();
        storeMapActors();
        // pendingEntry is -2 unless startMapChange (script command 19) gave an explicit destination map
        // and entry.
        if (pendingEntry != -2) {
            mapId = pendingMap;
            pendingMap = 0;
        }
        // Taken before chooseExit overwrites savedDirection, because a return exit needs the exit
        // index from the previous crossing.
        byte savedDir = savedDirection;
        if (pendingEntry == -2) {
            pendingEntry = chooseExit(mapExits);
        }
        game.refreshView(false);
        System.gc();
        // Loads the destination map's NPCs, paths and exits, since mapId now names that map.
        loadNpcTables();
        showLoadingStep(3);
        // chooseExit returned -1, so the hero enters at the destination exit whose index was saved
        // on the previous crossing.
        if (pendingEntry == -1) {
            pendingEntry = savedDir;
        }
        // The new map's mapExits must already be loaded, because entries are looked up there.
        applyMapEntry(pendingEntry, mapExits);
        showLoadingStep(4);
        setFrameTable(heroIndex);
        showLoadingStep(5);
        loadTileLayers();
        showLoadingStep(6);
        System.gc();
        loadEvents();
        showLoadingStep(7);
        loadMessages();
        showLoadingStep(8);
        replyFlag = 0;
        game.cutsceneCount = 0;
        // An entry of type 1 makes the hero step once in the direction it faces, for example to
        // clear a doorway tile.
        if (mapExits[pendingEntry][5] == 1) {
            pendingAction = actors[heroIndex].facing;
            performAction(heroIndex);
        }
        showLoadingStep(9);
        loadHeroImages(shownForm);
        showLoadingStep(10);
        resetActorTimer(heroIndex);
        playMapMusic(false);
        clearKeys();
        // These resets let the next map change go through exits again and make the next drawMap
        // redraw the whole map.
        pendingEntry = -2;
        redrawState = 0;
        actors[heroIndex].target = -1;
        game.progress = 0;
    }

    private void showKeyHint() {
        hintTimer = 0;
        // The hint lists key 7 only when saveData[1] is 1, and key 9 only when flag 51 is set.
        // These match the -55 and -57 branches of performAction.
        hintText = new StringBuffer().append("1键任务、3键地图").append(game.canvas.saveData[1] == 1 ? "、7键变身" : "").append(game.hasFlag(51) ? "、9键上下滑板" : "").toString();
    }

    private void applyMapEntry(byte target, byte[][] entries) {
        // Byte 2 values 1 to 4 map to facings 2, 1, 4, 3. For example 3 gives ((2 / 2) * 2) + 1 +
        // 1 = 4. The hero therefore faces away from the direction that triggers this exit. 0 keeps
        // the current facing.
        if (entries[target][2] != 0) {
            actors[heroIndex].facing = (byte) ((((entries[target][2] - 1) / 2) * 2) + 1 + (entries[target][2] % 2));
        }
        actors[heroIndex].pixelX = entries[target][0] << 4;
        actors[heroIndex].pixelY = entries[target][1] << 4;
    }

    /**
     * Returns the map offset for one axis. A map no larger than the screen is centred. Near the
     * start the offset is 0, near the end the map's far edge sits on the view's edge, and
     * otherwise pos is centred. For 30 columns with the hero at column 15: 88 - 240 - 8 = -160. An
     * 8-column map gets (176 - 128) / 2 = 24.
     */
    private static int centerOffset(int pos, int size, int screen, int tileSize, int viewSize, int cell) {
        int offset;
        if (size <= screen) {
            offset = (viewSize - (cell * size)) >> 1;
        } else if ((pos + 1) <= tileSize) {
            offset = 0;
        } else if (pos >= size - tileSize) {
            offset = viewSize - (size * cell);
        } else {
            offset = (viewSize / 2) - (pos * cell) - (cell / 2);
        }
        return offset;
    }

    private void setActorState(int idx, int state, int face) {
        // The state number becomes the effect icon cell, with 8 shown as cell 7, and face becomes
        // its timer. State 7 clears both. Timer 20 is never counted down by drawEffects, so such
        // an icon stays until replaced.
        actors[idx].cell = (byte) (state == 8 ? 7 : state);
        actors[idx].fxTimer = (byte) face;
        if (state == 7) {
            actors[idx].fxTimer = 0;
            actors[idx].cell = 0;
        }
    }

    /**
     * Readies the script engine for the next command: scratch values and phase are cleared,
     * continueFlag lets runScripts run the next command at once, and the given actor returns to
     * state 0.
     */
    private void resetActorTimer(int id) {
        argA = 0;
        argB = 0;
        actionPhase = 0;
        continueFlag = 1;
        actors[id].state = 0;
    }

    // interprets the map's event scripts; each command advances scriptPos when it completes
    private void runScripts() {
        for (int idx = 0; activeScripts != null && idx < activeScripts.length; idx++) {
            // Each call gives every unfinished script a turn. A command either advances scriptPos
            // and calls resetActorTimer, so the loop runs on, or leaves continueFlag at 0, so the
            // same command is tried again on the next call. Byte 1 of most commands is the length
            // of its arguments, which is why many skips add that byte plus 2.
            if (activeScripts[idx] != null && scriptPos[idx] < activeScripts[idx].length) {
                do {
                    continueFlag = 0;
                    // The finished script is dropped, and its bit is set in this map's mapStatus
                    // entry so it stays finished after reloads.
                    if (scriptPos[idx] >= activeScripts[idx].length) {
                        activeScripts[idx] = null;
                        mapStatus[(mapId * 2) + 1] |= 1 << idx;
                        break;
                    }
                    switch (activeScripts[idx][scriptPos[idx]]) {
                        // Offers an option through game.chooseOption and holds the hero in state
                        // 11 until game.busy is 0. Result 1 skips past the command and any other
                        // result restarts the script from its first byte.
                        case -120:
                            if (actionPhase == 0) {
                                argA = game.chooseOption(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3], 1);
                                actionPhase = 1;
                                actors[heroIndex].state = 11;
                                break;
                            } else if (game.busy == 0) {
                                if (argA == 1) {
                                    scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                    resetActorTimer(heroIndex);
                                    break;
                                } else {
                                    resetScriptPos(idx);
                                    break;
                                }
                            }
                            break;
                        // Looks for a matching monster. With none found the script restarts at
                        // once. Otherwise it shows its info and waits like -120, continuing on
                        // result 1.
                        case -110:
                            if (actionPhase == 0) {
                                argB = game.findMonster(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3], activeScripts[idx][scriptPos[idx] + 4]);
                                if (argB != -1) {
                                    argA = game.getMonsterInfo(argB);
                                    actionPhase = 1;
                                    actors[heroIndex].state = 11;
                                    break;
                                } else {
                                    scriptPos[idx] = 0;
                                    continueFlag = 0;
                                    break;
                                }
                            } else if (game.busy == 0) {
                                if (argA == 1) {
                                    scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                    resetActorTimer(heroIndex);
                                    break;
                                } else {
                                    resetScriptPos(idx);
                                    break;
                                }
                            }
                            break;
                        // Passes only while the hero is talking (state 2) to the actor whose index
                        // is byte 2.
                        case -100:
                            if (actors[heroIndex].state == 2 && actors[heroIndex].state == 2 && actors[heroIndex].target == activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                continueFlag = 1;
                                break;
                            }
                            break;
                        // Waits until script byte 3 of map byte 2 is marked finished. For example
                        // map 4 and script 2 test bit 4 of mapStatus[9].
                        case -80:
                            if ((mapStatus[(activeScripts[idx][scriptPos[idx] + 2] * 2) + 1] & (1 << activeScripts[idx][scriptPos[idx] + 3])) != 0) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                continueFlag = 1;
                                break;
                            }
                            break;
                        // Walks the actor named in byte 2 along direction and count pairs, like
                        // command 0 does for the hero. heroIndex points at that actor only while a
                        // step is issued, so movement code drives it.
                        case -70:
                            if (actionPhase != 0) {
                                break;
                            } else {
                                actors[0].state = 10;
                                heroIndex = activeScripts[idx][scriptPos[idx] + 2];
                                if (argA < activeScripts[idx][scriptPos[idx] + 3]) {
                                    actors[heroIndex].state = 10;
                                    if (actors[heroIndex].animTick >= actors[heroIndex].animLen) {
                                        if (argB < activeScripts[idx][scriptPos[idx] + 3 + argA + 1]) {
                                            argB++;
                                            pendingAction = activeScripts[idx][scriptPos[idx] + 3 + argA];
                                            performAction(heroIndex);
                                            if (actors[heroIndex].state == 5) {
                                                scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                                break;
                                            }
                                        } else {
                                            argA += 2;
                                            argB = 0;
                                        }
                                    }
                                    heroIndex = lastTargetIndex;
                                    break;
                                } else {
                                    scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                    resetActorTimer(heroIndex);
                                    heroIndex = 0;
                                    break;
                                }
                            }
                        // Pans the camera 4 px per call on each axis toward the offset that would
                        // centre the actor named in byte 2. It finishes when both axes are within
                        // 4 px. A distance of 37 px takes 9 or 10 calls.
                        case -68: {
                            actors[heroIndex].state = 10;
                            lastTargetIndex = activeScripts[idx][scriptPos[idx] + 2];
                            actors[lastTargetIndex].state = 10;
                            int tileX;
                            int tileY;
                            if (lastTargetIndex == 0) {
                                tileX = actors[lastTargetIndex].pixelX / 16;
                                tileY = actors[lastTargetIndex].pixelY / 16;
                            } else {
                                tileX = actors[lastTargetIndex].data[0];
                                tileY = actors[lastTargetIndex].data[1];
                            }
                            int dx = centerOffset(tileX, mapCols, 11, 6, 176, 16) - mapX;
                            int dy;
                            if (GameCanvas.abs(dy = centerOffset(tileY, mapRows, 13, 7, 208, 16) - mapY) < 4 && GameCanvas.abs(dx) < 4) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(lastTargetIndex);
                                break;
                            } else {
                                if (GameCanvas.abs(dx) >= 4) {
                                    mapX += (dx / GameCanvas.abs(dx)) * 4;
                                }
                                if (GameCanvas.abs(dy) >= 4) {
                                    mapY += (dy / GameCanvas.abs(dy)) * 4;
                                }
                                break;
                            }
                        }
                        case -67:
                            // Byte 2 is in hundreds of gold, so 5 asks for at least 500.
                            if (game.gold >= activeScripts[idx][scriptPos[idx] + 2] * 100) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                resetScriptPos(idx);
                                break;
                            }
                        case -66:
                            // Teleports actor byte 2 to tile (byte 3, byte 4), both its pixel
                            // position and its stored tile.
                            actors[activeScripts[idx][scriptPos[idx] + 2]].pixelX = activeScripts[idx][scriptPos[idx] + 3] * 16;
                            actors[activeScripts[idx][scriptPos[idx] + 2]].pixelY = activeScripts[idx][scriptPos[idx] + 4] * 16;
                            actors[activeScripts[idx][scriptPos[idx] + 2]].data[0] = activeScripts[idx][scriptPos[idx] + 3];
                            actors[activeScripts[idx][scriptPos[idx] + 2]].data[1] = activeScripts[idx][scriptPos[idx] + 4];
                            scriptPos[idx] = (short) (scriptPos[idx] + 5);
                            resetActorTimer(heroIndex);
                            break;
                        case -65:
                            // Every 6 units in saveBytes[18] buy one item 75 through game.tryBuy,
                            // and the remainder is kept. For example 14 gives 2 and leaves 2. With
                            // nothing to exchange, saveBytes[17] of at least 72 marks script 1 of
                            // map 1 finished. Otherwise a message shows how many are still needed
                            // before the next one.
                            argB = 6;
                            argA = (byte) (saveBytes[18] / argB);
                            if (argA > 0) {
                                if (game.tryBuy(75, argA) != -1) {
                                    game.showText(new StringBuffer().append("得到 宠物徽章 ").append(argA).append("个").toString(), 0);
                                    saveBytes[18] = (byte) (saveBytes[18] % argB);
                                    scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                    resetActorTimer(heroIndex);
                                    break;
                                } else {
                                    scriptPos[idx] = 0;
                                    continueFlag = 0;
                                    break;
                                }
                            } else {
                                if (saveBytes[17] >= 72) {
                                    argA = 1;
                                    argB = 1;
                                    mapStatus[(argA * 2) + 1] |= 1 << argB;
                                    if (scriptPositions[argA] != null) {
                                        scriptPositions[argA][argB] = 24224;
                                    }
                                    scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                    resetActorTimer(heroIndex);
                                    break;
                                } else {
                                    game.showText(new StringBuffer().append("再捕获").append(argB - (saveBytes[17] % argB)).append("种的宠物可以换一个徽章！").toString(), 0);
                                    scriptPos[idx] = 0;
                                    continueFlag = 0;
                                    break;
                                }
                            }
                        case -63:
                            // Turns actor byte 2 to facing byte 3 and stores it in data[2], so it
                            // is saved and kept after dialog.
                            actors[activeScripts[idx][scriptPos[idx] + 2]].facing = activeScripts[idx][scriptPos[idx] + 3];
                            setActorFrame(activeScripts[idx][scriptPos[idx] + 2], actors[activeScripts[idx][scriptPos[idx] + 2]].facing);
                            actors[activeScripts[idx][scriptPos[idx] + 2]].data[2] = actors[activeScripts[idx][scriptPos[idx] + 2]].facing;
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case -62:
                            // Shows effect icon byte 3 over actor byte 2 with the persistent timer
                            // 20.
                            setActorState(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3], 20);
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case -61:
                            // Waits until the hero's tile lies inside the inclusive rectangle from
                            // (byte 2, byte 3) to (byte 4, byte 5).
                            if (actors[heroIndex].pixelX / 16 >= activeScripts[idx][scriptPos[idx] + 2] && actors[heroIndex].pixelX / 16 <= activeScripts[idx][scriptPos[idx] + 4] && actors[heroIndex].pixelY / 16 >= activeScripts[idx][scriptPos[idx] + 3] && actors[heroIndex].pixelY / 16 <= activeScripts[idx][scriptPos[idx] + 5]) {
                                clearKeys();
                                scriptPos[idx] = (short) (scriptPos[idx] + 6);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case -60:
                            // Waits until the hero stands exactly on tile (byte 2, byte 3).
                            if (actors[heroIndex].pixelX / 16 == activeScripts[idx][scriptPos[idx] + 2] && actors[heroIndex].pixelY / 16 == activeScripts[idx][scriptPos[idx] + 3]) {
                                clearKeys();
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case -50:
                            // Builds length/2 (species, level) pairs of enemies, then
                            // starts the battle.
                            game.enemyCount = (byte) (activeScripts[idx][scriptPos[idx] + 1] >> 1);
                            // No resetActorTimer here, so the script stops for this call once the
                            // battle starts. It resumes after the battle at the next command.
                            game.enemyPairs = new byte[activeScripts[idx][scriptPos[idx] + 1] >> 1][2];
                            argB = 0;
                            while (argB < (activeScripts[idx][scriptPos[idx] + 1] >> 1)) {
                                game.enemyPairs[argB][0] = activeScripts[idx][scriptPos[idx] + 2 + (argB * 2)];
                                game.enemyPairs[argB][1] = activeScripts[idx][scriptPos[idx] + 3 + (argB * 2)];
                                argB++;
                            }
                            scriptPos[idx] = (short) (scriptPos[idx] + 2 + activeScripts[idx][scriptPos[idx] + 1]);
                            game.enterBattle();
                            game.canvas.playSound(9, false);
                            game.closeMenu();
                            break;
                        case -40:
                            // The choices are byte 1 entries, each a length byte followed by 2
                            // bytes per character, and then a table of jump offsets. argA adds 1 +
                            // 2 * length per choice. When a confirm key sets choiceLock to 12, the
                            // jump is past the offset table plus the chosen offset. With two
                            // 2-character choices, argA ends at 10 and then 12, and choice 1 with
                            // offset 7 moves 12 + 2 + 7 = 21 bytes.
                            game.pickIndex = 0;
                            if (actionPhase == 0) {
                                argB = activeScripts[idx][scriptPos[idx] + 1];
                                if (choiceMode == 0) {
                                    game.choices = null;
                                    game.choices = new String[argB - 1];
                                } else {
                                    game.choices = null;
                                    game.choices = new String[argB];
                                }
                                int slot = 0;
                                for (int choice = 0; choice < argB; choice++) {
                                    if (choiceMode != 0 || choice != 1) {
                                        game.choices[slot] = GameState.readString(activeScripts[idx], scriptPos[idx] + 2 + argA + 1, activeScripts[idx][scriptPos[idx] + 2 + argA]);
                                        slot++;
                                    }
                                    argA = (byte) (argA + (activeScripts[idx][scriptPos[idx] + 2 + argA] << 1) + 1);
                                }
                                game.choiceResult = 0;
                                game.choiceLock = 0;
                                actionPhase = 1;
                                actors[heroIndex].state = 11;
                                break;
                            } else if (game.choiceLock == 12) {
                                argA += 2;
                                int skip = 0;
                                if (choiceMode == 0 && game.choiceResult == 1) {
                                    skip = 1;
                                }
                                scriptPos[idx] = (short) (scriptPos[idx] + argA + argB + activeScripts[idx][scriptPos[idx] + argA + game.choiceResult + skip]);
                                game.choiceResult = -1;
                                choiceMode = -1;
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                // A last action code of -7 while the menu is open cancels it and
                                // restarts the script.
                                if (pendingAction == -7) {
                                    scriptPos[idx] = 0;
                                    game.choiceResult = -1;
                                    choiceMode = -1;
                                    resetActorTimer(heroIndex);
                                }
                                break;
                            }
                        case -39:
                            // Skips byte 1 bytes of arguments unconditionally, which lets a script
                            // jump over a block.
                            scriptPos[idx] = (short) (scriptPos[idx] + 2 + activeScripts[idx][scriptPos[idx] + 1]);
                            resetActorTimer(heroIndex);
                            break;
                        case -38:
                            // Sets data[4] of actor byte 2 in both the live actor and npcRows, so
                            // the change survives even before syncActors runs.
                            argA = activeScripts[idx][scriptPos[idx] + 2];
                            argB = activeScripts[idx][scriptPos[idx] + 3];
                            actors[argA].data[4] = argB;
                            npcRows[argA - 1][4] = argB;
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case -31:
                            // Waits on game.getTreasure. Result 1 skips ahead. Otherwise the hero
                            // is released, the script restarts and screen 1 opens.
                            if (actionPhase == 0) {
                                argA = game.getTreasure(activeScripts[idx][scriptPos[idx] + 2]);
                                actionPhase = 1;
                                actors[heroIndex].state = 11;
                                break;
                            } else if (game.busy == 0) {
                                if (argA == 1) {
                                    scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                    resetActorTimer(heroIndex);
                                    break;
                                } else {
                                    actors[heroIndex].state = 0;
                                    scriptPos[idx] = 0;
                                    game.openScreen(1, 0);
                                    break;
                                }
                            }
                            break;
                        case -30:
                            // Waits on game.findItemIndex, then continues whatever the result.
                            if (actionPhase == 0) {
                                argA = game.findItemIndex(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3]);
                                actionPhase = 1;
                                actors[heroIndex].state = 11;
                                break;
                            } else if (game.busy == 0) {
                                scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case -20:
                            // Marks script byte 3 of map byte 2 as finished, in mapStatus and in
                            // that map's position row if it is loaded.
                            argA = activeScripts[idx][scriptPos[idx] + 2];
                            argB = activeScripts[idx][scriptPos[idx] + 3];
                            mapStatus[(argA * 2) + 1] |= 1 << argB;
                            if (scriptPositions[argA] != null) {
                                scriptPositions[argA][argB] = 24224;
                            }
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case -16:
                            // Shows game.helpText on the scene-7 backdrop with picture
                            // /end/004.png and switches GameState.sceneCode to 51. The command
                            // waits until actionPhase is 2, which this method never sets.
                            if (actionPhase == 0) {
                                game.visibleLines = 10;
                                textLines = GameCanvas.wrapText(game.helpText, 160);
                                revealWidth = 0;
                                revealLine = 0;
                                game.choices = null;
                                game.picImages = null;
                                game.picImages = new Image[1];
                                game.picImages[0] = GameCanvas.loadImage("/end/004.png");
                                game.menuRow = 0;
                                game.menuOffset = 0;
                                game.listScroll = 0;
                                game.sceneIndex = 0;
                                GameState.sceneCode = 51;
                                actors[heroIndex].state = 1;
                                actionPhase = 1;
                                break;
                            } else if (actionPhase == 2) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                break;
                            }
                        case -13:
                            // Saves through game.saveGame and continues at once.
                            clearKeys();
                            game.saveGame();
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case -10:
                            argB = activeScripts[idx][scriptPos[idx] + 2];
                            // Message indices are stored 1-based in data[5]. 0 means the NPC has
                            // nothing to say (see updateScene).
                            actors[argB].data[5] = (byte) (activeScripts[idx][scriptPos[idx] + 3] + 1);
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case 0:
                            // Walks the hero along pairs of (direction, count) stored in byte 1
                            // bytes. Each pair waits for the previous step's animation, and a turn
                            // counts as one of the steps. For example {4, 3} from facing up turns
                            // once, then takes 2 steps right. If a step hits an exit (state 5),
                            // the rest is skipped and the map change goes ahead.
                            if (actionPhase != 0) {
                                break;
                            } else if (argA < activeScripts[idx][scriptPos[idx] + 1]) {
                                actors[heroIndex].state = 10;
                                if (actors[heroIndex].animTick >= actors[heroIndex].animLen) {
                                    if (argB < activeScripts[idx][(scriptPos[idx] + 2) + argA + 1]) {
                                        argB++;
                                        pendingAction = activeScripts[idx][scriptPos[idx] + 2 + argA];
                                        performAction(heroIndex);
                                        if (actors[heroIndex].state == 5) {
                                            scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                            break;
                                        }
                                    } else {
                                        argA += 2;
                                        argB = 0;
                                    }
                                }
                                break;
                            } else {
                                scriptPos[idx] = (short) (scriptPos[idx] + activeScripts[idx][scriptPos[idx] + 1] + 2);
                                resetActorTimer(heroIndex);
                                break;
                            }
                        case 1:
                            // Walks toward tile (byte 2, byte 3), on the longer axis first. If the
                            // last step was blocked (lastTile 1), it tries the other axis instead.
                            // It finishes once the hero is on the tile and the step animation has
                            // ended.
                            if (actors[heroIndex].pixelX / 16 != activeScripts[idx][scriptPos[idx] + 2] || actors[heroIndex].pixelY / 16 != activeScripts[idx][scriptPos[idx] + 3]) {
                                actors[heroIndex].state = 10;
                                if (actors[heroIndex].animTick >= actors[heroIndex].animLen) {
                                    int dx = (actors[heroIndex].pixelX / 16) - activeScripts[idx][scriptPos[idx] + 2];
                                    int dy = (actors[heroIndex].pixelY / 16) - activeScripts[idx][scriptPos[idx] + 3];
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        pendingAction = dx > 0 ? (byte) 3 : (byte) 4;
                                    } else {
                                        pendingAction = dy > 0 ? (byte) 1 : (byte) 2;
                                    }
                                    if (lastTile == 1) {
                                        if (pendingAction == 3 || pendingAction == 4) {
                                            if (dy > 0) {
                                                pendingAction = 1;
                                            } else if (dy < 0) {
                                                pendingAction = 2;
                                            } else if (dx > 0) {
                                                pendingAction = 3;
                                            } else if (dx < 0) {
                                                pendingAction = 4;
                                            }
                                        } else if (dx > 0) {
                                            pendingAction = 3;
                                        } else if (dx < 0) {
                                            pendingAction = 4;
                                        } else if (dy > 0) {
                                            pendingAction = 1;
                                        } else if (dy < 0) {
                                            pendingAction = 2;
                                        }
                                    }
                                    performAction(heroIndex);
                                    break;
                                } else {
                                    break;
                                }
                            } else if (actors[heroIndex].animTick >= actors[heroIndex].animLen) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            // Turns the hero to facing byte 2 if needed and continues at once,
                            // without waiting for the turn animation.
                            if (actors[heroIndex].facing != activeScripts[idx][scriptPos[idx] + 2]) {
                                turnActor(heroIndex, activeScripts[idx][scriptPos[idx] + 2]);
                            }
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 3:
                            // Waits until game flag byte 2 is set.
                            if (game.hasFlag(activeScripts[idx][scriptPos[idx] + 2])) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 7:
                            // Waits until the hero faces direction byte 2.
                            if (actors[heroIndex].facing == activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 8:
                            // Sets any form directly, with the same side effects as toggleForm:
                            // movement speed, shown form, sprite set and frame table.
                            form = activeScripts[idx][scriptPos[idx] + 2];
                            moveStep = (byte) (form == 1 ? 2 : 4);
                            shownForm = form;
                            loadHeroImages(form);
                            setFrameTable(heroIndex);
                            clearKeys();
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 9:
                            // Sets data[4] of actor byte 2 to 1, which makes it drawn and solid.
                            actors[activeScripts[idx][scriptPos[idx] + 2]].data[4] = 1;
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 11:
                            // Command 11 waits for the hero on a tile with a given facing. Command
                            // 12 also requires the given form.
                            if (actors[heroIndex].pixelX / 16 == activeScripts[idx][scriptPos[idx] + 2] && actors[heroIndex].pixelY / 16 == activeScripts[idx][scriptPos[idx] + 3] && actors[heroIndex].facing == activeScripts[idx][scriptPos[idx] + 4]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 5);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 12:
                            if (actors[heroIndex].pixelX / 16 == activeScripts[idx][scriptPos[idx] + 2] && actors[heroIndex].pixelY / 16 == activeScripts[idx][scriptPos[idx] + 3] && actors[heroIndex].facing == activeScripts[idx][scriptPos[idx] + 4] && form == activeScripts[idx][scriptPos[idx] + 5]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 6);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 15:
                            // Takes byte 3 of item byte 2 if the hero has enough. Otherwise it
                            // names the missing item and restarts the script.
                            if (game.getCount(activeScripts[idx][scriptPos[idx] + 2]) >= activeScripts[idx][scriptPos[idx] + 3]) {
                                game.spendItem(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3]);
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                game.showText(new StringBuffer().append("缺少").append(game.getItemName(activeScripts[idx][scriptPos[idx] + 2])).toString(), 0);
                                scriptPos[idx] = 0;
                                continueFlag = 0;
                                actors[heroIndex].state = 0;
                                break;
                            }
                        case 16:
                            // Shows effect icon byte 3 over actor byte 2 with a 10-frame timer and
                            // waits until drawEffects has counted it to 0. The timer only runs
                            // while that actor is on screen and shown.
                            actors[heroIndex].state = 10;
                            if (actionPhase == 0) {
                                setActorState(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3], 10);
                                actionPhase = 1;
                                actors[activeScripts[idx][scriptPos[idx] + 2]].state = 10;
                                break;
                            } else if (actors[activeScripts[idx][scriptPos[idx] + 2]].fxTimer == 0) {
                                actors[activeScripts[idx][scriptPos[idx] + 2]].cell = 0;
                                actors[activeScripts[idx][scriptPos[idx] + 2]].state = 0;
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 17:
                            // Commands 17 and 24 take one argument byte and do nothing else.
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 18:
                            // Waits until game.heroState equals byte 2.
                            if (game.heroState == activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 19:
                            // Moves to map byte 2 at entry byte 3. The transition starts in
                            // updateScene within the same call.
                            startMapChange(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3]);
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            game.canvas.refresh();
                            break;
                        case 20:
                        case 22:
                            // When game.heroState is 1 the dialog is skipped. Its script is marked
                            // finished (the position row too when that map has been visited) and
                            // the text bytes (2 per char) are jumped over.
                            if (game.heroState == 1) {
                                argA = activeScripts[idx][scriptPos[idx] + 2];
                                argB = activeScripts[idx][scriptPos[idx] + 3];
                                mapStatus[(argA * 2) + 1] |= 1 << argB;
                                if (scriptPositions[argA] != null) {
                                    scriptPositions[argA][argB] = 24224;
                                }
                                scriptPos[idx] = (short) (scriptPos[idx] + 4 + (activeScripts[idx][scriptPos[idx] + 3] << 1));
                                resetActorTimer(heroIndex);
                                break;
                            } else if (actionPhase == 0) {
                                // Speaker byte 2 equal to 0 means the hero: command 20 names the
                                // hero, and command 22 shows no name. For an NPC its stored name
                                // is used, except a fixed generic name, which is shown with no
                                // title.
                                if (activeScripts[idx][scriptPos[idx] + 2] == 0) {
                                    actorTitle = activeScripts[idx][scriptPos[idx]] == 20 ? "卢克" : null;
                                } else {
                                    actorTitle = GameState.readString(actors[activeScripts[idx][scriptPos[idx] + 2]].data, 8, actors[activeScripts[idx][scriptPos[idx] + 2]].data[7]);
                                    if (actorTitle.equals("路人")) {
                                        actorTitle = null;
                                    }
                                }
                                findFaceIndex();
                                // The text has byte 3 characters of 2 bytes each, starting at
                                // offset 4. The command waits in state 1 until the dialog is
                                // closed and the hero is back in state 0.
                                splitText(GameState.readString(activeScripts[idx], scriptPos[idx] + 4, activeScripts[idx][scriptPos[idx] + 3]));
                                textTimer = 0;
                                game.visibleLines = 2;
                                actionPhase = 1;
                                actors[heroIndex].state = 1;
                                break;
                            } else if (actors[heroIndex].state == 0) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 4 + (activeScripts[idx][scriptPos[idx] + 3] << 1));
                                if (choiceMode == 1) {
                                    scriptPos[idx] = (short) (scriptPos[idx] + 4 + (activeScripts[idx][scriptPos[idx] + 3] << 1));
                                }
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 21: {
                            // Passes once any party member's stats[11] reaches byte 2.
                            byte level = 0;
                            for (int member = 0; member < game.partySize; member++) {
                                if (game.party[member] != null && level < game.party[member].stats[11]) {
                                    level = game.party[member].stats[11];
                                }
                            }
                            if (level >= activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        }
                        case 23:
                            // Shows byte 2 characters from offset 3 as revealed text in state 18.
                            // drawRevealedText returns the hero to state 0 when the last line is
                            // done, which lets the command continue.
                            if (actors[heroIndex].state != 18 && actionPhase == 0) {
                                actionPhase = 1;
                                revealWidth = 0;
                                revealLine = 0;
                                actors[heroIndex].state = 18;
                                textLines = GameCanvas.wrapText(GameState.readString(activeScripts[idx], scriptPos[idx] + 3, activeScripts[idx][scriptPos[idx] + 2]), 144);
                                break;
                            } else if (actors[heroIndex].state == 0) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3 + (activeScripts[idx][scriptPos[idx] + 2] << 1));
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 24:
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 25:
                            // Shakes the screen for byte 2 frames.
                            shakeAmount = activeScripts[idx][scriptPos[idx] + 2];
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 40:
                            // Offers healing for a cost of 40 + 20 * stats[7] per party member.
                            // Two members with values 3 and 5 cost 100 + 140 = 240. It continues
                            // once the choice is settled (game.busy 0) and the hero is back in
                            // state 0.
                            if (replyFlag == 0 && actors[heroIndex].state != 16) {
                                actors[heroIndex].state = 16;
                                game.choices = new String[]{"回复", "不回复"};
                                game.choiceResult = 0;
                                game.totalCost = 0;
                                for (byte b = 0; b < game.partySize; b++) {
                                    game.totalCost = game.totalCost + (40 + (20 * game.party[b].stats[7]));
                                }
                                break;
                            } else if (game.busy == 0 && actors[heroIndex].state == 0) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                replyFlag = 0;
                                break;
                            }
                            break;
                        case 41:
                            // Restores every party member: shortStats[1] takes the value of
                            // shortStats[3], and shortStats[0] that of shortStats[2].
                            for (byte member = 0; member < game.partySize; member++) {
                                game.party[member].shortStats[1] = game.party[member].shortStats[3];
                                game.party[member].shortStats[0] = game.party[member].shortStats[2];
                            }
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 47:
                            // Restarts the script, so the commands before it run again on the next
                            // call.
                            resetScriptPos(idx);
                            break;
                        case 50:
                            // Waits until a matching monster exists, without showing anything.
                            if (game.findMonster(activeScripts[idx][scriptPos[idx] + 2], activeScripts[idx][scriptPos[idx] + 3], activeScripts[idx][scriptPos[idx] + 4]) != -1) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 5);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 60:
                            // data[4] 3 makes drawActor hide this actor the next time it is drawn.
                            actors[activeScripts[idx][scriptPos[idx] + 2]].data[4] = 3;
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 68:
                            // Waits until the hero has at least byte 3 of item byte 2, without
                            // using them.
                            if (game.getCount(activeScripts[idx][scriptPos[idx] + 2]) >= activeScripts[idx][scriptPos[idx] + 3]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 4);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 70:
                            // Waits until stored plus party monsters reach byte 2.
                            if (game.storageCount + game.partySize >= activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 71:
                            // Clears upper-layer tiles in the inclusive rectangle (byte 2, byte 3)
                            // to (byte 4, byte 5). It runs only while firstFrame is still true,
                            // which the constructor and reenterScene set. Indices are
                            // [column][row].
                            if (!firstFrame) {
                                break;
                            } else {
                                firstFrame = false;
                                byte x1 = activeScripts[idx][scriptPos[idx] + 2];
                                byte y1 = activeScripts[idx][scriptPos[idx] + 3];
                                byte x2 = activeScripts[idx][scriptPos[idx] + 4];
                                byte y2 = activeScripts[idx][scriptPos[idx] + 5];
                                while (y1 <= y2) {
                                    for (byte x = x1; x <= x2; x++) {
                                        tileIndexB[x][y1] = -1;
                                    }
                                    y1++;
                                }
                                scriptPos[idx] = (short) (scriptPos[idx] + 6);
                                resetActorTimer(heroIndex);
                                break;
                            }
                        case 72: {
                            // Applies shop item byte 2 and continues.
                            game.applyShopItem(activeScripts[idx][scriptPos[idx] + 2]);
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        }
                        case 73:
                            // Shop flow. Choice result -1 shows a two-option menu in state 22. A
                            // result above 1 sets the shop choice (result 3 uses 0, any other uses
                            // byte 2), and -2 leaves without one. Byte 2 equal to 2 forces result
                            // 4, so the menu is skipped.
                            argA = activeScripts[idx][scriptPos[idx] + 2];
                            if (argA == 2) {
                                game.choiceResult = 4;
                            }
                            if (game.choiceResult == -1) {
                                game.choices = null;
                                game.choices = new String[]{"买入", "卖出"};
                                actors[heroIndex].state = 22;
                                game.choiceResult = 0;
                                break;
                            } else if (game.choiceResult > 1 || game.choiceResult == -2) {
                                if (game.choiceResult > 1) {
                                    game.setChoice(game.choiceResult == 3 ? 0 : argA);
                                }
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                game.choiceResult = -1;
                                break;
                            }
                            break;
                        case 74:
                            // Starts a wait of byte 2 ticks in game. 1 continues, and -1 cancels
                            // the script back to its start.
                            if (game.waitState == 0) {
                                game.setWaitTicks(activeScripts[idx][scriptPos[idx] + 2]);
                                break;
                            } else if (game.waitState == -1) {
                                game.waitState = 0;
                                scriptPos[idx] = 0;
                                actors[heroIndex].state = 0;
                                break;
                            } else if (game.waitState == 1) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                game.waitState = 0;
                                break;
                            } else {
                                break;
                            }
                        case 75:
                            // Replaces actor byte 2's base frame image with monster image byte 3.
                            actors[activeScripts[idx][scriptPos[idx] + 2]].images[actors[activeScripts[idx][scriptPos[idx] + 2]].frameBase] = game.loadMonsterImage("mon.i", activeScripts[idx][scriptPos[idx] + 3]);
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case 79:
                            // Byte 2 set to 1 makes render show only the scene backdrop.
                            cutsceneFlag = activeScripts[idx][scriptPos[idx] + 2];
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 80:
                            // Byte 3 equal to 1 sets mission flag byte 2 and announces it. Any
                            // other value clears the flag and counts the mission as done.
                            argA = activeScripts[idx][scriptPos[idx] + 3];
                            if (argA == 1) {
                                game.showText("任务已更新，按“1键”可查看任务表。", 0);
                            }
                            setMissionFlag(activeScripts[idx][scriptPos[idx] + 2], argA == 1);
                            scriptPos[idx] = (short) (scriptPos[idx] + 4);
                            resetActorTimer(heroIndex);
                            break;
                        case 81:
                            // Opens the yes/no save prompt (state 20). onSaveQuestionKey sets
                            // phase 2 to save and 3 to skip.
                            if (actionPhase == 0) {
                                openSaveMenu();
                                actionPhase = 1;
                                break;
                            } else if (actionPhase == 2) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                game.saveData();
                                game.showText("保存成功！", 0);
                                break;
                            } else if (actionPhase == 3) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                break;
                            }
                        case 82:
                            // Waits until saveBytes[17] reaches byte 2.
                            if (saveBytes[17] >= activeScripts[idx][scriptPos[idx] + 2]) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                resetActorTimer(heroIndex);
                                break;
                            }
                            break;
                        case 83:
                            // Plays track byte 2 and remembers it, so playMapMusic with sound off
                            // replays it.
                            game.canvas.musicTrack = activeScripts[idx][scriptPos[idx] + 2];
                            game.canvas.playSound(activeScripts[idx][scriptPos[idx] + 2], false);
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 84: {
                            Image image = game.loadMonsterImage("mon.i", activeScripts[idx][scriptPos[idx] + 2]);
                            // Every cell of actor 0 shows the same monster image until
                            // loadHeroImages rebuilds the set.
                            for (byte b = 0; b < actors[0].images.length; b++) {
                                actors[0].images[b] = image;
                            }
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        }
                        case 85:
                            // Plays effect byte 2 at tile (byte 3, byte 4) in screen coordinates.
                            // sceneState -2 means idle, and render sets -1 when the effect
                            // finishes, after which the command continues.
                            if (game.sceneState == -2) {
                                game.sceneState = activeScripts[idx][scriptPos[idx] + 2];
                                game.spriteX = mapX + (activeScripts[idx][scriptPos[idx] + 3] * 16) + 8;
                                game.spriteY = mapY + (activeScripts[idx][scriptPos[idx] + 4] * 16) + 16;
                                actors[heroIndex].state = 10;
                                break;
                            } else if (game.sceneState == -1) {
                                game.sceneState = -2;
                                scriptPos[idx] = (short) (scriptPos[idx] + 5);
                                resetActorTimer(heroIndex);
                                break;
                            } else {
                                break;
                            }
                        case 86:
                            // Stores byte 2 in the canvas's saveData[0].
                            game.canvas.saveData[0] = activeScripts[idx][scriptPos[idx] + 2];
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 87:
                            // Advances only when the hero is idle and game.checkTarget accepts
                            // byte 2. Otherwise the script restarts. It never sets continueFlag,
                            // so the next command waits for the next call.
                            if (actors[heroIndex].state == 0 && game.checkTarget(activeScripts[idx][scriptPos[idx] + 2])) {
                                scriptPos[idx] = (short) (scriptPos[idx] + 3);
                                break;
                            } else {
                                resetScriptPos(idx);
                                break;
                            }
                        case 88:
                            // Calls game.setFade(0) and continues.
                            game.setFade(0);
                            scriptPos[idx] = (short) (scriptPos[idx] + 3);
                            resetActorTimer(heroIndex);
                            break;
                        case 89:
                            // Opens screen 5 unless game.hasAllMissions is true, in which case
                            // actor 13 is hidden. Either way the script restarts.
                            if (!game.hasAllMissions()) {
                                game.openScreen(5, 1);
                            } else {
                                actors[13].data[4] = 3;
                            }
                            resetScriptPos(idx);
                            break;
                        default:
                            break;
                    }
                } while (continueFlag == 1);
            }
        }
    }

    private void resetScriptPos(int i) {
        // Restarting at 0 puts the script back at its first command and releases the hero for
        // input.
        scriptPos[i] = 0;
        actors[heroIndex].state = 0;
    }

    /**
     * A scripted map change to map kind at entry target. The hero's animation is marked finished,
     * so updateScene begins the fade on the next frame.
     */
    private void startMapChange(byte kind, byte target) {
        // The hero state and the controller state are both 5, the same values an exit sets in
        // resolveMove.
        actors[heroIndex].state = 5;
        state = 5;
        pendingMap = kind;
        pendingEntry = target;
        actors[heroIndex].animTick = actors[heroIndex].animLen;
    }

    public final void updateScene() {
        runScripts();
        // state 5 comes from an exit or startMapChange. The field is cleared so the fade-out begins
        // only once.
        if (state == 5 && actors[heroIndex].animTick >= actors[heroIndex].animLen / 2) {
            state = 0;
            game.sceneTick = 1;
            actors[heroIndex].state = 5;
            game.fadeOut();
        }
        // Second stage: once half the step animation has passed, state 6 is set and animTick 100
        // marks the animation as done. When all conditions hold, the fade-out, the screen fade and
        // reenterScene all run within this one call.
        if (actors[heroIndex].state == 5 && actors[heroIndex].animTick >= actors[heroIndex].animLen / 2) {
            actors[heroIndex].animTick = 100;
            actors[heroIndex].state = 6;
            game.canvas.fadeScreen();
        }
        if (actors[heroIndex].state == 6) {
            game.sceneTick = 1;
            reenterScene();
            return;
        }
        // State 2 comes from resolveMove finding an NPC on the probed tile. A positive data[5]
        // opens its message, with the index taken as 1-based. 0 returns the hero to idle without a
        // dialog.
        if (actors[heroIndex].state == 2) {
            if (actors[actors[heroIndex].target].data[5] > 0) {
                state = 2;
                actorTitle = GameState.readString(actors[actors[heroIndex].target].data, 8, actors[actors[heroIndex].target].data[7]);
                if (actorTitle.equals("路人")) {
                    actorTitle = null;
                }
                findFaceIndex();
                splitText(messageTexts[actors[actors[heroIndex].target].data[5] - 1]);
                textTimer = 0;
                game.visibleLines = 2;
                actors[heroIndex].state = 1;
            } else {
                actors[heroIndex].state = 0;
            }
        } else if (actors[heroIndex].state == 8 && actors[heroIndex].animTick >= actors[heroIndex].animLen) {
            game.heroForm = form;
            if (game.heroForm == 0) {
                game.showText(encounterTexts[GameCanvas.nextRandom(3)], 0);
                game.canvas.repaint();
                game.pauseForEncounter();
                startEncounter(8);
            }
            actors[heroIndex].state = 0;
        }
        // Path movement runs before position updates, so a step started this tick also moves this
        // tick.
        for (int i = 0; i < actors.length; i++) {
            updateActorAnim(i);
            updateActorPos(i);
        }
    }

    /**
     * Picks a wild enemy for the current map into a single pair and plays the sound given by idx.
     */
    private void startEncounter(int idx) {
        game.enemyPairs = new byte[1][2];
        game.pickWildEnemy(mapId, game.enemyPairs[0]);
        game.canvas.playSound(idx, false);
        game.closeMenu();
    }

    private void hideActor(int idx) {
        // The hero slot is never hidden.
        if (idx == 0) {
            return;
        }
        // Hidden actors leave no trace because the next drawMap repaints the whole map. The row
        // copy makes the hiding survive a save.
        redrawState = 0;
        actors[idx].data[4] = 0;
        npcRows[idx - 1][4] = 0;
    }

    private void setActorFrame(byte idx, byte dir) {
        // A sprite's frames split into thirds: directions 0 and 2 use the first third, 1 the last
        // third, and 3 and 4 the middle one. A 9-frame sprite gives frames 0, 6 and 3, the same
        // values as form 0 in frameTable.
        byte third = (byte) (game.frameRects[actors[idx].data[3] - 16 + 1].length / 3);
        switch (dir) {
            case 0:
            case 2:
                actors[idx].frame = 0;
                break;
            case 1:
                actors[idx].frame = (byte) (2 * third);
                break;
            case 3:
            case 4:
                actors[idx].frame = third;
                break;
            default:
                break;
        }
        actors[idx].frameBase = actors[idx].frame;
    }

    /**
     * An actor with data[4] 3 is hidden on its next draw instead. An NPC in conversation turns to
     * face the hero while the dialog shows. Images are anchored at the bottom centre of the tile,
     * raised 3 px, and mirrored for facing 4.
     */
    private void drawActor(int idx) {
        if (actors[idx].data[4] == 3) {
            hideActor(idx);
            return;
        }
        byte dir = actors[idx].facing;
        if (actors[heroIndex].target == idx && (actors[heroIndex].state == 1 || actors[heroIndex].state == 14) && null != actorTitle) {
            // The opposite of the hero's facing is used, so the speaker faces the hero.
            switch (actors[heroIndex].facing) {
                case 1:
                    dir = 2;
                    break;
                case 2:
                    dir = 1;
                    break;
                case 3:
                    dir = 4;
                    break;
                case 4:
                    dir = 3;
                    break;
                default:
                    break;
            }
            setActorFrame((byte) idx, dir);
        }
        graphics.setColor(7303014);
        // The tall shadow is for form 1 in frames other than 2 and 3. Sprite kind 38 gets no
        // shadow and is not raised.
        if (idx == 0 && form == 1 && actors[idx].frame != 2 && actors[idx].frame != 3) {
            graphics.fillArc((mapX + actors[idx].pixelX + 8) - 7, (mapY + actors[idx].pixelY + 16) - 20, 16, 20, 0, 360);
        } else if (actors[idx].data[3] + 1 != 39) {
            graphics.fillArc((mapX + actors[idx].pixelX + 8) - 9, (mapY + actors[idx].pixelY + 16) - 10, 18, 10, 0, 360);
        }
        if (idx == 0 && shownForm > 1) {
            directGraphics.drawImage(actors[idx].images[actors[idx].frame], mapX + actors[idx].pixelX + 8, (mapY + actors[idx].pixelY + 16) - 3 - GameCanvas.abs(bobCounter), 33, dir != 4 ? 0 : 8192);
            if (++bobCounter > 3) {
                bobCounter = -3;
                return;
            }
        } else if (actors[idx].images != null && actors[idx].images[actors[idx].frame] != null) {
            directGraphics.drawImage(actors[idx].images[actors[idx].frame], mapX + actors[idx].pixelX + 8, ((mapY + actors[idx].pixelY) + 16) - (actors[idx].data[3] + 1 != 39 ? 3 : 0) - ((actors[idx].data[4] > 10 && actors[idx].data[4] < 83 && mapId != 68 && mapId != 2) ? GameCanvas.abs(blinkPhase) : 0), 33, dir != 4 ? 0 : 8192);
        }
    }

    /**
     * Loading screen drawn during state 6. The bar width follows game.progress from showLoadingStep.
     */
    private void drawLoadingScreen() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 176, 208);
        game.drawScene(7, graphics);
        graphics.setColor(16777215);
        for (byte i = 0; i < game.canvas.textLines.length; i++) {
            graphics.drawString(game.canvas.textLines[i].toString(), 88, 52 + (i * 20), 17);
        }
        graphics.setColor(5643776);
        graphics.fillRect(30, 168, 116, 8);
        graphics.setColor(9064449);
        graphics.fillRect(32, 170, 112, 4);
        graphics.setColor(14329100);
        graphics.fillRect(32, 170, 11 * game.progress, 4);
        directGraphics.drawImage(game.uiImages[2], 32 + (11 * game.progress), 165, 0, game.colorIndices[game.progress % 4]);
    }

    /**
     * Splits the map offset into whole tiles and a remainder. For example mapX -37 gives
     * tileStartCol 2 and viewX -5.
     */
    private void updateScroll() {
        if (mapX >= 0) {
            tileStartCol = 0;
            viewX = mapX;
        } else {
            tileStartCol = (byte) ((-mapX) / 16);
            viewX = mapX + (tileStartCol * 16);
        }
        if (mapY >= 0) {
            tileStartRow = 0;
            viewY = mapY;
            return;
        }
        tileStartRow = (byte) ((-mapY) / 16);
        viewY = mapY + (tileStartRow * 16);
    }

    // redraws only the strip of ground tiles uncovered by scrolling
    private void drawMap(Graphics g) {
        byte oldCol = tileStartCol;
        byte oldRow = tileStartRow;
        int savedTileRow = this.tileRow;
        // The back buffer is 192 x 224, one tile wider and taller than the view, so partly visible
        // tiles fit.
        if (redrawState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 192, 224);
            redrawState = 1;
            updateScroll();
            drawMapView(tileStartCol, tileStartRow, mapCols, mapRows, 0, 0, 192, 224);
        } else {
            updateScroll();
            if (tileStartCol != oldCol || tileStartRow != oldRow) {
                g.setColor(0);
                // Shifts the kept tiles by whole tiles in the back buffer. Only the newly exposed
                // columns, then rows, are drawn next. For a one-column scroll right, column oldCol
                // + 12 is drawn at x = 176.
                g.copyArea(0, 0, 192, 224, -((tileStartCol - oldCol) * 16), -((tileStartRow - oldRow) * 16), 20);
                if (tileStartCol < oldCol) {
                    drawMapView(tileStartCol, tileStartRow, oldCol, mapRows, 0, 0, 192, 224);
                } else if (tileStartCol > oldCol) {
                    int endCol;
                    if (tileStartCol + 12 > mapCols) {
                        endCol = mapCols;
                    } else {
                        endCol = tileStartCol + 12;
                    }
                    drawMapView(oldCol + 12, tileStartRow, endCol, mapRows, 192 - ((tileStartCol - oldCol) * 16), 0, 192, 224);
                }
                // drawMapView moves the tileRow field, so it is restored between the column pass
                // and the row pass.
                tileRow = savedTileRow;
                if (tileStartRow < oldRow) {
                    drawMapView(tileStartCol, tileStartRow, mapCols, oldRow, 0, 0, 192, 224);
                } else if (tileStartRow > oldRow) {
                    int endRow;
                    if (tileStartRow + 14 > mapRows) {
                        endRow = mapRows;
                    } else {
                        endRow = tileStartRow + 14;
                    }
                    drawMapView(tileStartCol, oldRow + 14, mapCols, endRow, 0, 224 - ((tileStartRow - oldRow) * 16), 192, 224);
                }
            }
        }
        int vx;
        if (viewX >= 0) {
            vx = viewX;
        } else {
            vx = viewX % 16;
        }
        int vy;
        if (viewY >= 0) {
            vy = viewY;
        } else {
            vy = viewY % 16;
        }
        // The buffer is drawn at the sub-tile remainder, so scrolling moves by pixels while the
        // buffer moves by tiles.
        game.canvas.currentGraphics.drawImage(game.canvas.backBuffer, vx, vy, 20);
    }

    /**
     * Draws the upper-layer tiles with flags 6 and 13 after the actors so they cover them. Tiles
     * with an animated overlay frame show that frame in place of their own image.
     */
    private void drawTilesFront(Graphics g) {
        resetTileCursor();
        while (drawY < 224 && tileRow < mapRows) {
            drawX = viewX;
            tileCol = tileStartCol;
            // Columns stop at x 184 because drawX is a tile's centre (anchor 33), so the last
            // column is the one whose centre is just past the 176-pixel view.
            while (drawX < 184 && tileCol < mapCols) {
                byte tile;
                if (tileIndexB[tileCol][tileRow] != -1 && isFrontTile(tile = tileMapB.frameFlags[tileIndexB[tileCol][tileRow]])) {
                    byte frameIdx;
                    if ((frameIdx = tileImageIndex(tile)) != -1) {
                        drawTile(frameIdx, drawX, drawY, game.tileColors[tileIndexB[tileCol][tileRow]]);
                    } else {
                        g.drawImage(tileMapB.frames[tileIndexB[tileCol][tileRow]], drawX, drawY, 33);
                    }
                }
                tileCol++;
                drawX += 16;
            }
            tileRow++;
            drawY += 16;
        }
    }

    /**
     * Draws every other upper-layer tile before the actors. A tile with no current overlay frame
     * shows its own image. Flag 20 shows both its image and its overlay.
     */
    private void drawTilesBack(Graphics g) {
        resetTileCursor();
        while (drawY < 224 && tileRow < mapRows) {
            drawX = viewX;
            tileCol = tileStartCol;
            while (drawX < 184 && tileCol < mapCols) {
                byte tile;
                if (tileIndexB[tileCol][tileRow] != -1 && !isFrontTile(tile = tileMapB.frameFlags[tileIndexB[tileCol][tileRow]])) {
                    byte frameIdx;
                    if ((frameIdx = tileImageIndex(tile)) == -1 || tile == 20) {
                        g.drawImage(tileMapB.frames[tileIndexB[tileCol][tileRow]], drawX, drawY, 33);
                    }
                    if (frameIdx != -1) {
                        drawTile(frameIdx, drawX, drawY, game.tileColors[tileIndexB[tileCol][tileRow]]);
                    }
                }
                tileCol++;
                drawX += 16;
            }
            tileRow++;
            drawY += 16;
        }
    }

    /**
     * Sets the drawing cursor to the first visible tile. The +8 and +16 turn a tile's top-left
     * corner into the bottom-centre anchor the tile loops use.
     */
    private void resetTileCursor() {
        viewX = 0;
        viewY = 0;
        drawX = 0;
        drawY = 0;
        tileCol = 0;
        tileRow = 0;
        if (mapX >= 0) {
            tileStartCol = 0;
            viewX = mapX + 8;
        } else {
            tileStartCol = (byte) ((-mapX) / 16);
            viewX = (mapX + (tileStartCol * 16)) + 8;
        }
        if (mapY >= 0) {
            tileStartRow = 0;
            viewY = mapY + 16;
        } else {
            tileStartRow = (byte) ((-mapY) / 16);
            viewY = (mapY + (tileStartRow * 16)) + 16;
        }
        drawY = viewY;
        tileRow = tileStartRow;
    }

    private static boolean isFrontTile(byte tile) {
        if (tile != 6 && tile != 13) {
            return false;
        }
        return true;
    }

    /**
     * Flags below 10 have no overlay. Flag 10 + n uses tileRules row n: the counter in byte 0
     * picks the frame at index counter + 2, and counters past the row's end give -1 (no overlay).
     * For row {0, 30, -1, -1, 0, 0, 1, 1}, counters 0 to 5 give -1, -1, 0, 0, 1, 1, and counters 6
     * to 30 give -1.
     */
    private byte tileImageIndex(byte tile) {
        byte index;
        if ((index = (byte) (tile - 10)) < 0) {
            return -1;
        }
        if (tileRules[index][0] < tileRules[index].length - 2) {
            return tileRules[index][tileRules[index][0] + 2];
        }
        return -1;
    }

    /**
     * Advances every animated tile counter once per rendered frame, wrapping to 0 after the row's
     * last-frame value.
     */
    private void updateTileCycle() {
        for (byte i = (byte) (tileRules.length - 1); i > -1; i--) {
            if (tileRules[i][0] == tileRules[i][1]) {
                tileRules[i][0] = 0;
            } else {
                tileRules[i][0]++;
            }
        }
    }

    /**
     * The game.colorIndices value is passed as the DirectGraphics manipulation argument.
     */
    private void drawTile(byte frameIdx, int x, int y, byte colorIdx) {
        directGraphics.drawImage(overlayImages[frameIdx], x, y, 33, game.colorIndices[colorIdx]);
    }

    /**
     * Cut only once, on the first call, and reused for every later map.
     */
    private void loadTileImages() {
        if (null == overlayImages) {
            overlayImages = new Image[21];
            Image image = game.getTileImage(15);
            for (byte frameIdx = (byte) (overlayImages.length - 1); frameIdx > -1; frameIdx--) {
                overlayImages[frameIdx] = GameState.sliceCell(image, frameIdx, 16, 16, 0);
            }
        }
    }

    /**
     * Draws ground tiles into the back buffer for columns col up to endCol and rows row up to
     * endRow, starting at pixel (px, py). Each cell is filled black first, so empty cells (-1) and
     * leftovers from copyArea are cleared.
     */
    private void drawMapView(int col, int row, int endCol, int endRow, int px, int py, int w, int h) {
        Graphics g = game.canvas.backGraphics;
        int y = py;
        tileRow = row;
        g.setColor(0);
        for (; y < h && tileRow < endRow; y += 16) {
            int x = px;
            tileCol = col;
            for (; x < w && tileCol < endCol; x += 16) {
                g.fillRect(px + ((tileCol - col) * 16), py + ((tileRow - row) * 16), 16, 16);
                if (tileIndexA[tileCol][tileRow] != -1) {
                    g.drawImage(tileMapA.frames[tileIndexA[tileCol][tileRow]], px + ((tileCol - col) * 16) + 8, (py + ((tileRow - row) * 16)) + 16, 33);
                }
                tileCol++;
            }
            tileRow++;
        }
    }

    /**
     * The map layers are drawn in order: ground, back tiles, actors, front tiles, effect icons.
     * Text reveal, cutscene backdrop and the loading screen replace the map entirely, and world
     * map, mission list and save prompt replace the HUD.
     */
    public final void render(Graphics g) {
        this.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (actors[heroIndex].state == 18) {
            drawRevealedText(g, 72, true);
            return;
        }
        if (cutsceneFlag == 1) {
            g.setColor(11105297);
            g.fillRect(0, 0, 176, 208);
            game.drawScene(7, g);
            if (actors[heroIndex].state != 6) {
                return;
            }
        }
        if (actors[heroIndex].state == 6) {
            // Form 2 skips the loading screen, so the last frame stays visible during the load.
            if (form != 2) {
                drawLoadingScreen();
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (shakeAmount > 0) {
            shakeAmount--;
            g.translate(shakeAmount % 2, shakeAmount % 2);
        }
        clampView();
        drawMap(game.canvas.backGraphics);
        drawTilesBack(g);
        updateAndDrawActors();
        drawTilesFront(g);
        drawEffects(g);
        updateTileCycle();
        // State 21 is the transformation from startTransformation. When its effect finishes, the
        // hero sprites are reloaded for shownForm and control returns.
        if (actors[heroIndex].state == 21) {
            if (game.sceneState > -1 && game.drawFallingEffect(game.sceneState, game.spriteX, game.spriteY)) {
                game.sceneState = -2;
                game.effectStep = 0;
                loadHeroImages(shownForm);
                actors[heroIndex].state = 0;
            }
            return;
        }
        if (game.sceneState > -1 && game.drawFallingEffect(game.sceneState, game.spriteX, game.spriteY)) {
            game.sceneState = -1;
            game.effectStep = 0;
            actors[heroIndex].state = 0;
            return;
        }
        // Cancels the shake offset so panels and text are not shaken.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (actors[heroIndex].state == 17) {
            drawWorldMap();
            return;
        }
        if (actors[heroIndex].state == 19) {
            drawMissionList();
            return;
        }
        if (actors[heroIndex].state == 20) {
            drawSaveQuestion();
            return;
        }
        if (hintTimer != -1) {
            game.drawTextPanel(0, 184, 24, 176);
            if (game.drawHint(hintText, 188, 0) || hintTimer++ > 80) {
                hintTimer = -1;
            }
        }
        // drawTextBox may set textTimer to -1 when the last page is confirmed. The check that
        // follows then ends the dialog in the same frame.
        if (textTimer >= 0) {
            drawTextBox(6, 161, 10, 166, 168, 46);
            if (actorTitle != null) {
                drawFace(26, 161);
                game.drawPanel(0, 142, (actorTitle.length() * 16) + 12, 24, 11105297, 16774656);
                game.drawText(actorTitle, ((actorTitle.length() * 16) + 12) / 2, 146, 102397, 16777215, 17);
            }
            if (textTimer < 0) {
                actors[heroIndex].state = 0;
                actorTitle = null;
            }
        }
        game.drawHud();
        if (game.choiceResult != -1) {
            // The shop preview on map 1 shows the icon and description of items 27, 56 and 69,
            // taken by choice index.
            if (mapId == 1 && GameState.sceneCode == -10) {
                game.drawChoiceMenu(88, (208 - (game.choices.length * 16)) >> 1, 23);
                g.translate(0, -35);
                g.setColor(10061480);
                g.fillRoundRect(63, 59, 50, 50, 9, 9);
                g.setColor(6570881);
                g.drawRoundRect(63, 59, 50, 50, 9, 9);
                g.setColor(15925247);
                g.drawRoundRect(64, 60, 48, 48, 9, 9);
                g.setColor(12760287);
                g.drawRoundRect(65, 61, 46, 46, 9, 9);
                g.setColor(6570881);
                g.drawRoundRect(66, 62, 44, 44, 9, 9);
                byte[] icons = {27, 56, 69};
                if (shopIcons == null) {
                    shopIcons = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        shopIcons[i] = game.getIcon(icons[i]);
                    }
                }
                g.drawImage(shopIcons[game.choiceResult], 88, 64, 17);
                g.translate(0, 35);
                game.drawMessage(game.itemDescriptions[icons[game.choiceResult]], 8, 164);
            } else {
                game.drawChoiceMenu(88, (208 - (game.choices.length * 16)) >> 1, 28);
            }
            // State 16 is the healing offer from script command 40. Choice 0 shows the cost and
            // any other choice shows the decline question.
            if (actors[heroIndex].state == 16) {
                game.drawMessage("确定不回复所有怪物体力？", 16, 170);
                game.setButtons(true, false);
            }
        }
        if (actors[heroIndex].state == 16 && game.choiceResult == 0) {
            game.drawMessage(new StringBuffer().append("花费").append(game.totalCost).append("金回复所有怪物体力？").toString(), 16, 170);
            game.setButtons(true, false);
        }
        if (game.confirmPending) {
            game.drawMessage("您捕获一种新的宠物,可免费上传积分,是否上传", 16, 170);
            game.setButtons(true, true);
        }
        game.flushPending();
    }

    // reveals textLines one line at a time with a growing clip
    public final void drawRevealedText(Graphics g, int top, boolean dark) {
        if (dark) {
            g.setColor(11105297);
            g.fillRect(0, 0, 176, 208);
            game.drawScene(7, g);
            g.setColor(16777215);
        } else {
            g.setColor(4539297);
        }
        for (byte i = 0; i <= revealLine && i < textLines.length; i++) {
            if (revealLine == i) {
                g.setClip(0, top + (i * 20), revealWidth << 1, 20);
            }
            if (dark) {
                g.drawString(textLines[i].toString(), 88, top + (i * 20), 17);
            } else {
                g.drawString(textLines[i].toString(), 11, top + (i * 20), 0);
            }
            g.setClip(0, 0, 176, 208);
        }
        if (revealLine == textLines.length) {
            actors[heroIndex].state = 0;
            return;
        }
        revealWidth += 2;
        if (revealWidth >= 88) {
            revealWidth = 0;
            revealLine++;
        }
    }

    /**
     * Draws each on-screen actor's effect icon above its head, floating with floatPhase and
     * bobOffsets. Each draw lowers the icon timer, except the persistent value 20, so a timer of
     * 10 lasts 10 drawn frames.
     */
    private void drawEffects(Graphics g) {
        for (int idx = 0; npcRows != null && idx < actors.length; idx++) {
            if (mapX + actors[drawOrder[idx]].pixelX >= -16 && mapX + actors[drawOrder[idx]].pixelX < 176 && mapY + actors[drawOrder[idx]].pixelY >= -16 && mapY + actors[drawOrder[idx]].pixelY < 208 && (actors[drawOrder[idx]].data[4] > 0 || actors[drawOrder[idx]].data[4] == -1) && actors[drawOrder[idx]].fxTimer > 0) {
                g.drawImage(effectIcons[actors[drawOrder[idx]].cell], (mapX + actors[drawOrder[idx]].pixelX) + 4, ((mapY + actors[drawOrder[idx]].pixelY) - 2) - 8 + bobOffsets[Math.abs(game.progress) % bobOffsets.length] - GameCanvas.abs(floatPhase), 36);
                if (actors[drawOrder[idx]].fxTimer != 20) {
                    actors[drawOrder[idx]].fxTimer--;
                }
            }
        }
        floatPhase--;
        if (floatPhase == -4) {
            floatPhase = 4;
        }
    }

    // insertion sort by y so lower actors are drawn on top
    private void sortDrawOrder() {
        // drawOrder is kept between frames and is usually almost sorted already, so the insertion
        // sort does little work. Equal y keeps the previous order.
        for (byte idx = 1; npcRows != null && idx < drawOrder.length; idx++) {
            for (byte pos = idx; pos > 0 && actors[drawOrder[pos]].pixelY < actors[drawOrder[pos - 1]].pixelY; pos--) {
                byte tmp = drawOrder[pos];
                drawOrder[pos] = drawOrder[pos - 1];
                drawOrder[pos - 1] = tmp;
            }
        }
    }

    private void updateAndDrawActors() {
        sortDrawOrder();
        for (short s = 0; npcRows != null && s < actors.length; s++) {
            // Only actors with data[4] above 0 are drawn. -1 keeps an actor solid and lets it show
            // effects while staying invisible.
            if (mapX + actors[drawOrder[s]].pixelX >= -16 && mapX + actors[drawOrder[s]].pixelX < 176 && mapY + actors[drawOrder[s]].pixelY >= -16 && mapY + actors[drawOrder[s]].pixelY < 208 && actors[drawOrder[s]].data[4] > 0) {
                drawActor(drawOrder[s]);
            }
        }
        blinkPhase++;
        if (blinkPhase > 5) {
            blinkPhase = -5;
        }
    }

    /**
     * Overlay screens (world map, mission list, save prompt) take keys first. A scripted move
     * (state 10) discards keys, and form 2 ignores everything after menu handling.
     */
    public final void onKeyPressed(int key) {
        if (actors[heroIndex].state == 17) {
            if (game.canvas.isKeyBlocked()) {
                return;
            }
            onWorldMapKey(key);
            return;
        }
        if (actors[heroIndex].state == 19) {
            if (game.canvas.isKeyBlocked()) {
                return;
            }
            onMissionListKey(key);
            return;
        }
        if (actors[heroIndex].state == 20) {
            onSaveQuestionKey(key);
            return;
        }
        if (actors[heroIndex].state != 16 && actors[heroIndex].state != 22 || game.choiceResult < 0) {
            if (actors[heroIndex].state == 10) {
                clearKeys();
                return;
            }
        } else if (game.canvas.isKeyBlocked()) {
            return;
        } else {
            game.advance();
        }
        if (form == 2) {
            clearKeys();
            return;
        }
        if (game.choiceResult != -1) {
            // The confirm key codes -6, -5 and 53 (53 is the digit 5 key in MIDP) set choiceLock
            // to 12, which script command -40 waits for. -7 is ignored here, and other keys go to
            // game.advance.
            if (key != -6 && key != 53 && key != -5) {
                if (key == -7) {
                    return;
                }
                if (game.canvas.isKeyBlocked()) {
                    return;
                }
                game.advance();
                return;
            }
            game.choiceLock = 12;
            shopIcons = null;
            return;
        }
        if (actors[heroIndex].state == 11) {
            // State 11 is a script waiting on an info or option screen. Confirm marks it done, and
            // any key releases the hero once game.busy is 0.
            if (key == -6 || key == 53 || key == -5) {
                game.busy = 0;
            }
            if (game.busy == 0) {
                actors[heroIndex].state = 0;
            }
            return;
        }
        // Confirm during a dialog (state 1) asks drawTextBox for the next page through state 14.
        if (actors[heroIndex].state == 1 && (key == 53 || key == -6 || key == -5)) {
            actors[heroIndex].state = 14;
            clearKeys();
        }
        if (actors[heroIndex].animTick >= actors[heroIndex].animLen && actors[heroIndex].state == 0) {
            if (key == -6 && actors[heroIndex].state == 0 && GameState.sceneCode != 98) {
                game.beginSave();
            } else if (key == -7 && actors[heroIndex].state == 0 && GameState.sceneCode != 98) {
                game.openScreen(0, 0);
            }
            if (game.confirmPending) {
                if (key == -6) {
                    game.menuScreen = new MenuScreen(game);
                    GameState.sceneCode = 99;
                    game.confirmPending = false;
                    pageFlag = 1;
                    clearKeys();
                } else if (key == -7) {
                    game.confirmPending = false;
                    GameState.sceneCode = -10;
                }
            }
            if (actors[heroIndex].state != 0) {
                clearKeys();
                return;
            }
            // The negated key code becomes the action. Codes -1 to -4 become directions 1 to 4 and
            // -5 the forward probe 5. The digit keys 1, 3, 5, 7 and 9 (codes 49 to 57) become -49
            // to -57.
            pendingAction = (byte) (-key);
            performAction(heroIndex);
            return;
        }
    }

    // walks an actor along its scripted path
    private void updateActorAnim(int idx) {
        if (actors[idx].path == null) {
            return;
        }
        if (actors[idx].state == 10 && actors[idx].animTick == 100) {
            if (actors[idx].pathStep <= actors[idx].path[actors[idx].pathIndex][1]) {
                if (actors[idx].facing != actors[idx].path[actors[idx].pathIndex][0]) {
                    turnActor(idx, actors[idx].path[actors[idx].pathIndex][0]);
                } else {
                    tryStep(moveOffsets[0][actors[idx].path[actors[idx].pathIndex][0]][0], moveOffsets[0][actors[idx].path[actors[idx].pathIndex][0]][1], idx);
                }
                actors[idx].pathStep++;
                return;
            }
            actors[idx].pathStep = 0;
            actors[idx].pathIndex += actors[idx].pathDir;
            if (actors[idx].pathIndex <= actors[idx].path.length - 1 && actors[idx].path[actors[idx].pathIndex][0] == -1) {
                actors[idx].pathDir = -1;
                actors[idx].pathIndex += actors[idx].pathDir;
                return;
            }
            if (actors[idx].pathIndex >= actors[idx].path.length) {
                actors[idx].state = 0;
                actors[idx].pathStep = 0;
                actors[idx].pathIndex = 0;
                return;
            } else if (actors[idx].pathIndex < 0) {
                actors[idx].pathIndex = 0;
                actors[idx].pathDir = 0;
            }
        }
    }

    public final void toggleForm() {
        // Switches only between forms 0 and 1. Form 1 takes half as many ticks per step, with
        // larger steps.
        if (form < 2) {
            form = (byte) (form ^ 1);
            moveStep = (byte) (form == 1 ? 2 : 4);
            shownForm = form;
            loadHeroImages(form);
            setFrameTable(heroIndex);
            clearKeys();
        }
    }

    private void performAction(int idx) {
        switch (pendingAction) {
            case -57:
                // Code -57 (digit key 9) requires flag 51, the same condition under which
                // showKeyHint lists key 9.
                if (game.hasFlag(51)) {
                    // Key 9 toggles form 1 only when flag 51 is set. saveData[2] becomes 1 the
                    // first time this is done from form 1.
                    if (form == 1 && game.canvas.saveData[2] == 0) {
                        game.canvas.saveData[2] = 1;
                    }
                    toggleForm();
                    return;
                }
                break;
            case -55:
                if (game.canvas.saveData[1] == 1) {
                    startTransformation();
                    return;
                }
                break;
            case -53:
            // The forward probe looks one step ahead (16 px in both forms) through resolveMove. An
            // NPC there starts a conversation, and an exit there can start a map change. It never
            // moves the hero.
            case 5:
                moveActorBy(moveOffsets[form][actors[idx].facing][0] * moveStep, moveOffsets[form][actors[idx].facing][1] * moveStep, idx);
                return;
            case -51:
                // -51 (digit key 3) opens the world map and -49 (digit key 1) the mission list,
                // the keys showKeyHint lists.
                openWorldMap();
                return;
            case -49:
                openMissionList();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Moving while in form 1 with saveData[2] set reverts the form and opens screen
                // 4 instead.
                if (form == 1 && game.canvas.saveData[2] == 1) {
                    toggleForm();
                    game.openScreen(4, 1);
                    return;
                } else if (actors[idx].facing != pendingAction) {
                    turnActor(idx, pendingAction);
                    return;
                } else {
                    tryStep(moveOffsets[form][pendingAction][0], moveOffsets[form][pendingAction][1], idx);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Facing must be 1 to 4, since it indexes the table at facing - 1.
     */
    private void setFrameTable(int i) {
        actors[i].frameBase = frameTable[form][actors[i].facing - 1];
        actors[i].frame = actors[i].frameBase;
    }

    /**
     * A 3-tick turn with no movement. Until animTick reaches animLen, onKeyPressed ignores new
     * moves.
     */
    private void turnActor(int idx, int face) {
        actors[idx].facing = (byte) face;
        setFrameTable(idx);
        actors[idx].animLen = 3;
        actors[idx].animTick = 1;
        actors[idx].dx = 0;
        actors[idx].dy = 0;
    }

    /**
     * Advances one tick of a step. Once animTick reaches animLen it is set to 100, the idle mark
     * that other code checks. Inside the limits, the hero's move is subtracted from mapX and mapY,
     * so the hero stays in place on screen. For example at pixelX 100, moving 4 px right lowers
     * mapX by 4.
     */
    private void updateActorPos(int idx) {
        if (actors[idx].animTick >= actors[idx].animLen) {
            actors[idx].animTick = 100;
            return;
        }
        if (idx == heroIndex) {
            if ((actors[idx].dx > 0 && actors[idx].pixelX >= leftLimit && actors[idx].pixelX < rightLimit) || (actors[idx].dx < 0 && actors[idx].pixelX > leftLimit && actors[idx].pixelX <= rightLimit)) {
                mapX -= actors[idx].dx;
            }
            if ((actors[idx].dy > 0 && actors[idx].pixelY >= topLimit && actors[idx].pixelY < bottomLimit) || (actors[idx].dy < 0 && actors[idx].pixelY > topLimit && actors[idx].pixelY <= bottomLimit)) {
                mapY -= actors[idx].dy;
            }
        }
        actors[idx].pixelX += actors[idx].dx;
        actors[idx].pixelY += actors[idx].dy;
        // Clamps to the map, then stores the tile in data[0] and data[1], which findActorAt
        // compares against.
        if (actors[idx].pixelX < 0) {
            actors[idx].pixelX = 0;
        }
        if (actors[idx].pixelY < 0) {
            actors[idx].pixelY = 0;
        }
        if (actors[idx].pixelX + 8 >= mapCols * 16) {
            actors[idx].pixelX = (mapCols * 16) - 16;
        }
        if (actors[idx].pixelY + 8 > mapRows * 16) {
            actors[idx].pixelY = (mapRows * 16) - 16;
        }
        actors[idx].data[0] = (byte) (actors[idx].pixelX / 16);
        actors[idx].data[1] = (byte) (actors[idx].pixelY / 16);
        // The frame changes only when wait is 0. Otherwise wait counts down and the previous frame
        // stays.
        if (actors[idx].wait == 0) {
            actors[idx].frame = actors[idx].frameBase;
            actors[idx].frame = (byte) (actors[idx].frame + frameOffsets[form][actors[idx].animTick / 2 + (stepParity ? 2 : 0)]);
            actors[idx].wait = 0;
        } else {
            actors[idx].wait--;
        }
        actors[idx].animTick++;
    }

    /**
     * Returns the first actor other than idx whose stored tile equals the probed tileX and tileY,
     * whatever its visibility.
     */
    private byte findActorAt(Actor[] list, int idx) {
        for (byte cell = 0; cell < list.length; cell++) {
            if (cell != idx && list[cell].data[0] == actors[idx].tileX && list[cell].data[1] == actors[idx].tileY) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * Returns the mapExits entry at the hero's probed tile, or -1.
     */
    private byte findExitAt(byte[][] pos) {
        for (byte idx = 0; idx < pos.length; idx++) {
            if (pos[idx][0] == actors[heroIndex].tileX && pos[idx][1] == actors[heroIndex].tileY) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns the upper-layer flag of a cell, or 0 for an empty cell.
     */
    private byte tileAt(int col, int row) {
        if (tileIndexB[col][row] != -1) {
            return tileMapB.frameFlags[tileIndexB[col][row]];
        }
        return 0;
    }

    /**
     * Probes the tile under the top-left pixel moved by (dx, dy) and lets resolveMove decide what
     * is there.
     */
    private byte moveActorBy(int dx, int dy, int idx) {
        actors[idx].tileX = (byte) ((actors[idx].pixelX + dx) / 16);
        actors[idx].tileY = (byte) ((actors[idx].pixelY + dy) / 16);
        return resolveMove(idx);
    }

    /**
     * Returns 8 and sets state 2 when an NPC that is shown or solid (data[4] above 0, or -1)
     * stands there and the actor is idle. Returns 0 and starts a map change for a matching exit,
     * the same way tryMove does. Otherwise returns the tile's flag. A tile outside the map gives
     * 0.
     */
    private byte resolveMove(int idx) {
        if (actors[idx].tileX >= 0 && actors[idx].tileX < mapCols && actors[idx].tileY >= 0 && actors[idx].tileY < mapRows) {
            byte other = findActorAt(actors, idx);
            if (actors[idx].state == 0 && other != -1 && (actors[other].data[4] > 0 || actors[other].data[4] == -1)) {
                actors[idx].state = 2;
                clearKeys();
                actors[idx].target = other;
                return 8;
            }
            byte entry;
            if ((entry = findExitAt(mapExits)) != -1 && ((pendingAction == mapExits[entry][2] && mapExits[entry][5] != 2) || (mapExits[entry][5] == 2 && mapExits[entry][2] == 0)) && form != 2) {
                actors[idx].state = 5;
                state = actors[idx].state;
                actors[idx].target = entry;
                return 0;
            }
            return tileAt(actors[idx].tileX, actors[idx].tileY);
        }
        return 0;
    }

    private byte tryMove(int dx, int dy, int idx) {
        // Probes the leading edge: moving right or down adds 15, so the far side of the 16-pixel
        // body is tested. From pixelX 32 a 4 px move right tests (32 + 15 + 4) / 16 = tile 3, and
        // a move left tests (32 - 4) / 16 = tile 1.
        actors[idx].tileX = (byte) (dx >= 0 ? (actors[idx].pixelX + 15 + dx) / 16 : (actors[idx].pixelX + dx) / 16);
        actors[idx].tileY = (byte) (dy >= 0 ? (actors[idx].pixelY + 15 + dy) / 16 : (actors[idx].pixelY + dy) / 16);
        byte entry;
        if ((entry = findExitAt(mapExits)) != -1 && ((pendingAction == mapExits[entry][2] && mapExits[entry][5] != 2) || (mapExits[entry][5] == 2 && mapExits[entry][2] == 0)) && form != 2) {
            actors[idx].state = 5;
            state = actors[idx].state;
            actors[idx].target = entry;
            return 0;
        }
        byte other;
        // Result 1 means blocked. A shown NPC blocks, and so does any nonzero ground flag below.
        if ((other = findActorAt(actors, idx)) != -1 && actors[other].data[4] > 0) {
            clearKeys();
            return 1;
        }
        if (tileIndexA[actors[idx].tileX][actors[idx].tileY] != -1 && tileMapA.frameFlags[tileIndexA[actors[idx].tileX][actors[idx].tileY]] != 0) {
            return 1;
        }
        if (tileIndexB[actors[idx].tileX][actors[idx].tileY] != -1) {
            return tileAt(actors[idx].tileX, actors[idx].tileY);
        }
        return 0;
    }

    // counts steps until the next random encounter
    private void countEncounterStep() {
        // Steps during scripted moves (state 10) are not counted. On reaching the count, an active
        // dodge ends with a message instead of an encounter, and a new count is drawn either way.
        if (stepCount < encounterSteps) {
            if (actors[heroIndex].state != 10) {
                stepCount++;
                return;
            }
        } else {
            if (dodgeFlag == 1) {
                dodgeFlag = 0;
                game.showText("躲避怪物效果消失", 0);
            } else {
                actors[heroIndex].state = 8;
            }
            stepCount = 0;
            setEncounterState(0, 0);
        }
    }

    /**
     * Starts a one-tile step when the whole 16-pixel body stays inside the map and the probed
     * tile's result is in the list below. Other results cancel the move. Only the hero counts
     * encounter steps, and only on maps with a monster list.
     */
    private void tryStep(int dx, int dy, int idx) {
        actors[idx].dx = (byte) dx;
        actors[idx].dy = (byte) dy;
        if (actors[idx].pixelX + actors[idx].dx >= 0 && actors[idx].pixelX + actors[idx].dx + 15 < mapCols * 16 && actors[idx].pixelY + actors[idx].dy >= 0 && actors[idx].pixelY + actors[idx].dy + 15 < mapRows * 16) {
            lastTile = tryMove(actors[idx].dx, actors[idx].dy, heroIndex);
            switch (lastTile) {
                case 0:
                case 6:
                case 10:
                case 11:
                case 13:
                case 14:
                case 22:
                    actors[idx].animLen = moveStep;
                    actors[idx].animTick = 0;
                    stepParity = !stepParity;
                    if (idx == 0 && game.mapMonsters[mapId].length > 0) {
                        countEncounterStep();
                        return;
                    }
                    break;
                default:
                    actors[idx].dx = 0;
                    actors[idx].dy = 0;
                    return;
            }
        } else {
            actors[idx].dx = 0;
            actors[idx].dy = 0;
            actors[idx].tileX = (byte) (actors[idx].pixelX / 16);
            actors[idx].tileY = (byte) (actors[idx].pixelY / 16);
            byte entry;
            // At the map edge the step is refused, but a type-0 exit on the hero's own tile still
            // fires when the action matches its direction.
            if ((entry = findExitAt(mapExits)) != -1 && mapExits[entry][5] == 0 && pendingAction == mapExits[entry][2]) {
                actors[idx].state = 5;
                state = actors[idx].state;
                actors[idx].target = entry;
            }
        }
    }

    // dialog box: lines appear one per frame, confirming pages through the text
    private void drawTextBox(int x, int y, int textX, int textY, int w, int h) {
        game.drawPanel(x, y + 2, w, h + 1, 11105297, 16774656);
        graphics.setColor(16777215);
        // Draws the current page of up to visibleLines lines, one more line each frame. On the
        // last page a confirm (state 14) closes the dialog and turns the NPC back to its stored
        // facing. On earlier pages a confirm on the last line moves textTimer on by one page and
        // restarts the reveal.
        for (byte i = 0; i < lineCounter && i + textTimer < textLines.length; i++) {
            if (textTimer + game.visibleLines >= textLines.length) {
                graphics.drawString(textLines[textTimer + i].toString(), textX + 2, textY + (i * 18) + 16, 68);
                if (actors[heroIndex].state == 14) {
                    textTimer = -1;
                    lineCounter = 1;
                    textLines = null;
                    if (actors[heroIndex].target != -1) {
                        actors[actors[heroIndex].target].facing = actors[actors[heroIndex].target].data[2];
                        setActorFrame(actors[heroIndex].target, actors[actors[heroIndex].target].facing);
                    }
                    break;
                }
            } else {
                graphics.drawString(textLines[textTimer + i].toString(), textX + 2, textY + (i * 18) + 16, 68);
                if (actors[heroIndex].state == 14 && i == game.visibleLines - 1) {
                    lineCounter = 1;
                    textTimer = (byte) (textTimer + game.visibleLines);
                    actors[heroIndex].state = 1;
                }
            }
        }
        if (lineCounter < game.visibleLines) {
            lineCounter++;
        }
    }

    /**
     * Drops the map's tables and layers. The hero sprites are dropped too, except that form 2
     * keeps cell 3 as reenterScene does.
     */
    public final void clearMap() {
        tileMapA = null;
        tileMapB = null;
        npcRows = null;
        npcPaths = null;
        mapExits = null;
        tileIndexA = null;
        tileIndexB = null;
        activeScripts = null;
        game.tileColors = null;
        if (form != 2) {
            actors[heroIndex].images = null;
            return;
        }
        for (int idx = 0; idx < actors[heroIndex].images.length; idx++) {
            if (idx != 3) {
                actors[heroIndex].images[idx] = null;
            }
        }
    }

    private StringBuffer[] splitText(String text) {
        // 12 characters per line, rounded up. For example 30 characters give lines of 12, 12 and
        // 6. An empty string gives no lines.
        int lines = text.length() % 12 == 0 ? text.length() / 12 : (text.length() / 12) + 1;
        textLines = new StringBuffer[lines];
        int pos = 0;
        for (int i = 0; i < lines; i++) {
            if (pos + 12 > text.length()) {
                textLines[i] = new StringBuffer(text.substring(pos));
            } else {
                textLines[i] = new StringBuffer(text.substring(pos, pos + 12));
            }
            pos += 12;
        }
        return textLines;
    }

    private byte[] buildActorBytes() {
        // The order is npcRows, npcPaths, mapExits, the order loadNpcTables reads them in.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeTable(stream, npcRows);
        writeTable(stream, npcPaths);
        writeTable(stream, mapExits);
        return stream.toByteArray();
    }

    /**
     * Writes the row count, then for each row a length byte and the row.
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of a count or length.
     */
    private static void writeTable(ByteArrayOutputStream stream, byte[][] table) {
        try {
            stream.write(table.length);
            for (int idx = 0; idx < table.length; idx++) {
                stream.write(table[idx].length);
                stream.write(table[idx]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private short[][] readPositionTable() {
        // Block 3 holds the row count, then for each row a count byte and that many shorts, low
        // byte first. For example bytes 5 and 1 give 5 | (1 << 8) = 261. A count of 0 leaves the
        // row null.
        ByteArrayInputStream stream = new ByteArrayInputStream(game.accessBlock(3, null, 1));
        short[][] flags = new short[stream.read()][];
        for (int idx = 0; idx < flags.length; idx++) {
            int count;
            if ((count = stream.read()) != 0) {
                flags[idx] = new short[count];
                for (int script = 0; script < flags[idx].length; script++) {
                    flags[idx][script] = (short) (stream.read() | (stream.read() << 8));
                }
            }
        }
        return flags;
    }

    /**
     * Inverse of readPositionTable. Null and empty rows both become count 0, so an empty row reads
     * back as null.
     */
    private static byte[] writePositionTable(short[][] flags) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(flags.length);
        for (int idx = 0; idx < flags.length; idx++) {
            if (flags[idx] == null) {
                stream.write(0);
            } else {
                stream.write(flags[idx].length);
                for (int script = 0; script < flags[idx].length; script++) {
                    // Low byte first, the order readPositionTable reassembles.
                    stream.write(flags[idx][script] & 255);
                    stream.write((flags[idx][script] >> 8) & 255);
                }
            }
        }
        return stream.toByteArray();
    }

    private void drawWorldMap() {
        System.out.println(game.sceneIndex);
        // Draws the map rectangles of world-map page sceneIndex. Each worldMapAreas entry is {mapId,
        // x, y, w, h}.
        for (byte i = (byte) (worldMapAreas[game.sceneIndex].length - 1); i > -1; i--) {
            graphics.setColor(16762112);
            graphics.fillRect(worldMapAreas[game.sceneIndex][i][1], worldMapAreas[game.sceneIndex][i][2], worldMapAreas[game.sceneIndex][i][3], worldMapAreas[game.sceneIndex][i][4]);
            graphics.setColor(9989129);
            graphics.fillRect(worldMapAreas[game.sceneIndex][i][1] + 2, worldMapAreas[game.sceneIndex][i][2] + 2, worldMapAreas[game.sceneIndex][i][3] - 4, worldMapAreas[game.sceneIndex][i][4] - 4);
        }
        drawWorldMapMarks();
        game.drawTextPanel(0, 188, 20, 176);
        // The legend names the three placeIcons images used by the kind 0 to 2 marks.
        String[] names = {"商店", "皇宫", "遗迹"};
        for (byte i = 0; i < placeIcons.length; i++) {
            graphics.drawImage(placeIcons[i], 5 + (i * 50), 204, 36);
            graphics.setColor(16777215);
            graphics.drawString(names[i], 18 + (i * 50), 206, 36);
        }
        game.drawTextPanel(0, 0, 20, 176);
        graphics.setColor(16777215);
        graphics.drawString(game.choices[game.sceneIndex], 88, 3, 17);
        game.drawArrows(56, 12, 64, true, true);
        // The hero's marker appears only on the page that contains the current map.
        if (markerPage == game.sceneIndex) {
            drawWorldMapMarker(markerX, markerY);
        }
        game.setButtons(false, true);
    }

    private void drawWorldMapMarks() {
        for (byte i = (byte) (worldMapMarks[game.sceneIndex].length - 1); i > -1; i--) {
            if (worldMapMarks[game.sceneIndex][i][0] == -1) {
                graphics.setColor(16762112);
                graphics.fillRect(worldMapMarks[game.sceneIndex][i][1], worldMapMarks[game.sceneIndex][i][2], 4, 6);
                graphics.setColor(9989129);
                graphics.fillRect(worldMapMarks[game.sceneIndex][i][1], worldMapMarks[game.sceneIndex][i][2] + 2, 4, 2);
            } else if (worldMapMarks[game.sceneIndex][i][0] == -2) {
                graphics.setColor(16762112);
                graphics.fillRect(worldMapMarks[game.sceneIndex][i][1], worldMapMarks[game.sceneIndex][i][2], 6, 4);
                graphics.setColor(9989129);
                graphics.fillRect(worldMapMarks[game.sceneIndex][i][1] + 2, worldMapMarks[game.sceneIndex][i][2], 2, 4);
            } else if (worldMapMarks[game.sceneIndex][i][0] > -1) {
                graphics.drawImage(placeIcons[worldMapMarks[game.sceneIndex][i][0]], worldMapMarks[game.sceneIndex][i][1], worldMapMarks[game.sceneIndex][i][2], 33);
            }
        }
    }

    private void onWorldMapKey(int key) {
        // -7 or 51 (digit key 3, the key that opens the map) closes it and frees the icons. Other
        // keys go to game.scrollMenu to change page.
        if (key != -7 && key != 51) {
            game.scrollMenu(game.choices.length, 16, 1, 0);
        } else {
            actors[heroIndex].state = 0;
            placeIcons = null;
            game.choices = null;
        }
        clearKeys();
    }

    private void openWorldMap() {
        if (GameState.sceneCode != -10 && actors[heroIndex].state == 0) {
            return;
        }
        clearKeys();
        actors[heroIndex].state = 17;
        placeIcons = new Image[3];
        placeIcons[0] = GameCanvas.loadImage("/image/01.png");
        placeIcons[1] = GameCanvas.loadImage("/image/02.png");
        placeIcons[2] = GameCanvas.loadImage("/image/03.png");
        String[] names = {"金属皇宫", "金色小村", "银城", "铁城", "锡城", "金城", "铜城"};
        game.choices = names;
        // sceneIndex -1 lets the check below notice when the current map is on no page, in which
        // case the page of the last located marker is shown.
        game.sceneIndex = -1;
        game.menuRow = 0;
        game.progress = 0;
        locateOnWorldMap();
        if (game.sceneIndex == -1) {
            game.sceneIndex = (byte) markerPage;
        }
    }

    // locates the current map on the world map and scales the hero position onto it
    private void locateOnWorldMap() {
        for (byte i = 0; i < worldMapAreas.length; i++) {
            byte area = 0;
            while (area < worldMapAreas[i].length) {
                if (mapId != worldMapAreas[i][area][0]) {
                    area++;
                    continue;
                }
                game.sceneIndex = i;
                markerPage = (short) i;
                // Scales the hero's position to the map's area on the page. An area 50 px wide, a
                // 20-column map and pixelX 160 give 160 * 50 / 320 = 25 px from the area's left
                // edge.
                markerX = (short) ((actors[heroIndex].pixelX * worldMapAreas[i][area][3]) / (16 * mapCols) + worldMapAreas[i][area][1]);
                markerY = (short) ((actors[heroIndex].pixelY * worldMapAreas[i][area][4]) / (16 * mapRows) + worldMapAreas[i][area][2]);
                break;
            }
        }
    }

    private void drawWorldMapMarker(int x, int y) {
        graphics.setColor(15658734);
        graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
        graphics.setColor(16777215);
        // game.progress drives a ring that grows 2 px wider per frame over 6 frames and then
        // restarts.
        graphics.drawArc((x - 4) - game.progress, (y - 4) - game.progress, 8 + (game.progress << 1), 8 + (game.progress << 1), 0, 360);
        if (++game.progress == 6) {
            game.progress = 0;
        }
    }

    private void openSaveMenu() {
        actors[heroIndex].state = 20;
    }

    private void drawSaveQuestion() {
        game.drawMessage("是否存盘?", 8, 170);
        game.setButtons(true, true);
    }

    /**
     * Both keys close the prompt. -6 sets phase 2 and -7 phase 3, which script command 81 turns
     * into saving or skipping.
     */
    private void onSaveQuestionKey(int key) {
        clearKeys();
        if (key == -6) {
            actors[heroIndex].state = 0;
            actionPhase = 2;
            return;
        }
        if (key == -7) {
            actors[heroIndex].state = 0;
            actionPhase = 3;
        }
    }

    /**
     * Key 7 cycles the shown form 0, then 2, 3, 4, then back to 0. Form 1 is skipped because that is the
     * form key 9 handles.
     */
    private void startTransformation() {
        // Sets effect 4 at the hero's screen position and state 21. render reloads the hero
        // sprites for the new shownForm when the effect finishes. form itself changes only when
        // the cycle wraps back to 0.
        if (++shownForm == 1) {
            shownForm = 2;
        } else if (shownForm > 4) {
            shownForm = 0;
            form = 0;
            moveStep = 4;
        }
        game.sceneState = 4;
        game.spriteX = mapX + actors[heroIndex].pixelX + 8;
        game.spriteY = (mapY + actors[heroIndex].pixelY + 16) - 3;
        actors[heroIndex].state = 21;
        clearKeys();
    }

    private void loadMissionList() {
        game.readPos = 0;
        // The mission names come from the "mission" text resource. A saveBytes still null after
        // construction becomes 33 zero bytes, so no mission is set.
        missionNames = game.readTextLines(game.readResourceLines("mission"));
        if (null == saveBytes) {
            saveBytes = new byte[33];
        }
    }

    private void openMissionList() {
        // Builds two numbered lists from the set mission flags: indices below 26 go into the main
        // list in game.canvas.textLines and the rest into the side list in textLines. Each entry
        // ends with " #".
        if (GameState.sceneCode != -10 && actors[heroIndex].state != 0) {
            return;
        }
        clearKeys();
        actors[heroIndex].state = 19;
        StringBuffer mainList = new StringBuffer();
        StringBuffer sideList = new StringBuffer();
        byte mainCount = 0;
        byte sideCount = 0;
        for (byte mission = 0; mission < missionNames.length; mission++) {
            if (hasMissionFlag(mission)) {
                if (mission < 26) {
                    mainCount++;
                    mainList.append(new StringBuffer().append(mainCount).append("、").append(missionNames[mission]).append(" #").toString());
                } else {
                    sideCount++;
                    sideList.append(new StringBuffer().append(sideCount).append("、").append(missionNames[mission]).append(" #").toString());
                }
            }
        }
        game.canvas.textLines = GameCanvas.wrapText(mainList.toString(), 144);
        textLines = GameCanvas.wrapText(sideList.toString(), 144);
        game.visibleLines = 7;
        game.listScroll = 0;
        game.menuRow = 0;
        game.sceneIndex = 0;
    }

    // mission flags are bits in saveBytes; clearing one counts it as completed in saveBytes[19]
    private void setMissionFlag(int idx, boolean value) {
        // For example mission 13 is bit 5 of saveBytes[1]. Clearing an already clear flag changes
        // nothing, so it is counted in saveBytes[19] only once.
        byte byteIdx = (byte) (idx / 8);
        byte bitIdx = (byte) (idx % 8);
        if (value) {
            saveBytes[byteIdx] = (byte) (saveBytes[byteIdx] | (1 << bitIdx));
        } else if ((saveBytes[byteIdx] & (1 << bitIdx)) != 0) {
            saveBytes[byteIdx] = (byte) (saveBytes[byteIdx] ^ (1 << bitIdx));
            saveBytes[19]++;
        }
    }

    private boolean hasMissionFlag(int idx) {
        byte byteIdx = (byte) (idx / 8);
        byte bitIdx = (byte) (idx % 8);
        if ((saveBytes[byteIdx] & (1 << bitIdx)) != 0) {
            return true;
        }
        return false;
    }

    private void drawMissionList() {
        game.drawTextPanel(0, 186, 22, 176);
        game.drawTextPanel(0, 0, 22, 176);
        graphics.setColor(16762112);
        graphics.fillRect(0, 28, 176, 152);
        graphics.setColor(9989129);
        graphics.fillRect(0, 30, 176, 148);
        graphics.setColor(16777215);
        graphics.drawString(game.sceneIndex == 0 ? "主线任务" : "分支任务", 88, 2, 17);
        // The completion value is saveBytes[19] * 1000 / (names - 1), passed to formatPercent. 13
        // of 27 names gives 13000 / 26 = 500.
        graphics.drawString(new StringBuffer().append("任务完成状况：").append(GameState.formatPercent(((saveBytes[19] * 1000) / (missionNames.length - 1)))).append("%").toString(), 88, 205, 33);
        byte start;
        for (byte b = start = game.listScroll; b < start + game.visibleLines && b < (game.sceneIndex == 0 ? game.canvas.textLines.length : textLines.length); b++) {
            graphics.drawString(game.sceneIndex == 0 ? game.canvas.textLines[b].toString() : textLines[b].toString(), 16, 40 + ((b - start) * 20), 0);
        }
        game.drawArrows(56, 11, 64, true, true);
        graphics.drawImage(game.uiImages[20], 164, 64 - GameCanvas.abs(game.scrollBob), 33);
        graphics.drawImage(game.uiImages[21], 164, 128 + GameCanvas.abs(game.scrollBob), 17);
        game.setButtons(false, true);
    }

    private void onMissionListKey(int key) {
        // -3 and -4 switch between the main and side lists and return to the top. -1 and -2 scroll
        // within 0 and the lines beyond one page. -7 or 49 (digit key 1) closes the list.
        if (key == -3 || key == -4) {
            game.sceneIndex = (byte) (game.sceneIndex ^ 1);
            game.listScroll = 0;
            clearKeys();
            return;
        }
        if (key == -1) {
            game.listScroll--;
            if (game.listScroll < 0) {
                game.listScroll = 0;
                return;
            }
            return;
        }
        if (key == -2) {
            if ((game.sceneIndex == 0 ? game.canvas.textLines.length : textLines.length) > game.visibleLines) {
                game.listScroll++;
                if (game.listScroll > (game.sceneIndex == 0 ? game.canvas.textLines.length : textLines.length) - game.visibleLines) {
                    game.listScroll = (byte) ((game.sceneIndex == 0 ? game.canvas.textLines.length : textLines.length) - game.visibleLines);
                    return;
                }
                return;
            }
            return;
        }
        if (key == -7 || key == 49) {
            actors[heroIndex].state = 0;
            game.canvas.textLines = null;
            clearKeys();
        }
    }

    /**
     * Loads the 11 portraits /face/f0.png to /face/f10.png once.
     */
    private void loadFaces() {
        if (null != faceImages) {
            return;
        }
        faceImages = new Image[11];
        for (byte b = 0; b < faceImages.length; b++) {
            faceImages[b] = GameCanvas.loadImage(new StringBuffer().append("/face/f").append(b).append(".png").toString());
        }
    }

    private void drawFace(int x, int y) {
        if (faceIndex == -1) {
            return;
        }
        graphics.drawImage(faceImages[faceIndex], x, y, 33);
    }

    // picks the portrait shown next to the speaker's name
    private byte findFaceIndex() {
        // Matches the speaker's name against fixed names, several of which share a portrait. A
        // name that matches none leaves -1, so no portrait is drawn. The key hint is hidden so it
        // does not overlap the dialog.
        faceIndex = -1;
        hintTimer = -1;
        if (null == actorTitle) {
            return faceIndex;
        }
        if (actorTitle.equals("卢克")) {
            faceIndex = 0;
        } else if (!actorTitle.equals("露娜") && !actorTitle.equals("美容后的卢克") && !actorTitle.equals("少女")) {
            if (actorTitle.equals("金属皇帝")) {
                faceIndex = 2;
            } else if (actorTitle.equals("黑骑士")) {
                faceIndex = 3;
            } else if (actorTitle.equals("锡大公")) {
                faceIndex = 4;
            } else if (actorTitle.equals("金公主")) {
                faceIndex = 5;
            } else if (actorTitle.equals("银司令") || actorTitle.equals("偶尔来这里玩的大叔")) {
                faceIndex = 6;
            } else if (actorTitle.equals("铁将军") || actorTitle.equals("黑乞丐")) {
                faceIndex = 7;
            } else if (actorTitle.equals("赌博大叔")) {
                faceIndex = 8;
            } else if (actorTitle.equals("宫廷卫兵") || actorTitle.equals("卫兵") || actorTitle.equals("卫兵甲") || actorTitle.equals("卫兵乙")) {
                faceIndex = 9;
            } else if (actorTitle.equals("亲卫队长")) {
                faceIndex = 10;
            }
        } else {
            faceIndex = 1;
        }
        return faceIndex;
    }

    public final void playMapMusic(boolean value) {
        // The map's track is chosen only when sound is on. Otherwise the last musicTrack is
        // replayed.
        if (game.canvas.soundOn) {
            game.canvas.musicTrack = mapMusic[mapId];
        }
        game.canvas.playSound(game.canvas.musicTrack, value);
    }

    /**
     * Only one correction is applied per call, with vertical before horizontal, and only for maps
     * larger than the view on that axis. For 20 rows, mapY cannot go below 208 - 320 = -112.
     */
    private void clampView() {
        if (mapY + (mapRows * 16) < 208 && mapRows > 13) {
            mapY = 208 - (mapRows * 16);
        } else if (mapY > 0 && mapRows > 13) {
            mapY = 0;
        } else if (mapX > 0 && mapCols > 11) {
            mapX = 0;
        } else if (mapX + (mapCols * 16) < 176 && mapCols > 11) {
            mapX = 176 - (mapCols * 16);
        }
    }
}
