import javax.microedition.lcdui.Graphics;

/**
 * An enemy, a ground target or a boss: every actor that Actor ticks and draws as a monster. The
 * statics hold the enemy bullets.
 */
class Enemy extends Actor {

    static boolean alerted, bossAwake, threatAbove;
    static short bulletTail, bulletHead;
    static int[] bulletX, bulletY, bulletDx, bulletDy;
    static boolean[] bulletActive, bulletSolid;

    Animation anim;

    Enemy(int kind, int x, int y, int sprite, int depth, int subtype) {
        super(kind, x, y, sprite, depth, subtype);
    }

    Enemy(int x, int y, int sprite, int depth) {
        super(50, x, y, sprite, depth, 0);
    }

    static void drawBullets(Graphics graphics) {
    }

    int[][] pathPoints() {
        return null;
    }

    int pathPointCount() {
        return 0;
    }

    boolean isGrounded() {
        return false;
    }

    void drawMonster(Graphics graphics) {
    }

    void updateMonster() {
    }

    void setFrame(int frame) {
    }
}
