/*
 * Runs the game's front end around the flight itself: the language and option lists, text pages,
 * level map, plane shop, reward and statistics screens, logo and splash screens, the save record
 * and the step loaders. Each screen pairs an update method with a draw method. The update reads
 * Game.isKeyPressed and changes static fields or calls Game.setState, and the draw renders from
 * those same fields. List screens come from Input.menus and Input.menuCommands: switchScreen lays
 * a screen out and keeps a four-deep history, updateMenuCursor moves the cursor, and
 * executeCommand runs the chosen command. After startLoader, a loader method is called repeatedly;
 * each call does the work for loadStep, and advanceLoadStep reports the end. saveGame and loadGame
 * share one field order, and saving is enabled by loadGame in startup step 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static state and drawing for the menus, plane shop, level map, reward list, statistics, splash
 * screens and the step-by-step loaders. Every member is static, so each screen keeps its state
 * between visits until something resets it.
 */
final class GameScreens
{

/** Timer of the logo fade. */
private static int fadeTimer;

/** Pixel tile used to paint the translucent fade overlay. */
private static int[] fadeBuffer;

/** Color currently stored in the fade tile. */
private static int fadeColor;

/** Number of mission medal slots shown in the reward list, one for each of levels 1 to 9. */
static byte medalSlotCount = 9;

/** Number of achievements. */
static byte achievementCount = 14;

/** Achievements already earned. */
private static byte[] earnedAchievements;

/**
 * Per-achievement flags, achievementCount long; an entry is 1 when the goal is reached but
 * earnedAchievements still holds 0 for it.
 */
static byte[] newAchievements;

/**
 * Seven plane flags, one per plane, set once a mission other than 4 and 9 is won with that plane;
 * saved and loaded one byte each. All seven must be nonzero, together with the final level done,
 * for achievement 8.
 */
static byte[] missionWonWithPlane;

/**
 * Focused row of the reward list: 0 rank, 1 medal row, 2 achievement row. Up and down wrap
 * through the three.
 */
static int focusedRow;

/**
 * Selected slot in the medal row, kept between 0 and medalSlotCount - 1.
 */
static int medalCursor;

/**
 * Selected slot in the achievement row, kept between 0 and achievementCount - 1.
 */
static int achievementCursor;

/**
 * First slot shown in the medal row. Three slots are visible, so it is kept within
 * medalCursor - 2 and medalCursor.
 */
static int medalScroll;

/**
 * First slot shown in the achievement row, kept within achievementCursor - 2 and
 * achievementCursor like medalScroll.
 */
static int achievementScroll;

/** Sum of the stars earned on all levels. */
static int starTotal = 0;

/** Selected language, -1 when none was chosen yet. */
static int selectedLanguage;

/**
 * Menu array of currentScreen, taken from Input.menus. Element 0 holds the length marker n and
 * element 1 the title text id, where 103 draws no title. Rows 2 to n - 2 are the items, and
 * elements n - 1 and n are the left and right soft key icons. In row values, 0x1000 hides a row,
 * 0x800 blocks activation, and the low 11 bits are the text id.
 */
static int[] menuItems;

/**
 * Index into Input.menus of the screen on show, -1 from initMenuState until the first
 * switchScreen; its commands are Input.menuCommands[currentScreen].
 */
static int currentScreen;

/**
 * Row of menuItems under the cursor, or -1 when nothing is highlighted. A key press from -1 first
 * puts the cursor on pageFirstRow.
 */
static int cursorIndex;

/** First visible row of the previous screens. */
private static int[] historyCursors;

/** Ids of the previous screens. */
private static int[] historyIds;

/**
 * Rows 2 to menuItems[0] - 2 without the 0x1000 flag, recounted by every switchScreen.
 */
static int visibleRowCount;

/**
 * Lowest row without 0x1000, or -1 when every row is hidden; an up move that leaves the first page
 * wraps from here to the last page.
 */
private static int firstSelectable;

/**
 * Highest row without 0x1000; an up move that wraps puts the cursor here.
 */
private static int lastSelectable;

/**
 * Rows that fit on one page: listAreaHeight / 40. It is recomputed with the arrow space removed
 * when visibleRowCount exceeds it, and it is at least 1.
 */
static int pageSize;

/**
 * Rows actually drawn: the lesser of pageSize and visibleRowCount.
 */
static int pageRows;

/**
 * Copy of pageFirstRow taken at the start of each list draw; rows are drawn from it.
 */
private static int firstDrawnRow;

/**
 * First row of the last full page, found by counting pageRows visible rows back from
 * lastSelectable. A down move past it wraps to the first page. With visible rows 2..9 and pageRows
 * 4 it is 6.
 */
private static int pageEnd;

/**
 * Set by switchScreen when the visible rows exceed one page; listAreaHeight then keeps 40 px free
 * for the scroll arrows.
 */
static boolean needsScroll;

/**
 * Text id shown after the sound item, chosen from soundMode by applySoundMode.
 */
private static int soundLabelId;

/**
 * Set by switchScreen only for screen 9 and cleared on every other switch. While it is set,
 * applySoundMode changes the settings without playing a sample.
 */
private static boolean samplesMuted;

/**
 * Anchor passed to the text calls of the screen: 1 on list screens, with text at half width, and 4
 * on text screens, with list text starting at x 1.
 */
private static int textAnchor;

/**
 * X position of list row text, set from textAnchor at each list draw.
 */
private static int textX;

/**
 * Pixel width of the focused row's label, recomputed by measureFocusedLabel when the cursor moves
 * or a list screen opens.
 */
private static int focusedLabelWidth;

/**
 * Total wrapped lines of the current scrolling text: the slotTable entries of a text screen, or
 * the line count of the level text on the map.
 */
private static int scrollLimit;

/**
 * Lines that fit in the current text view; scrolling down stops once scrollOffset + viewRows
 * reaches scrollLimit.
 */
private static int viewRows;

/**
 * Lines drawn on a text screen, the lesser of scrollLimit and viewRows. When it is below
 * scrollLimit, the text is laid out again narrower to leave room for the arrows.
 */
private static int displayCount;

/**
 * First visible line of the text or list that scrolls on the current screen. resetScroll,
 * layoutTexts and several state changes reset it to 0.
 */
static int scrollOffset;

/**
 * One entry per wrapped line of a text screen: [0] the text id and [1] the line number within that
 * text. It holds 105 entries, so the texts of one screen may wrap to at most 105 lines in total.
 */
private static int[][] slotTable;

/**
 * Reused by layoutSingleText to pass one text id to layoutTexts.
 */
private static int[] pendingSlot;

static int extraCounter;

/**
 * Row shown at the top of the list page. Cursor moves drag it along one visible row at a time, and
 * switchScreen chooses it when a screen opens.
 */
static int pageFirstRow;

/**
 * Line height of font 1, stored in loadStartupStep. It is the row unit of text screens, the reward
 * list and the loading screen.
 */
static int rowHeight;

/**
 * Line height of font 2, the list font, stored in loadStartupStep.
 */
static int labelHeight;

/**
 * Height of sprite 54 frame 1, from getItemSpacing. The row pitch is written itemSpacing + (40 -
 * itemSpacing), which comes to 40 px whatever this holds.
 */
static int itemSpacing;

/** Sound mode: 0 off, 1 and 2 one channel, 3 both. */
public static int soundMode;

/**
 * Updates since the level highlight last moved, counted up to 10; drawLevelSelect uses it to slide
 * the cross hair lines in.
 */
static int idleTicks = 0;

/**
 * Sprite 54 frames used for the plane shop soft keys, chosen in updateSoftKeys.
 */
private static int softKeyLeft;

/**
 * Sprite 54 frame for the right soft key of the shop; updateSoftKeys sets 11 in every branch.
 */
private static int softKeyRight;

/**
 * Value pairs handed unchanged to Input.layoutText when screen 11 is laid out.
 */
private static int[] codeTable = {67108887, 63, 67108888, 67, 67108889, 71, 67108890, 75, 67108891, 79, 67108892, 83,
        67108893, 85, 67108894, 87};

/**
 * Number of entries of listIds that screen 19 lays out.
 */
private static int listCount = 11;

/**
 * Text ids that screen 19 lays out one after another, each wrapped into its own run of slotTable
 * entries.
 */
private static int[] listIds = {51, 53, 55, 56, 103, 60, 103, 58, 59, 103, 61};

/**
 * Step the running loader is on; startLoader sets it to 0 and advanceLoadStep moves it on.
 */
private static int loadStep;

/**
 * Last step number of the running loader; the loader reports completion once loadStep passes it.
 */
private static int loadTarget;

/**
 * Set by startup step 8 while Game.lock is held.
 */
static boolean exitRequested;

/**
 * Space-separated record of every step number loadStartupStep has run, one appended per call.
 */
private static String stepLog;

static {
    int[] fadeColors = {1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022,
            72222};
    // Runs once, when the class is first used: the exit flag starts false and the step log starts
    // empty.
    exitRequested = false;
    stepLog = "";
}

/**
 * Input for the level map. It moves the highlight through the unlocked levels and scrolls the
 * level text. Selecting a level opens the plane shop, except level 4, which starts loading the
 * level directly.
 */
static void updateLevelSelect() {
    // Only with cheats enabled: unlocks every level and adds points and one star each time.
    if (Game.cheatsEnabled && Game.isKeyPressed(512L, 512L)) {
        GameView.highestLevel = 9;
        GameView.totalScore += 1000;
        starTotal++;
    }

    // idleTicks stops at 10, the full cross hair length in drawLevelSelect.
    if (idleTicks < 10)
        idleTicks++;

    // Up and down scroll the level text by one line, kept between 0 and scrollLimit - viewRows.
    if (Game.isKeyPressed(Player.UP, Player.UP) && scrollOffset > 0) {
        scrollOffset--;
    }

    if (Game.isKeyPressed(Player.DOWN, Player.DOWN) && scrollOffset + viewRows < scrollLimit) {
        scrollOffset++;
    }

    // Left steps back through levels 0..highestLevel, wrapping from 0 to highestLevel, so locked
    // levels above highestLevel are never highlighted.
    if (Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
        if (GameView.highlightedLevel > 0)
            GameView.highlightedLevel--;
        else
            GameView.highlightedLevel = GameView.highestLevel;

        // Restarts the cross hair slide for the newly highlighted level.
        idleTicks = 0;
        // The width and height match the text box drawn in drawLevelSelect, so the line count and the
        // visible rows agree with what is shown.
        resetScroll(187 + GameView.highlightedLevel, Game.sprites[51].widths[47] - 2 * Game.sprites[51].widths[31] - 8, Game.sprites[51].heights[47]);
    }

    // Right steps forward and wraps from highestLevel back to 0.
    if (Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
        if (GameView.highlightedLevel < GameView.highestLevel)
            GameView.highlightedLevel++;
        else
            GameView.highlightedLevel = 0;

        idleTicks = 0;
        // Text 187 + level is the level's description, so level 3 reads text 190.
        resetScroll(187 + GameView.highlightedLevel, Game.sprites[51].widths[47] - 2 * Game.sprites[51].widths[31] - 8, Game.sprites[51].heights[47]);
    }

    if (Game.isKeyPressed(20512L, 20512L)) {
        Game.selectPressed = true;

        // Level 4 skips the plane shop and loads with the plane already set up.
        if (4 == GameView.highlightedLevel) {
            Game.setState(80);
            // Level 4 leaves the map straight for loading, so the map music (sound 32769) stops
            // here. On the shop path, updateShop stops it when the flight starts.
            Engine.stopSound(32769);
            Game.resetKeys();
        } else {
            Game.setState(70);
            // The shop opens on the plane already chosen, with no scroll in progress and the info
            // view shown.
            GameView.planeOption = GameView.selectedPlane;
            GameView.upgradeMode = 0;
            GameView.planeScrollTimer = 0;
            updateSoftKeys();
        }
        // The chosen level is set for both paths; the shop and the loader read levelIndex.
        GameView.levelIndex = GameView.highlightedLevel;
    }
    // Key mask 8192 leaves the map for state 110 and stops the map music.
    if (Game.isKeyPressed(8192L, 8192L)) {
        Engine.stopSound(32769);
        Game.setState(110);
    }
}

static void drawLevelSelect(Graphics graphics) {
    drawBackground(graphics);

    // Frame 0, the map, is centred horizontally. Vertically it is centred between the title panel,
    // whose bottom is at 10 + frame 36 height, and the text box, whose top is at height - 60 -
    // frame 47 height. Each level point is that origin plus anchor [0][level] of frame 0.
    int markerX = Game.sprites[53].anchorX[0][GameView.highlightedLevel] + (Game.width - Game.sprites[53].widths[0]) / 2;
    int markerY = Game.sprites[53].anchorY[0][GameView.highlightedLevel] + (10 + Game.sprites[51].heights[36]
            + (Game.height - 60 - Game.sprites[51].heights[47] - (10 + Game.sprites[51].heights[36]) - Game.sprites[53].heights[0]) / 2);

    // Frame 2 is drawn under the map at the highlighted point; the map, the level points and the
    // marker go over it.
    Game.sprites[53].draw(graphics, 2, markerX, markerY, 0);
    Game.sprites[53].draw(graphics, 0, (Game.width - Game.sprites[53].widths[0]) / 2,
            10 + Game.sprites[51].heights[36]
            + (Game.height - 60 - Game.sprites[51].heights[47] - (10 + Game.sprites[51].heights[36]) - Game.sprites[53].heights[0]) / 2, 0);

    // A level point uses frame 5 when the level is still to win, and every other unlocked level
    // uses frame 7. Still to win means the highest unlocked level, unless it is level 9 with the
    // game completed, or level 0 while the tutorial is not completed.
    for (int level = 0; level <= GameView.highestLevel; level++) {
        int levelX = Game.sprites[53].anchorX[0][level] + (Game.width - Game.sprites[53].widths[0]) / 2;
        int levelY = Game.sprites[53].anchorY[0][level] + (10 + Game.sprites[51].heights[36]
                + (Game.height - 60 - Game.sprites[51].heights[47] - (10 + Game.sprites[51].heights[36]) - Game.sprites[53].heights[0]) / 2);

        if (level == GameView.highestLevel && (GameView.highestLevel != 9 || GameView.highestLevel == 9 && !GameView.gameCompleted) || level == 0 && !GameView.tutorialCompleted)
            Game.sprites[53].draw(graphics, 5, levelX, levelY, 0);
        else
            Game.sprites[53].draw(graphics, 7, levelX, levelY, 0);
    }

    // The marker uses the same test, frame 4 for a level still to win and frame 6 otherwise, with
    // frame 3 drawn on top last.
    if (GameView.highlightedLevel == GameView.highestLevel && (GameView.highestLevel != 9 || GameView.highestLevel == 9 && !GameView.gameCompleted) || GameView.highlightedLevel == 0 && !GameView.tutorialCompleted)
        Game.sprites[53].draw(graphics, 4, markerX, markerY, 0);
    else
        Game.sprites[53].draw(graphics, 6, markerX, markerY, 0);

    Game.sprites[53].draw(graphics, 3, markerX, markerY, 0);

    graphics.setColor(65452);

    // Marker bounds come from frame 3's size, with half of it on each side of the point.
    int markerLeft = markerX - Game.sprites[53].widths[3] / 2;
    int markerRight = markerX + Game.sprites[53].widths[3] / 2;
    int markerTop = markerY - Game.sprites[53].heights[3] / 2;
    int markerBottom = markerY + Game.sprites[53].heights[3] / 2;

    // cross hair lines slide in towards the marker
    graphics.drawLine(0, markerY, markerLeft * idleTicks / 10, markerY);
    // With idleTicks t, each line covers t/10 of the gap between the screen edge and the marker.
    // For markerLeft 100 and t 5, the left line runs from 0 to 50; at t 10 the lines reach the
    // marker.
    graphics.drawLine(markerRight + (Game.width - markerRight) * (10 - idleTicks) / 10, markerY, Game.width, markerY);
    graphics.drawLine(markerX, 0, markerX, markerTop * idleTicks / 10);
    graphics.drawLine(markerX, markerBottom + (Game.height - markerBottom) * (10 - idleTicks) / 10, markerX, Game.height);

    // The text box frame 47 is centred, with its top 60 px plus its own height above the bottom.
    Game.sprites[51].draw(graphics, 47, (Game.width - Game.sprites[51].widths[47]) / 2, Game.height - 60 - Game.sprites[51].heights[47], 0);

    Engine.setFont(1);
    Engine.setTextStyle(0);

    // The description wraps inside frame 47, inset by frame 31's width on the left, with the width
    // and height that resetScroll used, and starts at line scrollOffset.
    Engine.drawTextBox(graphics, 187 + GameView.highlightedLevel, (Game.width - Game.sprites[51].widths[47]) / 2 + Game.sprites[51].widths[31], Game.height - 60 - Game.sprites[51].heights[47],
            Game.sprites[51].widths[47] - 2 * Game.sprites[51].widths[31] - 8, Game.sprites[51].heights[47], scrollOffset, 0);

    // The up arrow shows only when lines are hidden above. Its pressed frame 62 is used while area
    // 3 is Input.downArea with Input.state 0 or more, or Input.upArea with a negative state. The
    // same test picks the pressed frame of every arrow and key below.
    if (scrollOffset > 0) {
        short boxWidth = Game.sprites[51].widths[47];
        if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
            Game.sprites[51].draw(graphics, 62, (Game.width - Game.sprites[51].widths[47]) / 2 + boxWidth - 4, Game.height - 60 - Game.sprites[51].heights[47], 0);
        } else {
            Game.sprites[51].draw(graphics, 0, (Game.width - Game.sprites[51].widths[47]) / 2 + boxWidth - 4, Game.height - 60 - Game.sprites[51].heights[47], 0);
        }
    }

    // The down arrow shows while lines remain below; frame 63 is its pressed form for area 4,
    // placed at the box's bottom edge.
    if (scrollOffset + viewRows < scrollLimit) {
        short boxWidth = Game.sprites[51].widths[47];
        short boxHeight = Game.sprites[51].heights[47];
        if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
            Game.sprites[51].draw(graphics, 63, (Game.width - Game.sprites[51].widths[47]) / 2 + boxWidth - 4, Game.height - 60 - Game.sprites[51].heights[47] + boxHeight, 0);
        } else {
            Game.sprites[51].draw(graphics, 1, (Game.width - Game.sprites[51].widths[47]) / 2 + boxWidth - 4, Game.height - 60 - Game.sprites[51].heights[47] + boxHeight, 0);
        }
    }

    // Title panel frame 36 sits at y 10. Its left and right arrows, areas 6 and 7, sit two frame 6
    // widths in from its ends.
    Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);

    int arrowOffset = (Game.sprites[51].heights[37] - Game.sprites[51].heights[6]) / 2;
    if (Input.state >= 0 && 6 == Input.downArea || Input.state < 0 && 6 == Input.upArea) {
        Game.sprites[51].draw(graphics, 68, (Game.width - Game.sprites[51].widths[36]) / 2 + 2 * Game.sprites[51].widths[6], arrowOffset + 10, 0);
    } else {
        Game.sprites[51].draw(graphics, 6, (Game.width - Game.sprites[51].widths[36]) / 2 + 2 * Game.sprites[51].widths[6], arrowOffset + 10, 0);
    }

    if (Input.state >= 0 && 7 == Input.downArea || Input.state < 0 && 7 == Input.upArea) {
        Game.sprites[51].draw(graphics, 69, (Game.width - Game.sprites[51].widths[36]) / 2 + Game.sprites[51].widths[37] - 2 * Game.sprites[51].widths[6], arrowOffset + 10, 0);
    } else {
        Game.sprites[51].draw(graphics, 7, (Game.width - Game.sprites[51].widths[36]) / 2 + Game.sprites[51].widths[37] - 2 * Game.sprites[51].widths[6], arrowOffset + 10, 0);
    }

    // Text 177 + level is the level name, centred vertically in the title panel.
    Engine.drawString(graphics, Engine.getText(177 + GameView.highlightedLevel), 40, 10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, 0);

    // One star text (121) per star earned on the level, each after two spaces, drawn right-aligned
    // 40 px from the right edge.
    String stars = "";
    for (int star = 0; star < GameView.levelStars[GameView.highlightedLevel]; star++) {
        stars += "  " + Engine.getText(121);
    }

    Engine.drawString(graphics, stars, Game.width - 40, 10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, 8);

    // Soft keys: icon 11 on the right (side 2) and icon 19 on the left (side 0).
    drawSideIcons(graphics, 2, 11);
    drawSideIcons(graphics, 0, 19);
}

/**
 * Chooses the plane shop soft key icons. The left key offers buying when a locked plane is
 * affordable and enough stars have been earned, upgrading when the upgrade view is open and the
 * next upgrade is affordable, and flying for an owned plane or level 9. Otherwise it shows the
 * disabled icon.
 */
