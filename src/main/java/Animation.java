import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite tick by tick at a screen position.
 */
class Animation {

    Sprite sprite;
    int frame, index;

    Animation(Sprite sprite) {
        this.sprite = sprite;
    }

    void setAnimation(short animation) {
    }

    void setPosition(int x, int y) {
    }

    void draw(Graphics graphics) {
    }

    void update() {
    }

    void setVariant(int variant) {
    }

    void reset(boolean mirror) {
    }
}
