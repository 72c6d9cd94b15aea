import javax.microedition.lcdui.Graphics;

/**
 * A sprite: its frames, animations, hit-box parts and anchor points, and blank placeholder images.
 */
class Sprite {

    short[] widths, heights, frameCounts;
    short[][] frameIndices, frameDurations, anchors;
    byte[][] frameFlips, frameOffsetsX, frameOffsetsY;
    short[] leftOffsets, topOffsets, mirroredLeftOffsets, mirroredTopOffsets, partCounts;
    short[][] partOffsetsX, partOffsetsY, partWidths, partHeights, partFrames, anchorX, anchorY;
    int flags, segmentCount, variant;
    byte loopMode;
    Animation animation;

    void load(byte[] data, int offset) {
    }

    void loadImages(byte[] data) {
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

    int dataAt(int anim, int sub) {
        return heights[frameIndices[anim][sub]];
    }

    void draw(Graphics graphics, int frame, int x, int y, int flags) {
    }

    void draw(Graphics graphics, int anim, int sub, int x, int y, int flags) {
    }

    void setPalette(int palette) {
    }

    int anchorOffset(short anchor, short frame, int point, int flags) {
        return 0;
    }

    int anchorOffset(short anchor, short frame, int point, int zero, int flags) {
        return 0;
    }
}
