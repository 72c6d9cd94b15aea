/*
 * Checks the lower layers under the screens. Sprites are loaded from the "s" and "i" archives and
 * drawn onto a 200 by 200 image, animations are stepped with update, and text wrapping, key bits
 * and the angle helpers are called directly. Most tests first reach a known point through init or
 * FrontEndTest.toMainMenu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * The rules the screens rest on: sprite frames and animations, wrapped texts, keys and angles.
 */
class CoreTest extends MicroEmuTestSupport {

    static Sprite loadSprite(int id) {
        Sprite sprite = new Sprite();
        // Pack keeps one archive at a time in static fields, so the definition archive is closed
        // before the image archive opens. load must run first, because loadImages sizes its images
        // from totalFrames, widths and heights.
        Pack.open("s", 0);
        sprite.load(Pack.read(id), 0);
        Pack.close();
        Pack.open("i", 0);
        sprite.loadImages(Pack.read(id));
        Pack.close();
        return sprite;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare with a plain 0xffffff.
        return rgb[0] & 0xffffff;
    }

    @Test
    void framesDrawAtTheirOffsetsAndFlipAroundThePoint() {
        init();
        Sprite planes = loadSprite(49);
        Image image = Image.createImage(200, 200);
        Graphics graphics = image.getGraphics();
        int top = planes.offsetY(0);
        int bottom = planes.heights[0] - top;
        planes.draw(graphics, 0, 100, 100, 0);
        // With no flip the top-left lands at y 100 - top, so that row holds the frame colour and
        // the row above stays white.
        int colour = pixel(image, 100, 100 - top);
        assertTrue(colour != 0xffffff);
        assertEquals(0xffffff, pixel(image, 100, 100 - top - 1));
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 200, 200);
        planes.draw(graphics, 0, 100, 100, 2);
        // Flip bit 2 replaces top with height - top: with height 20 and top 5 the frame starts at
        // y 85.
        assertEquals(colour, pixel(image, 100, 100 - bottom));
        assertEquals(0xffffff, pixel(image, 100, 100 - bottom - 1));
        // Palette 1 selects images[1 % palette count], so a different colour here needs at least
        // two palettes in entry 49.
        planes.setPalette(1);
        planes.draw(graphics, 0, 100, 100, 0);
        assertTrue(pixel(image, 100, 100 - top) != colour);
    }

    @Test
    void animationsFollowFrameDurationsAndLoop() {
        init();
        Animation logo = new Animation(loadSprite(46));
        logo.setAnimation((short) 0);
        int total = 0;
        for (int sub = 0; sub < logo.sprite.frameCounts[0]; sub++) {
            total += logo.sprite.frameDurations[0][sub];
        }
        // Index 0 holds for exactly the first sub-frame's duration in updates; after the sum of
        // all durations the index wraps back to 0.
        for (int i = 0; i < logo.sprite.frameDurations[0][0]; i++) {
            assertEquals(0, logo.index);
            logo.update();
        }
        assertEquals(1, logo.index);
        for (int i = logo.sprite.frameDurations[0][0]; i < total; i++) {
            logo.update();
        }
        assertEquals(0, logo.index);
    }

    @Test
    void textsWrapAtLineBreaksAndToTheWidth() throws Exception {
        FrontEndTest.toMainMenu();
        String about = Engine.getText(38);
        int parts = 1;
        for (int i = about.indexOf('\n'); i >= 0; i = about.indexOf('\n', i + 1)) {
            parts++;
        }
        Engine.setFont(1);
        // At width 10000 only the explicit breaks split the text, giving one line more than the
        // newline count; a narrower width must give more lines.
        assertEquals(parts, Engine.countLines(38, 10000));
        assertTrue(Engine.countLines(38, 120) > Engine.countLines(38, 240));
        assertEquals(0, Engine.countLines(103, 240));
    }

    @Test
    void digitKeysGiveTheirOwnBitAndDirectionsTheirs() throws Exception {
        FrontEndTest.toMainMenu();
        game.keyPressed(Canvas.KEY_NUM9);
        // KEY_NUM9 maps to bit 512, that is 1 << 9, and sets no direction bit.
        assertTrue(Game.isKeyPressed(512L, 512L));
        assertFalse(Game.isKeyPressed(Player.UP, Player.UP));
        game.keyReleased(Canvas.KEY_NUM9);
        tick();
        game.keyPressed(game.getKeyCode(Canvas.UP));
        assertTrue(Game.isKeyPressed(Player.UP, Player.UP));
        assertTrue(Game.keyHeld(Player.UP, Player.UP));
        game.keyReleased(game.getKeyCode(Canvas.UP));
        assertFalse(Game.keyHeld(Player.UP, Player.UP));
        tick();
    }

    @Test
    void pressesWithinOneTickAreEachHandledInOrder() throws Exception {
        FrontEndTest.toMainMenu();
        // Three presses are queued before a tick: two ticks end in state 50 and the third in 51,
        // so each press is handled in turn and none is merged.
        Game.pressKeys(DOWN);
        Game.pressKeys(DOWN);
        Game.pressKeys(FIRE);
        tick();
        tick();
        assertEquals(50, Game.state);
        tick();
        assertEquals(51, Game.state);
    }

    @Test
    void anglesAreDegreesWithYDown() {
        // sin and cos return thousandths. angleOf(0, 50) gives 90, so positive y points down, and
        // (-30, -30) gives 225.
        assertEquals(1000, Game.sin(90));
        assertEquals(-1000, Game.cos(180));
        assertEquals(90, Game.angleOf(0, 50));
        assertEquals(225, Game.angleOf(-30, -30));
    }
}
