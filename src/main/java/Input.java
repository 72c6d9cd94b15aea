import javax.microedition.lcdui.Graphics;

/**
 * The menu tables, the touch areas of the menus and the HUD, and the laid-out text of the
 * controls screen.
 */
class Input {

    static boolean fireHeld, bombHeld, pauseHeld, soundToggled;
    /**
     * state is -1 with no touch, 0 while the pointer is on the area it pressed, and 1 after it has
     * been dragged off.
     */
    static int bombIconTimer, state = -1, downArea = -1, upArea = -1, scroll, overflowLines, lineCount, viewHeight;
    static int[][] menus;
    static byte[][] menuCommands;

    /** Touch areas of the current screen: area id, x, y, width, height. Rows (id 0) come in page order. */
    private static int[][] areas = new int[24][5];
    private static int areaCount, firstRow, hitIndex, pressArea = -1, pressIndex = -1;
    /** Keys held while the pointer stays on the pressed arrow. */
    private static long heldKeys;
    private static boolean tapped;
    /** Controls layout, one entry per pair: text id, icon frame, first line, lines, text height. */
    private static int[][] entries;
    private static Sprite icons;
    private static int iconWidth, textWidth;

    /**
     * Builds the menu tables: [0] = n, [1] title, [2..n-2] rows, [n-1] and [n] the soft key icons,
     * with the commands at the same places. Screen 0 is filled in when the language list opens.
     */
    static void init() {
        // Screen 0 holds one row per language: the count, the title, the rows and two soft keys
        // give languageCount + 4 entries. In {6, 43, 36, 37, 44, 18, 9}, n is 6, the rows are 36,
        // 37 and 44, and the soft keys are 18 and 9. Rows flagged with 0x1000 are skipped by
        // tapRow.
        menus = new int[][] {
                new int[Engine.languageCount + 4],
                {6, 43, 36, 37, 44, 18, 9},
                {10, 103, 1, 2, 3, 4, 5, 306 | 0x1000, 6, 19, 11},
                {7, 8, 36, 37, 9, 10, 19, 11},
                {8, 11, 12, 13, 14, 15, 16, 19, 11},
                {4, 17, 38, 9, 11},
                {5, 48, 19, 20, 19, 11},
                {5, 18, 19, 20, 19, 11},
                {5, 21, 19, 20, 19, 11},
                {8, 32, 33, 34, 35, 36, 37, 19, 11},
                {5, 22, 19, 20, 19, 11},
                {4, 12, 103, 9, 11},
                {4, 13, 39, 9, 11},
                {4, 103, 44, 19, 11},
                {4, 103, 28, 9, 11},
                {5, 31, 19, 20, 19, 11},
                {4, 14, 40, 9, 11},
                {4, 15, 41, 9, 11},
                {5, 45, 46, 47, 19, 11},
                {4, 16, 103, 9, 11}};
        menuCommands = new byte[][] {
                new byte[Engine.languageCount + 4],
                {6, 0, 5, 6, 1, 1, 0},
                {10, 0, 15, 21, 7, 8, 9, 22, 10, 1, 10},
                {7, 0, 5, 6, 12, 23, 1, 2},
                {8, 0, 18, 19, 25, 26, 20, 1, 2},
                {4, 0, 0, 0, 2},
                {5, 0, 3, 4, 1, 4},
                {5, 0, 3, 4, 1, 4},
                {5, 0, 3, 4, 1, 4},
                {8, 0, 16, 17, 14, 5, 6, 1, 16},
                {5, 0, 3, 4, 1, 4},
                {4, 0, 0, 0, 2},
                {4, 0, 0, 0, 2},
                {4, 0, 2, 1, 2},
                {4, 0, 0, 0, 2},
                {5, 0, 3, 4, 1, 4},
                {4, 0, 0, 0, 2},
                {4, 0, 0, 0, 2},
                {5, 0, 3, 4, 1, 4},
                {4, 0, 0, 0, 2}};
    }

    /** Forgets the touch, letting go of any key an arrow holds. */
    static void resetPointer() {
        // In state 1 the keys were already released when the pointer left the area.
        if (state == 0 && heldKeys != 0) {
            Game.releaseKeys(heldKeys);
        }
        heldKeys = 0;
        state = -1;
        downArea = -1;
        upArea = -1;
        pressArea = -1;
        pressIndex = -1;
        tapped = false;
    }

