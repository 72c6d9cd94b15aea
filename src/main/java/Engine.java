import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Texts, fonts and text drawing, sound, vibration, the archive handles, the save record and
 * quitting. Texts come from the resource "/text" + file + ".txt", one "id TAB text" line each,
 * "\n" in a text being a line break. Every sound plays the silent placeholder "/sound.mid"; a
 * phone without audio throws from the media calls, so those failures are ignored. A started sound
 * counts as playing whether or not it could play: a looped one until stopped, a single one for a
 * short while.
 */
class Engine {

    static int levelPack, spriteArchive, imageArchive, tilePack, planePack, lineHeight, languageCount;
    static short[][] languageGlyphs;

    private static final String[] LANGUAGES = {"English"};
    private static final int[] STYLE_COLORS = {0xffffff, 0xffff00, 0x808080};
    private static final String SAVE_STORE = "shooter";
    private static final int MUSIC_TIME = 3000, EFFECT_TIME = 500, VIBRATION_TIME = 200;

    private static Font[] fonts;
    private static Font font;
    private static int color, textFile;
    private static String[] texts;
    private static Hashtable playing = new Hashtable(), players = new Hashtable();
    private static byte[] soundData;
    private static boolean musicOn, effectsOn, vibrationOn;

    static void playSound(int id, int loops) {
        if (isEnabled(id)) {
            // A negative loop count plays until stopped. Otherwise a music id (bit 0x8000) counts
            // 3000 ms per loop and an effect 500 ms, so one effect loop plays for half a second.
            // The entry is recorded before any media call, so it holds even when that call fails.
            long end = loops < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + loops * ((id & 0x8000) != 0 ? MUSIC_TIME : EFFECT_TIME);
            playing.put(new Integer(id), new Long(end));
            try {
                Player player = player(id);
                // Stopping and rewinding first makes a replay start from the beginning.
                player.stop();
                player.setMediaTime(0);
                player.setLoopCount(loops);
                player.start();
            } catch (Throwable noAudio) {
            }
        }
    }

    /** The player of a sound, made from the placeholder on first use. */
    private static Player player(int id) throws Exception {
        Integer key = new Integer(id);
        Player player = (Player) players.get(key);
        if (player == null) {
            // One player per id, each built from the same placeholder bytes.
            player = Manager.createPlayer(new ByteArrayInputStream(soundData), "audio/midi");
            player.realize();
            player.prefetch();
            players.put(key, player);
        }
        return player;
    }

    private static boolean isEnabled(int id) {
        // Bit 0x8000 marks a music id; any other id is an effect.
        return (id & 0x8000) != 0 ? musicOn : effectsOn;
    }

    static void stopSound(int id) {
        playing.remove(new Integer(id));
        try {
            ((Player) players.get(new Integer(id))).stop();
        } catch (Throwable noPlayer) {
        }
    }

    static void unloadAudio() {
        playing.clear();
        for (Enumeration all = players.elements(); all.hasMoreElements();) {
            try {
                ((Player) all.nextElement()).close();
            } catch (Throwable noAudio) {
            }
        }
        players.clear();
    }

    /**
     * Enables the music and effect channels; the sounds of a disabled channel stop.
     */
    static void setSoundOptions(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        Vector stopped = new Vector();
        // Ids are collected first because stopSound removes entries from the table being
        // enumerated.
        for (Enumeration ids = playing.keys(); ids.hasMoreElements();) {
            Integer id = (Integer) ids.nextElement();
            if (!isEnabled(id.intValue())) {
                stopped.addElement(id);
            }
        }
        for (int i = 0; i < stopped.size(); i++) {
            stopSound(((Integer) stopped.elementAt(i)).intValue());
        }
    }

    /**
     * Sets the channels as setSoundOptions does; with restart every sound is stopped first.
     */
    static void applySoundOptions(boolean music, boolean effects, boolean restart) {
        if (restart) {
            // Closed players are rebuilt on their next use.
            unloadAudio();
        }
        setSoundOptions(music, effects);
    }

    static boolean isPlaying(int id) {
        Long end = (Long) playing.get(new Integer(id));
        // Expired entries stay in the table but read as not playing.
        return end != null && System.currentTimeMillis() < end.longValue();
    }

    /** Reads the silent placeholder that every sound plays. */
    static void loadSounds() {
        soundData = readResource("/sound.mid");
    }

