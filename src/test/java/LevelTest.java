/*
 * Flies levels with the helpers startLevel, enterLevel, fly and hold, built on the support class's
 * tick and press. startLevel reaches the map through MapShopTest.toMap, unlocks levels up to 9 and
 * calls enterLevel. enterLevel moves the map cursor, passes the shop in state 70 when it is shown,
 * waits out state 80 and starts play in state 90. Tests then drive keys tick by tick, check
 * Player, Actor and GameView statics, and finish at the results in state 96 or on the map in state
 * 60. Two tests restart the game to check what was saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Flying a level: loading from the shop, the plane and its controls, pause, and the end of a level
 * with its result screens and saved progress.
 */
class LevelTest extends MicroEmuTestSupport {

    /** From the map, through the shop's start (none for level 4), into play on the level. */
    static void startLevel(int level) throws Exception {
        MapShopTest.toMap();
        // With levels up to 9 open, RIGHT on the map can reach the wanted level; enterLevel's loop
        // has no tick limit, so the level must be one the map can highlight.
        GameView.highestLevel = 9;
        enterLevel(level);
    }

    /** From the map into play on the level. */
    static void enterLevel(int level) {
        while (GameView.highlightedLevel != level) {
            press(RIGHT);
        }
        // For most levels FIRE on the map opens the shop in state 70, and a second FIRE starts
        // from there; either way state 80 must follow.
        press(FIRE);
        if (Game.state == 70) {
            press(FIRE);
        }
        assertEquals(80, Game.state);
        // Waits up to 100 ticks for state 80 to end, then FIRE and runUntil(90) enter play.
        for (int i = 0; i < 100 && Game.state == 80; i++) {
            tick();
        }
        press(FIRE);
        runUntil(90);
    }

    /**
     * Plays like a steady pilot for up to the given ticks while in play: fire held, a bomb every
     * 20 ticks, steering to the carrier, the ace or the escorted target when a mode or the
     * countdown asks for it. Returns the ticks run.
     */
    static int fly(int ticks) {
        int i = 0;
        Game.pressKeys(FIRE);
        for (; i < ticks && Game.state == 90; i++) {
            // Releasing the direction keys and bit 1 each tick leaves only this tick's choice
            // held, while FIRE, pressed once before the loop, stays down.
            Game.releaseKeys(LEFT | RIGHT | UP | DOWN | 1);
            // The target is the carrier in mode 4, the duel boss in mode 6, and otherwise the
            // special entity only while the end countdown runs.
            Actor goal = GameView.levelMode == 4 ? Player.landingCarrier : GameView.levelMode == 6 ? Player.duelBoss
                    : GameView.endCountdownActive ? Player.specialEntity : null;
            // Bit 1 (the bomb key, as press(1) raises bombsUsed) is pressed on ticks 0, 20, 40 and
            // so on.
            int keys = i % 20 == 0 ? 1 : 0;
            if (goal != null) {
                int dx = goal.posX - Actor.hero.posX;
                // Steers sideways only when the target is more than 2048 away; for example dx =
                // -3000 gives LEFT, while dx = 1000 gives nothing, except in mode 4, where it
                // climbs or dives toward the carrier's height.
                keys |= dx < -2048 ? LEFT : dx > 2048 ? RIGHT
                        : GameView.levelMode == 4 ? goal.posY > Actor.hero.posY ? DOWN : UP : 0;
            }
            if (keys != 0) {
                Game.pressKeys(keys);
            }
            tick();
        }
        // A mask of -1 releases every key, including the held FIRE.
        Game.releaseKeys(-1);
        return i;
    }

    /**
     * Holds the keys for the given number of ticks, then releases them.
     */
    static void hold(int keys, int ticks) {
        Game.pressKeys(keys);
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        Game.releaseKeys(keys);
    }

    @Test
    void aLevelLoadsFromTheShopAndFliesToItsEndGate() throws Exception {
        startLevel(1);
        assertFalse(Player.flying);
        assertTrue(Actor.wingmanLeft != null && Actor.runway != null);
        for (int i = 0; i < 100 && !Player.flying; i++) {
            tick();
        }
        assertTrue(Player.flying);
        // Invulnerability keeps damage from ending the run before the end gate.
        Player.invulnerable = true;
        int x = Actor.hero.posX;
        hold(RIGHT, 10);
        assertTrue(Actor.hero.posX > x);
        hold(FIRE, 10);
        assertTrue(Player.shotCount > 0 && Player.heat > 0);
        int fuel = Player.fuelUsed;
        press(1);
        assertEquals(1, Player.bombsUsed);
        // The bomb is the last projectile added, and its state[1] must be 3.
        assertEquals(3, GameView.projectiles[GameView.projectileCount - 1].state[1]);
        fly(30);
        assertTrue(Player.fuelUsed > fuel);
        // Allows up to 1500 ticks for the level to reach its exit sequence.
        for (int i = 0; i < 1500 && !GameView.exitSequence; i++) {
            tick();
        }
        assertTrue(GameView.exitSequence && Player.exiting);
        runUntil(96);
        assertTrue(GameView.levelStars[1] >= 1);

        // A map laid twice side by side holds each of its rows twice over.
        press(FIRE);
        press(FIRE);
        runUntil(60);
        // Entry 5 of a copy of the level pack gets its first {1, 1} bytes replaced by {2, 1}, and
        // enterLevel then loads level 1 from that copy.
        changeLevelPack(5, new byte[] {1, 1}, new byte[] {2, 1});
        enterLevel(1);
        java.lang.reflect.Field field = GameView.class.getDeclaredField("tiles");
        field.setAccessible(true);
        byte[] wide = (byte[]) field.get(null);
        // loadLevel refills the same private field, so the array read before it is kept for
        // comparison.
        GameView.loadLevel(1);
        byte[] tiles = (byte[]) field.get(null);
        for (int i = 0; i < tiles.length; i++) {
            // Row widths are 23 and 46: for example tile 50 is row 2, column 4, and must match
            // wide[96] in the left copy and wide[119] in the right.
            assertEquals(tiles[i], wide[i / 23 * 46 + i % 23]);
            assertEquals(tiles[i], wide[i / 23 * 46 + 23 + i % 23]);
        }
    }

