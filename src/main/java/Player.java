import javax.microedition.lcdui.Graphics;

/**
 * The player's plane (kind 0) and its wingmen (kind 1). The statics hold the state of the run that
 * the level, the HUD and the screens share.
 */
class Player extends Actor {

    static boolean exiting, flying, duelStarted, boosting, invulnerable, resuming, flipView, rebuildTrack;
    static byte nextMode;
    static int exitX, exitY, cameraTimer, heroState, introTimer, cruiseSpeedX, cruiseSpeedY, heading, turnRate,
            speed, maxSpeed, speedMid, speedHigh, baseHeight, acceleration, fuel, boostTimer, fuelUsed, heat,
            respawnTimer, lastY, selectedWeapon, defaultWeapon, bombsUsed, score, comboCount, comboTimer,
            comboLimit, bonusX, bonusY, enemiesSpawned, checkpointY, smokeHead, smokeTail, smokeCount, debrisHead,
            debrisTail, levelMode, countdown, fromY, toY, startY, endY, targetY, nextAction, stunTimer, shakeTimer,
            raceTimer;
    static Actor mothership, landingCarrier, duelBoss, specialEntity;
    static int[] weaponLevels, smokeX, smokeY, debrisX, debrisY;
    /**
     * Sprite and image of each of the seven planes; sprite 4 is also the fixed plane of level 9,
     * the last plane's top upgrade.
     */
    static int[] planeSprites = {0, 1, 3, 5, 6, 7, 4}, rearSprites = {0, 1, 3, 5, 6, 7, 4};
    static boolean[] smokeActive, debrisActive;
    static Object trackCache;

    Animation leftGunAnim, rightGunAnim;

    Player(int x, int y, int sprite, int depth) {
        super(0, x, y, sprite, depth, 0);
    }

    Player(int kind, int x, int y, int sprite, int depth, int variant) {
        super(kind, x, y, sprite, depth, variant);
    }

    static void startScroll() {
    }

    static void resetHero() {
    }

    static void setPhase(int phase) {
    }

    static void damage(int amount) {
    }

    void draw(Graphics graphics) {
    }

    void updateRun() {
    }

    void updateJump() {
    }

    void updateSprites() {
    }

    void setFrame(int frame) {
    }

    void setMode(int mode) {
    }

    void resetMotion() {
    }

    void hit(int amount) {
    }

    void drawShadow(Graphics graphics) {
    }

    void drawOverlay(Graphics graphics) {
    }
}
