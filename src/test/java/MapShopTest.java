/*
 * Covers the main menu's Play and Rewards paths with toMap, also used by LevelTest, and
 * browseRight, on top of the support class's start and key presses. toMap reaches the level map in
 * state 60 by way of state 55. Tests move over the map, buy and upgrade planes in the shop, and
 * walk the reward lists. One test restarts over the kept record store to see what is saved,
 * including after a damaged record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * Play and Rewards from the main menu: the level map, the plane shop, the reward list and the
 * statistics, and the progress they keep.
 */
class MapShopTest extends MicroEmuTestSupport {

    static void toMap() throws Exception {
        FrontEndTest.toMainMenu();
        select(1);
        assertEquals(55, Game.state);
        runUntil(60);
        // Music 32769 is only expected when sound is on; with soundMode 0 the check passes anyway.
        assertTrue(Engine.isPlaying(32769) || GameScreens.soundMode == 0);
    }

    /** Shows the next plane in the shop and waits for the carousel to stop. */
    static void browseRight() {
        // The five ticks let the carousel finish turning before selectedPlane is read.
        press(RIGHT);
        for (int i = 0; i < 5; i++) {
            tick();
        }
    }

    @Test
    void levelMapMovesOverUnlockedLevelsAndOpensShopOrLevel() throws Exception {
        toMap();
        // At first only two levels can be highlighted, so RIGHT wraps from 1 back to 0 and LEFT
        // from 0 to 1.
        assertEquals(0, GameView.highlightedLevel);
        press(RIGHT);
        assertEquals(1, GameView.highlightedLevel);
        press(RIGHT);
        assertEquals(0, GameView.highlightedLevel);
        press(LEFT);
        assertEquals(1, GameView.highlightedLevel);
        press(FIRE);
        assertEquals(70, Game.state);
        assertEquals(1, GameView.levelIndex);
        press(SOFT_RIGHT);
        assertEquals(60, Game.state);

        // Key bit 1 << 9 changes nothing without the property, so highestLevel stays 1.
        press(1 << 9);
        assertEquals(1, GameView.highestLevel);
        GameView.highestLevel = 9;
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(4, GameView.highlightedLevel);
        // Two DOWN presses leave scrollOffset at 1, and one UP brings it back to 0.
        press(DOWN);
        press(DOWN);
        assertEquals(1, GameScreens.scrollOffset);
        press(UP);
        assertEquals(0, GameScreens.scrollOffset);
        // Level 4 skips the shop: FIRE goes straight to state 80 and stops the map music.
        press(FIRE);
        assertEquals(80, Game.state);
        assertEquals(4, GameView.levelIndex);
        assertFalse(Engine.isPlaying(32769));

        Game.setState(60);
        tick();
        press(SOFT_RIGHT);
        runUntil(50);
        assertEquals(2, GameScreens.currentScreen);
    }

    @Test
    void cheatKeyUnlocksLevelsOnlyWithTheProperty() throws Exception {
        // The property is set only for the start and cleared in finally, so later tests start
        // without it; cheatsEnabled is reset at the end because Game keeps it in a static field.
        setAppProperty("AC-Cheats-Enabled", "nordennavic");
        try {
            toMap();
        } finally {
            setAppProperty("AC-Cheats-Enabled", "");
        }
        press(1 << 9);
        assertEquals(9, GameView.highestLevel);
        assertEquals(1000, GameView.totalScore);
        assertEquals(1, GameScreens.starTotal);
        Game.cheatsEnabled = false;
    }

