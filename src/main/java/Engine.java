import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Texts, fonts and text drawing, sound, vibration, the archive handles, the save record and
 * quitting.
 */
class Engine {

    static int levelPack, spriteArchive, imageArchive, tilePack, planePack, lineHeight, languageCount;
    static short[][] languageGlyphs;

    static void playSound(int id, int loops) {
    }

    static void stopSound(int id) {
    }

    static void unloadAudio() {
    }

    static void setSoundOptions(boolean music, boolean effects) {
    }

    static void applySoundOptions(boolean music, boolean effects, boolean restart) {
    }

    static boolean isPlaying(int id) {
        return false;
    }

    static void loadSounds() {
    }

    static void setVibration(boolean on) {
    }

    static boolean isVibrationOn() {
        return false;
    }

    static void vibrate() {
    }

    static boolean isExtraOptionEnabled() {
        return false;
    }

    static void init() {
    }

    static void initFonts() {
    }

    static void loadFont(int font) {
    }

    static void setFont(int font) {
    }

    static void setTextStyle(int style) {
    }

    static void initTexts() {
    }

    static void initLanguages() {
    }

    static int languageFile(int language) {
        return 0;
    }

    static void setTextFile(int file) {
    }

    static void loadTexts() {
    }

    static void unloadTexts() {
    }

    static String getText(int id) {
        return null;
    }

    static int stringWidth(String text) {
        return 0;
    }

    static int textWidth(int id) {
        return 0;
    }

    static int glyphWidth(short[] glyphs) {
        return 0;
    }

    static short[] encode(String text) {
        return null;
    }

    static int countLines(int id, int width) {
        return 0;
    }

    static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    }

    static void drawText(Graphics graphics, int id, int x, int y, int anchor) {
    }

    static void drawEncoded(Graphics graphics, short[] glyphs, int x, int y, int anchor) {
    }

    static void drawTextBox(Graphics graphics, int id, int x, int y, int width, int height, int firstLine,
            int anchor) {
    }

    static void drawGlyphBox(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int anchor) {
    }

    static void storeSaveData(ByteArrayOutputStream data) {
    }

    static ByteArrayInputStream loadSaveData() {
        return null;
    }

    static void releaseAll() {
    }

    static void quitApp() {
    }
}