private static void updateSoftKeys() {
    // Level 9 always offers flying, matching the level 9 branch of updateShop, which flies without
    // checking ownership or price.
    if (GameView.levelIndex != 9) {
        // An upgrade count of 0 means the plane is not owned; 1 to 3 are the owned levels.
        if (GameView.planeUpgrades[GameView.selectedPlane] <= 0) {
            if (GameView.planeUpgradePrices[GameView.selectedPlane][0] <= GameView.totalScore && GameView.planeStarsNeeded[GameView.selectedPlane] <= starTotal) {
                softKeyLeft = 17;
                softKeyRight = 11;
            } else {
                // Icon 9 is the one drawSideIcons never covers with a pressed overlay.
                softKeyLeft = 9;
                softKeyRight = 11;
            }
        } else if (GameView.upgradeMode != 0) {
            // An upgrade exists only below level 3. Its price is
            // planeUpgradePrices[plane][current level].
            if (GameView.upgradeMode == 1 && GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
                softKeyRight = 11;
                softKeyLeft = 16;
            } else {
                softKeyLeft = 9;
                softKeyRight = 11;
            }
        } else {
            softKeyLeft = 15;
            softKeyRight = 11;
        }
    } else {
        softKeyLeft = 15;
        softKeyRight = 11;
    }
}

/**
 * Input for the plane shop. It finishes plane scrolling, starts the level, buys or upgrades on
 * select, browses planes, and toggles between the info and upgrade views.
 */
static void updateShop() {
    // The displayed plane changes only when the 5-frame scroll ends. Landing on an unowned plane
    // forces the info view, because upgrades need an owned plane.
    if (GameView.planeScrollTimer > 0 && --GameView.planeScrollTimer == 0) {
        GameView.selectedPlane = GameView.planeOption;
        if (GameView.planeUpgrades[GameView.selectedPlane] <= 0) {
            GameView.upgradeMode = 0;
        }
    }

    // Select does one of three things. On level 9 it flies. In the info view with enough stars, it
    // flies an owned plane or buys a locked one. In the upgrade view it buys the next upgrade. In
    // the info view with too few stars it does nothing, even for an owned plane.
    if (Game.isKeyPressed(20512L, 20512L)) {
        if (GameView.levelIndex == 9) {
            // Level 9 always uses plane 6 at upgrade index 2, at half speed. The stats become fixed
            // point: v << 10 * 12 / 16 / 2 = v * 384, so 10 gives 3840.
            Player.maxSpeed = (GameView.planeStats[6][2][0] << 10) * 12 / 16 / 2;
            Player.speedMid = (GameView.planeStats[6][2][1] << 10) * 12 / 16 / 2;
            Player.speedHigh = (GameView.planeStats[6][2][2] << 10) * 12 / 16 / 2;
            // The stored armour is offset by 20 for flying; the shop bars show it without the
            // offset.
            Player.armor = GameView.planeStats[6][2][3] + 20;
            Player.acceleration = GameView.planeStats[6][2][4];
            Player.fuel = GameView.planeStats[6][2][5];
            // Both kind sprite slots are set to 4 for the level 9 plane.
            GameView.kindSprites[0] = 4;
            GameView.kindSprites[1] = 4;

            // State 80 is the one drawLoadingScreen shows with the level's name. The map music
            // stops and keys are cleared before loading starts.
            Game.setState(80);
            Engine.stopSound(32769);
            Game.resetKeys();
        } else if (GameView.upgradeMode == 0 && GameView.planeStarsNeeded[GameView.selectedPlane] <= starTotal) {
            if (GameView.planeUpgrades[GameView.selectedPlane] > 0) {
                // The stats row is the upgrade level minus 1, so level 1 reads row 0 and level 3
                // reads row 2; the clamp keeps it at 0 or more.
                int level = GameView.planeUpgrades[GameView.selectedPlane] - 1;

                if (0 >= level) {
                    level = 0;
                }

                // Same scale as level 9 without the halving: v << 10 * 12 / 16 = v * 768, so 10
                // gives 7680.
                Player.maxSpeed = (GameView.planeStats[GameView.selectedPlane][level][0] << 10) * 12 / 16;
                Player.speedMid = (GameView.planeStats[GameView.selectedPlane][level][1] << 10) * 12 / 16;
                Player.speedHigh = (GameView.planeStats[GameView.selectedPlane][level][2] << 10) * 12 / 16;
                // Wingmen that already exist get the new low speed as their fourth state value
                // as well.
                if (Actor.wingmanLeft != null)
                    Actor.wingmanLeft.state[3] = Player.maxSpeed;
                if (Actor.wingmanRight != null)
                    Actor.wingmanRight.state[3] = Player.maxSpeed;

                Player.armor = GameView.planeStats[GameView.selectedPlane][level][3] + 20;
                Player.acceleration = GameView.planeStats[GameView.selectedPlane][level][4];
                Player.fuel = GameView.planeStats[GameView.selectedPlane][level][5];
                // The plane picks its sprite and image by plane index.
                GameView.kindSprites[0] = (short) Player.planeSprites[GameView.selectedPlane];
                GameView.kindSprites[1] = (short) Player.planeImages[GameView.selectedPlane];

                Game.setState(80);
                Engine.stopSound(32769);
                Game.resetKeys();
            } else if (GameView.planeUpgradePrices[GameView.selectedPlane][0] <= GameView.totalScore) {
                // buy the locked plane
                GameView.totalScore -= GameView.planeUpgradePrices[GameView.selectedPlane][0];
                // A bought plane starts at upgrade level 1, the first owned level, and stays in
                // the info view, so the next select flies it.
                GameView.planeUpgrades[GameView.selectedPlane] = 1;
                Engine.playSound(8206, 1);
            }
        } else if (GameView.upgradeMode == 1 && GameView.planeUpgrades[GameView.selectedPlane] > 0 && GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
            // The upgrade price is indexed by the current level: a plane at level 1 pays price[1]
            // and moves to 2, and at 2 it pays price[2] and moves to 3. At level 3 the condition
            // above fails and nothing is bought.
            GameView.totalScore -= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]];
            GameView.planeUpgrades[GameView.selectedPlane]++;
            Engine.playSound(8215, 1);
        }
    } else if (GameView.upgradeMode == 0 && Game.isKeyPressed(Player.LEFT, Player.LEFT) && GameView.levelIndex != 9) {
        // Left and right count only when select was not pressed, in the info view, outside level 9
        // and while no scroll runs. planeOption changes now; selectedPlane changes when the
        // 5-update scroll ends.
        if (GameView.planeScrollTimer == 0) {
            if (--GameView.planeOption < 0) {
                GameView.planeOption = 6;
            }
            // A step of 9 slides the carousel down-right in drawShop, bringing the previous plane
            // to the middle; right uses -9.
            GameView.planeScrollStep = 9;
            GameView.planeScrollTimer = 5;
        }
    } else if (GameView.upgradeMode == 0 && Game.isKeyPressed(Player.RIGHT, Player.RIGHT) && GameView.levelIndex != 9) {
        if (GameView.planeScrollTimer == 0) {
            if (++GameView.planeOption >= 7) {
                GameView.planeOption = 0;
            }
            GameView.planeScrollStep = -9;
            GameView.planeScrollTimer = 5;
        }
    } else if (GameView.planeUpgrades[GameView.selectedPlane] > 0 && GameView.levelIndex != 9) {
        // an owned plane switches between info and upgrade view
        if (GameView.planeUpgrades[GameView.selectedPlane] < 3) {
            // The two keys step upgradeMode down and up, clamped to 0..1. A fully upgraded plane
            // stays in the info view.
            if (!Game.isKeyPressed(Player.UP, Player.UP)) {
                if (Game.isKeyPressed(Player.DOWN, Player.DOWN) && ++GameView.upgradeMode > 1) {
                    GameView.upgradeMode = 1;
                }
            } else if (--GameView.upgradeMode < 0) {
                GameView.upgradeMode = 0;
            }
        } else {
            GameView.upgradeMode = 0;
        }
    }

    // Key mask 8192 returns to the level map (state 60), stopping the buy and upgrade sounds and
    // resetting the text scroll.
    if (Game.isKeyPressed(8192L, 8192L)) {
        Engine.stopSound(8215);
        Engine.stopSound(8206);
        scrollOffset = 0;
        Game.setState(60);
    }

    // Runs every frame, so the soft keys follow points, ownership and view changes at once.
    updateSoftKeys();
}

/**
 * Draws the plane shop: a diagonal carousel of five planes with a lock mark on those needing more
 * stars, the name panel, the price text, points and stars, and four stat bars. In the upgrade view
 * each bar also shows the next level's value.
 */
static void drawShop(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Game.width, Game.height);

    Engine.setFont(1);

    graphics.setColor(462609);
    graphics.fillRect(0, 0, Game.width, Game.height);

    Game.sprites[50].draw(graphics, 0, Game.width, 0, 0);

    int offsetX = 0;
    int offsetY = 0;

    if (GameView.planeScrollTimer > 0) {
        // Every plane moves diagonally by (5 - planeScrollTimer) * planeScrollStep px, 0 to 36 px for a
        // step of ±9.
        offsetX = offsetY = (5 - GameView.planeScrollTimer) * GameView.planeScrollStep;
    }

    if (GameView.levelIndex != 9) {
        // The extra plane at the top left is drawn only while sliding down-right, so it can slide
        // into view.
        if (offsetX > 0) {
            Game.sprites[49].setPalette(1);

            int farLeftPlane;

            // Computes (selectedPlane - 2) wrapped over 7 planes: plane 0 gives 5 and plane 1 gives
            // 6.
            if (GameView.selectedPlane - 2 == -1)
                farLeftPlane = 6;
            else if (GameView.selectedPlane - 2 < -1)
                farLeftPlane = 5;
            else
                farLeftPlane = GameView.selectedPlane - 2;

            // Carousel slots lie on a diagonal 45 px apart: x = width - 88 + 45k and y = 92 + 45k
            // for k from -2 to 2. So y runs 2, 47, 92, 137, 182, all shifted by the scroll offset.
            Game.sprites[49].draw(graphics, farLeftPlane, Game.width - 88 - 90 + offsetX, offsetX + 2, 0);

            // Frame 8 drawn over a plane marks one that needs more stars than starTotal.
            if (GameView.planeStarsNeeded[farLeftPlane] > starTotal)
                Game.sprites[49].draw(graphics, 8, Game.width - 88 - 90 + offsetX, offsetX + 2, 0);
        }

        // Neighbours wrap over the 7 planes: the left neighbour of plane 0 is 6, and the right
        // neighbour of plane 6 is 0.
        int leftPlane = GameView.selectedPlane - 1 >= 0 ? GameView.selectedPlane - 1 : 6;

        // On the last scroll frame the plane becoming current is drawn with palette 0 and the
        // outgoing one with palette 1, so the highlight switches just before the indices do.
        if (GameView.planeScrollTimer > 0 && GameView.planeScrollTimer < 2 && GameView.planeOption == leftPlane) {
            Game.sprites[49].setPalette(0);
        } else {
            Game.sprites[49].setPalette(1);
        }

        Game.sprites[49].draw(graphics, leftPlane, Game.width - 88 - 45 + offsetX, offsetY + 47, 0);

        if (GameView.planeStarsNeeded[leftPlane] > starTotal)
            Game.sprites[49].draw(graphics, 8, Game.width - 88 - 45 + offsetX, offsetY + 47, 0);

        // The middle plane uses palette 0, except on the last scroll update (timer 1), when it is
        // about to leave the middle.
        if (GameView.planeScrollTimer > 0 && GameView.planeScrollTimer < 2 && GameView.planeOption != GameView.selectedPlane) {
            Game.sprites[49].setPalette(1);
        } else {
            Game.sprites[49].setPalette(0);
        }

        Game.sprites[49].draw(graphics, GameView.selectedPlane, Game.width - 88 + offsetX, offsetY + 92, 0);

        if (GameView.planeStarsNeeded[GameView.selectedPlane] > starTotal)
            Game.sprites[49].draw(graphics, 8, Game.width - 88 + offsetX, offsetY + 92, 0);

        int rightPlane = GameView.selectedPlane + 1 >= 7 ? 0 : GameView.selectedPlane + 1;
        if (GameView.planeScrollTimer > 0 && GameView.planeScrollTimer < 2 && GameView.planeOption == rightPlane) {
            Game.sprites[49].setPalette(0);
        } else {
            Game.sprites[49].setPalette(1);
        }

        Game.sprites[49].draw(graphics, rightPlane, Game.width - 88 + 45 + offsetX, offsetY + 137, 0);

        if (GameView.planeStarsNeeded[rightPlane] > starTotal)
            Game.sprites[49].draw(graphics, 8, Game.width - 88 + 45 + offsetX, offsetY + 137, 0);

        // The far right plane always uses palette 1 and, unlike the far left one, is drawn whether
        // or not a scroll runs.
        Game.sprites[49].setPalette(1);
        int farRightPlane;
        // Computes (selectedPlane + 2) wrapped over 7 planes: plane 5 gives 0 and plane 6 gives
        // 1.
        if (GameView.selectedPlane + 2 == 7)
            farRightPlane = 0;
        else if (GameView.selectedPlane + 2 > 7)
            farRightPlane = 1;
        else
            farRightPlane = GameView.selectedPlane + 2;

        Game.sprites[49].draw(graphics, farRightPlane, Game.width - 88 + 90 + offsetX, offsetY + 182, 0);

        if (GameView.planeStarsNeeded[farRightPlane] > starTotal)
            Game.sprites[49].draw(graphics, 8, Game.width - 88 + 90 + offsetX, offsetY + 182, 0);
    } else {
        // Level 9 shows only its fixed plane, frame 7, with no carousel.
        Game.sprites[49].setPalette(0);
        Game.sprites[49].draw(graphics, 7, Game.width - 88 + offsetX, offsetY + 92, 0);
    }

    int panelX = (Game.width - Game.sprites[51].width(36)) / 2;
    Game.sprites[51].draw(graphics, 36, panelX, 8, 0);

    if (GameView.levelIndex != 9) {
        // The name panel frame 39 sits at B = height - h46 - h43 - h38 - h0 - 40, using heights of
        // sprite 51 frames. The stat panel starts at B + h38 + 10, and the four bars sit 22, 47,
        // 72 and 97 px below that.
        Game.sprites[51].draw(graphics, 39, panelX, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40, 0);

        // Arrows for browsing planes sit inside the name panel, centred vertically, and show only
        // outside level 9.
        int arrowOffset = (Game.sprites[51].height(38) - Game.sprites[51].height(6)) / 2;

        if (Input.state >= 0 && 6 == Input.downArea || Input.state < 0 && 6 == Input.upArea) {
            Game.sprites[51].draw(graphics, 68, panelX + 2 * Game.sprites[51].width(6), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + arrowOffset, 0);
        } else {
            Game.sprites[51].draw(graphics, 6, panelX + 2 * Game.sprites[51].width(6), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + arrowOffset, 0);
        }

        if (Input.state >= 0 && 7 == Input.downArea || Input.state < 0 && 7 == Input.upArea) {
            Game.sprites[51].draw(graphics, 69, panelX + Game.sprites[51].width(38) - 2 * Game.sprites[51].width(6), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + arrowOffset, 0);
        } else {
            Game.sprites[51].draw(graphics, 7, panelX + Game.sprites[51].width(38) - 2 * Game.sprites[51].width(6), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + arrowOffset, 0);
        }
    } else {
        Game.sprites[51].draw(graphics, 39, panelX, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40, 0);
    }

    Game.sprites[51].draw(graphics, 43, panelX, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10, 0);

    // The bottom soft key background shows when there is something to buy: a locked plane in the
    // info view, or an upgradable plane in the upgrade view.
    if (GameView.levelIndex != 9 && (GameView.upgradeMode == 0 && GameView.planeUpgrades[GameView.selectedPlane] <= 0 || GameView.upgradeMode == 1 && GameView.planeUpgrades[GameView.selectedPlane] < 3)) {
        Game.sprites[51].draw(graphics, 46, (Game.width - Game.sprites[51].width(46)) / 2, Game.height - Game.sprites[51].height(46) - 10, 0);
    }

    // The arrows between the info and upgrade views show only for owned planes below level 3. The
    // info view shows the down arrow; the upgrade view shows the up arrow.
    if (GameView.planeUpgrades[GameView.selectedPlane] > 0 && GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.levelIndex != 9) {
        if (1 != GameView.upgradeMode) {
            if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
                Game.sprites[51].draw(graphics, 63, Game.sprites[51].width(41) / 2 + Game.sprites[51].width(0), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + Game.sprites[51].height(43) + Game.sprites[51].height(0) + 10, 0);
            } else {
                Game.sprites[51].draw(graphics, 1, Game.sprites[51].width(41) / 2 + Game.sprites[51].width(0), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + Game.sprites[51].height(43) + Game.sprites[51].height(0) + 10, 0);
            }
        }

        if (1 == GameView.upgradeMode) {
            if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
                Game.sprites[51].draw(graphics, 62, Game.sprites[51].width(41) / 2 + Game.sprites[51].width(0), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 - Game.sprites[51].height(0) - 10, 0);
            } else {
                Game.sprites[51].draw(graphics, 0, Game.sprites[51].width(41) / 2 + Game.sprites[51].width(0), Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 - Game.sprites[51].height(0) - 10, 0);
            }
        }
    }

    // current stats of the plane
    int speedValue;
    int armorValue;
    short accelValue;
    short fuelValue;

    if (GameView.levelIndex != 9) {
        // Same row choice as in updateShop: upgrade level - 1, and 0 for a locked plane.
        int level = 0 >= GameView.planeUpgrades[GameView.selectedPlane] - 1 ? 0 : GameView.planeUpgrades[GameView.selectedPlane] - 1;

        speedValue = GameView.planeStats[GameView.selectedPlane][level][0] + GameView.planeStats[GameView.selectedPlane][level][1] + GameView.planeStats[GameView.selectedPlane][level][2];
        armorValue = GameView.planeStats[GameView.selectedPlane][level][3];
        accelValue = GameView.planeStats[GameView.selectedPlane][level][4];
        fuelValue = GameView.planeStats[GameView.selectedPlane][level][5];
    } else {
        // For level 9 the speed comes from the flight values, fixed point and halved, so it is far
        // larger than the raw sums used for other levels.
        speedValue = (GameView.planeStats[6][2][0] << 10) * 12 / 16 / 2 + (GameView.planeStats[6][2][1] << 10) * 12 / 16 / 2 + (GameView.planeStats[6][2][2] << 10) * 12 / 16 / 2;
        armorValue = GameView.planeStats[6][2][3] + 20;
        accelValue = GameView.planeStats[6][2][4];
        fuelValue = GameView.planeStats[6][2][5];
    }

    graphics.setColor(16711680);
    if (GameView.upgradeMode == 0) {
        Engine.setTextStyle(0);
        Game.sprites[51].draw(graphics, 40, panelX, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40, 0);

        // A locked plane shows its star requirement while it is not met, and always shows its
        // price.
        if (GameView.planeUpgrades[GameView.selectedPlane] <= 0 && GameView.levelIndex != 9) {
            // The two text lines sit at height - 2 * lineHeight - 12 and one line below. The first
            // holds text 120 with the stars needed; the second holds text 116, the price and text
            // 119.
            if (GameView.planeStarsNeeded[GameView.selectedPlane] > starTotal)
                Engine.drawString(graphics, Engine.getText(120) + " " + GameView.planeStarsNeeded[GameView.selectedPlane],
                        70, Game.height - 2 * Engine.lineHeight - 10 - 2, 0);
            Engine.drawText(graphics, 116, 70, Game.height - 2 * Engine.lineHeight - 10 - 2 + Engine.lineHeight, 0);
            Engine.drawString(graphics, " " + GameView.planeUpgradePrices[GameView.selectedPlane][0] + " " + Engine.getText(119),
                    70 + Engine.textWidth(116), Game.height - 2 * Engine.lineHeight - 10 - 2 + Engine.lineHeight, 0);
        }
    } else {
        Engine.setTextStyle(0);

        // In the upgrade view, text 122 + level - 1 names the next upgrade, so level 1 shows 122
        // and level 2 shows 123. The price shown is planeUpgradePrices[plane][level].
        if (GameView.upgradeMode == 1 && GameView.planeUpgrades[GameView.selectedPlane] < 3) {
            Engine.drawText(graphics, 122 + (GameView.planeUpgrades[GameView.selectedPlane] - 1), 70, Game.height - 2 * Engine.lineHeight - 10 - 2, 0);
            Engine.drawText(graphics, 116, 70, Game.height - 2 * Engine.lineHeight - 10 - 2 + Engine.lineHeight, 0);
            Engine.drawString(graphics, " " + GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]] + " " + Engine.getText(119),
                    70 + Engine.textWidth(116), Game.height - 2 * Engine.lineHeight - 10 - 2 + Engine.lineHeight, 0);
        }
    }

    if (GameView.upgradeMode == 0) {
        Engine.setTextStyle(1);
    } else {
        Engine.setTextStyle(0);
    }

    if (GameView.levelIndex != 9) {
        // Text 108 + plane is the plane's name, and level 9 uses text 115; both are placed at the
        // panel's centre with anchor 17.
        Engine.drawText(graphics, 108 + GameView.selectedPlane, panelX + Game.sprites[51].width(38) / 2,
                Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40
                + (Game.sprites[51].height(38) - Engine.lineHeight) / 2, 17);
    } else {
        Engine.drawText(graphics, 115, panelX + Game.sprites[51].width(38) / 2,
                Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40
                + (Game.sprites[51].height(38) - Engine.lineHeight) / 2, 17);
    }

    Engine.setTextStyle(0);
    // player points
    Engine.drawText(graphics, 117, 20, 8 + (Game.sprites[51].height(36) - Engine.lineHeight) / 2, 0);
    Engine.drawString(graphics, " " + GameView.totalScore, 20 + Engine.textWidth(117),
            8 + (Game.sprites[51].height(36) - Engine.lineHeight) / 2, 0);

    // stars
    Engine.drawString(graphics, " " + Engine.getText(121) + " " + ":", 150,
            8 + (Game.sprites[51].height(36) - Engine.lineHeight) / 2, 0);
    Engine.drawString(graphics, "   " + starTotal, 150 + Engine.textWidth(121) + Engine.stringWidth("  "),
            8 + (Game.sprites[51].height(36) - Engine.lineHeight) / 2, 0);

    graphics.setColor(255);

    // speed bar
    if (GameView.upgradeMode == 1) {
        Engine.setTextStyle(1);
        // In the upgrade view the clip is opened to draw the bar background, frame 45. When the
        // next upgrade is affordable, frame 9 is drawn clipped to the next level's value. The
        // current value bar is drawn over both.
        graphics.setClip(0, 0, Game.width, Game.height);
        Game.sprites[51].draw(graphics, 45, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22, 0);
        Game.sprites[51].draw(graphics, 44, panelX, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10, 0);
        if (GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
            // Speed is the sum of the three speed values of a stats row, the same sum used for the
            // current value.
            int upgradedSpeed = GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][0]
                    + GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][1]
                    + GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][2];
            // Bar width is (w + 2w(v - min) / range) / 3, where w is the width of frame 8 and
            // range is at least 1, so min gives w/3 and max gives w. With w 90, min 10, max 30 and
            // v 20: (90 + 180 * 10 / 20) / 3 = 60 px.
            int upgradedBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (upgradedSpeed - GameView.minSpeed) / (1 >= GameView.maxSpeed - GameView.minSpeed ? 1 : GameView.maxSpeed - GameView.minSpeed)) / 3;
            graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22, upgradedBar, Game.sprites[51].width(8));
            Game.sprites[51].draw(graphics, 9, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22, 0);
        }
    }

    graphics.setColor(255);
    Engine.drawText(graphics, 124, 16, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 - Engine.lineHeight - 1, 0);
    // Current value bar: frame 8 is drawn whole and clipped to that width.
    int speedBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (speedValue - GameView.minSpeed) / (1 >= GameView.maxSpeed - GameView.minSpeed ? 1 : GameView.maxSpeed - GameView.minSpeed)) / 3;
    graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22, speedBar, Game.sprites[51].width(8));
    Game.sprites[51].draw(graphics, 8, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22, 0);
    Engine.setTextStyle(0);

    // armour bar
    if (GameView.upgradeMode == 1) {
        // Armour, acceleration and fuel follow the same pattern with stat indices 3, 4 and 5 and
        // their own min and max, each bar 25 px below the one before.
        Engine.setTextStyle(1);
        graphics.setClip(0, 0, Game.width, Game.height);
        Game.sprites[51].draw(graphics, 45, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 25, 0);
        if (GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
            short upgradedArmor = GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][3];
            int upgradedBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (upgradedArmor - GameView.minArmor) / (1 >= GameView.maxArmor - GameView.minArmor ? 1 : GameView.maxArmor - GameView.minArmor)) / 3;
            graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 25, upgradedBar, Game.sprites[51].width(8));
            Game.sprites[51].draw(graphics, 9, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 25, 0);
        }
    }

    graphics.setColor(255);
    Engine.drawText(graphics, 125, 16, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 - Engine.lineHeight - 1 + 25, 0);
    int armorBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (armorValue - GameView.minArmor) / (1 >= GameView.maxArmor - GameView.minArmor ? 1 : GameView.maxArmor - GameView.minArmor)) / 3;
    graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 25, armorBar, Game.sprites[51].width(8));
    Game.sprites[51].draw(graphics, 8, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 25, 0);
    Engine.setTextStyle(0);

    // acceleration bar
    if (GameView.upgradeMode == 1) {
        Engine.setTextStyle(1);
        graphics.setClip(0, 0, Game.width, Game.height);
        Game.sprites[51].draw(graphics, 45, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 50, 0);
        if (GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
            short upgradedAccel = GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][4];
            int upgradedBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (upgradedAccel - GameView.minAcceleration) / (1 >= GameView.maxAcceleration - GameView.minAcceleration ? 1 : GameView.maxAcceleration - GameView.minAcceleration)) / 3;
            graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 50, upgradedBar, Game.sprites[51].width(8));
            Game.sprites[51].draw(graphics, 9, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 50, 0);
        }
    }

    graphics.setColor(255);
    Engine.drawText(graphics, 126, 16, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 - Engine.lineHeight - 1 + 50, 0);
    int accelBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (accelValue - GameView.minAcceleration) / (1 >= GameView.maxAcceleration - GameView.minAcceleration ? 1 : GameView.maxAcceleration - GameView.minAcceleration)) / 3;
    graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 50, accelBar, Game.sprites[51].width(8));
    Game.sprites[51].draw(graphics, 8, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 50, 0);
    Engine.setTextStyle(0);

    // fuel bar
    if (GameView.upgradeMode == 1) {
        Engine.setTextStyle(1);
        graphics.setClip(0, 0, Game.width, Game.height);
        Game.sprites[51].draw(graphics, 45, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 75, 0);
        if (GameView.planeUpgrades[GameView.selectedPlane] < 3 && GameView.totalScore >= GameView.planeUpgradePrices[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]]) {
            short upgradedFuel = GameView.planeStats[GameView.selectedPlane][GameView.planeUpgrades[GameView.selectedPlane]][5];
            int upgradedBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (upgradedFuel - GameView.minFuel) / (1 >= GameView.maxFuel - GameView.minFuel ? 1 : GameView.maxFuel - GameView.minFuel)) / 3;
            graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 75, upgradedBar, Game.sprites[51].width(8));
            Game.sprites[51].draw(graphics, 9, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 75, 0);
        }
    }

    Engine.drawText(graphics, 127, 16, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 - Engine.lineHeight - 1 + 75, 0);
    int fuelBar = (Game.sprites[51].width(8) + 2 * Game.sprites[51].width(8) * (fuelValue - GameView.minFuel) / (1 >= GameView.maxFuel - GameView.minFuel ? 1 : GameView.maxFuel - GameView.minFuel)) / 3;
    graphics.setClip(7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 75, fuelBar, Game.sprites[51].width(8));
    Game.sprites[51].draw(graphics, 8, 7, Game.height - Game.sprites[51].height(46) - Game.sprites[51].height(43) - Game.sprites[51].height(38) - Game.sprites[51].height(0) - 40 + Game.sprites[51].height(38) + 10 + 22 + 75, 0);

    // The clip returns to the full screen before the soft keys chosen by updateSoftKeys are drawn,
    // left on side 0 and right on side 2.
    graphics.setClip(0, 0, Game.width, Game.height);

    drawSideIcons(graphics, 0, softKeyLeft);
    drawSideIcons(graphics, 2, softKeyRight);
}

