/*
 * Drives a score screen with two states. menuState 0 lists options and shows a description that
 * scrolls when it is long. menuState 1 collects digits in game.inputText and steps subState
 * through a permission check. initMenu rebuilds item texts, descriptions and the score from
 * computeScore, which tallies distinct species in party and storage by stats[7] and adds arena
 * wins. handleKey changes state from key codes, update runs the DeviceProfile check once subState
 * reaches 1, and paint draws whichever state is active from the same fields.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    private GameState game;
    /**
     * 0 is the option list, 1 the digit entry page.
     */
    public byte menuState;
    /**
     * Used in menuState 1: 0 editing, 1 waiting for update's check, 2 refused, 3 allowed.
     */
    public byte subState = 0;
    /**
     * Index into descriptions, 0 to 3; menuItems[selectedIndex + 1] is the highlighted entry.
     */
    public byte selectedIndex;
    public String[] menuItems;
    public int score = 0;
    public String[] descriptions;
    /**
     * Cycles from 0 to 7 in update; paint shows the blinking corners while it is 4 or more.
     */
    public byte frameTick = 0;
    /**
     * Frames spent in the current scroll cycle of a long description; reset when the cycle wraps
     * and on cursor moves.
     */
    private short scrollOffset;
    /**
     * Distinct species per stats[7] tier 0 to 3, filled by computeScore.
     */
    public int[] catchCounts;

    public MenuScreen(GameState game) {
        this.game = game;
        this.initMenu();
    }

    public final void update() {
        // Runs only while a check is pending; the result moves subState to 2 or 3 at once, so the
        // check runs once per request.
        if (this.menuState == 1 && this.subState == 1 && this.game != null) {
            // isAllowed as written returns true for any input, so this path reaches 3; on 3 the
            // canvas moves to state 30 and sceneCode becomes 99.
            if (DeviceProfile.getInstance(this.game.canvas.midlet).isAllowed((byte) 1, this.menuState, this.game.inputText, this.score)) {
                this.subState = 3;
            } else {
                this.subState = 2;
            }
            if (this.subState == 3) {
                this.game.canvas.gameState = 30;
                GameState.sceneCode = 99;
            }
        }
        // Wraps at 8, so the blink repeats every eight updates.
        this.frameTick++;
        if (this.frameTick == 8) {
            this.frameTick = 0;
        }
    }

    /**
     * Clears the 176x208 screen, draws scene 7, and centres a title bar on x 88 sized from the
     * first item's length.
     */
    public final void paint(Graphics g) {
        g.setColor(11105297);
        g.fillRect(0, 0, 176, 208);
        this.game.drawScene(7, g);
        byte width;
        // The width is 16 pixels per character of menuItems[0], stored in a byte; e.g. 4
        // characters give 64, so the bar starts at 88 - 32 - 6 = 50 and is 76 wide.
        this.game.drawTitleBar(88 - ((width = (byte) (16 * this.menuItems[0].length())) >> 1) - 6, 10, width + 12);
        byte itemIndex;
        switch (this.menuState) {
            case 0:
                this.game.drawText(this.menuItems[0], 88, 16, 0, 16777215, 17);
                // Each setClip exposes one corner of the same rounded box, so only its four
                // corners are drawn, and only during ticks 4 to 7; the full clip is restored
                // afterwards.
                if (this.selectedIndex == 2 && this.frameTick >= 4) {
                    g.setClip(49, 68, 8, 6);
                    drawRoundBox(g, 50, 68, 76, 19, 11105297, 16762112, 16762112);
                    g.setClip(119, 68, 10, 6);
                    drawRoundBox(g, 50, 68, 76, 19, 11105297, 16762112, 16762112);
                    g.setClip(49, 80, 8, 10);
                    drawRoundBox(g, 50, 68, 76, 19, 11105297, 16762112, 16762112);
                    g.setClip(119, 80, 10, 10);
                    drawRoundBox(g, 50, 68, 76, 19, 11105297, 16762112, 16762112);
                    g.setClip(0, 0, 176, 208);
                }

                // Items 1 onward are drawn 18 pixels apart from y 36, and only while subState is
                // 0; the selected entry goes through drawText, the others are plain strings.
                for (itemIndex = 1; this.subState == 0 && itemIndex < this.menuItems.length; itemIndex++) {
                    if (itemIndex == this.selectedIndex + 1) {
                        this.game.drawText(this.menuItems[itemIndex], 88, 36 + (itemIndex - 1) * 18, 102397, 16777215, 17);
                    } else {
                        g.setColor(16773571);
                        g.drawString(this.menuItems[itemIndex], 88, 36 + (itemIndex - 1) * 18, 17);
                    }
                }

                this.game.drawLine(96);
                // itemIndex is reused as an estimated line count, one line per 12 characters plus
                // one; e.g. 50 characters give 5, which takes the scrolling path.
                if ((itemIndex = (byte) (this.descriptions[this.selectedIndex].length() / 12 + 1)) < 5) {
                    this.game.drawText(this.descriptions[this.selectedIndex], 16, 116, 16777215);
                } else {
                    // Long text is clipped to rows 116 to 184. It holds still for 30 frames and
                    // then rises one pixel per frame until it has moved more than (lines - 1) * 18
                    // pixels; for 5 lines that is after 73 pixels. Then scrollOffset returns to 0
                    // and the cycle starts again.
                    g.setClip(0, 116, 176, 69);
                    this.scrollOffset++;
                    if (this.scrollOffset < 30) {
                        this.game.drawText(this.descriptions[this.selectedIndex], 16, 116, 16777215);
                    } else {
                        this.game.drawText(this.descriptions[this.selectedIndex], 16, 116 - (this.scrollOffset - 30), 16777215);
                    }

                    if (this.scrollOffset - 30 > (itemIndex - 1) * 18) {
                        this.scrollOffset = 0;
                    }
                    g.setClip(0, 0, 176, 208);
                }

                boolean selectShown;
                // The first button flag is set only for selections 2 and 3, the only ones
                // handleKey acts on.
                if (this.selectedIndex < 2) {
                    selectShown = false;
                } else {
                    selectShown = true;
                }
                this.game.setButtons(selectShown, true);
                break;
            case 1:
                this.game.drawText(this.menuItems[3], 88, 16, 0, 16777215, 17);
                g.setColor(16773571);
                g.drawString("\u8bf7\u8f93\u5165\u60a8\u8981\u4e0a\u4f20\u7684QQ\u53f7", 10, 48, 20);
                g.drawString("QQ:", 15, 80, 20);
                drawRoundBox(g, 41, 80, 114, 20, 16777215, 0, 0);
                // Trimming happens in paint, so a 14th digit added in handleKey lasts until the
                // next frame draws.
                if (this.game.inputText.length() > 13) {
                    this.game.inputText = this.game.inputText.substring(0, 13);
                }
                g.drawString(this.game.inputText, 45, 84, 20);
                g.setColor(16773571);
                g.drawString("\u6309C\u952e\u6216\u8005*\u53f7\u952e\u9000\u683c", 88, 116, 17);
                this.game.drawLine(50);
                g.setColor(16773571);
                // States 0 and 2 enable both buttons, 3 only the second, and state 1 makes no
                // setButtons call.
                switch (this.subState) {
                    case 0:
                        g.drawString("\u514d\u8d39\u4e0a\u4f20", 16, 168, 20);
                        this.game.setButtons(true, true);
                        break;
                    case 1:
                        this.game.drawText("\u6b63\u5728\u4e0a\u4f20\u79ef\u5206\u2026\u2026", 16, 180, 16777215);
                        break;
                    case 2:                        
                        this.game.drawText("\u4e0a\u4f20\u5931\u8d25\uff0c\u662f\u5426\u7ee7\u7eed\u4e0a\u4f20\uff1f", 16, 180, 16777215);
                        this.game.setButtons(true, true);
                        break;
                    case 3:
                        this.game.drawText("\u606d\u559c\u60a8\uff0c\u79ef\u5206\u6210\u529f\u4e0a\u4f20!", 16, 180, 16777215);
                        this.game.setButtons(false, true);
                }
        }
    }

    public final void handleKey(int keyCode) {
        // game.reset runs before every key, whatever the state.
        this.game.reset();
        switch (this.menuState) {
            case 0:
                // -1 and -2 move the cursor within 0 to 3 and restart the scroll; -6, -5 and 53
                // select; -7 leaves; other keys do nothing.
                if (keyCode != -1 && keyCode != -2) {
                    if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                        if (keyCode == -7) {
                            // While help is active, -7 only returns the canvas to state 40 and
                            // ends help. Otherwise, if hero.pageFlag is 1, it clears the flag and
                            // sets sceneCode to -10; if not, it enters map 0 and sets the
                            // transition fields.
                            if (!this.game.canvas.helpActive) {
                                if (this.game.hero.pageFlag == 1) {
                                    GameState.sceneCode = -10;
                                    this.game.hero.pageFlag = 0;
                                } else {
                                    GameState.sceneCode = 101;
                                    this.game.enterMap(0, 0);
                                    this.game.targetId = -1;
                                    this.game.screenState = 5;
                                    this.game.transition = 3;
                                }
                            } else {
                                this.game.canvas.gameState = 40;
                                this.game.canvas.helpActive = false;
                            }
                        }
                    } else {
                        // Selection 2 opens the entry page; selection 3 calls the midlet's wap
                        // with 1 and asks the canvas to exit; 0 and 1 do nothing here.
                        if (this.selectedIndex == 2) {
                            this.menuState = 1;
                        }
                        if (this.selectedIndex == 3) {
                            this.game.canvas.midlet.wap((byte) 1);
                            this.game.canvas.exitRequested = true;
                        }
                    }
                } else {
                    this.selectedIndex = GameState.moveCursor(this.selectedIndex, 0, 3, keyCode);
                    this.scrollOffset = 0;
                }
                break;
            case 1:
                StringBuffer buffer;
                // -8 and 42 delete the last digit, -7 returns to the list, and -6 sets subState 1
                // for update to check. Keys 48, 49, 51, 53, 55 and 57 append their own digit,
                // while -1, -2, -3 and -4 append 2, 8, 4 and 6.
                if (this.subState == 0) {
                    switch (keyCode) {
                        case -8:
                            if (this.game.inputText.length() > 0) {
                                this.game.inputText = this.game.inputText.substring(0, this.game.inputText.length() - 1);
                            }
                            break;
                        case -7:
                            this.menuState = 0;
                            break;
                        case -6:
                            this.subState = 1;
                            break;
                        case -4:
                            buffer = new StringBuffer();
                            GameState target = this.game;
                            target.inputText = buffer.append(target.inputText).append("6").toString();
                            break;
                        case -3:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("4").toString();
                            break;
                        case -2:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("8").toString();
                            break;
                        case -1:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("2").toString();
                            break;
                        case 42:
                            if (this.game.inputText.length() > 0) {
                                this.game.inputText = this.game.inputText.substring(0, this.game.inputText.length() - 1);
                            }
                            break;
                        case 48:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("0").toString();
                            break;
                        case 49:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("1").toString();
                            break;
                        case 51:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("3").toString();
                            break;
                        case 53:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("5").toString();
                            break;
                        case 55:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("7").toString();
                            break;
                        case 57:
                            buffer = new StringBuffer();
                            target = this.game;
                            target.inputText = buffer.append(target.inputText).append("9").toString();
                    }

                    // Runs after every key and removes one leading zero; e.g. typing 0 into an
                    // empty entry leaves it empty, so typed input cannot keep a leading 0.
                    if (this.game.inputText.startsWith("0")) {
                        this.game.inputText = this.game.inputText.substring(1, this.game.inputText.length());
                    }
                } else if (this.subState == 2) {
                    // After a refusal, -6 retries by returning to subState 1, and -7 rebuilds the
                    // menu on option 2.
                    if (keyCode == -6) {
                        this.subState = 1;
                    } else if (keyCode == -7) {
                        this.initMenu();
                        this.selectedIndex = 2;
                    }
                } else if (this.subState == 3 && keyCode == -7) {
                    this.initMenu();
                    this.selectedIndex = 2;
                }
        }
    }

    /**
     * Both marker arrays are indexed by species id stats[0], so every id must lie from 0 to 72.
     */
    private int computeScore() {
        this.catchCounts = new int[4];
        byte[] seen = new byte[73];
        byte[] seenStorage = new byte[73];

        for (int i = 0; i < this.game.partySize; i++) {
            seen[this.game.party[i].stats[0]] = 1;
        }

        for (int i = 0; i < this.game.storageCount; i++) {
            seenStorage[this.game.storage[i].stats[0]] = 1;
        }

        // Each species is tallied once, at its first entry: seen and seenStorage are cleared as
        // it is counted, so a second entry in the party or in storage adds nothing.
        for (int i = 0; i < this.game.partySize; i++) {
            if (seen[this.game.party[i].stats[0]] == 0) {
                continue;
            }
            seen[this.game.party[i].stats[0]] = 0;
            // A species held both in the party and in storage is counted only once, from the
            // party.
            seenStorage[this.game.party[i].stats[0]] = 0;
            // A stats[7] value outside 0 to 3 adds to no tier, though the species is still marked
            // as counted.
            if (this.game.party[i].stats[7] == 0) {
                this.catchCounts[0]++;
            }
            if (this.game.party[i].stats[7] == 1) {
                this.catchCounts[1]++;
            }
            if (this.game.party[i].stats[7] == 2) {
                this.catchCounts[2]++;
            }
            if (this.game.party[i].stats[7] == 3) {
                this.catchCounts[3]++;
            }
        }

        for (int i = 0; i < this.game.storageCount; i++) {
            if (seenStorage[this.game.storage[i].stats[0]] == 0) {
                continue;
            }
            seenStorage[this.game.storage[i].stats[0]] = 0;
            if (this.game.storage[i].stats[7] == 0) {
                this.catchCounts[0]++;
            }
            if (this.game.storage[i].stats[7] == 1) {
                this.catchCounts[1]++;
            }
            if (this.game.storage[i].stats[7] == 2) {
                this.catchCounts[2]++;
            }
            if (this.game.storage[i].stats[7] == 3) {
                this.catchCounts[3]++;
            }
        }

        // Each distinct species scores by tier (3, 4, 5 or 7) and each arena win adds 2; e.g. two
        // tier-0 species, one tier-2 species and 4 wins give 6 + 5 + 8 = 19.
        this.score = this.catchCounts[0] * 3 + this.catchCounts[1] * 4
                + this.catchCounts[2] * 5 + this.catchCounts[3] * 7
                + this.game.arenaWins * 2;
        return this.score;
    }

    /**
     * Creates menuItems, descriptions and catchCounts, so it must run before paint or handleKey;
     * the constructor and both exits from subStates 2 and 3 call it, so the score is recomputed
     * each time.
     */
    private void initMenu() {
        // Entry 0 is the title and entries 1 to 4 are the options; paint also uses entry 3 as the
        // title of the digit entry page.
        this.menuItems = new String[]{"游戏积分", "查看积分", "积分规则", "积分上传", "手游PK台"};
        this.computeScore();
        this.menuState = 0;
        this.subState = 0;
        this.selectedIndex = 2;
        // Indices match selectedIndex 0 to 3; entry 0 embeds the catch total, arenaWins and score,
        // and entry 2 embeds score / 4, e.g. 19 gives 4.
        this.descriptions = new String[]{"您已经捕获了" + (this.catchCounts[0] + this.catchCounts[1] + this.catchCounts[2] + this.catchCounts[3])
                    + "种宠物，" + "竞技场连胜连胜场次" + this.game.arenaWins + "，共获得游戏积分" + this.score + "分。",
            "每捕获一种无星宠物，得3分，一星宠物，得4分，二星宠物，得5分，三星宠物，得7分，竞技场每次连胜获得2分（最高60分）。每4分游戏积分可兑换1分QQ积分。",
            "您的游戏积分兑换成QQ积分是" + this.score / 4 + "分（每4分游戏积分可兑换1分QQ积分）。免费上传QQ积分（不含通信费），赢取大奖！", "通过QQ手游PK台的WAP页面查看自己的QQ游戏积分排名，挑战QQ手游PK台，PK英雄榜，赢取大奖！是否查看？"};
    }

    /**
     * Fills the interior, then draws a rounded outline on the outer edge and a square outline one
     * pixel inside it; e.g. at 41,80 with size 114 by 20, the fill covers x 42 to 154 and y 81 to
     * 98.
     */
    private static void drawRoundBox(Graphics g, int x, int y, int w, int h, int fillColor, int outerColor, int innerColor) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 2);
        g.setColor(outerColor);
        g.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