    /** Arrows act while held; soft keys, the centre button and rows act when released on them. */
    static void pointerPressed(int x, int y) {
        // A new press before the last release first lets go of what the old touch still holds.
        if (state == 0 && heldKeys != 0) {
            Game.releaseKeys(heldKeys);
        }
        // Areas are rebuilt on every press, so they always match the screen now showing.
        if (Game.state == 50) {
            menuAreas();
        } else {
            stateAreas();
        }
        pressArea = areaAt(x, y);
        pressIndex = hitIndex;
        downArea = pressArea;
        upArea = -1;
        state = 0;
        // The stick presses directions by position, and areas 3..16 press their keys while held.
        // All other areas act on release.
        heldKeys = pressArea == 14 ? stickKeys(x, y) : pressArea >= 3 && pressArea <= 16 ? keys(pressArea) : 0;
        if (Game.state == 52 && pressArea >= 6 && pressArea <= 13) {
            // On the reward list, arrows 6 to 11 focus row 1 and 12 or 13 focus row 2.
            GameScreens.focusedRow = pressArea < 12 ? 1 : 2;
        }
        if (heldKeys != 0) {
            Game.pressKeys(heldKeys);
        }
    }

    /**
     * Leaving the pressed area lets go of it (odd state, no downArea); coming back presses it
     * again.
     */
    static void pointerDragged(int x, int y) {
        if (state < 0) {
            return;
        }
        if (pressArea == 14) {
            long now = stickKeys(x, y);
            if (now != heldKeys) {
                Game.releaseKeys(heldKeys);
                if (now != 0) {
                    Game.pressKeys(now);
                }
                heldKeys = now;
            }
            return;
        }
        areaAt(x, y);
        // Compares the area index, not the id, because every list row has id 0.
        int now = hitIndex == pressIndex ? 0 : 1;
        if (now != state && heldKeys != 0) {
            if (now == 0) {
                Game.pressKeys(heldKeys);
            } else {
                Game.releaseKeys(heldKeys);
            }
        }
        state = now;
        downArea = now == 0 ? pressArea : -1;
    }

    static void pointerReleased(int x, int y) {
        if (state < 0) {
            return;
        }
        // The last position is applied first, so a release off the pressed area does nothing.
        pointerDragged(x, y);
        boolean onArea = state == 0 && pressIndex != -1;
        if (onArea && heldKeys != 0) {
            Game.releaseKeys(heldKeys);
        }
        tapped = true;
        state = -1;
        // Areas that held keys have already acted; only tap areas act on release.
        if (onArea && heldKeys == 0) {
            upArea = pressArea;
            if (pressArea == 0) {
                tapRow(pressIndex - firstRow);
            } else if (pressArea == 17) {
                pauseHeld = true;
            } else if (pressArea == 18) {
                toggleSound();
            } else {
                // Pressed and released at once: the press lasts one tick and keysHeld is left
                // clear.
                Game.pressKeys(keys(pressArea));
                Game.releaseKeys(keys(pressArea));
            }
        }
        heldKeys = 0;
    }