/**
 * Resets text scrolling for textId wrapped to width. scrollLimit becomes its line count and
 * viewRows the lines that fit in height; for example, height 60 with 15 px lines gives 4.
 */
static void resetScroll(int textId, int width, int height) {
    scrollLimit = Engine.countLines(textId, width);
    viewRows = height / Engine.lineHeight;

    scrollOffset = 0;
}

/**
 * Starts the logo screen: the animation is centred and the fade timer starts at 595, so
 * updateFadeOut steps 60 times at 10 each. fadeColor = -1 forces the fade tile to be refilled.
 */
public static void startFadeOut() {
    Game.logoAnimation = new Animation(Game.sprites[46]);
    Game.logoAnimation.setAnimation((short) 0);
    Game.logoAnimation.setPosition(Game.width >> 1, Game.height >> 1);

    fadeTimer = 595;
    fadeColor = -1;

    Input.resetPointer();
}

/**
 * Counts fadeTimer down by 10 per update. The update that takes it below 0, the 60th (595 - 600 =
 * -5), frees the fade tile, the logo animation and sprite 46, and switches to state 40.
 */
public static void updateFadeOut() {
    boolean finished = false;
    if ((fadeTimer -= 10) < 0) {
        fadeBuffer = null;

        fadeTimer = 595;
        fadeColor = -1;
        finished = true;
    }
    if (finished) {
        Game.logoAnimation = null;
        Game.sprites[46] = null;
        Game.setState(40);
    }
}

public static void drawFadeOut(Graphics graphics) {
    if (Game.logoAnimation != null) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Game.width, Game.height);
        Game.logoAnimation.draw(graphics);

        // Alpha follows fadeTimer in halves of 300. From 595 down to 300 it is timer - 300, fading
        // the white cover from opaque (capped at 254) to clear. From 299 down to 0 it is 300 -
        // timer, back towards opaque. For example, 450 gives 150.
        int rising = (fadeTimer / 300 & 1) == 0 ? 1 : 0;
        int alpha = fadeTimer % 300;
        if (rising != 0)
            alpha = 300 - alpha;
        if (alpha > 254)
            alpha = 254;
        // White with that alpha, as ARGB.
        int color = alpha << 24 | 0xffffff;
        int width = Game.width;
        int height = Game.height;

        // The 64 x 64 tile of 4096 pixels is refilled only when the color changes from the last
        // fill.
        if (fadeBuffer == null) {
            fadeBuffer = new int[4096];
            fadeColor = -1;
        }
        if (fadeColor != color) {
            for (int pixel = 0; pixel < 4096; pixel++) {
                fadeBuffer[pixel] = color;
            }
            fadeColor = color;
        }

        // cover the screen with 64x64 translucent tiles
        int columns = width / 64 + 1;
        int rows = height / 64 + 1;
        int x = 0;
        int tileWidth = 64;
        for (int column = 0; column < columns; column++) {
            // The last column and row are trimmed to the screen. Width 240 gives 4 columns at x 0,
            // 64, 128 and 192, the last 48 px wide.
            if (width < x + tileWidth) {
                tileWidth = width - x;
            }
            int y = 0;
            int tileHeight = 64;
            for (int row = 0; row < rows; row++) {
                if (height < y + tileHeight) {
                    tileHeight = height - y;
                }
                // drawRGB with processAlpha true blends the tile over the logo, with a scanline
                // length of 64.
                graphics.drawRGB(fadeBuffer, 0, 64, x, y, tileWidth, tileHeight, true);
                y += 64;
            }
            x += 64;
        }
    }
}

/**
 * Starts the splash animation from sprite 52, centred. fadeTimer starts at 595, so updateSplash
 * ends it once the summed elapsed values pass 2405.
 */
public static void startSplash() {
    Game.splashAnimation = new Animation(Game.sprites[52]);
    Game.splashAnimation.setAnimation((short) 0);
    Game.splashAnimation.setPosition(Game.width >> 1, Game.height >> 1);

    fadeTimer = 595;
    fadeColor = -1;

    Input.resetPointer();
}

/**
 * Adds elapsed to fadeTimer, except that a timer at 0 first becomes 1. Past 3000 the timer returns
 * to 0, the animation and sprite 52 are dropped, and the state becomes 40.
 */
public static void updateSplash(long elapsed) {
    boolean finished = false;
    if (fadeTimer == 0)
        fadeTimer = 1;
    else
        fadeTimer += elapsed;
    if (fadeTimer > 3000) {
        fadeTimer = 0;
        finished = true;
    }
    if (finished) {
        Game.splashAnimation = null;
        Game.sprites[52] = null;
        Game.setState(40);
    }
}

static void drawSplash(Graphics graphics) {
    if (Game.splashAnimation != null) {
        graphics.setColor(2652328);
        graphics.fillRect(0, 0, Game.width, Game.height);
        // The position is set again on every draw from the current screen size, with sprite 52
        // frame 1 centred at the top over the animation.
        Game.splashAnimation.setPosition(Game.width >> 1, Game.height >> 1);
        Game.splashAnimation.draw(graphics);
        Game.sprites[52].draw(graphics, 1, (Game.width - Game.sprites[52].widths[1]) / 2, 0, 0);
    }
}

public static void startIntro() {
    // Loads sprite 52 data from the sprite archive, then its images from the image archive.
    // fadeTimer is left as it is; after updateSplash it is 0.
    Pack.open("s", Engine.spriteArchive);
    byte[] data = Pack.read(52);
    Game.sprites[52] = new Sprite();
    Game.sprites[52].load(data, 0);
    Pack.close();
    Pack.open("i", Engine.imageArchive);
    data = Pack.read(52);
    Game.sprites[52].loadImages(data);
    Pack.close();

    Game.introAnimation = new Animation(Game.sprites[52]);
    Game.introAnimation.setAnimation((short) 0);
    Game.introAnimation.setPosition(Game.width >> 1, Game.height >> 1);

    Input.resetPointer();
}

/**
 * Uses the same 3000 limit as updateSplash and advances the animation each call. At the end it
 * opens screen 2 and starts sound 32773 with -1 as its second argument.
 */
public static void updateIntro(long elapsed) {
    Game.introAnimation.update();
    boolean finished = false;
    if (fadeTimer == 0)
        fadeTimer = 1;
    else
        fadeTimer += elapsed;
    if (fadeTimer > 3000) {
        fadeTimer = 0;
        finished = true;
    }
    if (finished) {
        Game.introAnimation = null;
        Game.sprites[52] = null;
        openScreen(2);
        Engine.playSound(32773, -1);
    }
}

static void drawIntro(Graphics graphics) {
    if (Game.introAnimation != null) {
        graphics.setColor(2652328);
        graphics.fillRect(0, 0, Game.width, Game.height);
        Game.introAnimation.setPosition(Game.width >> 1, Game.height >> 1);
        Game.introAnimation.draw(graphics);
        Game.sprites[52].draw(graphics, 1, (Game.width - Game.sprites[52].widths[1]) / 2, 0, 0);
    }

    // Font 2 and style 0 are set even when there is no animation left to draw.
    Engine.setFont(2);
    Engine.setTextStyle(0);
}

/**
 * Steps soundMode forward or back over 0..3 and steps again whenever it lands on 3, so the cycle
 * is 0, 1, 2: forward from 2 gives 0, and back from 0 gives 2.
 */
private static void changeSoundMode(boolean forward) {
    boolean valid = false;

    while (!valid) {
        if (forward) {
            if (++soundMode > 3) {
                soundMode = 0;
            }
        } else {
            if (--soundMode < 0) {
                soundMode = 3;
            }
        }

        // mode 3 is skipped
        valid = true;
        if (soundMode == 3) {
            valid = false;
        }
    }
    applySoundMode();
}

/**
 * Updates the sound label and engine settings from soundMode and plays a short sample of the
 * new mode. No sample plays in states 10 and 90, while samplesMuted is set, or on menu screen 1 in
 * state 50.
 */
private static void applySoundMode() {
    if (soundMode == 1) {
        soundLabelId = 95;
    } else if (soundMode == 2) {
        soundLabelId = 96;
    } else if (soundMode == 3) {
        soundLabelId = 97;
    } else {
        soundLabelId = 94;
    }
    // The first channel is on in modes 1 and 3, the second in modes 2 and 3.
    Engine.setSoundOptions(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);

    if (Game.state != 10 && Game.state != 90 && !samplesMuted && (Game.state != 50 || currentScreen != 1)) {
        // Mode 2 plays sample 8208 once and returns; mode 1 starts 32773 with -1; mode 0 plays
        // nothing.
        if (soundMode == 2) {
            Engine.playSound(8208, 1);
            return;
        }
        if (soundMode == 1) {
            Engine.playSound(32773, -1);
        }
    }
}

/**
 * Flips vibration and vibrates once when it has just been switched on.
 */
private static void toggleVibration() {
    Engine.setVibration(!Engine.isVibrationOn());
    if (Engine.isVibrationOn()) {
        Engine.vibrate();
    }
}

/**
 * Writes the save record. The field order must match loadGame exactly: sound mode, vibration,
 * language, points, ten stats, bonus count, seven plane flags, unlocked level, plane, three flags,
 * packed upgrades, packed stars. Nothing is written before loadGame has set saveReady. With
 * skipInMainMenu the call is skipped on menu screen 1.
 */
public static void saveGame(boolean skipInMainMenu) {
    if (!Game.saveReady) {
        return;
    }

    if (skipInMainMenu && Game.state == 50 && currentScreen == 1) {
        return;
    }

    // Every field goes into a byte buffer first, and the buffer reaches Engine.storeSaveData only
    // after the last write; any exception on the way skips the store.
    DataOutputStream dos = null;
    try {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        dos = new DataOutputStream(byteArrayOutputStream);

        dos.writeByte(soundMode);
        dos.writeByte(Engine.isVibrationOn() ? 1 : 0);
        dos.writeByte(selectedLanguage);

        dos.writeInt(GameView.totalScore);

        dos.writeInt(Game.totalPlanes);
        dos.writeInt(Game.totalTanks);
        dos.writeInt(Game.totalShips);
        dos.writeInt(Game.totalTurrets);
        dos.writeInt(Game.totalHidden);
        dos.writeInt(Game.totalBuildings);
        dos.writeInt(Game.totalBonus);
        dos.writeInt(Game.totalRescued);
        dos.writeInt(Game.levelsPlayed);
        dos.writeInt(Game.accumulatedScore);
        // writeByte keeps only the low 8 bits of bonusCount.
        dos.writeByte(Game.bonusCount);

        // One byte per plane flag, planes 0 to 6.
        for (int i = 0; i < 7; i++) {
            dos.writeByte(missionWonWithPlane[i]);
        }

        dos.writeInt(GameView.highestLevel);
        dos.writeInt(GameView.selectedPlane);

        if (GameView.tutorialCompleted) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        if (GameView.gameCompleted) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        if (GameView.spareFlag) {
            dos.writeByte(1);
        } else {
            dos.writeByte(0);
        }

        // plane upgrade levels, 2 bits each
        int offset = 0;
        byte packedUpgrades = 0;
        // Four planes per byte, plane i at bits 2 * (i % 4). A byte is written when offset reaches
        // 8, and the last partial byte after the loop, so planes 0-3 fill the first byte and
        // planes 4-6 the second. Levels 1, 1, 2, 0 give 1 + 4 + 32 = 37. Each level must fit in 2
        // bits, 0 to 3.
        for (int i = 0; i < 7; i++) {
            if (8 == offset) {
                offset = 0;
                dos.writeByte(packedUpgrades);
                packedUpgrades = 0;
            }

            packedUpgrades |= (byte) (GameView.planeUpgrades[i] << offset);
            offset += 2;
        }
        dos.writeByte(packedUpgrades);

        // level stars, 2 bits each
        int packedStars = 0;
        // Sixteen levels per int at bits 2 * (i % 16). With 10 levels only the final writeInt
        // runs, so one int holds all the stars, each 0 to 3. Stars 3 and 2 on levels 0 and 1 give
        // 3 | 2 << 2 = 11.
        for (int i = 0; i < 10; i++) {
            if (i % 16 == 0) {
                packedStars = 0;
            }
            packedStars |= GameView.levelStars[i] << 2 * (i % 16);
            if (i % 16 == 15) {
                dos.writeInt(packedStars);
            }
        }
        dos.writeInt(packedStars);

        Engine.storeSaveData(byteArrayOutputStream);
    } catch (Throwable ignored) {
    } finally {
        // Write failures are dropped silently, and the stream is closed whether or not the store
        // ran.
        try {
            if (dos != null)
                dos.close();
        } catch (Throwable ignored) {
        }
    }
}

/**
 * Reads the save record in the order saveGame writes it. With no data, empty data or a record that
 * cannot be read whole, defaults come from resetGame. saveReady is set first so later saves can
 * happen even after a failed read.
 */