    @Test
    void aSoftKeyOrThePauseIconPausesAndTheMenuResumesRestartsOrQuits() throws Exception {
        startLevel(1);
        // Flying 260 ticks first means the plane is in the air, so the tick after resuming can
        // show it moving.
        fly(260);
        int y = Actor.hero.posY;
        press(SOFT_RIGHT);
        assertEquals(50, Game.state);
        assertEquals(9, GameScreens.currentScreen);
        tick();
        select(33);
        assertEquals(90, Game.state);
        // The resume tick itself leaves the height unchanged; only the next tick lowers posY.
        assertEquals(y, Actor.hero.posY);
        tick();
        assertTrue(Actor.hero.posY < y);

        // Tapping (8, 8) on the pause icon opens the same pause screen 9 as the soft key.
        tap(8, 8);
        assertEquals(9, GameScreens.currentScreen);
        select(34);
        assertEquals(10, GameScreens.currentScreen);
        select(19);
        assertEquals(85, Game.state);
        runUntil(90);
        assertFalse(Player.flying);
        // After a restart the plane waits on the ground at (82 * 12 + 6) << 10 = 990 * 1024 =
        // 1013760, since * and + bind tighter than <<.
        assertEquals(82 * 12 + 6 << 10, Actor.hero.posY);

        // hideNotify pauses the game by itself, and screen 9 is still shown after showNotify.
        game.hideNotify();
        assertEquals(9, GameScreens.currentScreen);
        game.showNotify();
        select(35);
        assertEquals(8, GameScreens.currentScreen);
        select(19);
        assertEquals(100, Game.state);
        runUntil(60);
    }

    /**
     * Level 4 has no shop, so each run goes straight into play; achievement 9 must read 1 after
     * the first win and 0 after the second.
     */
    @Test
    void aMedalShowsAsNewOnlyOnTheFirstResultsAfterItIsWon() throws Exception {
        startLevel(4);
        for (int run = 0; run < 2; run++) {
            Player.score = 5000;
            runUntil(96);
            assertEquals(1 - run, GameScreens.newAchievements[9]);
            press(FIRE);
            press(FIRE);
            runUntil(60);
            enterLevel(4);
        }
    }

    @Test
    void aWonLevelShowsResultsStatisticsRankAndUnlockThenTheMapAndIsSaved() throws Exception {
        startLevel(9);
        // starTotal starts at a wrong 4 and must end equal to this level's stars, so it is
        // recounted rather than added to.
        GameScreens.starTotal = 4;
        Player.invulnerable = true;
        fly(3000);
        runUntil(96);
        // One star for finishing, plus one for each objective; objective B holds exactly when at
        // least 25 planes were shot.
        int stars = 1 + (Game.objectiveA ? 1 : 0) + (Game.objectiveB ? 1 : 0);
        assertEquals(Game.statPlanes >= 25, Game.objectiveB);
        assertEquals(stars, GameView.levelStars[9]);
        assertEquals(stars, GameScreens.starTotal);
        assertTrue(GameView.newRankReached);
        // Bit 1 opens state 97 and SOFT_RIGHT returns to 96; FIRE then steps to 98 and 99, and the
        // tap leaves for the map.
        press(1);
        assertEquals(97, Game.state);
        press(SOFT_RIGHT);
        assertEquals(96, Game.state);
        press(FIRE);
        assertEquals(98, Game.state);
        press(FIRE);
        assertEquals(99, Game.state);
        press(DOWN);
        assertEquals(1, GameScreens.scrollOffset);
        tapArea(1, 0);
        runUntil(60);
        assertTrue(GameView.gameCompleted);
        int played = Game.levelsPlayed;

        // destroyApp(true) saves before the restart, so stars, completion and levelsPlayed must
        // come back unchanged.
        midlet.destroyApp(true);
        restart();
        runUntil(50);
        assertEquals(stars, GameView.levelStars[9]);
        assertTrue(GameView.gameCompleted);
        assertEquals(played, Game.levelsPlayed);
    }
}
