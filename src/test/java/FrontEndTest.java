/*
 * Walks a new player's path through the front end on top of the shared support class. Every test
 * except the class-loading one begins with toMainMenu or startAndAnswer, which start from an empty
 * record store and tick the game through fixed states and screen numbers to the main menu. The
 * tests then press keys or tap touch areas and check static fields of Game, GameScreens, Engine
 * and GameView. Two tests restart without deleting the store, to check that sound, vibration,
 * language and score were saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The front end as a new player meets it: first start, options, help and about, exit.
 */
class FrontEndTest extends MicroEmuTestSupport {

    /** First start up to the main menu: loading, language, sound question, logo, intro. */
    static void toMainMenu() throws Exception {
        startAndAnswer(false);
    }

    /** A first start that answers the sound question, with music and vibration when asked. */
    static void startAndAnswer(boolean musicAndVibration) throws Exception {
        // firstStart deletes the saved record store and builds a new Game, so the first-start
        // screens appear; one tick is enough to reach state 10.
        firstStart();
        tick();
        assertEquals(10, Game.state);
        runUntil(50);
        assertEquals(0, GameScreens.currentScreen);
        // select presses DOWN until the cursor is on the row showing text 103, then fires it,
        // which moves from screen 0 to screen 1.
        select(103);
        assertEquals(1, GameScreens.currentScreen);
        if (musicAndVibration) {
            // Each DOWN then RIGHT pair moves to the next row and changes its value; the test that
            // passes true expects this to leave soundMode at 1 and vibration on.
            press(DOWN);
            press(RIGHT);
            press(DOWN);
            press(RIGHT);
        }
        // SOFT_LEFT confirms screen 1, and a logo animation must exist once state 20 is reached.
        press(SOFT_LEFT);
        runUntil(20);
        assertTrue(Game.logoAnimation != null);
        runUntil(40);
        // runUntil returns as soon as the state matches, so waiting for 40 before 50 checks that
        // state 40 comes first.
        runUntil(50);
        assertEquals(2, GameScreens.currentScreen);
    }

    @Test
    void classesLoadAsInTheEmulator() throws Exception {
        // Passes only if every class in target/classes loads and initialises through the
        // emulator's MIDlet class loader.
        loadLikeEmulator();
    }

    @Test
    void firstStartAsksLanguageAndSoundThenSecondStartKeepsThem() throws Exception {
        startAndAnswer(true);
        assertEquals(1, GameScreens.soundMode);
        assertTrue(Engine.isVibrationOn());

        // Restarting keeps the record store, so state 50 now shows screen 1 instead of screen 0,
        // and the saved sound mode, vibration and language 0 come back.
        restart();
        runUntil(50);
        assertEquals(1, GameScreens.currentScreen);
        assertEquals(1, GameScreens.soundMode);
        assertTrue(Engine.isVibrationOn());
        assertEquals(0, GameScreens.selectedLanguage);
    }

    @Test
    void optionsCycleSoundToggleVibrationReloadLanguageAndResetProgress() throws Exception {
        toMainMenu();
        select(3);
        assertEquals(3, GameScreens.currentScreen);
        // After RIGHT and selecting row 36, soundMode reads 1; each further FIRE steps it 1 to 2
        // to 0.
        press(RIGHT);
        select(36);
        assertEquals(1, GameScreens.soundMode);
        press(FIRE);
        assertEquals(2, GameScreens.soundMode);
        press(FIRE);
        assertEquals(0, GameScreens.soundMode);
        // Vibration flips on each FIRE; the second FIRE turns it back on, which the end of the
        // test relies on.
        select(37);
        assertTrue(Engine.isVibrationOn());
        press(FIRE);
        assertFalse(Engine.isVibrationOn());
        press(FIRE);

        // Row 9 returns to screen 0 with the texts unloaded, so choosing 103 again must reload
        // them before text 1 reads "Play".
        select(9);
        assertEquals(0, GameScreens.currentScreen);
        Engine.unloadTexts();
        select(103);
        assertEquals("Play", Engine.getText(1));
        assertEquals(3, GameScreens.currentScreen);

        // Score and level are set so the reset can be seen: row 10 opens confirmation screen 15,
        // 20 declines and keeps 5000, and 19 resets the score to 0 and the level to 1 but leaves
        // vibration and language alone.
        GameView.totalScore = 5000;
        GameView.highestLevel = 5;
        select(10);
        assertEquals(15, GameScreens.currentScreen);
        select(20);
        assertEquals(3, GameScreens.currentScreen);
        assertEquals(5000, GameView.totalScore);
        select(10);
        select(19);
        assertEquals(3, GameScreens.currentScreen);
        assertEquals(0, GameView.totalScore);
        assertEquals(1, GameView.highestLevel);
        assertTrue(Engine.isVibrationOn());
        assertEquals(0, GameScreens.selectedLanguage);
    }

    @Test
    void helpShowsControlsAndTextScreensScroll() throws Exception {
        toMainMenu();
        select(4);
        assertEquals(4, GameScreens.currentScreen);
        select(12);
        assertEquals(11, GameScreens.currentScreen);
        assertTrue(Input.lineCount > 8);
        // pressKeys without a release keeps DOWN held for all ten ticks, which is what scrolls
        // screen 11's text past its first lines.
        for (int i = 0; i < 10; i++) {
            Game.pressKeys(DOWN);
            tick();
        }
        Game.releaseKeys(DOWN);
        assertTrue(Input.scroll > 0);
        press(SOFT_RIGHT);
        assertEquals(4, GameScreens.currentScreen);

        // Screen 12 scrolls in whole steps, by one row per DOWN or UP; tapping the first area with
        // id 4 scrolls down one step as well.
        select(13);
        assertEquals(12, GameScreens.currentScreen);
        press(DOWN);
        assertEquals(1, GameScreens.scrollOffset);
        press(UP);
        assertEquals(0, GameScreens.scrollOffset);
        tapArea(4, 0);
        assertEquals(1, GameScreens.scrollOffset);
        // Two SOFT_RIGHT presses go back through screen 4 to the main menu, and paint draws screen
        // 5 once.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        select(5);
        assertEquals(5, GameScreens.currentScreen);
        paint();
    }

    @Test
    void pointerHighlightsThenSelectsRowsAndSoftKeyGoesBack() throws Exception {
        toMainMenu();
        // Rows all have area id 0, so this taps the third row; the first tap only moves the cursor
        // onto the row with text 3, and a second tap on it selects it.
        tapArea(0, 2);
        assertEquals(2, GameScreens.currentScreen);
        assertEquals(3, GameScreens.menuItems[GameScreens.cursorIndex]);
        tapArea(0, 2);
        assertEquals(3, GameScreens.currentScreen);
        // The first area with id 2 acts as the back key from screen 3.
        tapArea(2, 0);
        assertEquals(2, GameScreens.currentScreen);
    }

    @Test
    void exitAsksThenSavesAndQuits() throws Exception {
        toMainMenu();
        // Row 6 opens screen 7, where 20 cancels and 19 confirms; the emulator's notifyDestroyed
        // counts into destroyed.
        select(6);
        assertEquals(7, GameScreens.currentScreen);
        select(20);
        assertEquals(2, GameScreens.currentScreen);
        // The score set before confirming is read back after a restart, which shows that exiting
        // saved it.
        GameView.totalScore = 1234;
        int before = destroyed;
        select(6);
        select(19);
        assertEquals(before + 1, destroyed);
        restart();
        runUntil(50);
        assertEquals(1234, GameView.totalScore);
        assertNotEquals(-1, GameScreens.selectedLanguage);
    }
}
