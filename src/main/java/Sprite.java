import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: its frames, animations, hit-box parts and anchor points, and blank placeholder images.
 * Drawing a frame at (x, y) puts its top-left at (x - left offset, y - top offset); flip bit 1
 * mirrors it left to right and bit 2 top to bottom, around that point. The variant picks the
 * colour palette.
 */
class Sprite {

    short[] widths, heights, frameCounts;
    short[][] frameIndices, frameDurations, anchors;
    byte[][] frameFlips, frameOffsetsX, frameOffsetsY;
    short[] leftOffsets, topOffsets, mirroredLeftOffsets, mirroredTopOffsets, partCounts;
    short[][] partOffsetsX, partOffsetsY, partWidths, partHeights, partFrames, anchorX, anchorY;
    int flags, totalFrames, variant;
    byte loopMode;
    Animation animation;
    private Image[][] images;

    /** Flip bits 0..3 as drawRegion transforms: none, mirror, vertical flip, both. */
    private static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180};
    private static byte[] source;
    private static int pos;

    /**
     * Reads a definition: u16 flags, u8 loopMode, u16 frame count, then per frame s16 width,
     * height, left, top, mirrored left, mirrored top, u8 part count with parts of s16 x, y,
     * width, height, frame, and u8 point count with points of s16 kind, x, y; then u16 animation
     * count, and per animation u8 length with sub-frames of s16 frame, s8 flips, s8 dx, s8 dy,
     * s16 duration. All little-endian.
     */
    void load(byte[] data, int offset) {
        // source and pos are static and shared by the read helpers, so one load must finish before
        // another starts.
        source = data;
        pos = offset;
        flags = nextShort();
        loopMode = nextByte();
        totalFrames = nextShort();
        widths = new short[totalFrames];
        heights = new short[totalFrames];
        leftOffsets = new short[totalFrames];
        topOffsets = new short[totalFrames];
        mirroredLeftOffsets = new short[totalFrames];
        mirroredTopOffsets = new short[totalFrames];
        partCounts = new short[totalFrames];
        partOffsetsX = new short[totalFrames][];
        partOffsetsY = new short[totalFrames][];
        partWidths = new short[totalFrames][];
        partHeights = new short[totalFrames][];
        partFrames = new short[totalFrames][];
        anchors = new short[totalFrames][];
        anchorX = new short[totalFrames][];
        anchorY = new short[totalFrames][];
        for (int f = 0; f < totalFrames; f++) {
            widths[f] = nextShort();
            heights[f] = nextShort();
            leftOffsets[f] = nextShort();
            topOffsets[f] = nextShort();
            mirroredLeftOffsets[f] = nextShort();
            mirroredTopOffsets[f] = nextShort();
            // & 0xff reads the count as 0 to 255.
            int count = nextByte() & 0xff;
            partCounts[f] = (short) count;
            partOffsetsX[f] = new short[count];
            partOffsetsY[f] = new short[count];
            partWidths[f] = new short[count];
            partHeights[f] = new short[count];
            partFrames[f] = new short[count];
            for (int i = 0; i < count; i++) {
                partOffsetsX[f][i] = nextShort();
                partOffsetsY[f][i] = nextShort();
                partWidths[f][i] = nextShort();
                partHeights[f][i] = nextShort();
                partFrames[f][i] = nextShort();
            }
            count = nextByte() & 0xff;
            anchors[f] = new short[count];
            anchorX[f] = new short[count];
            anchorY[f] = new short[count];
            for (int i = 0; i < count; i++) {
                anchors[f][i] = nextShort();
                anchorX[f][i] = nextShort();
                anchorY[f][i] = nextShort();
            }
        }
        int anims = nextShort();
        frameCounts = new short[anims];
        frameIndices = new short[anims][];
        frameDurations = new short[anims][];
        frameFlips = new byte[anims][];
        frameOffsetsX = new byte[anims][];
        frameOffsetsY = new byte[anims][];
        for (int a = 0; a < anims; a++) {
            int count = nextByte() & 0xff;
            frameCounts[a] = (short) count;
            frameIndices[a] = new short[count];
            frameDurations[a] = new short[count];
            frameFlips[a] = new byte[count];
            frameOffsetsX[a] = new byte[count];
            frameOffsetsY[a] = new byte[count];
            for (int i = 0; i < count; i++) {
                frameIndices[a][i] = nextShort();
                frameFlips[a][i] = nextByte();
                frameOffsetsX[a][i] = nextByte();
                frameOffsetsY[a][i] = nextByte();
                frameDurations[a][i] = nextShort();
            }
        }
        // The buffer is not kept once read.
        source = null;
    }

    /**
     * Builds one plain rectangle per frame and palette: u8 palette count, then per palette an
     * s32 ARGB colour for each frame.
     */
    void loadImages(byte[] data) {
        images = new Image[data[0]][totalFrames];
        for (int p = 0; p < images.length; p++) {
            for (int f = 0; f < totalFrames; f++) {
                int[] pixels = new int[widths[f] * heights[f]];
                // Palette p's colour for frame f: with 3 frames, palette 1 frame 2 is at 1 + 4 * 5
                // = 21.
                int colour = ByteUtil.readInt(data, 1 + 4 * (p * totalFrames + f));
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = colour;
                }
                // true keeps the colour's alpha byte.
                images[p][f] = Image.createRGBImage(pixels, widths[f], heights[f], true);
            }
        }
        animation = new Animation(this);
    }

    int width(int frame) {
        return widths[frame];
    }

    int height(int frame) {
        return heights[frame];
    }

    int offsetX(int frame) {
        return leftOffsets[frame];
    }

    int offsetY(int frame) {
        return topOffsets[frame];
    }

    int animWidth(int anim, int sub) {
        return widths[frameIndices[anim][sub]];
    }

    int animHeight(int anim, int sub) {
        return heights[frameIndices[anim][sub]];
    }

    void draw(Graphics graphics, int frame, int x, int y, int flags) {
        int left = left(frame);
        int top = top(frame);
        if ((flags & 1) != 0) {
            // Mirrored, the offset counts from the other edge: width 16 with left 4 gives 12.
            left = widths[frame] - left;
        }
        if ((flags & 2) != 0) {
            top = heights[frame] - top;
        }
        // variant wraps over the palettes: with 3, variant 4 draws palette 1.
        graphics.drawRegion(images[variant % images.length][frame], 0, 0, widths[frame], heights[frame],
                TRANSFORMS[flags & 3], x - left, y - top, Graphics.TOP | Graphics.LEFT);
    }

    void draw(Graphics graphics, int anim, int sub, int x, int y, int flags) {
        // XOR combines the sub-frame's flips with the caller's, so two mirrors cancel.
        draw(graphics, frameIndices[anim][sub], x, y, flags ^ frameFlips[anim][sub]);
    }

    void setPalette(int palette) {
        variant = palette;
    }

    /**
     * The x offset of anchor point `point` of a frame from the drawing position; the flags mirror
     * it as draw does.
     */
    int anchorOffsetX(short anchor, short frame, int point, int flags) {
        int x = anchorX[frame][point] - left(frame);
        // A mirrored point moves to the other side of the drawing position.
        return (flags & 1) == 0 ? x : -x;
    }

    /**
     * The y offset of anchor point `point` of a frame from the drawing position.
     */
    int anchorOffsetY(short anchor, short frame, int point, int zero, int flags) {
        int y = anchorY[frame][point] - top(frame);
        return (flags & 2) == 0 ? y : -y;
    }

    /** The left offset, from the mirrored table when sprite flag 4096 is set (as Actor reads it). */
    private int left(int frame) {
        // Flag 4096 picks the mirrored left table; flag 8192 does the same for top below.
        return (flags & 4096) == 0 ? leftOffsets[frame] : mirroredLeftOffsets[frame];
    }

    private int top(int frame) {
        return (flags & 8192) == 0 ? topOffsets[frame] : mirroredTopOffsets[frame];
    }

    private static short nextShort() {
        // Advances first, then reads the two bytes it stepped over.
        pos += 2;
        return ByteUtil.readShort(source, pos - 2);
    }

    private static byte nextByte() {
        return source[pos++];
    }
}