private static void loadGame() {
    Game.saveReady = true;
    DataInputStream dis = null;
    ByteArrayInputStream byteArrayInputStream = Engine.loadSaveData();
    try {
        // A record with available() of 0 counts as no record, so resetGame supplies a new player's
        // values.
        if (byteArrayInputStream != null && byteArrayInputStream.available() != 0) {
            dis = new DataInputStream(byteArrayInputStream);
            // applySoundMode runs at once, so the channels and label match the loaded mode.
            soundMode = dis.readByte();
            applySoundMode();

            // Vibration is on only for a stored 1.
            Engine.setVibration(dis.readByte() == 1);

            // A stored -1 keeps the language unchosen, which sends returnToMenu to the language
            // list.
            selectedLanguage = dis.readByte();

            GameView.totalScore = dis.readInt();

            Game.totalPlanes = dis.readInt();
            Game.totalTanks = dis.readInt();
            Game.totalShips = dis.readInt();
            Game.totalTurrets = dis.readInt();
            Game.totalHidden = dis.readInt();
            Game.totalBuildings = dis.readInt();
            Game.totalBonus = dis.readInt();
            Game.totalRescued = dis.readInt();
            Game.levelsPlayed = dis.readInt();
            Game.accumulatedScore = dis.readInt();
            Game.bonusCount = dis.readByte();

            missionWonWithPlane = new byte[7];
            for (int i = 0; i < 7; i++) {
                missionWonWithPlane[i] = dis.readByte();
            }

            GameView.highestLevel = dis.readInt();
            GameView.selectedPlane = dis.readInt();

            // Each flag reads as true for any nonzero byte.
            if (dis.readByte() == 0) {
                GameView.tutorialCompleted = false;
            } else {
                GameView.tutorialCompleted = true;
            }

            if (dis.readByte() == 0) {
                GameView.gameCompleted = false;
            } else {
                GameView.gameCompleted = true;
            }

            if (dis.readByte() == 0) {
                GameView.spareFlag = false;
            } else {
                GameView.spareFlag = true;
            }

            // bitOffset starts at 8 so the first pass reads a byte; new bytes are read for planes
            // 0 and 4. Each level is the 2 bits at bitOffset, masked with 3 so the sign of the
            // byte cannot leak in.
            int bitOffset = 8;
            byte packedUpgrades = 0;
            for (int i = 0; i < 7; i++) {
                if (8 == bitOffset) {
                    bitOffset = 0;
                    packedUpgrades = dis.readByte();
                }

                GameView.planeUpgrades[i] = (byte) (packedUpgrades >> bitOffset & 3);
                bitOffset += 2;
            }

            // starTotal is not stored; it is rebuilt as the sum of the unpacked stars, so 11
            // unpacks to 3 and 2 for a total of 5.
            starTotal = 0;
            int packedStars = dis.readInt();
            for (int i = 0; i < 10; i++) {
                GameView.levelStars[i] = (short) (packedStars >> (i << 1) & 3);
                starTotal += GameView.levelStars[i];
            }

            // The record holds no achievement flags, so earnedAchievements starts all zero after a
            // load.
            earnedAchievements = new byte[achievementCount];

            for (int i = 0; i < achievementCount; i++) {
                earnedAchievements[i] = 0;
            }
        } else {
            resetGame();
        }
    } catch (Exception e) {
        // A record cut short makes DataInputStream throw EOFException. resetGame then overwrites
        // the fields already read with new-player values.
        resetGame();
    } finally {
        try {
            if (dis != null)
                dis.close();
        } catch (Throwable ignored) {
        }
    }
}

/**
 * Defaults for a new player: sound off, no vibration, no language chosen (-1), planes 0 and 1 owned
 * at level 1, level 1 unlocked and all counters zero.
 */
private static void resetGame() {
    // applySoundMode with mode 0 turns both channels off and sets the label to text 94.
    soundMode = 0;
    applySoundMode();
    Engine.setVibration(false);
    selectedLanguage = -1;

    GameView.totalScore = 0;
    starTotal = 0;

    for (int i = 0; i < 7; i++) {
        GameView.planeUpgrades[i] = 0;
    }

    // the first two planes are owned from the start
    GameView.planeUpgrades[0] = 1;
    GameView.planeUpgrades[1] = 1;

    for (int i = 0; i < 10; i++) {
        GameView.levelStars[i] = 0;
    }

    Game.totalPlanes = 0;
    Game.totalTanks = 0;
    Game.totalShips = 0;
    Game.totalTurrets = 0;
    Game.totalHidden = 0;
    Game.totalBuildings = 0;
    Game.totalBonus = 0;
    Game.totalRescued = 0;
    Game.levelsPlayed = 0;
    Game.accumulatedScore = 0;
    Game.bonusCount = 0;

    // Level 1 is unlocked and the map highlight starts on level 0.
    GameView.highestLevel = 1;
    GameView.highlightedLevel = 0;
    GameView.levelIndex = 0;
    GameView.selectedPlane = 0;

    GameView.tutorialCompleted = false;
    GameView.gameCompleted = false;
    GameView.spareFlag = false;

    earnedAchievements = new byte[achievementCount];
    for (int i = 0; i < achievementCount; i++) {
        earnedAchievements[i] = 0;
    }

    missionWonWithPlane = new byte[7];
    for (int i = 0; i < 7; i++) {
        missionWonWithPlane[i] = 0;
    }
}

/**
 * Input for the reward list. One key opens state 108 and back goes to state 111. The vertical
 * keys change the focused row, and the horizontal keys move within the medal or achievement row.
 */
static void updateRewardList() {
    // Key mask 1 opens state 108 with the scroll reset; key mask 8192 goes to state 111.
    if (Game.isKeyPressed(1L, 1L)) {
        Game.setState(108);
        scrollOffset = 0;
    }

    if (Game.isKeyPressed(8192L, 8192L)) {
        Game.setState(111);
    }

    // Up and down wrap through row 0 (rank), 1 (medals) and 2 (achievements).
    if (Game.isKeyPressed(Player.UP, Player.UP)) {
        if (focusedRow > 0) {
            focusedRow--;
        } else {
            focusedRow = 2;
        }
    }

    if (Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
        if (focusedRow < 2) {
            focusedRow++;
        } else {
            focusedRow = 0;
        }
    }

    // Left and right act only on rows 1 and 2, stopping at the ends without wrapping.
    if (Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
        if (focusedRow == 1) {
            if (medalCursor > 0) {
                medalCursor--;
            }
            // Moving left past the first shown slot pulls the window back onto the cursor.
            if (medalScroll > medalCursor) {
                medalScroll = medalCursor;
            }
        }
        if (focusedRow == 2) {
            if (achievementCursor > 0) {
                achievementCursor--;
            }
            if (achievementScroll > achievementCursor) {
                achievementScroll = achievementCursor;
            }
        }
    }

    if (Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
        if (focusedRow == 1) {
            if (medalCursor < medalSlotCount - 1) {
                medalCursor++;
            }
            // Three slots show, so the window moves once the cursor passes its last slot: cursor 3
            // sets the scroll to 1, showing slots 1 to 3.
            if (medalCursor - 3 + 1 > medalScroll) {
                medalScroll = medalCursor - 3 + 1;
            }
        }
        if (focusedRow == 2) {
            if (achievementCursor < achievementCount - 1) {
                achievementCursor++;
            }
            if (achievementCursor - 3 + 1 > achievementScroll) {
                achievementScroll = achievementCursor - 3 + 1;
            }
        }
    }
}

/**
 * Draws the reward list: rank title and badge, a row of three medal slots, a row of three
 * achievement slots, a description box for the focused row, and lines marking that row. The
 * sections are spaced evenly: the free height is split into 5 gaps, before, between and after the
 * four blocks.
 */
static void drawRewardList(Graphics graphics) {
    graphics.setClip(0, 0, Game.width, Game.height);

    drawBackground(graphics);

    Engine.setTextStyle(1);

    // rank title
    int rankTextY = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
            - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4 - rowHeight) / 2;

    // Rank is min(starTotal, 25) / 5, from 0 to 5. For example, 12 stars give rank 2, title text
    // 203 and badge frame 2.
    Engine.drawString(graphics, Engine.getText(200) + " - " + Engine.getText(201 + (starTotal <= 25 ? starTotal : 25) / 5), 20, rankTextY, 0);

    int rankFrame = 0 + (starTotal <= 25 ? starTotal : 25) / 5;
    Game.sprites[57].draw(graphics, rankFrame, Game.width - 20 - Game.sprites[57].width(rankFrame),
            (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4 - Game.sprites[57].height(rankFrame)) / 2, 0);

    // mission medals
    int medalSectionPad = (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4 - (rowHeight + Game.sprites[57].height(6))) / 2;
    Engine.drawString(graphics, Engine.getText(207), Game.width >> 1,
            (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4) + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4)
            - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + medalSectionPad - rowHeight, 1);

    int medalRowY = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
            - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + rowHeight + medalSectionPad;
    // A row of three slots with an arrow and a 5 px gap on each side, centred.
    int medalRowX = (Game.width - 3 * Game.sprites[57].width(6) - 2 * Game.sprites[51].width(6) - 20) / 2;

    // The left arrow is hidden on the first slot and the right arrow on the last, medalSlotCount -
    // 1.
    if (medalCursor != 0) {
        if (Input.state >= 0 && 6 == Input.downArea || Input.state < 0 && 6 == Input.upArea) {
            Game.sprites[51].draw(graphics, 68, 15, medalRowY, 0);
        } else {
            Game.sprites[51].draw(graphics, 6, 15, medalRowY, 0);
        }
    }

    int slotX = medalRowX + (Game.sprites[51].width(6) + 5);
    for (int slot = medalScroll; slot < medalScroll + 3; slot++) {
        // Slot n shows level n + 1, so the slots cover levels 1..9. A level with stars shows
        // its picture with the stars; otherwise the locked frame is shown.
        if (GameView.levelStars[slot + 1] > 0) {
            Game.sprites[57].draw(graphics, slot + 6, slotX, medalRowY, 0);
            // Earned stars are spread evenly: the gap is (medal width - 3 star widths) / 4, and
            // star k sits at 1 + gap + k (gap + star width).
            int starGap = (Game.sprites[57].width(slot + 6) - 3 * Game.sprites[57].width(15)) / 4;
            int starY = medalRowY + (Game.sprites[57].height(slot + 6) - Game.sprites[57].height(15)) / 2;
            for (int star = 0; star < GameView.levelStars[slot + 1]; star++) {
                Game.sprites[57].draw(graphics, 15, slotX + 1 + starGap + (starGap + Game.sprites[57].width(15)) * star, starY, 0);
            }
        } else {
            Game.sprites[58].draw(graphics, slot + 1, slotX, medalRowY, 0);
        }
        if (slot == medalCursor && focusedRow == 1) {
            // Focus frame 0 of sprite 58 sits 1 px up and left of the slot, and shows only while
            // the medal row is focused.
            Game.sprites[58].draw(graphics, 0, slotX - 1, medalRowY - 1, 0);
        }
        slotX += Game.sprites[57].width(6) + 5;
    }

    if (medalCursor != medalSlotCount - 1) {
        if (Input.state >= 0 && 7 == Input.downArea || Input.state < 0 && 7 == Input.upArea) {
            Game.sprites[51].draw(graphics, 69, Game.width - 15, medalRowY, 0);
        } else {
            Game.sprites[51].draw(graphics, 7, Game.width - 15, medalRowY, 0);
        }
    }

    // achievements
    int achievementSectionPad = (2 * (Game.sprites[58].height(24) + 10) + 4 - (rowHeight + Game.sprites[57].height(18))) / 2;
    Engine.drawString(graphics, Engine.getText(208), Game.width >> 1,
            (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4) + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4)
            - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5
            + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4)
            - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + achievementSectionPad - rowHeight, 1);

    int achievementRowY = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
            - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + rowHeight + achievementSectionPad;
    // Achievement arrows are centred on frame 16's height, and slots are 10 px apart.
    int achievementArrowY = achievementRowY + (Game.sprites[57].height(16) - Game.sprites[51].height(6)) / 2;
    int achievementRowX = (Game.width - 3 * Game.sprites[57].width(18) - 2 * Game.sprites[51].width(6) - 40) / 2;

    if (achievementCursor != 0) {
        if (Input.state >= 0 && 12 == Input.downArea || Input.state < 0 && 12 == Input.upArea) {
            Game.sprites[51].draw(graphics, 68, 15, achievementArrowY, 0);
        } else {
            Game.sprites[51].draw(graphics, 6, 15, achievementArrowY, 0);
        }
    }

    int achievementSlotX = achievementRowX + (Game.sprites[51].width(6) + 10);
    for (int achievement = achievementScroll; achievement < achievementScroll + 3; achievement++) {
        // An earned achievement n shows sprite 57 frame 16 + n and an unearned one sprite 58 frame
        // 10 + n; focus overlays sprite 58 frame 24 + n.
        if (earnedAchievements[achievement] > 0) {
            Game.sprites[57].draw(graphics, achievement + 16, achievementSlotX, achievementRowY, 0);
        } else {
            Game.sprites[58].draw(graphics, achievement + 10, achievementSlotX, achievementRowY, 0);
        }
        if (achievement == achievementCursor && focusedRow == 2) {
            Game.sprites[58].draw(graphics, achievement + 24, achievementSlotX, achievementRowY, 0);
        }
        achievementSlotX += Game.sprites[57].width(18) + 10;
    }

    if (achievementCursor != achievementCount - 1) {
        if (Input.state >= 0 && 13 == Input.downArea || Input.state < 0 && 13 == Input.upArea) {
            Game.sprites[51].draw(graphics, 69, Game.width - 15, achievementArrowY, 0);
        } else {
            Game.sprites[51].draw(graphics, 7, Game.width - 15, achievementArrowY, 0);
        }
    }

    // description box
    int boxX = (Game.width - Game.sprites[51].width(50)) / 2;
    int boxY = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
            - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5 + (2 * (Game.sprites[58].height(24) + 10) + 4) + (Game.height
            - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4)
            - Game.sprites[51].height(50) - 40) / 5;
    Game.sprites[51].draw(graphics, 50, boxX, boxY, 0);

    Engine.setTextStyle(0);
    if (focusedRow == 2) {
        // Description texts start at 215 for achievements and 230 for the medal slots.
        Engine.drawTextBox(graphics, 215 + achievementCursor, boxX + 10, boxY, Game.width - 2 * (boxX + 10), 4 * Engine.lineHeight, 0, 0);
    } else if (focusedRow == 1) {
        Engine.drawTextBox(graphics, 230 + medalCursor, boxX + 10, boxY, Game.width - 2 * (boxX + 10), 4 * Engine.lineHeight, 0, 0);
    } else {
        short[] text;
        // Rank row text is 211 at 25 stars or more. Otherwise it is text 212 with the stars left
        // to the next rank, 5 - starTotal % 5: at 12 stars that is 3, and at a multiple of 5 it is
        // 5.
        if (starTotal >= 25) {
            text = Engine.encode(Engine.getText(211));
        } else {
            int starsMissing = 5 - starTotal % 5;
            text = Engine.encode(Engine.getText(212) + " " + starsMissing + "" + " " + Engine.getText(121));
        }

        Engine.drawGlyphBox(graphics, text, boxX + 10, boxY, Game.width - 2 * (boxX + 10), 4 * Engine.lineHeight, 0);
    }

    // frame lines around the selected row
    int lineTop = 0;
    int lineBottom = 0;
    // The two 2 px lines sit 2 px above the focused block's top and at its bottom edge, using the
    // same gap G as the layout.
    switch (focusedRow) {
        case 0:
            lineTop = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 - 2;
            lineBottom = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4);
            break;
        case 1:
            lineTop = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4)
                    + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 - 2;
            lineBottom = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4)
                    + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5
                    + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4);
            break;
        case 2:
            lineTop = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4)
                    + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5
                    + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4)
                    - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 - 2;
            lineBottom = (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5 + (Game.sprites[57].height(0) + 4)
                    + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) - (Game.sprites[57].height(0) + 4)
                    - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5
                    + (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4) + (Game.height - (rowHeight + 3 * (Game.sprites[57].height(6) + 5) + 4)
                    - (Game.sprites[57].height(0) + 4) - (2 * (Game.sprites[58].height(24) + 10) + 4) - Game.sprites[51].height(50) - 40) / 5
                    + (2 * (Game.sprites[58].height(24) + 10) + 4);
            break;
        default:
            break;
    }
    graphics.setColor(3866549);
    graphics.fillRect(0, lineTop, Game.width, 2);
    graphics.fillRect(0, lineBottom, Game.width, 2);
    // Centre key frame 8 sits at the bottom, with frame 27 over it while area 23 is pressed and
    // text 296 above it.
    Game.sprites[54].draw(graphics, 8, Game.width / 2, Game.height, 0);

    if (Input.state >= 0 && 23 == Input.downArea || Input.state < 0 && 23 == Input.upArea) {
        Game.sprites[54].draw(graphics, 27, Game.width / 2, Game.height, 0);
    }

    Engine.setTextStyle(1);
    Engine.drawString(graphics, Engine.getText(296), Game.width >> 1, Game.height - 4 * rowHeight / 3, 1);

    drawSideIcons(graphics, 2, 11);
}

static void resetSession() {
}

/**
 * Sets each achievement whose goal is met. Flags are only ever set, never cleared here.
 * Achievement 8 needs the final level won and all seven plane flags set.
 */
static void updateAchievements() {
    // Counter goals: 200 planes, 200 tanks and ships together, 200 turrets, 100 each of buildings,
    // bonuses, rescues and hidden targets, and a bonus count of 5.
    if (Game.totalPlanes >= 200) {
        earnedAchievements[0] = 1;
    }
    if (Game.totalTanks + Game.totalShips >= 200) {
        earnedAchievements[1] = 1;
    }
    if (Game.totalTurrets >= 200) {
        earnedAchievements[2] = 1;
    }
    if (Game.totalBuildings >= 100) {
        earnedAchievements[3] = 1;
    }
    if (Game.totalBonus >= 100) {
        earnedAchievements[4] = 1;
    }
    if (Game.totalRescued >= 100) {
        earnedAchievements[5] = 1;
    }
    if (Game.totalHidden >= 100) {
        earnedAchievements[6] = 1;
    }
    if (Game.bonusCount >= 5) {
        earnedAchievements[7] = 1;
    }

    boolean allPlanesWon = true;
    if (GameView.gameCompleted) {
        for (int i = 0; i < 7; i++) {
            if (missionWonWithPlane[i] == 0) {
                allPlanesWon = false;
                break;
            }
        }
    } else {
        allPlanesWon = false;
    }
    if (allPlanesWon) {
        earnedAchievements[8] = 1;
    }
    // Progress goals: highest level 4 and 7 unlocked. Achievements 11 and 13 both need level 9
    // unlocked with the game completed, and 12 needs an accumulated score of 250000.
    if (GameView.highestLevel >= 4) {
        earnedAchievements[9] = 1;
    }
    if (GameView.highestLevel >= 7) {
        earnedAchievements[10] = 1;
    }
    if (GameView.highestLevel >= 9 && GameView.gameCompleted) {
        earnedAchievements[11] = 1;
    }
    if (Game.accumulatedScore >= 250000) {
        earnedAchievements[12] = 1;
    }
    if (GameView.highestLevel >= 9 && GameView.gameCompleted) {
        earnedAchievements[13] = 1;
    }
}

/**
 * Marks in newAchievements the goals met now that earnedAchievements does not hold yet. It must
 * run before updateAchievements, or nothing would count as new. Achievement 13 is not checked here.
 */
static void findNewAchievements() {
    // Allocated on first use and cleared on each call, so it holds only this call's findings.
    if (newAchievements == null)
        newAchievements = new byte[achievementCount];

    for (int i = 0; i < achievementCount; i++)
        newAchievements[i] = 0;

    if (Game.totalPlanes >= 200 && earnedAchievements[0] == 0)
        newAchievements[0] = 1;

    if (Game.totalTanks + Game.totalShips >= 200 && earnedAchievements[1] == 0)
        newAchievements[1] = 1;

    if (Game.totalTurrets >= 200 && earnedAchievements[2] == 0)
        newAchievements[2] = 1;

    if (Game.totalBuildings >= 100 && earnedAchievements[3] == 0)
        newAchievements[3] = 1;

    if (Game.totalBonus >= 100 && earnedAchievements[4] == 0)
        newAchievements[4] = 1;

    if (Game.totalRescued >= 100 && earnedAchievements[5] == 0)
        newAchievements[5] = 1;

    if (Game.totalHidden >= 100 && earnedAchievements[6] == 0)
        newAchievements[6] = 1;

    if (Game.bonusCount >= 5 && earnedAchievements[7] == 0)
        newAchievements[7] = 1;

    boolean allPlanesWon = true;

    // The plane loop runs only when the game is completed and achievement 8 is not yet earned.
    if (GameView.gameCompleted && earnedAchievements[8] == 0) {
        for (int i = 0; i < 7; i++) {
            if (missionWonWithPlane[i] == 0) {
                allPlanesWon = false;
                break;
            }
        }
    } else
        allPlanesWon = false;

    if (allPlanesWon)
        newAchievements[8] = 1;

    if (GameView.highestLevel >= 4 && earnedAchievements[9] == 0)
        newAchievements[9] = 1;

    if (GameView.highestLevel >= 7 && earnedAchievements[10] == 0)
        newAchievements[10] = 1;

    if (GameView.highestLevel >= 9 && GameView.gameCompleted && earnedAchievements[11] == 0)
        newAchievements[11] = 1;

    if (Game.accumulatedScore >= 250000 && earnedAchievements[12] == 0)
        newAchievements[12] = 1;
}

static void updateStatistics() {
    // Key mask 8192 goes to state 52.
    if (Game.isKeyPressed(8192L, 8192L)) {
        Game.setState(52);
    }

    // Font 1 is set before lineHeight is read, so the height matches the statistics text.
    Engine.setFont(1);
    if (Game.isKeyPressed(Player.UP, Player.UP) && scrollOffset > 0) {
        scrollOffset--;
    }
    if (Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
        // Must use the same box height as drawStatistics, so the last line stops at the bottom.
        int visibleLines = (Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2]) / Engine.lineHeight;

        // Twelve line slots in all. With a 150 px box and 15 px lines, 10 fit, so scrolling stops
        // at offset 2.
        if (scrollOffset < 12 - visibleLines)
            scrollOffset++;
    }
}