    private static byte[] readResource(String name) {
        try {
            InputStream in = Engine.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void setVibration(boolean on) {
        vibrationOn = on;
    }

    static boolean isVibrationOn() {
        return vibrationOn;
    }

    static void vibrate() {
        if (vibrationOn && Game.midlet != null) {
            Display.getDisplay(Game.midlet).vibrate(VIBRATION_TIME);
        }
    }

    /**
     * The optional main-menu row 306 has no feature behind it, so it stays hidden.
     */
    static boolean isExtraOptionEnabled() {
        return false;
    }

    static void init() {
        levelPack = 0;
        spriteArchive = 0;
        imageArchive = 0;
        tilePack = 0;
        planePack = 0;
    }

    static void initFonts() {
        fonts = new Font[3];
    }

    /**
     * Font 0 is small and plain, 1 the medium body font, 2 the medium bold font of menus and titles.
     */
    static void loadFont(int font) {
        // initFonts must have run first.
        fonts[font] = Font.getFont(Font.FACE_SYSTEM, font == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                font == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    static void setFont(int font) {
        Engine.font = fonts[font];
        // Wrapping and box layout use lineHeight, so the font must be set before measuring or
        // drawing.
        lineHeight = Engine.font.getHeight();
    }

    /**
     * Style 0 is white, 1 the yellow highlight and 2 grey.
     */
    static void setTextStyle(int style) {
        color = STYLE_COLORS[style];
    }

    static void initTexts() {
        // Text ids must stay below 2048.
        texts = new String[2048];
    }

    static void initLanguages() {
        languageCount = LANGUAGES.length;
        languageGlyphs = new short[languageCount][];
        for (int i = 0; i < languageCount; i++) {
            // languageFile maps language i to file i.
            languageGlyphs[languageFile(i)] = encode(LANGUAGES[i]);
        }
    }

    static int languageFile(int language) {
        return language;
    }

    static void setTextFile(int file) {
        textFile = file;
    }

    static void loadTexts() {
        String data;
        try {
            data = new String(readResource("/text" + textFile + ".txt"), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            start = end + 1;
            // Stripping the CR lets files with CRLF line ends load.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int tab = line.indexOf('\t');
            // Lines without a tab, with the tab first, or starting with # are skipped. The id must
            // be a decimal number, or parseInt throws. A repeated id overwrites the earlier text.
            if (tab > 0 && !line.startsWith("#")) {
                texts[Integer.parseInt(line.substring(0, tab))] = unescape(line.substring(tab + 1));
            }
        }
    }

    private static String unescape(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the pair \n is an escape; any other backslash is kept as is.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    static void unloadTexts() {
        // The entries are cleared but the array is kept for the next loadTexts.
        for (int i = 0; i < texts.length; i++) {
            texts[i] = null;
        }
    }

    static String getText(int id) {
        return texts[id];
    }

    static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    static int textWidth(int id) {
        return font.stringWidth(texts[id]);
    }

    static int glyphWidth(short[] glyphs) {
        return font.stringWidth(decode(glyphs));
    }

    /**
     * The glyph codes are the characters.
     */
    static short[] encode(String text) {
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (short) text.charAt(i);
        }
        return glyphs;
    }

    private static String decode(short[] glyphs) {
        char[] chars = new char[glyphs.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) glyphs[i];
        }
        return new String(chars);
    }

    static int countLines(int id, int width) {
        return wrap(texts[id], width).size();
    }

    /**
     * Splits text at its line breaks and wraps each part to width at spaces, or inside a word that
     * is wider than width. An empty text has no lines.
     */
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // A trailing line break adds no empty line. "a\n\nb" gives "a", "" and "b".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), width, lines);
            start = end + 1;
        }
        return lines;
    }

    private static void wrapLine(String line, int width, Vector lines) {
        // An empty part still takes one blank line.
        if (line.length() == 0) {
            lines.addElement("");
            return;
        }
        int start = 0;
        int lineWidth = 0;
        int space = -1;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') {
                space = i;
            }
            lineWidth += font.charWidth(c);
            // i > start keeps at least one character per line, so a character wider than width
            // cannot stall the wrap.
            if (lineWidth > width && i > start) {
                // The break is at the last space in the line, or else before the current
                // character. The spaces there are skipped, and i restarts at the new start.
                int end = space > start ? space : i;
                lines.addElement(line.substring(start, end));
                for (start = end; start < line.length() && line.charAt(start) == ' '; start++) {
                }
                i = start - 1;
                lineWidth = 0;
                space = -1;
            }
        }
        if (start < line.length()) {
            lines.addElement(line.substring(start));
        }
    }

    /**
     * Draws text in the current font and style. The anchor is a Graphics anchor; 0 means TOP|LEFT,
     * and a missing horizontal or vertical part is LEFT or TOP.
     */
    static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        // Only the colour is restored; the font stays set.
        int oldColor = graphics.getColor();
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(oldColor);
    }

    static void drawText(Graphics graphics, int id, int x, int y, int anchor) {
        drawString(graphics, texts[id], x, y, anchor);
    }

    static void drawEncoded(Graphics graphics, short[] glyphs, int x, int y, int anchor) {
        drawString(graphics, decode(glyphs), x, y, anchor);
    }

    /**
     * Draws text id wrapped to width, from wrapped line firstLine on, clipped to the box. The anchor
     * places the lines in the box: LEFT, HCENTER or RIGHT, and TOP, VCENTER or BOTTOM.
     */
    static void drawTextBox(Graphics graphics, int id, int x, int y, int width, int height, int firstLine,
            int anchor) {
        drawLines(graphics, wrap(texts[id], width), x, y, width, height, firstLine, anchor);
    }

    static void drawGlyphBox(Graphics graphics, short[] glyphs, int x, int y, int width, int height, int anchor) {
        drawLines(graphics, wrap(decode(glyphs), width), x, y, width, height, 0, anchor);
    }

    private static void drawLines(Graphics graphics, Vector lines, int x, int y, int width, int height,
            int firstLine, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        // A block taller than the box shifts upward under BOTTOM or VCENTER, and the clip cuts it.
        int blockHeight = (lines.size() - firstLine) * lineHeight;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - blockHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += (height - blockHeight) / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        for (int i = firstLine; i < lines.size(); i++) {
            // The vertical part is dropped because y is already placed; drawString then defaults
            // to TOP.
            drawString(graphics, (String) lines.elementAt(i), x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
            y += lineHeight;
        }
        // The caller's clip is restored after drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Writes the save data as the only record of the record store.
     */
    static void storeSaveData(ByteArrayOutputStream data) {
        byte[] bytes = data.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                // Record ids start at 1, so the first save becomes record 1 and every later save
                // overwrites it. A failing store drops the save without notice.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns the save record, or null when there is none.
     */
    static ByteArrayInputStream loadSaveData() {
        try {
            // The store is not created on load. A missing store throws a RecordStoreException,
            // which gives null.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return new ByteArrayInputStream(store.getRecord(1));
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static void releaseAll() {
        unloadAudio();
        unloadTexts();
    }

    static void quitApp() {
        Game.midlet.notifyDestroyed();
    }
}
