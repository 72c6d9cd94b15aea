import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas and main loop: state machine, keys, the sprite table, screen size, trigonometry,
 * random numbers, level messages, screen effects and the statistics of a run.
 */
class Game {

    static Sprite[] sprites = new Sprite[62];
    static int width, height, frameCount, state, damageFlash, bonusTimer, bonusScore;
    static Random random = new Random();
    static boolean hudVisible, objectiveA, objectiveB, alarmTriggered, bonusUnlocked, stopping, screenReentered,
            saveReady, cheatsEnabled, selectPressed, scriptRunning, pausedScript;
    static int[][] messages = new int[30][7];
    static int statPlanes, statPlanesExtra, statTanks, statShips, statTurrets, statBuildings, statBonus,
            statRescued, statHidden;
    static int countedEnemies, countedSquads, countedCarriers, countedTurrets, countedGround;
    static int totalPlanes, totalTanks, totalShips, totalTurrets, totalHidden, totalBuildings, totalBonus,
            totalRescued, levelsPlayed, accumulatedScore;
    static byte bonusCount;
    static Object lock = new Object();
    static Animation introAnimation, splashAnimation, logoAnimation;
    static Object midlet;

    static boolean isKeyPressed(long keys, long mask) {
        return false;
    }

    static boolean keyHeld(long keys, long mask) {
        return false;
    }

    static void setState(int newState) {
        state = newState;
    }

    static void showMessage(int textId, int x, int y) {
    }

    static void resetMessages() {
    }

    static void updateMessages() {
    }

    static void drawMessages(Graphics graphics) {
    }

    static void updateEffects() {
    }

    static void drawEffects(Graphics graphics) {
    }

    static void drawOverlay(Graphics graphics) {
    }

    static void resetKeys() {
    }

    static void refreshScreen() {
    }

    static int cos(int angle) {
        return 0;
    }

    static int sin(int angle) {
        return 0;
    }

    static int angleOf(int dx, int dy) {
        return 0;
    }
}
