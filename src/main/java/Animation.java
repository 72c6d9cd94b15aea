import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite tick by tick at a screen position. Each sub-frame lasts its
 * duration in ticks (0 holds it). At the end the animation starts over, or stays on its last
 * sub-frame when the sprite's loopMode is 1.
 */
class Animation {

    Sprite sprite;
    int frame, index;
    private int x, y, ticks;
    private boolean mirror;

    Animation(Sprite sprite) {
        this.sprite = sprite;
    }

    void setAnimation(short animation) {
        frame = animation;
        index = 0;
        ticks = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw(Graphics graphics) {
        sprite.draw(graphics, frame, index, x, y, mirror ? 1 : 0);
    }

    void update() {
        int duration = sprite.frameDurations[frame][index];
        // A duration of 0 holds the sub-frame until setAnimation or reset. Otherwise a duration of
        // 3 shows it for 3 updates.
        if (duration == 0 || ++ticks < duration) {
            return;
        }
        ticks = 0;
        if (index + 1 < sprite.frameCounts[frame]) {
            index++;
        } else if (sprite.loopMode != 1) {
            index = 0;
        }
    }

    /** Selects the sprite's colour variant. */
    void setVariant(int variant) {
        sprite.variant = variant;
    }

    /** Starts the animation over, drawn mirrored left to right when asked. */
    void reset(boolean mirror) {
        index = 0;
        ticks = 0;
        this.mirror = mirror;
    }
}