    /** Scrolls the controls text while up or down is held, within the laid-out height. */
    static void update() {
        int lineHeight = icons.heights[23];
        if (Game.keyHeld(Player.UP, Player.UP) || Game.isKeyPressed(Player.UP, Player.UP)) {
            scroll -= 4;
        }
        if (Game.keyHeld(Player.DOWN, Player.DOWN) || Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
            scroll += 4;
        }
        // Scrolling stops where the last line fills the view. With 12 lines of entries and 5
        // visible, the limit is 7 lines. The upper limit is applied first, so text shorter than
        // the view stays at 0.
        int last = (lineCount - entries.length - viewHeight / lineHeight) * lineHeight;
        if (scroll > last) {
            scroll = last;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /** Called when a menu screen opens: the touch starts afresh on the new screen's areas. */
    static void rebuildAreas() {
        resetPointer();
        menuAreas();
    }

    /**
     * Lays out (text id | 0x4000000, icon frame) pairs: the icon on the left, the wrapped text
     * beside it. Each entry takes whole lines of sprite 61 frame 23's height; lineCount counts
     * those lines plus one per entry.
     */
    static void layoutText(int[] pairs, Sprite sprite, int width, int height) {
        int lineHeight = sprite.heights[23];
        icons = sprite;
        iconWidth = 0;
        for (int i = 1; i < pairs.length; i += 2) {
            if (sprite.widths[pairs[i]] > iconWidth) {
                iconWidth = sprite.widths[pairs[i]];
            }
        }
        iconWidth += 4;
        textWidth = width - iconWidth;
        entries = new int[pairs.length / 2][];
        int lines = 0;
        for (int i = 0; i < entries.length; i++) {
            // The mask drops the 0x4000000 marker and keeps the text id.
            int text = pairs[2 * i] & 0x7ff;
            int frame = pairs[2 * i + 1];
            int textHeight = Engine.countLines(text, textWidth) * Engine.lineHeight;
            int tallest = textHeight > sprite.heights[frame] ? textHeight : sprite.heights[frame];
            // Rounds up to whole lines: 25 px with 12 px lines take 3 lines.
            int span = (tallest + lineHeight - 1) / lineHeight;
            entries[i] = new int[] {text, frame, lines, span, textHeight};
            lines += span;
        }
        lineCount = lines + entries.length;
        viewHeight = height;
        overflowLines = lines > height / lineHeight ? lines - height / lineHeight : 0;
        scroll = 0;
    }

    /** Draws the laid-out controls text scrolled up by scroll pixels, clipped to the view. */
    static void drawText(Graphics graphics, int x, int y, int scroll) {
        int lineHeight = icons.heights[23];
        graphics.setClip(x, y, iconWidth + textWidth, viewHeight);
        for (int i = 0; i < entries.length; i++) {
            int[] entry = entries[i];
            int top = y + entry[2] * lineHeight - scroll;
            int height = entry[3] * lineHeight;
            // Entries wholly outside the view are skipped; the clip cuts the ones that overlap its
            // edge.
            if (top + height > y && top < y + viewHeight) {
                int frame = entry[1];
                icons.draw(graphics, frame, x + icons.offsetX(frame),
                        top + (height - icons.heights[frame]) / 2 + icons.offsetY(frame), 0);
                Engine.drawTextBox(graphics, entry[0], x + iconWidth, top + (height - entry[4]) / 2, textWidth,
                        entry[4], 0, 0);
            }
        }
    }

    /** True once any key is pressed or the screen is tapped. */
    static boolean isReady() {
        boolean ready = tapped || Game.isKeyPressed(-1L, -1L);
        // The tap is consumed, so one tap makes the screen ready only once.
        tapped = false;
        return ready;
    }

    /**
     * Key bits of an area. The left soft key also presses fire, because the menus act on it only
     * together with fire.
     */
    private static long keys(int area) {
        switch (area) {
            case 1:
                return 20480L;
            case 2:
                return 8192L;
            case 3:
                return 131072L;
            case 4:
                return 262144L;
            case 6:
            case 12:
                return 32768L;
            case 7:
            case 13:
                return 65536L;
            case 15:
                return 16384L;
            case 16:
            case 23:
                // 1 is the digit 0 bit, which the results screen reads to open the statistics.
                return 1L;
            default:
                return 0L;
        }
    }

    /**
     * Direction keys of a touch on the stick: left, right, up and down of its centre by more than
     * 4 px.
     */
    private static long stickKeys(int x, int y) {
        Sprite hud = Game.sprites[61];
        int dx = x + hud.offsetX(5) - (hud.width(6) - hud.offsetX(6) + hud.offsetX(5)) / 2;
        int dy = y - Game.height + hud.offsetY(3) / 2;
        // A dead zone of 4 px each way. The axes combine, so dx -10 with dy 8 presses left and
        // down.
        return (dx < -4 ? 32768L : dx > 4 ? 65536L : 0) | (dy < -4 ? 131072L : dy > 4 ? 262144L : 0);
    }

    /** The speaker icon mutes the level and unmutes it as the sound setting has it. */
    private static void toggleSound() {
        soundToggled = !soundToggled;
        int mode = GameScreens.soundMode;
        // Both options are off while the speaker is muted. Otherwise mode 1 enables the first,
        // mode 2 the second, and mode 3 both.
        Engine.setSoundOptions(!soundToggled && (mode == 1 || mode == 3), !soundToggled && (mode == 2 || mode == 3));
        if (!soundToggled) {
            GameView.playLevelMusic();
        }
    }

    /**
     * A tap on a row highlights it; a tap on the highlighted row selects it, or changes it for the
     * sound and vibration rows.
     */
    private static void tapRow(int slot) {
        int[] items = GameScreens.menuItems;
        for (int row = GameScreens.pageFirstRow; row <= items[0] - 2; row++) {
            // slot counts only tappable rows from the page's first row, matching the row areas in
            // page order.
            if ((items[row] & 0x1000) == 0 && slot-- == 0) {
                if (row != GameScreens.cursorIndex) {
                    GameScreens.cursorIndex = row;
                } else {
                    int command = menuCommands[GameScreens.currentScreen][row];
                    // Commands 5 and 6 get the right key, which changes the setting; all others
                    // get fire, which selects.
                    long key = command == 5 || command == 6 ? 65536L : 16384L;
                    Game.pressKeys(key);
                    Game.releaseKeys(key);
                }
                return;
            }
        }
    }

    private static int areaAt(int x, int y) {
        for (int i = 0; i < areaCount; i++) {
            int[] area = areas[i];
            // The first area that contains the point wins, so earlier areas take precedence where
            // areas overlap.
            if (x >= area[1] && y >= area[2] && x < area[1] + area[3] && y < area[2] + area[4]) {
                hitIndex = i;
                return area[0];
            }
        }
        hitIndex = -1;
        return -1;
    }

    private static void add(int id, int x, int y, int width, int height) {
        int[] area = areas[areaCount++];
        area[0] = id;
        area[1] = x;
        area[2] = y;
        area[3] = width;
        area[4] = height;
    }

    /** The rectangle where sprite draws frame at (x, y), 4 px larger on every side. */
    private static void addFrame(int id, Sprite sprite, int frame, int x, int y) {
        // The frame's offset is subtracted because the sprite is drawn offset from (x, y). A 20 ×
        // 10 frame gives a 28 × 18 area.
        add(id, x - sprite.offsetX(frame) - 4, y - sprite.offsetY(frame) - 4, sprite.widths[frame] + 8,
                sprite.heights[frame] + 8);
    }

    private static void softKeys() {
        // Anchored at the bottom corners; the frames' offsets bring them onto the screen.
        addFrame(1, Game.sprites[54], 29, 0, Game.height);
        addFrame(2, Game.sprites[54], 30, Game.width, Game.height);
    }

    /** The scroll arrows at the right edge of the framed panel of text screens. */
    private static void panelArrows() {
        Sprite sprite = Game.sprites[51];
        int boxX = (Game.width - sprite.widths[36]) / 2;
        int boxWidth = Game.width - 2 * (boxX + 10) + 20;
        int boxY = 20 + sprite.heights[36];
        int boxHeight = Game.height - 30 - sprite.heights[36] - Game.sprites[54].heights[2];
        addFrame(3, sprite, 0, boxX + boxWidth - 4, boxY + 3 * sprite.heights[0]);
        addFrame(4, sprite, 1, boxX + boxWidth - 4, boxY + boxHeight - 3 * sprite.heights[0]);
    }

    /** Areas of the menu screen in GameScreens, placed as drawCurrentScreen draws it. */
    private static void menuAreas() {
        areaCount = 0;
        softKeys();
        switch (GameScreens.getScreenType(GameScreens.currentScreen)) {
            case 0:
                listAreas();
                break;
            case 1:
                panelArrows();
                break;
            default:
                break;
        }
    }

    private static void listAreas() {
        Sprite sprite = Game.sprites[54];
        int spacing = GameScreens.itemSpacing;
        int screen = GameScreens.currentScreen;
        int y = Game.sprites[56].heights[0] + 20 + 1 + (GameScreens.listAreaHeight(GameScreens.needsScroll)
                - (GameScreens.pageRows * 40 - (40 - spacing))) / 2;
        if (GameScreens.visibleRowCount > GameScreens.pageSize) {
            // When the rows overflow a page, the up arrow takes 20 px above the list and the rows
            // move down by that much.
            y += 20;
            int x = Game.width / 2 + Game.sprites[51].widths[0] / 2;
            addFrame(3, Game.sprites[51], 0, x, y - 20);
            addFrame(4, Game.sprites[51], 1, x, y + 40 * GameScreens.pageSize);
        }
        if (screen == 6 || screen == 7 || screen == 8 || screen == 10 || screen == 15 || screen == 18) {
            Engine.setFont(2);
            int minY = 20 + Game.sprites[56].heights[0] + GameScreens.labelHeight
                    + Engine.lineHeight * Engine.countLines(GameScreens.menuItems[1], Game.width - 2);
            // On these screens the rows start below the wrapped title text.
            y = y >= minY ? y : minY;
        }
        // tapRow subtracts firstRow to turn an area index into a page slot.
        firstRow = areaCount;
        for (int slot = 0; slot < GameScreens.pageRows; slot++) {
            add(0, (Game.width - sprite.widths[0]) / 2 - sprite.offsetX(0),
                    y + 40 * slot - (spacing - GameScreens.labelHeight) / 2 - sprite.offsetY(0) - (40 - spacing) / 2,
                    sprite.widths[0], 40);
        }
    }

    /**
     * Areas of the other screens, by Game.state: in a level the stick, the fire and bomb buttons,
     * the pause and speaker icons; the level map, the shop, the reward list, and for the rest
     * (statistics, results) the centre button and the panel arrows.
     */
    private static void stateAreas() {
        areaCount = 0;
        // No sprites are loaded yet, so there are no touch areas.
        if (Game.sprites[54] == null) {
            return;
        }
        // A level has no soft key areas; its own buttons take the screen.
        if (Game.state == 90) {
            Sprite hud = Game.sprites[61];
            addFrame(14, hud, 3, 0, Game.height);
            addFrame(15, hud, 2, 0, Game.height);
            addFrame(16, hud, 10, 0, Game.height);
            addFrame(17, hud, 24, 2, 2);
            addFrame(18, hud, 7, Game.width - 2, 2);
            return;
        }
        softKeys();
        Sprite sprite = Game.sprites[51];
        switch (Game.state) {
            case 60: {
                int x = (Game.width - sprite.widths[47]) / 2 + sprite.widths[47] - 4;
                addFrame(3, sprite, 0, x, Game.height - 60 - sprite.heights[47]);
                addFrame(4, sprite, 1, x, Game.height - 60);
                int y = (sprite.heights[37] - sprite.heights[6]) / 2 + 10;
                addFrame(6, sprite, 6, (Game.width - sprite.widths[36]) / 2 + 2 * sprite.widths[6], y);
                addFrame(7, sprite, 7, (Game.width - sprite.widths[36]) / 2 + sprite.widths[37] - 2 * sprite.widths[6], y);
                break;
            }
            case 70: {
                int panelX = (Game.width - sprite.widths[36]) / 2;
                int top = Game.height - sprite.heights[46] - sprite.heights[43] - sprite.heights[38] - sprite.heights[0] - 40;
                int y = top + (sprite.heights[38] - sprite.heights[6]) / 2;
                addFrame(6, sprite, 6, panelX + 2 * sprite.widths[6], y);
                addFrame(7, sprite, 7, panelX + sprite.widths[38] - 2 * sprite.widths[6], y);
                int x = sprite.widths[41] / 2 + sprite.widths[0];
                addFrame(3, sprite, 0, x, top - sprite.heights[0] - 10);
                addFrame(4, sprite, 1, x, top + sprite.heights[38] + 10 + sprite.heights[43] + sprite.heights[0] + 10);
                break;
            }
            case 52: {
                Sprite medals = Game.sprites[57];
                int rowHeight = GameScreens.rowHeight;
                int rankBlock = medals.heights[0] + 4;
                int levelBlock = rowHeight + 3 * (medals.heights[6] + 5) + 4;
                int achievementBlock = 2 * (Game.sprites[58].heights[24] + 10) + 4;
                int gap = (Game.height - levelBlock - rankBlock - achievementBlock - sprite.heights[50] - 40) / 5;
                int levelY = 2 * gap + rankBlock + rowHeight + (levelBlock - (rowHeight + medals.heights[6])) / 2;
                int achievementY = 3 * gap + rankBlock + levelBlock + rowHeight
                        + (achievementBlock - (rowHeight + medals.heights[18])) / 2
                        + (medals.heights[16] - sprite.heights[6]) / 2;
                addFrame(6, sprite, 6, 15, levelY);
                addFrame(7, sprite, 7, Game.width - 15, levelY);
                addFrame(12, sprite, 6, 15, achievementY);
                addFrame(13, sprite, 7, Game.width - 15, achievementY);
                addFrame(23, Game.sprites[54], 8, Game.width / 2, Game.height);
                break;
            }
            default:
                addFrame(23, Game.sprites[54], 8, Game.width / 2, Game.height);
                panelArrows();
                break;
        }
    }
}
