import javax.microedition.lcdui.Graphics;

/**
 * The menu tables, the touch areas of the menus and the HUD, and the laid-out text of the
 * controls screen.
 */
class Input {

    static boolean fireHeld, bombHeld, pauseHeld, soundToggled;
    static int bombIconTimer, state, downArea, upArea, scroll, overflowLines, lineCount, viewHeight;
    static int[][] menus;
    static byte[][] menuCommands;

    static void resetPointer() {
    }

    static void init() {
    }

    static void update() {
    }

    static void rebuildAreas() {
    }

    static void layoutText(int[] textIds, Sprite icons, int width, int height) {
    }

    static void drawText(Graphics graphics, int x, int y, int height) {
    }

    static boolean isReady() {
        return false;
    }
}