static void drawStatistics(Graphics graphics) {
    graphics.setClip(0, 0, Game.width, Game.height);

    drawBackground(graphics);

    Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
    Engine.setFont(1);
    Engine.setTextStyle(1);
    Engine.drawString(graphics, Engine.getText(296), Game.width >> 1, 10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, 1);

    // The box spans the title panel's width, its inner text width plus 20. It starts 10 px below
    // the panel and ends 10 px above a strip of sprite 54 frame 2's height. drawTextScreen uses
    // the same box.
    final int BOX_X = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
    final int BOX_Y = 20 + Game.sprites[51].heights[36];
    final int BOX_WIDTH = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
    final int BOX_HEIGHT = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2];

    drawPanel(graphics, BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);

    Engine.setFont(1);
    Engine.setTextStyle(1);

    final int NUM_LINES = 12;
    final int LABEL_X = BOX_X + 35;
    // Values start at the left edge of a seven-digit field that ends 10 px inside the box's right
    // edge.
    int valueX = BOX_X + BOX_WIDTH - 10 - Engine.glyphWidth(Engine.encode("0000000"));

    // The twelve slots are centred vertically when they fit. Slots 4 and 9 have no entry and stay
    // blank between the groups.
    int topPad = (BOX_HEIGHT - NUM_LINES * Engine.lineHeight) / 2;
    int visibleRows = NUM_LINES;

    // When they do not fit, the text starts at the box top, only the rows that fit are drawn from
    // scrollOffset, and values move left by an arrow's width.
    if (NUM_LINES * Engine.lineHeight > BOX_HEIGHT) {
        topPad = 0;
        visibleRows = (Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2]) / Engine.lineHeight;
        valueX -= Game.sprites[51].widths[0];
    }

    // Slot k is drawn at the box top + topPad + (k - scrollOffset) * lineHeight, and only while
    // scrollOffset <= k < scrollOffset + visibleRows.
    if (scrollOffset <= 0 && scrollOffset + visibleRows > 0) {
        Engine.drawString(graphics, Engine.getText(292), LABEL_X, (0 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalPlanes, valueX, (0 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 1 && scrollOffset + visibleRows > 1) {
        Engine.drawString(graphics, Engine.getText(283), LABEL_X, (1 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalTanks, valueX, (1 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 2 && scrollOffset + visibleRows > 2) {
        Engine.drawString(graphics, Engine.getText(284), LABEL_X, (2 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalShips, valueX, (2 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 3 && scrollOffset + visibleRows > 3) {
        Engine.drawString(graphics, Engine.getText(285), LABEL_X, (3 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalTurrets, valueX, (3 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 5 && scrollOffset + visibleRows > 5) {
        Engine.drawString(graphics, Engine.getText(286), LABEL_X, (5 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalBuildings, valueX, (5 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 6 && scrollOffset + visibleRows > 6) {
        Engine.drawString(graphics, Engine.getText(288), LABEL_X, (6 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalBonus, valueX, (6 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 7 && scrollOffset + visibleRows > 7) {
        Engine.drawString(graphics, Engine.getText(287), LABEL_X, (7 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalRescued, valueX, (7 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 8 && scrollOffset + visibleRows > 8) {
        Engine.drawString(graphics, Engine.getText(289), LABEL_X, (8 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.totalHidden, valueX, (8 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 10 && scrollOffset + visibleRows > 10) {
        Engine.drawString(graphics, Engine.getText(294), LABEL_X, (10 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.levelsPlayed, valueX, (10 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    if (scrollOffset <= 11 && scrollOffset + visibleRows > 11) {
        Engine.drawString(graphics, Engine.getText(293), LABEL_X, (11 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
        Engine.drawString(graphics, "" + Game.accumulatedScore, valueX, (11 - scrollOffset) * Engine.lineHeight + (20 + Game.sprites[51].heights[36]) + topPad, 0);
    }

    drawSideIcons(graphics, 2, 11);

    // Scroll arrows show only when the lines overflow, three arrow heights in from the box's top
    // and bottom.
    if (NUM_LINES * Engine.lineHeight > BOX_HEIGHT) {
        if (scrollOffset > 0) {
            if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
                Game.sprites[51].draw(graphics, 62, BOX_X + BOX_WIDTH - 4, BOX_Y + 3 * Game.sprites[51].heights[0], 0);
            } else {
                Game.sprites[51].draw(graphics, 0, BOX_X + BOX_WIDTH - 4, BOX_Y + 3 * Game.sprites[51].heights[0], 0);
            }
        }
        if (scrollOffset + visibleRows < NUM_LINES) {
            if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
                Game.sprites[51].draw(graphics, 63, BOX_X + BOX_WIDTH - 4, BOX_Y + BOX_HEIGHT - 3 * Game.sprites[51].heights[0], 0);
                return;
            }
            Game.sprites[51].draw(graphics, 1, BOX_X + BOX_WIDTH - 4, BOX_Y + BOX_HEIGHT - 3 * Game.sprites[51].heights[0], 0);
        }
    }
}

/**
 * Goes to the language list when no language is chosen, else to screen 1 with cursor 2 and a
 * history entry; then saves and refreshes the display.
 */
static void returnToMenu() {
    if (selectedLanguage == -1) {
        openScreen(0);
    } else {
        switchScreen(1, 2, true);
    }

    saveGame(false);
    Game.refreshScreen();
}

private static void initMenuState() {
    // Cursor and screen start at -1, and both four-deep histories start with -1 meaning empty,
    // which popHistory turns into 2.
    cursorIndex = -1;
    currentScreen = -1;
    slotTable = new int[105][2];
    pendingSlot = new int[1];
    historyCursors = new int[4];
    historyIds = new int[4];
    for (int i = 0; i < 4; i++) {
        historyCursors[i] = -1;
        historyIds[i] = -1;
    }
    itemSpacing = 0;
    // itemSpacing needs sprite 54, which startup step 7 loads before this runs in step 9.
    itemSpacing = getItemSpacing();
}

static void updateMenuCursor() {
    // Input.update is called here only while screen 11 is shown.
    if (currentScreen == 11) {
        Input.update();
    }

    // Up and down move the cursor only on list screens (type 0).
    if (Game.isKeyPressed(Player.UP, Player.UP)) {
        if (0 == getScreenType(currentScreen)) {
            // At the top of the page, page and cursor move up one visible row together, skipping
            // hidden rows. Leaving the first row wraps to the last page with the cursor on
            // lastSelectable.
            if (cursorIndex == pageFirstRow) {
                do {
                    --pageFirstRow;
                    --cursorIndex;
                } while ((menuItems[pageFirstRow] & 0x1000) != 0 && pageFirstRow > firstSelectable);
                while ((menuItems[cursorIndex] & 0x1000) != 0 && cursorIndex > firstSelectable) {
                    --cursorIndex;
                }
                // wrap around to the last page
                if (pageFirstRow < firstSelectable) {
                    pageFirstRow = pageEnd;
                    cursorIndex = lastSelectable;
                }
            } else if (cursorIndex == -1) {
                cursorIndex = pageFirstRow;
            } else {
                // Inside the page the cursor moves to the previous row without 0x1000.
                do {
                    --cursorIndex;
                } while ((menuItems[cursorIndex] & 0x1000) != 0);
            }
            measureFocusedLabel();
        }
    } else if (Game.isKeyPressed(Player.DOWN, Player.DOWN)) {
        if (0 == getScreenType(currentScreen)) {
            // lastVisible is the pageSize-th visible row from pageFirstRow, or the last visible
            // row when fewer remain.
            int lastVisible = pageFirstRow;
            int counted = 0;
            for (int row = pageFirstRow; row <= menuItems[0] - 2; row++) {
                if ((menuItems[row] & 0x1000) == 0) {
                    lastVisible = row;
                    counted++;
                    if (counted == pageSize)
                        break;
                }
            }
            // On that row the page scrolls down one visible row; passing pageEnd wraps to the
            // first page and the first row.
            if (cursorIndex == lastVisible) {
                do {
                    ++pageFirstRow;
                    ++cursorIndex;
                } while ((menuItems[pageFirstRow] & 0x1000) != 0 && pageFirstRow < lastSelectable);
                while ((menuItems[cursorIndex] & 0x1000) != 0 && cursorIndex < lastSelectable) {
                    ++cursorIndex;
                }
                // wrap around to the first page
                if (pageFirstRow > pageEnd) {
                    pageFirstRow = firstSelectable;
                    cursorIndex = firstSelectable;
                }
            } else if (cursorIndex == -1) {
                cursorIndex = pageFirstRow;
            } else {
                do {
                    ++cursorIndex;
                } while ((menuItems[cursorIndex] & 0x1000) != 0);
            }
            measureFocusedLabel();
        }
    } else if (Game.isKeyPressed(Player.LEFT, Player.LEFT)) {
        // Left and right change the sound mode or vibration on screens 1, 3 and 9 when the focused
        // row's command is 5 or 6.
        switch (currentScreen) {
            case 1:
            case 3:
            case 9:
                if (cursorIndex != -1 && Input.menuCommands[currentScreen][cursorIndex] == 5) {
                    changeSoundMode(false);
                }
                if (cursorIndex != -1 && Input.menuCommands[currentScreen][cursorIndex] == 6) {
                    toggleVibration();
                }
                break;
            default:
                break;
        }
    } else if (Game.isKeyPressed(Player.RIGHT, Player.RIGHT)) {
        switch (currentScreen) {
            case 1:
            case 3:
            case 9:
                if (cursorIndex != -1 && Input.menuCommands[currentScreen][cursorIndex] == 5) {
                    changeSoundMode(true);
                }
                if (cursorIndex != -1 && Input.menuCommands[currentScreen][cursorIndex] == 6) {
                    toggleVibration();
                }
                break;
            default:
                break;
        }
    } else if (Game.isKeyPressed(4096L, 4096L)) {
        // In state 50 the left soft key acts only on screen 1 or while fire or 5 is
        // also down. Rows with 0x800 cannot be activated.
        if (50 != Game.state || currentScreen == 1 || Game.isKeyPressed(Player.FIRE, Player.FIRE)) {
            // On screen 1 the cursor is set to row 2 before the left key's command runs.
            if (currentScreen == 1) {
                cursorIndex = 2;
                executeCommand(Input.menuCommands[currentScreen][Input.menus[currentScreen][0] - 1]);
            } else if (cursorIndex != -1 && (Input.menus[currentScreen][cursorIndex] & 0x800) == 0) {
                executeCommand(Input.menuCommands[currentScreen][Input.menus[currentScreen][0] - 1]);
            }
        }
    } else if (Game.isKeyPressed(8192L, 8192L)) {
        // Key mask 8192 runs the right soft key's command, menuCommands[n], where n is
        // menus[screen][0].
        executeCommand(Input.menuCommands[currentScreen][Input.menus[currentScreen][0]]);
    } else if (Game.isKeyPressed(20512L, 20512L) && cursorIndex != -1 && (Input.menus[currentScreen][cursorIndex] & 0x800) == 0) {
        executeCommand(Input.menuCommands[currentScreen][Input.menus[currentScreen][0] - 1]);
    }

    // Up and down also scroll text by one line on any screen, kept between 0 and scrollLimit -
    // viewRows.
    if (Game.isKeyPressed(Player.UP, Player.UP)) {
        if (scrollOffset > 0) {
            scrollOffset--;
            return;
        }
    } else if (Game.isKeyPressed(Player.DOWN, Player.DOWN) && scrollOffset < scrollLimit - viewRows) {
        scrollOffset++;
    }
}

/**
 * Runs one command id from Input.menuCommands. Some ids turn into another and loop: 1 becomes the
 * focused row's own command except on screen 1; 3 on screen 15 and 4 off screen 18 become 2, which
 * goes back.
 */
private static void executeCommand(int commandId) {
    while (true) {
        switch (commandId) {
            case 0:
                return;
            case 1:
                switch (currentScreen) {
                    case 1:
                        // On screen 1, command 1 saves and leaves for state 20.
                        saveGame(false);
                        Game.setState(20);
                        return;
                    default:
                        commandId = Input.menuCommands[currentScreen][cursorIndex];
                        continue;
                }
            case 2:
                // back to the previous screen
                switchScreen(popHistory(historyIds), popHistory(historyCursors), false);
                return;
            case 3:
                // Command 3 differs by screen. Screen 7 saves and goes to state 120, screen 8 goes
                // to state 100, and screen 10 restarts the level. Screen 15 wipes progress, and
                // screen 18 silences the level and goes to state 85.
                switch (currentScreen) {
                    case 7:
                        saveGame(false);
                        Game.setState(120);
                        return;
                    case 8:
                        Game.setState(100);
                        return;
                    case 10:
                        Player.resuming = false;
                        // Level 9 gets the halved speeds of updateShop written again before the
                        // restart.
                        if (9 == GameView.levelIndex) {
                            Player.maxSpeed = (GameView.planeStats[6][2][0] << 10) * 12 / 16 / 2;
                            Player.speedMid = (GameView.planeStats[6][2][1] << 10) * 12 / 16 / 2;
                            Player.speedHigh = (GameView.planeStats[6][2][2] << 10) * 12 / 16 / 2;
                        }
                        GameView.levelMode = GameView.initialLevelMode;
                        Game.setState(85);
                        return;
                    case 15:
                        // Same wipe as resetGame, except that sound, vibration and language stay;
                        // the result is saved and command 2 returns to the previous screen.
                        GameView.totalScore = 0;
                        starTotal = 0;
                        for (int i = 0; i < 7; i++) {
                            GameView.planeUpgrades[i] = 0;
                        }
                        GameView.planeUpgrades[0] = 1;
                        GameView.planeUpgrades[1] = 1;
                        for (int i = 0; i < 10; i++) {
                            GameView.levelStars[i] = 0;
                        }
                        Game.totalPlanes = 0;
                        Game.totalTanks = 0;
                        Game.totalShips = 0;
                        Game.totalTurrets = 0;
                        Game.totalHidden = 0;
                        Game.totalBuildings = 0;
                        Game.totalBonus = 0;
                        Game.totalRescued = 0;
                        Game.levelsPlayed = 0;
                        Game.accumulatedScore = 0;
                        Game.bonusCount = 0;
                        GameView.highestLevel = 1;
                        GameView.highlightedLevel = 0;
                        GameView.levelIndex = 0;
                        GameView.selectedPlane = 0;
                        earnedAchievements = new byte[achievementCount];
                        for (int i = 0; i < achievementCount; i++) {
                            earnedAchievements[i] = 0;
                        }
                        missionWonWithPlane = new byte[7];
                        for (int i = 0; i < 7; i++) {
                            missionWonWithPlane[i] = 0;
                        }
                        GameView.tutorialCompleted = false;
                        GameView.gameCompleted = false;
                        GameView.spareFlag = false;
                        saveGame(false);
                        commandId = 2;
                        continue;
                    case 18:
                        GameView.silenceLevel();
                        Game.setState(85);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (currentScreen) {
                    // Command 4 on screen 18 silences the level and goes to state 100; on other
                    // screens it acts as command 2.
                    case 18:
                        GameView.silenceLevel();
                        Game.setState(100);
                        return;
                    default:
                        commandId = 2;
                        continue;
                }
            case 5:
                changeSoundMode(true);
                return;
            case 6:
                toggleVibration();
                return;
            case 7:
                openScreen(3);
                return;
            case 8:
                openScreen(4);
                return;
            case 9:
                openScreen(5);
                return;
            case 10:
                switchScreen(7, 3, true);
                return;
            case 11:
                // Releases engine resources, then quits the application.
                Engine.releaseAll();
                Engine.quitApp();
                return;
            case 12:
                // Opens the language list with the current language's row, selectedLanguage + 2,
                // as cursor.
                switchScreen(0, selectedLanguage + 2, true);
                return;
            case 13: {
                // language chosen
                int language = cursorIndex - 2;
                // Language rows start at row 2, so row 4 picks language 2. Texts are unloaded, the
                // file is switched, and the texts are loaded again.
                selectedLanguage = language;
                Engine.unloadTexts();
                Engine.setTextFile(Engine.languageFile(language));
                Engine.loadTexts();
                // With a history entry the language list goes back; with none it opens screen 1.
                if (historyIds[0] != -1) {
                    executeCommand(2);
                } else {
                    switchScreen(1, 2, true);
                }
                saveGame(false);
                Game.refreshScreen();
                return;
            }
            case 14:
                switchScreen(8, 3, true);
                return;
            case 15:
                // Stops the title music (32773) before state 55.
                Engine.stopSound(32773);
                Game.setState(55);
                return;
            case 16:
                Game.setState(90);
                // Applies the sound choice before the flight resumes.
                Engine.applySoundOptions(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3, false);
                GameView.playLevelMusic();
                // The gun cooldown is cleared and keys reset, so flight resumes with no pending
                // input.
                if (Player.gunCooldown != 0) {
                    Player.gunCooldown = 0;
                }
                Game.resetKeys();
                return;
            case 17:
                switchScreen(10, 3, true);
                return;
            case 18:
                openScreen(11);
                return;
            case 19:
                openScreen(12);
                return;
            case 20:
                openScreen(19);
                return;
            case 21:
                Game.setState(51);
                return;
            case 22:
                return;
            case 23:
                // Opens screen 15 with cursor 3 and a history entry; the break leads to the return
                // after the switch.
                switchScreen(15, 3, true);
                break;
            case 25:
                openScreen(16);
                return;
            case 26:
                openScreen(17);
                return;
            default:
                break;
        }
        return;
    }
}

/**
 * Switches the text language without moving between screens or saving, unlike command 13.
 */
public static void setLanguage(int language) {
    selectedLanguage = language;

    Engine.unloadTexts();
    Engine.setTextFile(Engine.languageFile(selectedLanguage));
    Engine.loadTexts();
}

/**
 * Width of the focused row. The sound row (text 36) adds the current sound label and ': ', and the
 * vibration row (37) adds text 93 or 94 and ': '; every row then adds its own text width. On
 * screen 0 only the language name's glyph width counts. cursorIndex must be 0 or more.
 */
private static void measureFocusedLabel() {
    int item;
    if ((item = menuItems[cursorIndex] & 0x7ff) == 36) {
        focusedLabelWidth = Engine.textWidth(soundLabelId) + Engine.glyphWidth(Engine.encode(": "));
    } else if (item == 37) {
        focusedLabelWidth = Engine.textWidth(Engine.isVibrationOn() ? 93 : 94) + Engine.glyphWidth(Engine.encode(": "));
    } else {
        focusedLabelWidth = 0;
    }
    if (currentScreen == 0) {
        focusedLabelWidth = Engine.glyphWidth(Engine.languageGlyphs[Engine.languageFile(cursorIndex - 2)]);
        return;
    }
    focusedLabelWidth += Engine.textWidth(item);
}

/**
 * List screens open with cursor 1 and text screens with 0; switchScreen raises the cursor to the
 * first visible row and records history.
 */
static void openScreen(int screen) {
    if (getScreenType(screen) == 0) {
        switchScreen(screen, 1, true);
        return;
    }
    switchScreen(screen, 0, true);
}

static void openMainMenu(int unusedFirst, int unusedSecond) {
    switchScreen(2, 2, true);
}

/**
 * Shows a screen. It prepares screen-specific rows and records history when remember is true. Then
 * it counts visible rows, sizes the page, picks pageFirstRow and lays out text screens. It
 * finishes by rebuilding Input's touch areas and entering state 50 with no row highlighted.
 */
private static void switchScreen(int screen, int cursor, boolean remember) {
    samplesMuted = false;
    switch (getScreenType(screen)) {
        case 0:
            switch (screen) {
                case 0:
                    // language list is built on first use
                    if (Input.menus[0][0] - 3 <= 0) {
                        int languages = Engine.languageCount;
                        Input.menus[0][0] = languages + 1 + 2;
                        Input.menuCommands[0][0] = (byte) (languages + 1 + 2);
                        Input.menus[0][1] = 103;
                        Input.menuCommands[0][1] = 0;
                        Input.menus[0][Input.menus[0][0] - 1] = 9;
                        Input.menuCommands[0][Input.menus[0][0] - 1] = 13;
                        for (int i = 0; i < languages; i++) {
                            Input.menus[0][i + 2] = 103;
                            Input.menuCommands[0][i + 2] = 13;
                        }
                    }
                    // The language list's back key is icon 9 with command 0, doing nothing, when
                    // no history exists; otherwise it is icon 11 with command 2, which goes back.
                    Input.menuCommands[0][Input.menus[0][0]] = (byte) (historyIds[0] == -1 ? 0 : 2);
                    Input.menus[0][Input.menus[0][0]] = historyIds[0] == -1 ? 9 : 11;
                    break;
                case 2: {
                    int itemRow = -1;
                    // Screen 2's row with text id 306 is shown or hidden through 0x1000 according
                    // to Engine.isExtraOptionEnabled().
                    for (int row = 2; row < Input.menus[2][0] - 2; row++) {
                        if ((Input.menus[2][row] & 0x7ff) == 306) {
                            itemRow = row;
                            break;
                        }
                    }
                    if (Engine.isExtraOptionEnabled() && itemRow >= 0) {
                        Input.menus[2][itemRow] &= ~0x1000;
                        break;
                    }
                    Input.menus[2][itemRow] |= 0x1000;
                    break;
                }
                case 9:
                    // Screen 9 mutes the sample that applySoundMode plays when the mode changes.
                    samplesMuted = true;
                    break;
                default:
                    break;
            }
            break;
        case 3:
            Engine.setFont(2);
            viewRows = (Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2] - 10 - 10) / Engine.lineHeight;
            layoutSingleText(menuItems[1], Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10));
            break;
        default:
            break;
    }
    if (remember) {
        // The old screen is pushed before currentScreen changes and the old pageFirstRow is pushed
        // after, so both histories hold values of the screen being left.
        pushHistory(currentScreen, historyIds);
    }
    currentScreen = screen;
    if (remember) {
        pushHistory(pageFirstRow, historyCursors);
    }
    cursorIndex = cursor;
    // menuItems points at the screen's shared array, so the flag changes above are seen at once.
    menuItems = Input.menus[currentScreen];
    visibleRowCount = 0;
    firstSelectable = -1;
    lastSelectable = -1;
    // Rows 2 to menuItems[0] - 2 without 0x1000 are counted, and the first and last such rows are
    // kept.
    for (int row = 2; row <= menuItems[0] - 2; row++) {
        if ((menuItems[row] & 0x1000) == 0) {
            if (firstSelectable == -1) {
                firstSelectable = row;
            }
            lastSelectable = row;
            visibleRowCount++;
        }
    }
    // Page size is tried without arrows first. When the rows do not fit, arrow space is taken and
    // the size recomputed, with a minimum of 1.
    pageSize = visibleItemCount(false);
    if (cursorIndex < firstSelectable) {
        cursorIndex = firstSelectable;
    }
    needsScroll = false;
    if (visibleRowCount > pageSize) {
        needsScroll = true;
        pageSize = visibleItemCount(true);
    }
    if (pageSize == 0) {
        pageSize = 1;
    }
    pageRows = visibleRowCount > pageSize ? pageSize : visibleRowCount;
    int counted = 0;
    pageEnd = -1;
    for (int row = lastSelectable; row >= 2; row--) {
        if ((menuItems[row] & 0x1000) == 0) {
            pageEnd = row;
            counted++;
            if (counted == pageRows) {
                break;
            }
        }
    }
    switch (getScreenType(currentScreen)) {
        case 0:
            textAnchor = 1;
            measureFocusedLabel();
            // Opening a screen picks a page around the cursor. Going back (remember false) uses
            // the passed cursor, the pageFirstRow saved in history, as the page start.
            if (remember) {
                pageFirstRow = 2;
                if (visibleRowCount > pageSize) {
                    // choose a first row that keeps the cursor near the middle
                    int half = pageSize >> 1;
                    int size = pageSize;
                    // rowsBefore keeps the last pageSize visible rows up to the cursor, newest
                    // first; before and after count the visible rows up to and after it.
                    int[] rowsBefore = new int[size];
                    int before = 0;
                    int after = 0;
                    for (int row = firstSelectable; row <= menuItems[0] - 2; row++) {
                        if ((menuItems[row] & 0x1000) == 0) {
                            if (row <= cursorIndex) {
                                before++;
                                for (int i = size - 1; i > 0; i--) {
                                    rowsBefore[i] = rowsBefore[i - 1];
                                }
                                rowsBefore[0] = row;
                            } else {
                                after++;
                            }
                        }
                    }
                    // With enough rows below, the cursor sits half a page down, or the page starts
                    // at the first row when fewer than half lie above. Otherwise the page ends on
                    // the last row. For rows 2..9 with pageSize 4, cursor 6 gives page 4..7 and
                    // cursor 9 gives 6..9.
                    if (after >= pageSize - half - 1) {
                        if (before > half) {
                            pageFirstRow = rowsBefore[half];
                            break;
                        }
                        pageFirstRow = rowsBefore[before - 1];
                        break;
                    }
                    pageFirstRow = rowsBefore[pageSize - after - 1];
                    break;
                }
                // When every row fits, the page starts at the first visible row.
                pageFirstRow = firstSelectable;
                break;
            }
            pageFirstRow = cursorIndex;
            break;
        case 1:
            // On text screens, screen 19 lays out the listIds texts and other screens their row 2
            // text, wrapped to the inner box width.
            textAnchor = 4;
            if (currentScreen == 19) {
                layoutTexts(listCount, listIds, Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10));
            } else {
                layoutSingleText(menuItems[2], Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10));
            }
            // lay out again leaving room for the scroll arrows
            if (displayCount < scrollLimit) {
                if (currentScreen == 19) {
                    layoutTexts(listCount, listIds, Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) - Game.sprites[51].widths[0]);
                    break;
                }
                layoutSingleText(menuItems[2], Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) - Game.sprites[51].widths[0]);
            }
            break;
        default:
            break;
    }
    // Touch areas are rebuilt for the new screen before state 50 is entered.
    Input.rebuildAreas();
    Game.setState(50);
    // Every switch ends with no row focused; the first up or down press places the cursor.
    cursorIndex = -1;
}

/**
 * Screens 5, 11, 12, 16, 17 and 19 are text screens (1), screen 14 is type 4, and every other
 * screen is a list screen (0).
 */
static int getScreenType(int screen) {
    if (screen != 5 && screen != 11 && screen != 16 && screen != 17 && screen != 12 && screen != 19) {
        if (screen == 14) {
            return 4;
        }
        return 0;
    }
    return 1;
}

/**
 * Pushes onto a four-entry stack with the newest at index 0; the oldest entry falls off.
 */
private static void pushHistory(int value, int[] history) {
    for (int i = 3; i > 0; i--) {
        history[i] = history[i - 1];
    }
    history[0] = value;
}

/**
 * Pops index 0 and shifts the rest up, leaving index 3 unchanged. A negative value, meaning empty,
 * returns 2, so going back from an empty history opens screen 2 at row 2.
 */
private static int popHistory(int[] history) {
    int value = history[0];
    for (int i = 0; i < 3; i++) {
        history[i] = history[i + 1];
    }
    if (value < 0) {
        return 2;
    }
    return value;
}

/**
 * Height for list rows below the header (sprite 56 frame 0 plus 21 px) and above 40 px kept for
 * the soft keys, less 40 more for arrows. With height 320 and a 60 px header it gives 199, or 159
 * with arrows.
 */
static int listAreaHeight(boolean withArrows) {
    int height = Game.height - (Game.sprites[56].heights[0] + 20 + 1) - 40;
    if (withArrows) {
        height -= 40;
    }
    return height;
}

/**
 * Rows of 40 px that fit: 199 gives 4 and 159 gives 3.
 */
private static int visibleItemCount(boolean withArrows) {
    return listAreaHeight(withArrows) / (itemSpacing + (40 - itemSpacing));
}

private static void layoutSingleText(int textId, int width) {
    // Lays out one text through the shared pendingSlot array.
    pendingSlot[0] = textId;
    layoutTexts(1, pendingSlot, width);
}

private static void layoutTexts(int count, int[] textIds, int width) {
    Engine.setFont(1);
    scrollOffset = 0;
    scrollLimit = 0;
    // Every screen but 11 splits each text into slotTable entries, one per wrapped line. Texts of
    // 3 and 1 lines give (a,0), (a,1), (a,2), (b,0) and a scrollLimit of 4. An empty text still
    // takes one line.
    if (menuItems != Input.menus[11]) {
        for (int i = 0; i < count; i++) {
            int lines;
            if ((lines = Engine.countLines(textIds[i], width)) == 0) {
                lines = 1;
            }
            for (int line = 0; line < lines; line++) {
                slotTable[scrollLimit + line][0] = textIds[i];
                slotTable[scrollLimit + line][1] = line;
            }
            scrollLimit += lines;
        }
        // viewRows counts rowHeight rows in the box less 10 px of padding at top and bottom.
        viewRows = (Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2] - 10 - 10) / rowHeight;
        displayCount = scrollLimit > viewRows ? viewRows : scrollLimit;
        return;
    }
    // Screen 11 is laid out by Input from codeTable and sprite 61. If lines overflow, it is laid
    // out again narrower by an arrow width, with the height cut to whole lines.
    int textHeight = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2] - 10 - 10;
    Input.layoutText(codeTable, Game.sprites[61], width, textHeight);
    if (Input.overflowLines > 0) {
        int fittedHeight = textHeight / Engine.lineHeight * Engine.lineHeight;
        Input.layoutText(codeTable, Game.sprites[61], width - Game.sprites[51].widths[0], fittedHeight);
    }
}

public static int getItemSpacing() {
    // Height of sprite 54 frame 1, the focused row frame.
    return Game.sprites[54].heights[1];
}

static void drawBackground(Graphics graphics) {
    graphics.setClip(0, 0, Game.width, Game.height);
    // Tiles sprite 55 frame 0 across the width, centred vertically; a partial last tile is covered
    // by one more tile drawn flush with the right edge. For example, width 240 with 100 px tiles
    // draws at 0, 100 and 140.
    int y = (Game.height - Game.sprites[55].heights[0]) / 2;
    for (int tile = 0; tile < Game.width / Game.sprites[55].widths[0]; tile++) {
        Game.sprites[55].draw(graphics, 0, tile * Game.sprites[55].widths[0], y, 0);
    }
    if (Game.sprites[55].widths[0] < Game.width && 0 != Game.width % Game.sprites[55].widths[0]) {
        Game.sprites[55].draw(graphics, 0, Game.width - Game.sprites[55].widths[0], y, 0);
    }
}

private static void drawTextScreen(Graphics graphics) {
    // Draws the title panel and text box. Screen 11 is rendered by Input at its scroll position;
    // other screens are drawn line by line from slotTable.
    int top = 20 + Game.sprites[51].heights[36];
    int left = (Game.width - Game.sprites[51].widths[36]) / 2 + 10;
    int innerWidth = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10);
    int rows = viewRows;
    graphics.setClip(0, 0, Game.width, Game.height);
    Game.sprites[51].draw(graphics, 36, (Game.width - Game.sprites[51].widths[36]) / 2, 10, 0);
    Engine.setFont(2);
    Engine.drawString(graphics, Engine.getText(menuItems[1]), Game.width >> 1, 10 + (Game.sprites[51].heights[36] - Engine.lineHeight) / 2, 1);
    int boxWidth = Game.width - 2 * ((Game.width - Game.sprites[51].widths[36]) / 2 + 10) + 20;
    int boxHeight = Game.height - 30 - Game.sprites[51].heights[36] - Game.sprites[54].heights[2];
    int boxX = (Game.width - Game.sprites[51].widths[36]) / 2 + 10 - 10;
    int boxY = 20 + Game.sprites[51].heights[36];
    drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
    Engine.setFont(1);
    Engine.setTextStyle(1);
    if (menuItems == Input.menus[11]) {
        // Input draws the text from the box's inner left edge, 5 px below its top; the clip is
        // then set to the box for the arrows.
        Input.drawText(graphics, (Game.width - Game.sprites[51].widths[36]) / 2 + 10, top + 5, Input.scroll);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        if (Input.scroll > 0) {
            if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
                Game.sprites[51].draw(graphics, 62, boxX + boxWidth - 4, boxY + 3 * Game.sprites[51].heights[0], 0);
            } else {
                Game.sprites[51].draw(graphics, 0, boxX + boxWidth - 4, boxY + 3 * Game.sprites[51].heights[0], 0);
            }
        }
        if (Input.scroll < (Input.lineCount - 8 - Input.viewHeight / Game.sprites[61].heights[23]) * Game.sprites[61].heights[23]) {
            if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
                Game.sprites[51].draw(graphics, 63, boxX + boxWidth - 4, boxY + boxHeight - 3 * Game.sprites[51].heights[0], 0);
                return;
            }
            Game.sprites[51].draw(graphics, 1, boxX + boxWidth - 4, boxY + boxHeight - 3 * Game.sprites[51].heights[0], 0);
            return;
        }
    } else {
        // Lines narrow by an arrow width while scrolling, matching the narrower second layout in
        // switchScreen.
        int lineWidth = innerWidth;
        if (displayCount < scrollLimit) {
            lineWidth = innerWidth - Game.sprites[51].widths[0];
        }
        int y = top + 5;
        // Each visible entry asks drawTextBox for its text from its stored line number, in a box
        // reaching the bottom of the view. Entries with id -100 or a negative line stay blank.
        for (int line = scrollOffset; line < scrollOffset + rows && line < scrollLimit; line++) {
            if (slotTable[line][1] >= 0 && slotTable[line][0] != -100) {
                Engine.drawTextBox(graphics, slotTable[line][0], left, y, lineWidth, (scrollOffset + rows - line) * Engine.lineHeight, slotTable[line][1], textAnchor);
            }
            y += Engine.lineHeight;
        }
        if (rows < scrollLimit) {
            if (scrollOffset > 0) {
                if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
                    Game.sprites[51].draw(graphics, 62, boxX + boxWidth - 4, boxY + 3 * Game.sprites[51].heights[0], 0);
                } else {
                    Game.sprites[51].draw(graphics, 0, boxX + boxWidth - 4, boxY + 3 * Game.sprites[51].heights[0], 0);
                }
            }
            if (scrollOffset + rows < scrollLimit) {
                if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
                    Game.sprites[51].draw(graphics, 63, boxX + boxWidth - 4, boxY + boxHeight - 3 * Game.sprites[51].heights[0], 0);
                    return;
                }
                Game.sprites[51].draw(graphics, 1, boxX + boxWidth - 4, boxY + boxHeight - 3 * Game.sprites[51].heights[0], 0);
            }
        }
    }
}

static void drawCurrentScreen(Graphics graphics) {
    if (Game.screenReentered) {
        // On reentry, screens 6, 7, 8, 10, 15 and 18 drop their highlighted row.
        if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
            cursorIndex = -1;
        }
        Game.screenReentered = false;
    }
    graphics.setClip(0, 0, Game.width, Game.height);
    drawBackground(graphics);
    // Height of the drawn rows: pageRows rows at a 40 px pitch, less the last gap of 40 -
    // itemSpacing.
    int listHeight = pageRows * (labelHeight + (40 - itemSpacing)) - (40 - itemSpacing);
    // titleBottom centres the list in the space below the header, and the title box ends
    // labelHeight above it. For screens 6, 7, 8, 10, 15 and 18 it moves down so every wrapped
    // title line fits.
    int titleBottom = Game.sprites[56].heights[0] + 20 + (Game.height - (Game.sprites[56].heights[0] + 20) - 40 - listHeight) / 2;
    int title;
    if ((title = menuItems[1]) != 103) {
        Engine.setFont(2);
        Engine.setTextStyle(0);
        if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
            int minBottom = 20 + Game.sprites[56].heights[0] + labelHeight + Engine.lineHeight * Engine.countLines(menuItems[1], Game.width - 2);
            titleBottom = titleBottom >= minBottom ? titleBottom : minBottom;
        }
        // Title id 103 draws no title; other titles wrap across the width less 2 px.
        Engine.drawTextBox(graphics, title, 1, 0, Game.width - 2, titleBottom - labelHeight, 0, 33);
    }
    switch (getScreenType(currentScreen)) {
        case 0: {
            if (Game.sprites[56] != null) {
                Game.sprites[56].draw(graphics, 0, (Game.width - Game.sprites[56].widths[0]) / 2, 20, 0);
            }
            Engine.setFont(2);
            Engine.setTextStyle(0);
            if (Input.menus[currentScreen][0] - 3 > 0) {
                if (textAnchor == 4) {
                    textX = 1;
                } else if (textAnchor == 1) {
                    textX = Game.width >> 1;
                }
                int itemsHeight = pageRows * (getItemSpacing() + (40 - itemSpacing)) - (40 - itemSpacing);
                // Rows start centred in the list area. With more rows than a page they start half
                // a pitch lower, making room for the up arrow above.
                int y = Game.sprites[56].heights[0] + 20 + 1 + (listAreaHeight(needsScroll) - itemsHeight) / 2;
                if (visibleRowCount > pageSize) {
                    y += (itemSpacing + (40 - itemSpacing)) / 2;
                }
                if (currentScreen == 8 || currentScreen == 10 || currentScreen == 6 || currentScreen == 7 || currentScreen == 15 || currentScreen == 18) {
                    int minY = 20 + Game.sprites[56].heights[0] + labelHeight + Engine.lineHeight * Engine.countLines(menuItems[1], Game.width - 2);
                    y = y >= minY ? y : minY;
                }
                firstDrawnRow = pageFirstRow;
                byte drawn = 0;
                for (int row = firstDrawnRow; row <= menuItems[0] - 2 && drawn < pageSize; row++) {
                    if ((menuItems[row] & 0x1000) == 0) {
                        drawn++;
                        int x = textX;
                        if (row == cursorIndex) {
                            // The focused row uses frame 1, unless Input.state is 0 or more and
                            // even with downArea 0 (or 7 on screen 1). In that case it takes frame
                            // 0, the frame the other rows use.
                            if (Input.state >= 0 && Input.state % 2 == 0 && (Input.downArea == 0 || currentScreen == 1 && 7 == Input.downArea)) {
                                Game.sprites[54].draw(graphics, 0, (Game.width - Game.sprites[54].widths[1]) / 2, y - (itemSpacing - labelHeight) / 2, 0);
                            } else {
                                Game.sprites[54].draw(graphics, 1, (Game.width - Game.sprites[54].widths[1]) / 2, y - (itemSpacing - labelHeight) / 2, 0);
                            }
                            Engine.setFont(2);
                            Engine.setTextStyle(1);
                        } else {
                            Game.sprites[54].draw(graphics, 0, (Game.width - Game.sprites[54].widths[0]) / 2, y - (itemSpacing - labelHeight) / 2, 0);
                            Engine.setFont(2);
                            Engine.setTextStyle(0);
                        }
                        // Sound and vibration rows add their current value after ': '; on screen
                        // 0, rows with id 103 draw the glyphs of language row - 2.
                        if (menuItems[row] == 36) {
                            Engine.drawString(graphics, Engine.getText(menuItems[row]) + ": " + Engine.getText(soundLabelId), x, y, textAnchor);
                        } else if (menuItems[row] == 37) {
                            Engine.drawString(graphics, Engine.getText(menuItems[row]) + ": " + Engine.getText(Engine.isVibrationOn() ? 93 : 94), x, y, textAnchor);
                        } else if (currentScreen == 0 && menuItems[row] == 103) {
                            Engine.drawEncoded(graphics, Engine.languageGlyphs[Engine.languageFile(row - 2)], x, y, textAnchor);
                        } else {
                            Engine.drawText(graphics, menuItems[row] & 0x7ff, x, y, textAnchor);
                        }
                        y += itemSpacing + (40 - itemSpacing);
                    }
                }
                if (visibleRowCount > pageSize) {
                    // The up arrow sits half a pitch above the first row. The down arrow sits half
                    // a pitch plus pageSize pitches below the up arrow. Both are right of centre
                    // by half an arrow width.
                    int arrowBase = Game.sprites[56].heights[0] + 20 + 1 + (listAreaHeight(needsScroll) - itemsHeight) / 2;
                    if (visibleRowCount > pageSize) {
                        arrowBase += (itemSpacing + (40 - itemSpacing)) / 2;
                    }
                    int upArrowY = arrowBase - (itemSpacing + (40 - itemSpacing)) / 2;
                    if (Input.state >= 0 && 3 == Input.downArea || Input.state < 0 && 3 == Input.upArea) {
                        Game.sprites[51].draw(graphics, 62, Game.width / 2 + Game.sprites[51].widths[0] / 2, upArrowY, 0);
                    } else {
                        Game.sprites[51].draw(graphics, 0, Game.width / 2 + Game.sprites[51].widths[0] / 2, upArrowY, 0);
                    }
                    int downArrowY = upArrowY + (itemSpacing + (40 - itemSpacing)) / 2 + (itemSpacing + (40 - itemSpacing)) * pageSize;
                    if (Input.state >= 0 && 4 == Input.downArea || Input.state < 0 && 4 == Input.upArea) {
                        Game.sprites[51].draw(graphics, 63, Game.width / 2 + Game.sprites[51].widths[0] / 2, downArrowY, 0);
                        break;
                    }
                    Game.sprites[51].draw(graphics, 1, Game.width / 2 + Game.sprites[51].widths[0] / 2, downArrowY, 0);
                }
            }
            break;
        }
        case 1:
            drawTextScreen(graphics);
            break;
        case 2:
            drawTextScreen(graphics);
            break;
        case 3:
            drawTextScreen(graphics);
            break;
        case 4:
            // Type 4 (screen 14) only draws text 28 at 120, 40.
            Engine.drawText(graphics, 28, 120, 40, textAnchor);
            break;
        default:
            break;
    }
    // Soft key icons come from the last two elements of the menu array.
    drawSideIcons(graphics, 0, menuItems[menuItems[0] - 1]);
    drawSideIcons(graphics, 2, menuItems[menuItems[0]]);
}

/**
 * Side 0 draws at x 0 and side 2 at the full width (side * width / 2), anchored at the bottom
 * edge. While area 1 (left) or 2 (right) is pressed, frame 29 or 30 overlays the icon, unless the
 * icon is 9.
 */
public static void drawSideIcons(Graphics graphics, int side, int icon) {
    int y = Game.height;
    int x = side * Game.width >> 1;
    graphics.setClip(0, 0, Game.width, Game.height);
    Game.sprites[54].draw(graphics, icon, x, y, 0);
    if ((side == 0 && Input.state >= 0 && 1 == Input.downArea || side == 0 && Input.state < 0 && 1 == Input.upArea) && 9 != icon) {
        Game.sprites[54].draw(graphics, 29, x, y, 0);
    }
    if ((2 == side && Input.state >= 0 && 2 == Input.downArea || 2 == side && Input.state < 0 && 2 == Input.upArea) && 9 != icon) {
        Game.sprites[54].draw(graphics, 30, x, y, 0);
    }
}

/**
 * Fills the interior with color 9005898 and tiles the edges. A last edge tile is placed flush
 * against each far corner to cover any partial remainder. The four corners, frames 54 to 57, are
 * drawn over everything.
 */
public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(9005898);
    graphics.fillRect(x + Game.sprites[51].widths[54], y + Game.sprites[51].heights[54], width - Game.sprites[51].widths[54] - Game.sprites[51].widths[55],
            height - Game.sprites[51].heights[54] - Game.sprites[51].heights[56]);
    // top and bottom edges
    for (int edgeX = x + Game.sprites[51].widths[54]; edgeX < x + width - Game.sprites[51].widths[55]; edgeX += Game.sprites[51].widths[61]) {
        Game.sprites[51].draw(graphics, 61, edgeX, y, 0);
        Game.sprites[51].draw(graphics, 60, edgeX, y + height - Game.sprites[51].heights[60], 0);
    }
    Game.sprites[51].draw(graphics, 61, x + width - Game.sprites[51].widths[55] - Game.sprites[51].widths[61], y, 0);
    Game.sprites[51].draw(graphics, 60, x + width - Game.sprites[51].widths[55] - Game.sprites[51].widths[61], y + height - Game.sprites[51].heights[60], 0);
    // left and right edges
    for (int edgeY = y + Game.sprites[51].heights[54]; edgeY < y + height - Game.sprites[51].heights[56] - Game.sprites[51].heights[59]; edgeY += Game.sprites[51].heights[59]) {
        Game.sprites[51].draw(graphics, 59, x, edgeY, 0);
        Game.sprites[51].draw(graphics, 58, x + width - Game.sprites[51].widths[58], edgeY, 0);
    }
    Game.sprites[51].draw(graphics, 59, x, y + height - Game.sprites[51].heights[57] - Game.sprites[51].heights[59], 0);
    Game.sprites[51].draw(graphics, 58, x + width - Game.sprites[51].widths[58], y + height - Game.sprites[51].heights[57] - Game.sprites[51].heights[59], 0);
    // corners
    Game.sprites[51].draw(graphics, 54, x, y, 0);
    Game.sprites[51].draw(graphics, 56, x, y + height - Game.sprites[51].heights[56], 0);
    Game.sprites[51].draw(graphics, 55, x + width - Game.sprites[51].widths[55], y, 0);
    Game.sprites[51].draw(graphics, 57, x + width - Game.sprites[51].widths[57], y + height - Game.sprites[51].heights[57], 0);
}

static boolean loadLevelSelectStep() {
    // Step 1 unloads the level and reloads plane stats. Step 2 reads sprites 49, 50, 48 and 53,
    // all their data from the sprite archive and then all their images from the image archive.
    switch (loadStep) {
        case 1:
            GameView.unloadLevel();
            GameView.loadPlaneStats();
            break;
        case 2: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(49);
            Game.sprites[49] = new Sprite();
            Game.sprites[49].load(data, 0);
            data = Pack.read(50);
            Game.sprites[50] = new Sprite();
            Game.sprites[50].load(data, 0);
            data = Pack.read(48);
            Game.sprites[48] = new Sprite();
            Game.sprites[48].load(data, 0);
            data = Pack.read(53);
            Game.sprites[53] = new Sprite();
            Game.sprites[53].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(49);
            Game.sprites[49].loadImages(data);
            data = Pack.read(50);
            Game.sprites[50].loadImages(data);
            data = Pack.read(48);
            Game.sprites[48].loadImages(data);
            data = Pack.read(53);
            Game.sprites[53].loadImages(data);
            Pack.close();
            break;
        }
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean loadTitleStep() {
    // Step 0 loads title sprite 56, step 1 the plane stats and step 2 the texts.
    switch (loadStep) {
        case 0: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(56);
            Game.sprites[56] = new Sprite();
            Game.sprites[56].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(56);
            Game.sprites[56].loadImages(data);
            Pack.close();
            break;
        }
        case 1:
            GameView.loadPlaneStats();
            break;
        case 2:
            Engine.loadTexts();
            break;
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean loadEmptyStep() {
    // Has no work; each call just advances, so it finishes on call loadTarget + 1.
    return advanceLoadStep();
}

static boolean loadResultsStep() {
    switch (loadStep) {
        // Step 1 unloads the level. Step 2 loads sprites 55, 60, 57, 58, sprite 49 when
        // newRankReached is set, and sprite 48.
        case 1:
            GameView.unloadLevel();
            break;
        case 2: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(55);
            Game.sprites[55] = new Sprite();
            Game.sprites[55].load(data, 0);
            data = Pack.read(60);
            Game.sprites[60] = new Sprite();
            Game.sprites[60].load(data, 0);
            data = Pack.read(57);
            Game.sprites[57] = new Sprite();
            Game.sprites[57].load(data, 0);
            data = Pack.read(58);
            Game.sprites[58] = new Sprite();
            Game.sprites[58].load(data, 0);
            // The plane sprite is loaded only when the view needs it, and the same flag guards its
            // image read below.
            if (GameView.newRankReached) {
                data = Pack.read(49);
                Game.sprites[49] = new Sprite();
                Game.sprites[49].load(data, 0);
            }
            data = Pack.read(48);
            Game.sprites[48] = new Sprite();
            Game.sprites[48].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(55);
            Game.sprites[55].loadImages(data);
            data = Pack.read(60);
            Game.sprites[60].loadImages(data);
            data = Pack.read(57);
            Game.sprites[57].loadImages(data);
            data = Pack.read(58);
            Game.sprites[58].loadImages(data);
            if (GameView.newRankReached) {
                data = Pack.read(49);
                Game.sprites[49].loadImages(data);
            }
            data = Pack.read(48);
            Game.sprites[48].loadImages(data);
            Pack.close();
            break;
        }
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean returnToTitleStep() {
    // Step 1 drops the shop and map sprites 49, 50 and 53; step 2 reloads title sprite 56.
    switch (loadStep) {
        case 1:
            Game.sprites[50] = null;
            Game.sprites[53] = null;
            Game.sprites[49] = null;
            break;
        case 2: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(56);
            Game.sprites[56] = new Sprite();
            Game.sprites[56].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(56);
            Game.sprites[56].loadImages(data);
            Pack.close();
            break;
        }
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean loadRestartStep() {
    // Mode 4 levels run as mode 0.
    if (4 == GameView.levelMode) {
        GameView.levelMode = 0;
    }
    switch (loadStep) {
        case 0:
            // Step 0 reapplies the sound channels, and step 2 drops the track cache and object
            // data and releases entities. Step 6 reads level pack entry levelIndex * 3 + 2, which
            // is 17 for level 5. Step 10 resets the level state.
            Engine.setSoundOptions(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
            break;
        case 2:
            Player.trackCache = null;
            GameView.objectData = null;
            Player.rebuildTrack = true;
            GameView.releaseEntities();
            break;
        case 6:
            Pack.open("l", Engine.levelPack);
            GameView.objectData = Pack.read(GameView.levelIndex * 3 + 2);
            Pack.close();
            break;
        case 10:
            GameView.resetLevelState();
            break;
        case 15:
            // Steps that touch level state hold Game.lock and notify any waiting thread. When
            // stopping, the step returns false without advancing, so it runs again next time.
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    GameView.spawnObjects(true, false);
                    if (Player.resuming) {
                        GameView.checkpointSnapshot.restore();
                    }
                    GameView.placeWingmen();
                    GameView.initCameraOffset();
                    GameView.backgroundReady = false;
                    // camX and camY lose their low 10 bits here, the same shift as the << 10
                    // speeds.
                    GameView.viewX = GameView.camX >> 10;
                    GameView.viewY = GameView.camY >> 10;
                    GameView.updateView();
                    GameView.backgroundReady = true;
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean loadLevelStep() {
    switch (loadStep) {
        case 1:
            // Step 1 drops the track cache, the audio and the shop and map sprites 48, 49, 50 and
            // 53, and reapplies the sound channels.
            Player.trackCache = null;
            Engine.unloadAudio();
            Engine.setSoundOptions(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
            Game.sprites[49] = null;
            Game.sprites[50] = null;
            Game.sprites[53] = null;
            Game.sprites[48] = null;
            break;
        case 2:
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    if (GameView.backgroundImage == null) {
                        // Created once and then kept: whole 12 px cells covering the screen plus
                        // one spare. Width 240 gives (251 / 12 + 1) * 12 = 252. The height leaves
                        // out sprite 61 frames 0 and 1.
                        GameView.backgroundImage = Image.createImage(((Game.width + 12 - 1) / 12 + 1) * 12,
                                ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1)) + 12 - 1) / 12 + 1) * 12);
                        GameView.backgroundGraphics = GameView.backgroundImage.getGraphics();
                    }
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        case 3: {
            // Steps 3 to 5 read sprite data and steps 6 to 8 the images of the same sprites, under
            // the same tests: level 4 skips sprite 37 and level 9 skips sprite 33 in both.
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(29);
            Game.sprites[29] = new Sprite();
            Game.sprites[29].load(data, 0);
            if (GameView.levelIndex != 4) {
                data = Pack.read(37);
                Game.sprites[37] = new Sprite();
                Game.sprites[37].load(data, 0);
            }
            data = Pack.read(36);
            Game.sprites[36] = new Sprite();
            Game.sprites[36].load(data, 0);
            Pack.close();
            break;
        }
        case 4: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(47);
            Game.sprites[47] = new Sprite();
            Game.sprites[47].load(data, 0);
            data = Pack.read(17);
            Game.sprites[17] = new Sprite();
            Game.sprites[17].load(data, 0);
            data = Pack.read(18);
            Game.sprites[18] = new Sprite();
            Game.sprites[18].load(data, 0);
            Pack.close();
            break;
        }
        case 5: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(24);
            Game.sprites[24] = new Sprite();
            Game.sprites[24].load(data, 0);
            data = Pack.read(28);
            Game.sprites[28] = new Sprite();
            Game.sprites[28].load(data, 0);
            if (GameView.levelIndex != 9) {
                data = Pack.read(33);
                Game.sprites[33] = new Sprite();
                Game.sprites[33].load(data, 0);
            }
            data = Pack.read(34);
            Game.sprites[34] = new Sprite();
            Game.sprites[34].load(data, 0);
            data = Pack.read(35);
            Game.sprites[35] = new Sprite();
            Game.sprites[35].load(data, 0);
            data = Pack.read(30);
            Game.sprites[30] = new Sprite();
            Game.sprites[30].load(data, 0);
            data = Pack.read(32);
            Game.sprites[32] = new Sprite();
            Game.sprites[32].load(data, 0);
            data = Pack.read(39);
            Game.sprites[39] = new Sprite();
            Game.sprites[39].load(data, 0);
            Pack.close();
            break;
        }
        case 6: {
            Pack.open("i", Engine.imageArchive);
            byte[] data = Pack.read(29);
            Game.sprites[29].loadImages(data);
            if (GameView.levelIndex != 4) {
                data = Pack.read(37);
                Game.sprites[37].loadImages(data);
            }
            data = Pack.read(36);
            Game.sprites[36].loadImages(data);
            Pack.close();
            break;
        }
        case 7: {
            Pack.open("i", Engine.imageArchive);
            byte[] data = Pack.read(47);
            Game.sprites[47].loadImages(data);
            data = Pack.read(17);
            Game.sprites[17].loadImages(data);
            data = Pack.read(18);
            Game.sprites[18].loadImages(data);
            Pack.close();
            break;
        }
        case 8: {
            Pack.open("i", Engine.imageArchive);
            byte[] data = Pack.read(24);
            Game.sprites[24].loadImages(data);
            data = Pack.read(28);
            Game.sprites[28].loadImages(data);
            if (GameView.levelIndex != 9) {
                data = Pack.read(33);
                Game.sprites[33].loadImages(data);
            }
            data = Pack.read(34);
            Game.sprites[34].loadImages(data);
            data = Pack.read(35);
            Game.sprites[35].loadImages(data);
            data = Pack.read(30);
            Game.sprites[30].loadImages(data);
            data = Pack.read(32);
            Game.sprites[32].loadImages(data);
            data = Pack.read(39);
            Game.sprites[39].loadImages(data);
            Pack.close();
            break;
        }
        case 10:
            // Step 10 loads the level; steps 11 to 20 cache its tiles in ten parts, 0 to 9.
            GameView.loadLevel(GameView.levelIndex);
            break;
        case 11:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 0);
            break;
        case 12:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 1);
            break;
        case 13:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 2);
            break;
        case 14:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 3);
            break;
        case 15:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 4);
            break;
        case 16:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 5);
            break;
        case 17:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 6);
            break;
        case 18:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 7);
            break;
        case 19:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 8);
            break;
        case 20:
            GameView.cacheTiles(GameView.tileSet, GameView.levelPalette, 9);
            break;
        case 21:
            // Step 21 loads sprite 40 only in level mode 1, still opening and closing both
            // archives.
            Pack.open("s", Engine.spriteArchive);
            switch (GameView.levelMode) {
                case 1: {
                    byte[] data = Pack.read(40);
                    Game.sprites[40] = new Sprite();
                    Game.sprites[40].load(data, 0);
                    break;
                }
                default:
                    break;
            }
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            switch (GameView.levelMode) {
                case 1: {
                    byte[] data = Pack.read(40);
                    Game.sprites[40].loadImages(data);
                    break;
                }
                default:
                    break;
            }
            Pack.close();
            break;
        case 22:
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    // Steps 2, 22, 24, 87 and 91 work under Game.lock and repeat without advancing
                    // while Game.stopping is set.
                    GameView.cacheLevelTiles(GameView.levelIndex);
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        case 23:
            GameView.resetLevelState();
            break;
        case 24:
            // A fresh level never resumes a checkpoint, and the track is rebuilt.
            Player.resuming = false;
            Player.rebuildTrack = true;
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    GameView.spawnObjects(false, false);
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        case 25:
            // Steps 25 to 54 load sprite data in ranges whose ends meet, from 0 to 62, two ids
            // each except 28-31 and 59-62. Steps 55 to 84 load the images of the same ranges.
            GameView.loadSprites(0, 2);
            break;
        case 26:
            GameView.loadSprites(2, 4);
            break;
        case 27:
            GameView.loadSprites(4, 6);
            break;
        case 28:
            GameView.loadSprites(6, 8);
            break;
        case 29:
            GameView.loadSprites(8, 10);
            break;
        case 30:
            GameView.loadSprites(10, 12);
            break;
        case 31:
            GameView.loadSprites(12, 14);
            break;
        case 32:
            GameView.loadSprites(14, 16);
            break;
        case 33:
            GameView.loadSprites(16, 18);
            break;
        case 34:
            GameView.loadSprites(18, 20);
            break;
        case 35:
            GameView.loadSprites(20, 22);
            break;
        case 36:
            GameView.loadSprites(22, 24);
            break;
        case 37:
            GameView.loadSprites(24, 26);
            break;
        case 38:
            GameView.loadSprites(26, 28);
            break;
        case 39:
            GameView.loadSprites(28, 31);
            break;
        case 40:
            GameView.loadSprites(31, 33);
            break;
        case 41:
            GameView.loadSprites(33, 35);
            break;
        case 42:
            GameView.loadSprites(35, 37);
            break;
        case 43:
            GameView.loadSprites(37, 39);
            break;
        case 44:
            GameView.loadSprites(39, 41);
            break;
        case 45:
            GameView.loadSprites(41, 43);
            break;
        case 46:
            GameView.loadSprites(43, 45);
            break;
        case 47:
            GameView.loadSprites(45, 47);
            break;
        case 48:
            GameView.loadSprites(47, 49);
            break;
        case 49:
            GameView.loadSprites(49, 51);
            break;
        case 50:
            GameView.loadSprites(51, 53);
            break;
        case 51:
            GameView.loadSprites(53, 55);
            break;
        case 52:
            GameView.loadSprites(55, 57);
            break;
        case 53:
            GameView.loadSprites(57, 59);
            break;
        case 54:
            GameView.loadSprites(59, 62);
            break;
        case 55:
            GameView.loadSpriteImages(0, 2);
            break;
        case 56:
            GameView.loadSpriteImages(2, 4);
            break;
        case 57:
            GameView.loadSpriteImages(4, 6);
            break;
        case 58:
            GameView.loadSpriteImages(6, 8);
            break;
        case 59:
            GameView.loadSpriteImages(8, 10);
            break;
        case 60:
            GameView.loadSpriteImages(10, 12);
            break;
        case 61:
            GameView.loadSpriteImages(12, 14);
            break;
        case 62:
            GameView.loadSpriteImages(14, 16);
            break;
        case 63:
            GameView.loadSpriteImages(16, 18);
            break;
        case 64:
            GameView.loadSpriteImages(18, 20);
            break;
        case 65:
            GameView.loadSpriteImages(20, 22);
            break;
        case 66:
            GameView.loadSpriteImages(22, 24);
            break;
        case 67:
            GameView.loadSpriteImages(24, 26);
            break;
        case 68:
            GameView.loadSpriteImages(26, 28);
            break;
        case 69:
            GameView.loadSpriteImages(28, 31);
            break;
        case 70:
            GameView.loadSpriteImages(31, 33);
            break;
        case 71:
            GameView.loadSpriteImages(33, 35);
            break;
        case 72:
            GameView.loadSpriteImages(35, 37);
            break;
        case 73:
            GameView.loadSpriteImages(37, 39);
            break;
        case 74:
            GameView.loadSpriteImages(39, 41);
            break;
        case 75:
            GameView.loadSpriteImages(41, 43);
            break;
        case 76:
            GameView.loadSpriteImages(43, 45);
            break;
        case 77:
            GameView.loadSpriteImages(45, 47);
            break;
        case 78:
            GameView.loadSpriteImages(47, 49);
            break;
        case 79:
            GameView.loadSpriteImages(49, 51);
            break;
        case 80:
            GameView.loadSpriteImages(51, 53);
            break;
        case 81:
            GameView.loadSpriteImages(53, 55);
            break;
        case 82:
            GameView.loadSpriteImages(55, 57);
            break;
        case 83:
            GameView.loadSpriteImages(57, 59);
            break;
        case 84:
            GameView.loadSpriteImages(59, 62);
            break;
        case 85:
            // Step 85 loads cell attributes; steps 86 and 88 have no work.
            GameView.loadCellAttributes();
            break;
        case 87:
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    // Step 87 spawns objects with both flags true, unlike step 24.
                    GameView.spawnObjects(true, true);
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        case 89: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(45);
            Game.sprites[45] = new Sprite();
            Game.sprites[45].load(data, 0);
            // Sprite 48 loads only with scripted events or mode 1, and sprite 8 only in modes 0, 5
            // and 6; step 90 reads the images under the same tests.
            if (GameView.scriptedEvents || 1 == GameView.levelMode) {
                data = Pack.read(48);
                Game.sprites[48] = new Sprite();
                Game.sprites[48].load(data, 0);
            }
            switch (GameView.levelMode) {
                case 0:
                case 5:
                case 6: {
                    data = Pack.read(8);
                    Game.sprites[8] = new Sprite();
                    Game.sprites[8].load(data, 0);
                    break;
                }
                default:
                    break;
            }
            Pack.close();
            break;
        }
        case 90: {
            Pack.open("i", Engine.imageArchive);
            byte[] data = Pack.read(45);
            Game.sprites[45].loadImages(data);
            if (GameView.scriptedEvents || 1 == GameView.levelMode) {
                data = Pack.read(48);
                Game.sprites[48].loadImages(data);
            }
            switch (GameView.levelMode) {
                case 0:
                case 5:
                case 6: {
                    data = Pack.read(8);
                    Game.sprites[8].loadImages(data);
                    break;
                }
                default:
                    break;
            }
            Pack.close();
            break;
        }
        case 91:
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    // Step 91 places wingmen and sets up the camera and view, with backgroundReady
                    // false while updateView runs.
                    GameView.placeWingmen();
                    GameView.initCameraOffset();
                    GameView.backgroundReady = false;
                    GameView.viewX = GameView.camX >> 10;
                    GameView.viewY = GameView.camY >> 10;
                    GameView.updateView();
                    GameView.backgroundReady = true;
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        default:
            break;
    }
    // Missions (level above 0) also wait for Input.isReady() after the last step, then clear keys.
    // Past the end, advanceLoadStep keeps returning true, so each later call checks again. Level 0
    // finishes as soon as the steps run out.
    if (GameView.levelIndex > 0) {
        if (advanceLoadStep() && Input.isReady()) {
            Game.resetKeys();
            return true;
        }
        return false;
    }
    return advanceLoadStep();
}

/**
 * Sets the sprite variant from GameView.levelPalette and tileSet and restarts the animation.
 * levelPalette 1 mostly selects variant 1; otherwise tileSet 0 or 3 selects 2 and other values
 * 0.
 */
static void applySpriteVariant(int spriteId) {
    switch (spriteId) {
        // Sprites 0, 2, 5 and 25 get variant 1 with levelPalette 1, otherwise 2 for tileSet 0 or
        // 3, otherwise 0.
        case 0:
            if (1 == GameView.levelPalette) {
                Game.sprites[0].variant = GameView.levelPalette;
                Game.sprites[0].animation.setVariant(GameView.levelPalette);
                Game.sprites[0].animation.reset(false);
                return;
            }
            if (GameView.tileSet != 0 && 3 != GameView.tileSet) {
                Game.sprites[0].variant = 0;
                Game.sprites[0].animation.setVariant(0);
                Game.sprites[0].animation.reset(false);
                return;
            }
            Game.sprites[0].variant = 2;
            Game.sprites[0].animation.setVariant(2);
            Game.sprites[0].animation.reset(false);
            return;
        case 1:
            // Sprites 1, 3 and 4 get variant 1 with levelPalette 1, otherwise 0.
            if (1 == GameView.levelPalette) {
                Game.sprites[1].variant = GameView.levelPalette;
                Game.sprites[1].animation.setVariant(GameView.levelPalette);
                Game.sprites[1].animation.reset(false);
                return;
            }
            Game.sprites[1].variant = 0;
            Game.sprites[1].animation.setVariant(0);
            Game.sprites[1].animation.reset(false);
            return;
        case 2:
            if (1 == GameView.levelPalette) {
                Game.sprites[2].variant = GameView.levelPalette;
                Game.sprites[2].animation.setVariant(GameView.levelPalette);
                Game.sprites[2].animation.reset(false);
                return;
            }
            if (GameView.tileSet != 0 && 3 != GameView.tileSet) {
                Game.sprites[2].variant = 0;
                Game.sprites[2].animation.setVariant(0);
                Game.sprites[2].animation.reset(false);
                return;
            }
            Game.sprites[2].variant = 2;
            Game.sprites[2].animation.setVariant(2);
            Game.sprites[2].animation.reset(false);
            return;
        case 3:
            if (1 == GameView.levelPalette) {
                Game.sprites[3].variant = GameView.levelPalette;
                Game.sprites[3].animation.setVariant(GameView.levelPalette);
                Game.sprites[3].animation.reset(false);
                return;
            }
            Game.sprites[3].variant = 0;
            Game.sprites[3].animation.setVariant(0);
            Game.sprites[3].animation.reset(false);
            return;
        case 4:
            if (1 == GameView.levelPalette) {
                Game.sprites[4].variant = GameView.levelPalette;
                Game.sprites[4].animation.setVariant(GameView.levelPalette);
                Game.sprites[4].animation.reset(false);
                return;
            }
            Game.sprites[4].variant = 0;
            Game.sprites[4].animation.setVariant(0);
            Game.sprites[4].animation.reset(false);
            return;
        case 5:
            if (1 == GameView.levelPalette) {
                Game.sprites[5].variant = GameView.levelPalette;
                Game.sprites[5].animation.setVariant(GameView.levelPalette);
                Game.sprites[5].animation.reset(false);
                return;
            }
            if (GameView.tileSet != 0 && 3 != GameView.tileSet) {
                Game.sprites[5].variant = 0;
                Game.sprites[5].animation.setVariant(0);
                Game.sprites[5].animation.reset(false);
                return;
            }
            Game.sprites[5].variant = 2;
            Game.sprites[5].animation.setVariant(2);
            Game.sprites[5].animation.reset(false);
            return;
        case 6:
            Game.sprites[6].variant = 0;
            Game.sprites[6].animation.setVariant(0);
            Game.sprites[6].animation.reset(false);
            return;
        case 7:
            Game.sprites[7].variant = 0;
            Game.sprites[7].animation.setVariant(0);
            Game.sprites[7].animation.reset(false);
            return;
        case 12:
            // Sprites 12, 21 and 22 get variant 1 when a carrier is present, otherwise 0.
            Game.sprites[12].variant = 0;
            Game.sprites[12].animation.setVariant(0);
            if (GameView.carrierPresent) {
                Game.sprites[12].variant = 1;
                Game.sprites[12].animation.setVariant(1);
            }
            Game.sprites[12].animation.reset(false);
            return;
        case 13:
            // Sprite 13 gets variant 1 with levelPalette 1 or tileSet 3, otherwise 2 for tileSet 0
            // or 2, otherwise 3.
            if (1 != GameView.levelPalette && 3 != GameView.tileSet) {
                if (GameView.tileSet != 0 && 2 != GameView.tileSet) {
                    Game.sprites[13].variant = 3;
                    Game.sprites[13].animation.setVariant(3);
                    Game.sprites[13].animation.reset(false);
                    return;
                }
                Game.sprites[13].variant = 2;
                Game.sprites[13].animation.setVariant(2);
                Game.sprites[13].animation.reset(false);
                return;
            }
            Game.sprites[13].variant = 1;
            Game.sprites[13].animation.setVariant(1);
            Game.sprites[13].animation.reset(false);
            return;
        case 14:
            if (GameView.keepVariant) {
                Game.sprites[14].variant = 0;
                Game.sprites[14].animation.setVariant(0);
            }
            Game.sprites[14].variant = 1;
            Game.sprites[14].animation.setVariant(1);
            Game.sprites[14].animation.reset(false);
            return;
        case 21:
            Game.sprites[21].variant = 0;
            Game.sprites[21].animation.setVariant(0);
            if (GameView.carrierPresent) {
                Game.sprites[21].variant = 1;
                Game.sprites[21].animation.setVariant(1);
            }
            Game.sprites[21].animation.reset(false);
            return;
        case 22:
            Game.sprites[22].variant = 0;
            Game.sprites[22].animation.setVariant(0);
            if (GameView.carrierPresent) {
                Game.sprites[22].variant = 1;
                Game.sprites[22].animation.setVariant(1);
            }
            Game.sprites[22].animation.reset(false);
            return;
        case 25:
            if (1 == GameView.levelPalette) {
                Game.sprites[25].variant = GameView.levelPalette;
                Game.sprites[25].animation.setVariant(GameView.levelPalette);
                Game.sprites[25].animation.reset(false);
                return;
            }
            if (GameView.tileSet == 0 || 3 == GameView.tileSet) {
                Game.sprites[25].variant = 2;
                Game.sprites[25].animation.setVariant(2);
                Game.sprites[25].animation.reset(false);
                return;
            }
            Game.sprites[25].variant = 0;
            Game.sprites[25].animation.setVariant(0);
            Game.sprites[25].animation.reset(false);
            return;
        case 31:
            // Sprite 31 takes levelPalette directly as its variant.
            Game.sprites[31].variant = GameView.levelPalette;
            Game.sprites[31].animation.setVariant(GameView.levelPalette);
            Game.sprites[31].animation.reset(false);
            break;
        case 41:
            if (9 == GameView.levelIndex) {
                if (1 == GameView.levelPalette) {
                    Game.sprites[41].variant = GameView.levelPalette;
                    Game.sprites[41].animation.setVariant(GameView.levelPalette);
                } else {
                    Game.sprites[41].variant = 0;
                    Game.sprites[41].animation.setVariant(0);
                }
            }
            Game.sprites[41].variant = 2;
            Game.sprites[41].animation.setVariant(2);
            Game.sprites[41].animation.reset(false);
            return;
        default:
            break;
    }
}

static boolean loadAchievementsStep() {
    switch (loadStep) {
        // Step 2 loads sprites 57 and 58 for the reward list, data first, then images.
        case 2: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(57);
            Game.sprites[57] = new Sprite();
            Game.sprites[57].load(data, 0);
            data = Pack.read(58);
            Game.sprites[58] = new Sprite();
            Game.sprites[58].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(57);
            Game.sprites[57].loadImages(data);
            data = Pack.read(58);
            Game.sprites[58].loadImages(data);
            Pack.close();
            break;
        }
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean unloadAchievementsStep() {
    switch (loadStep) {
        // Step 1 drops sprites 57 and 58; step 2 reloads title sprite 56.
        case 1:
            Game.sprites[57] = null;
            Game.sprites[58] = null;
            break;
        case 2: {
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(56);
            Game.sprites[56] = new Sprite();
            Game.sprites[56].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(56);
            Game.sprites[56].loadImages(data);
            Pack.close();
            break;
        }
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean unloadLevelStep() {
    switch (loadStep) {
        // Only step 10 acts, unloading the level; every other step just advances.
        case 10:
            GameView.unloadLevel();
            break;
        default:
            break;
    }
    return advanceLoadStep();
}

static boolean loadStartupStep() {
    // The step number is appended to stepLog before the step runs.
    stepLog = stepLog + " " + loadStep;
    switch (loadStep) {
        case 0:
            // Step 0 starts the engine, then loads fonts 0, 2 and 1; the line heights of fonts 2
            // and 1 become labelHeight and rowHeight.
            Engine.init();
            Engine.setSoundOptions(soundMode == 1 || soundMode == 3, soundMode == 2 || soundMode == 3);
            Engine.initFonts();
            Engine.loadFont(0);
            Engine.setFont(0);
            Engine.setTextStyle(2);
            Engine.setTextStyle(0);
            Engine.loadFont(2);
            Engine.setFont(2);
            labelHeight = Engine.lineHeight;
            Engine.loadFont(1);
            Engine.setFont(1);
            Engine.setTextStyle(1);
            Engine.setTextStyle(0);
            rowHeight = Engine.lineHeight;
            // planeUpgrades, levelStars and the sprite table must exist before loadGame writes
            // into them.
            GameView.planeUpgrades = new byte[7];
            GameView.levelStars = new short[10];
            if (Game.sprites == null) {
                Game.sprites = new Sprite[62];
            }
            loadGame();
            Engine.initTexts();
            Engine.initLanguages();
            // With no language chosen, texts come from language file 0.
            if (selectedLanguage != -1) {
                Engine.setTextFile(Engine.languageFile(selectedLanguage));
            } else {
                Engine.setTextFile(Engine.languageFile(0));
            }
            Engine.loadTexts();
            break;
        case 7: {
            // Step 7 loads sprites 54, 55, 56, 59, 51, 46 and 61, which the lists, loading screen
            // and logo draw from.
            Pack.open("s", Engine.spriteArchive);
            byte[] data = Pack.read(54);
            Game.sprites[54] = new Sprite();
            Game.sprites[54].load(data, 0);
            data = Pack.read(55);
            Game.sprites[55] = new Sprite();
            Game.sprites[55].load(data, 0);
            data = Pack.read(56);
            Game.sprites[56] = new Sprite();
            Game.sprites[56].load(data, 0);
            data = Pack.read(59);
            Game.sprites[59] = new Sprite();
            Game.sprites[59].load(data, 0);
            data = Pack.read(51);
            Game.sprites[51] = new Sprite();
            Game.sprites[51].load(data, 0);
            data = Pack.read(46);
            Game.sprites[46] = new Sprite();
            Game.sprites[46].load(data, 0);
            data = Pack.read(61);
            Game.sprites[61] = new Sprite();
            Game.sprites[61].load(data, 0);
            Pack.close();
            Pack.open("i", Engine.imageArchive);
            data = Pack.read(54);
            Game.sprites[54].loadImages(data);
            data = Pack.read(55);
            Game.sprites[55].loadImages(data);
            data = Pack.read(56);
            Game.sprites[56].loadImages(data);
            data = Pack.read(59);
            Game.sprites[59].loadImages(data);
            data = Pack.read(51);
            Game.sprites[51].loadImages(data);
            data = Pack.read(46);
            Game.sprites[46].loadImages(data);
            data = Pack.read(61);
            Game.sprites[61].loadImages(data);
            Pack.close();
            break;
        }
        case 8:
            synchronized (Game.lock) {
                if (!Game.stopping) {
                    // Step 8 sets exitRequested under Game.lock and repeats while stopping.
                    exitRequested = true;
                    Game.lock.notifyAll();
                    break;
                }
                Game.lock.notifyAll();
            }
            return false;
        case 9:
            // Step 9 sets up list state and Input; itemSpacing there needs sprite 54 from step 7.
            initMenuState();
            Input.init();
            break;
        case 10:
            Engine.loadSounds();
            GameView.loadPlaneStats();
            break;
        case 11: {
            String cheatValue = "";
            try {
                // getAppProperty returns null for a missing property, and trim() then throws. The
                // catch leaves an empty string, so the flag stays off. Only an exact match of the
                // trimmed value sets it.
                cheatValue = ((MIDlet) Game.midlet).getAppProperty("AC-Cheats-Enabled").trim();
            } catch (Exception ignored) {
            }
            if (cheatValue.compareTo("nordennavic") == 0) {
                Game.cheatsEnabled = true;
            }
            break;
        }
        case 12:
            // Step 12 asks for a garbage collection.
            System.gc();
            break;
        default:
            try {
                // Every step without its own case pauses 300 ms.
                Thread.sleep(300L);
                break;
            } catch (Exception ignored) {
                break;
            }
    }
    return advanceLoadStep();
}

/**
 * Starts a step loader: pointer and keys are cleared, loadStep is 0, loadTarget is steps, and the
 * state switches.
 */
static void startLoader(int state, int steps) {
    Input.resetPointer();
    Game.resetKeys();
    loadStep = 0;
    loadTarget = steps;
    Game.setState(state);
}

/**
 * Moves loadStep on and returns true once it passes loadTarget. With target 3, the calls at steps
 * 0, 1 and 2 return false, and the call at 3 returns true, leaving loadStep at 4. Later calls stay
 * at 4 and keep returning true.
 */
private static boolean advanceLoadStep() {
    if (loadStep <= loadTarget) {
        loadStep++;
    }
    if (loadStep > loadTarget) {
        return true;
    }
    return false;
}

/**
 * Draws loading progress: a tiled bar filled to loadStep / loadTarget of the width, a marker at
 * the fill edge, and for a mission level the level name and two description texts. A blinking
 * prompt shows when loading is done.
 */
static void drawLoadingScreen(Graphics graphics) {
    graphics.setClip(0, 0, Game.width, Game.height);
    // In any state but 10 it draws the background color and a tiled empty bar two rows plus a
    // frame above the bottom. The filled tiles are clipped to width * loadStep / loadTarget, so 3
    // of 12 steps on a 240 px screen fill 60 px. loadTarget must be nonzero.
    if (Game.state != 10) {
        graphics.setColor(72222);
        graphics.fillRect(0, 0, Game.width, Game.height);
        int barY = Game.height - 2 * rowHeight - Game.sprites[59].heights[0];
        for (int tile = 0; tile < Game.width / Game.sprites[59].widths[0]; tile++) {
            Game.sprites[59].draw(graphics, 0, tile * Game.sprites[59].widths[0], barY, 0);
        }
        if (Game.sprites[59].widths[0] < Game.width && 0 != Game.width % Game.sprites[59].widths[0]) {
            Game.sprites[59].draw(graphics, 0, Game.width - Game.sprites[59].widths[0], barY, 0);
        }
        // filled part of the progress bar
        graphics.setClip(0, barY, Game.width * loadStep / loadTarget, Game.sprites[59].heights[1]);
        for (int tile = 0; tile < Game.width / Game.sprites[59].widths[1]; tile++) {
            Game.sprites[59].draw(graphics, 1, tile * Game.sprites[59].widths[1], barY, 0);
        }
        if (Game.sprites[59].widths[1] < Game.width && 0 != Game.width % Game.sprites[59].widths[1]) {
            Game.sprites[59].draw(graphics, 1, Game.width - Game.sprites[59].widths[1], barY, 0);
        }
        graphics.setColor(0);
        graphics.drawLine(0, barY - 1, Game.width, barY - 1);
        // Frame 2 marks the fill edge, between two black lines across the bar.
        Game.sprites[59].draw(graphics, 2, Game.width * loadStep / loadTarget, barY, 0);
        graphics.drawLine(0, barY + Game.sprites[59].heights[2], Game.width, barY + Game.sprites[59].heights[2]);
        graphics.setClip(0, 0, Game.width, Game.height);
        // Missions (state 80, level above 0) show the name (177 + level), text 246 and two
        // description texts, 248 + 2 (level - 1) and the next id, stacked by their line counts.
        // Level 3 uses 252 and 253.
        if (Game.state == 80 && GameView.levelIndex > 0) {
            graphics.setClip(0, 0, Game.width, Game.height);
            graphics.setColor(9005898);
            graphics.fillRect(10, 30, Game.width - 20, rowHeight);
            graphics.setColor(0);
            graphics.drawRect(10, 30, Game.width - 20, rowHeight);
            Engine.setFont(1);
            Engine.setTextStyle(1);
            Engine.drawText(graphics, 177 + GameView.levelIndex, Game.width >> 1, 30, 1);
            Engine.setTextStyle(0);
            Engine.drawText(graphics, 246, Game.width >> 1, 30 + 2 * rowHeight, 1);
            int firstLines = Engine.countLines(248 + (GameView.levelIndex - 1 << 1), Game.width - 40);
            Engine.drawTextBox(graphics, 248 + (GameView.levelIndex - 1 << 1), 20, 30 + 4 * rowHeight, Game.width - 40, firstLines * rowHeight, 0, 0);
            int secondLines = Engine.countLines(249 + (GameView.levelIndex - 1 << 1), Game.width - 40);
            Engine.drawTextBox(graphics, 249 + (GameView.levelIndex - 1 << 1), 20, 30 + (firstLines + 4) * rowHeight, Game.width - 40, secondLines * rowHeight, 0, 0);
            // Once loading is done, prompt text 266 blinks, 8 frames on and 8 off.
            if (loadStep >= loadTarget && Game.frameCount % 16 < 8) {
                Engine.setTextStyle(1);
                Engine.drawTextBox(graphics, 266, 1, Game.height - 2 * rowHeight, Game.width - 2, 2 * rowHeight, 0, 1);
            }
        }
        // While loading, text 98 is drawn right-aligned near the bottom.
        if (loadStep < loadTarget) {
            Engine.setFont(1);
            Engine.setTextStyle(1);
            Engine.drawText(graphics, 98, Game.width - 1, Game.height - 2 * rowHeight, 8);
        }
        return;
    }
    if (Game.state != 10) {
        graphics.setColor(72222);
        graphics.fillRect(0, 0, Game.width, Game.height);
        if (Game.state == 80 && GameView.levelIndex > 0) {
            graphics.setClip(0, 0, Game.width, Game.height);
            graphics.setColor(9005898);
            graphics.fillRect(10, 30, Game.width - 20, rowHeight);
            graphics.setColor(0);
            graphics.drawRect(10, 30, Game.width - 20, rowHeight);
            Engine.setFont(1);
            Engine.setTextStyle(1);
            Engine.drawText(graphics, 177 + GameView.levelIndex, Game.width >> 1, 30, 1);
            Engine.setTextStyle(0);
            Engine.drawText(graphics, 246, Game.width >> 1, 30 + 2 * rowHeight, 1);
            int firstLines = Engine.countLines(248 + (GameView.levelIndex - 1 << 1), Game.width - 40);
            Engine.drawTextBox(graphics, 248 + (GameView.levelIndex - 1 << 1), 20, 30 + 4 * rowHeight, Game.width - 40, firstLines * rowHeight, 0, 0);
            int secondLines = Engine.countLines(249 + (GameView.levelIndex - 1 << 1), Game.width - 40);
            Engine.drawTextBox(graphics, 249 + (GameView.levelIndex - 1 << 1), 20, 30 + (firstLines + 4) * rowHeight, Game.width - 40, secondLines * rowHeight, 0, 0);
            if (loadStep >= loadTarget && Game.frameCount % 16 < 8) {
                Engine.setTextStyle(1);
                Engine.drawText(graphics, 266, Game.width >> 1, Game.height - 2 * rowHeight, 1);
            }
        }
        if (loadStep < loadTarget) {
            Engine.setFont(1);
            Engine.setTextStyle(1);
            Engine.drawText(graphics, 98, Game.width - 1, Game.height - 2 * rowHeight, 8);
        }
    } else {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.width, Game.height);
    }
    // progress dots at the bottom
    int barWidth = (Game.width - 4) / 2 << 1;
    int dotX = (Game.width - barWidth) / 2;
    int lastDotX = (dotX + barWidth) * loadStep / loadTarget;
    graphics.setColor(16777215);
    for (; dotX <= lastDotX; dotX += 6) {
        graphics.fillRect(dotX, Game.height - 1 - 4, 4, 4);
    }
}
}
