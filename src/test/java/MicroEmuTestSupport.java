import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game headless on MicroEmulator's MIDP classes: the 240x320 device, an in-memory record
 * store, and a driver that starts the game as its MIDlet does, then ticks, paints and presses keys.
 */
class MicroEmuTestSupport {

    /** Common subclass only to reach the protected application properties. */
    static final class TestEmulator extends Common {
        TestEmulator(EmulatorContext context) {
            super(context);
        }

        /**
         * jad is protected in Common; this is the only way to set MIDlet properties from tests.
         */
        void setAppProperty(String key, String value) {
            jad.getMainAttributes().putValue(key, value);
        }

        /**
         * Counts the request instead of ending the JVM.
         */
        public void notifyDestroyed(org.microemu.MIDletContext context) {
            destroyed++;
        }
    }

    /** How often the game asked the phone to end it. */
    static int destroyed;

    /**
     * Key bits as the game reads them; key 1 (the bomb) and 1 << 9 (the cheat key) are given as
     * literals where used.
     */
    static final int UP = 1 << 17, DOWN = 1 << 18, LEFT = 1 << 15, RIGHT = 1 << 16, FIRE = 1 << 14,
            SOFT_LEFT = 1 << 12, SOFT_RIGHT = 1 << 13;

    private static TestEmulator emulator;
    static GameMIDlet midlet;
    static Game game;
    static Image screen;

    MicroEmuTestSupport() {
    }

    /**
     * Builds the emulator once per JVM; later calls return at once, so the record store and the
     * MIDlet are shared across tests.
     */
    static synchronized void init() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new TestEmulator(context);
        List params = new ArrayList();
        // The record store lives in memory: it survives restart() but not the JVM.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("QVGA", null, "qvga/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMIDlet();
        // Matches the 240x320 QVGA device, so paint draws on a screen of the real size.
        screen = Image.createImage(240, 320);
    }

    static void setAppProperty(String key, String value) {
        init();
        emulator.setAppProperty(key, value);
    }

    /** A first start: no saved progress, and the plane's height unset as in a new process. */
    static void firstStart() throws Exception {
        init();
        Player.flying = Player.flyingNext = false;
        try {
            // Throws when no store exists yet, which is fine for a first start.
            RecordStore.deleteRecordStore("shooter");
        } catch (Exception none) {
        }
        restart();
    }

    /** Starts the game again as the MIDlet does, keeping what was saved. */
    static void restart() {
        init();
        // Cleared so that the new Game starts without the previous run's sprites.
        Game.sprites = null;
        game = new Game(midlet);
    }

    /** Runs ticks until the state is reached, painting after each one as the loop does. */
    static void runUntil(int state) {
        // Gives up after 2000 ticks and fails, naming the state that was reached.
        for (int i = 0; i < 2000 && Game.state != state; i++) {
            tick();
        }
        if (Game.state != state) {
            throw new AssertionError("state " + Game.state + " instead of " + state);
        }
    }

    static void tick() {
        Game.tick(Game.TICK);
        paint();
    }

    static Graphics paint() {
        Graphics graphics = screen.getGraphics();
        game.paint(graphics);
        return graphics;
    }

    /** Presses and releases a key given as its bit, then runs one tick. */
    static void press(int bit) {
        // Both happen before the tick, so a press lasts one tick and no key stays held.
        Game.pressKeys(bit);
        Game.releaseKeys(bit);
        tick();
    }

    /** Moves the menu cursor down to the row showing the text, then selects it. */
    static void select(int textId) {
        // A cursor below 0 means no row is focused; the low 11 bits of a menu item hold its text
        // id. After 20 moves FIRE is pressed anyway.
        for (int i = 0; i < 20 && (GameScreens.cursorIndex < 0
                || (GameScreens.menuItems[GameScreens.cursorIndex] & 0x7ff) != textId); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Taps the middle of the current screen's n-th touch area with the id (rows are all id 0). */
    static void tapArea(int id, int n) throws Exception {
        java.lang.reflect.Field field = Input.class.getDeclaredField("areas");
        field.setAccessible(true);
        int[][] areas = (int[][]) field.get(null);
        for (int i = 0; i < areas.length; i++) {
            // Rows are id, x, y, width, height; entries of width 0 are skipped, and n counts down
            // the matches to skip.
            if (areas[i][0] == id && areas[i][3] > 0 && n-- == 0) {
                tap(areas[i][1] + areas[i][3] / 2, areas[i][2] + areas[i][4] / 2);
                return;
            }
        }
        throw new AssertionError("no area " + id);
    }

    static void tap(int x, int y) {
        // Press and release fall in separate ticks, so the game sees the pointer held for one
        // tick.
        game.pointerPressed(x, y);
        tick();
        game.pointerReleased(x, y);
        tick();
    }

    /**
     * Has the game read its levels from l1.pak, a copy of l0.pak in the test classes where the
     * first run of bytes in the entry that equals from is replaced by to, until the next start.
     */
    static void changeLevelPack(int entry, byte[] from, byte[] to) throws Exception {
        byte[] pack = java.nio.file.Files.readAllBytes(new File("target/classes/l0.pak").toPath());
        // The pack opens with an unsigned short count, then one int size per entry; data starts
        // after that table. With 7 entries it starts at 30, and entry 5 starts after the sizes of
        // entries 0 to 4.
        int at = 2 + 4 * ByteUtil.readUShort(pack, 0);
        for (int i = 0; i < entry; i++) {
            at += ByteUtil.readInt(pack, 2 + 4 * i);
        }
        // Scans forward to the first match of from; the bytes to are written over from its start.
        while (!java.util.Arrays.equals(from, java.util.Arrays.copyOfRange(pack, at, at + from.length))) {
            at++;
        }
        System.arraycopy(to, 0, pack, at, to.length);
        java.nio.file.Files.write(new File("target/test-classes/l1.pak").toPath(), pack);
        Engine.levelPack = 1;
    }

    /** Loads every compiled class through MicroEmulator's MIDlet class loader, as the emulator does. */
    static void loadLikeEmulator() throws Exception {
        File classes = new File("target/classes");
        MIDletClassLoader loader = new MIDletClassLoader(MicroEmuTestSupport.class.getClassLoader());
        // These classes are kept out of the loader's class preprocessing.
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
        loader.addURL(classes.toURI().toURL());
        String[] names = classes.list();
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(".class")) {
                // Classes are in the default package, so the file name minus ".class" (6
                // characters) is the class name.
                Class.forName(names[i].substring(0, names[i].length() - 6), true, loader);
            }
        }
    }
}