    @Test
    void shopBrowsesBuysUpgradesAndStartsWithThePlanesStats() throws Exception {
        toMap();
        press(RIGHT);
        press(FIRE);
        assertEquals(70, Game.state);
        browseRight();
        assertEquals(1, GameView.selectedPlane);
        press(DOWN);
        assertEquals(1, GameView.upgradeMode);
        press(UP);
        assertEquals(0, GameView.upgradeMode);
        browseRight();
        assertEquals(2, GameView.selectedPlane);
        // A purchase needs both starTotal of at least planeStarsNeeded and a score of at least the
        // price, and it costs exactly the price: enough score alone fails, enough stars with price
        // - 1 fails, and the exact price buys the plane and leaves a score of 0.
        int price = GameView.planeUpgradePrices[2][0];
        GameView.totalScore = price;
        press(FIRE);
        assertEquals(0, GameView.planeUpgrades[2]);
        GameScreens.starTotal = GameView.planeStarsNeeded[2];
        GameView.totalScore = price - 1;
        press(FIRE);
        assertEquals(0, GameView.planeUpgrades[2]);
        GameView.totalScore = price;
        press(FIRE);
        assertEquals(1, GameView.planeUpgrades[2]);
        assertEquals(0, GameView.totalScore);

        // In upgrade mode FIRE buys the next upgrade at planeUpgradePrices[2][1]; another FIRE
        // with a score of 0 leaves the count at 2.
        press(DOWN);
        assertEquals(1, GameView.upgradeMode);
        GameView.totalScore = GameView.planeUpgradePrices[2][1];
        press(FIRE);
        assertEquals(2, GameView.planeUpgrades[2]);
        assertEquals(0, GameView.totalScore);
        press(FIRE);
        assertEquals(2, GameView.planeUpgrades[2]);
        paint();
        press(UP);
        press(FIRE);
        assertEquals(80, Game.state);
        // The top speed comes from the stat: for example a stat of 8 gives (8 << 10) * 12 / 16 =
        // 6144.
        assertEquals((GameView.planeStats[2][1][0] << 10) * 12 / 16, Player.maxSpeed);
        assertEquals(GameView.planeStats[2][1][3] + 20, Player.armor);
        assertEquals(Player.planeSprites[2], GameView.kindSprites[0]);
    }

    @Test
    void rewardsShowRankMedalsAchievementsAndStatistics() throws Exception {
        FrontEndTest.toMainMenu();
        // Stars, a level's stars and a plane count are set so that the rank and statistics pages
        // have values to show.
        GameScreens.starTotal = 12;
        GameView.levelStars[1] = 3;
        Game.totalPlanes = 500;
        select(2);
        runUntil(52);
        press(DOWN);
        // Nine RIGHT presses on the medal row end at cursor 8, and fourteen on the achievement row
        // end at 13.
        for (int i = 0; i < 9; i++) {
            press(RIGHT);
        }
        assertEquals(8, GameScreens.medalCursor);
        press(DOWN);
        for (int i = 0; i < 14; i++) {
            press(RIGHT);
        }
        assertEquals(13, GameScreens.achievementCursor);
        press(DOWN);
        assertEquals(0, GameScreens.focusedRow);
        // The tap near the bottom of the 240x320 screen opens state 108, and each SOFT_RIGHT goes
        // back one level.
        tap(120, 315);
        assertEquals(108, Game.state);
        press(SOFT_RIGHT);
        assertEquals(52, Game.state);
        press(SOFT_RIGHT);
        runUntil(50);
        assertEquals(2, GameScreens.currentScreen);
    }

    @Test
    void moneyPlanesUpgradesAndChoiceComeBackAfterRestart() throws Exception {
        toMap();
        press(RIGHT);
        press(FIRE);
        // Upgrades and score are set directly, and browseRight makes plane 1 the chosen one before
        // destroyApp saves.
        GameView.planeUpgrades[3] = 2;
        GameView.totalScore = 777;
        browseRight();
        midlet.destroyApp(true);
        restart();
        runUntil(50);
        assertEquals(777, GameView.totalScore);
        assertEquals(2, GameView.planeUpgrades[3]);
        assertEquals(1, GameView.planeUpgrades[1]);
        assertEquals(1, GameView.selectedPlane);

        // A record cut short starts a new game, not half of the old one.
        midlet.destroyApp(true);
        // Rewrites record 1 with only its first 10 bytes; after the restart the game must show
        // screen 0 with a score of 0.
        RecordStore store = RecordStore.openRecordStore("shooter", false);
        store.setRecord(1, store.getRecord(1), 0, 10);
        store.closeRecordStore();
        restart();
        runUntil(50);
        assertEquals(0, GameScreens.currentScreen);
        assertEquals(0, GameView.totalScore);
    }
}
