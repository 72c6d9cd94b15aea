import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas and main loop: a thread ticks the state machine at a steady rate and repaints. It
 * also holds the keys, the sprite table, the screen size, trigonometry, random numbers, the level
 * messages and screen effects, and the statistics of a run.
 */
class Game extends Canvas implements Runnable {

    static Sprite[] sprites = new Sprite[62];
    static int width, height, frameCount, state, damageFlash, bonusTimer, bonusScore;
    static Random random = new Random();
    static boolean hudVisible, objectiveA, objectiveB, alarmTriggered, bonusUnlocked, stopping, screenReentered,
            saveReady, cheatsEnabled, selectPressed, scriptRunning, pausedScript;
    static int[][] messages = new int[30][7];
    static int statPlanes, statBombers, statTanks, statShips, statTurrets, statBuildings, statBonus,
            statRescued, statHidden;
    static int countedEnemies, countedSquads, countedCarriers, countedTurrets, countedGround;
    static int totalPlanes, totalTanks, totalShips, totalTurrets, totalHidden, totalBuildings, totalBonus,
            totalRescued, levelsPlayed, accumulatedScore;
    static byte bonusCount;
    static Object lock = new Object();
    static Animation introAnimation, splashAnimation, logoAnimation;
    static MIDlet midlet;
    static Game canvas;

    /** Milliseconds a tick lasts. */
    static final int TICK = 50;
    /** Keys down now, and the keys newly pressed for this tick, as bit masks. */
    private static long keysHeld, keysPressed;
    /** Presses that came after the first of a tick; each waits for a tick of its own, in order. */
    private static long[] queue = new long[8];
    private static int queued;
    /** The state the last tick ran, so a state change is seen once. */
    private static int enteredState;
    private Thread thread;

    Game(MIDlet owner) {
        midlet = owner;
        canvas = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // State 10 is the start-up loader. enteredState -1 matches no state, so the first tick
        // runs state 10's start-up.
        state = 10;
        enteredState = -1;
    }

    /** Starts the loop once; a second call leaves the running loop alone. */
    void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        long lastTick = System.currentTimeMillis();
        // The loop stops after the tick that enters state 120, whose start-up releases everything
        // and quits the app.
        while (enteredState != 120) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                // elapsed is the real time since the previous tick began, so it can exceed TICK
                // when a tick or paint runs long.
                tick(now - lastTick);
            }
            lastTick = now;
            repaint();
            // Waits for paint so each tick's frame is drawn before the next tick changes the
            // state.
            serviceRepaints();
            // This sleeps for the rest of the 50 ms tick. A 30 ms tick sleeps 20 ms; a 70 ms tick
            // sleeps only 1 ms, so input events still get a turn.
            long rest = TICK - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Runs one tick of the current state: a state entered since the last tick first gets its
     * start-up, then the state's per-tick work runs.
     */
    static void tick(long elapsed) {
        // A state set outside a tick, by input or hideNotify, gets its start-up before its first
        // step.
        enterNewState();
        switch (state) {
            case 10:
                if (GameScreens.loadStartupStep()) {
                    GameScreens.returnToMenu();
                }
                break;
            case 20:
                GameScreens.updateFadeOut();
                break;
            case 40:
                GameScreens.updateIntro(elapsed);
                break;
            case 50:
                GameScreens.updateMenuCursor();
                break;
            case 51:
                if (GameScreens.loadAchievementsStep()) {
                    GameScreens.updateAchievements();
                    setState(52);
                }
                break;
            case 52:
                GameScreens.updateRewardList();
                break;
            case 55:
                if (GameScreens.loadLevelSelectStep()) {
                    setState(60);
                    Engine.playSound(32769, -1);
                    GameScreens.resetScroll(187 + GameView.highlightedLevel,
                            sprites[51].widths[47] - 2 * sprites[51].widths[31] - 8, sprites[51].heights[47]);
                }
                break;
            case 60:
                GameScreens.updateLevelSelect();
                break;
            case 70:
                GameScreens.updateShop();
                break;
            case 108:
                GameScreens.updateStatistics();
                break;
            case 110:
                if (GameScreens.returnToTitleStep()) {
                    GameScreens.openScreen(2);
                }
                break;
            case 111:
                if (GameScreens.unloadAchievementsStep()) {
                    GameScreens.openScreen(2);
                }
                break;
            case 80:
                if (GameScreens.loadLevelStep()) {
                    play();
                }
                break;
            case 85:
                if (GameScreens.loadRestartStep()) {
                    play();
                }
                break;
            case 90:
                // 12288 is bits 12 and 13, so either soft key pauses.
                if (Input.pauseHeld || isKeyPressed(12288L, 12288L)) {
                    pause();
                } else {
                    GameView.update();
                }
                break;
            case 95:
                if (GameScreens.loadResultsStep()) {
                    setState(96);
                }
                break;
            case 96:
                // 1 is the digit 0 bit, which opens the statistics.
                if (isKeyPressed(1L, 1L)) {
                    setState(97);
                } else if (isKeyPressed(20512L, 20512L)) {
                    // The medals shown as new are won now, so the next results don't show them again.
                    GameScreens.updateAchievements();
                    // Order after the results: the rank screen if a new rank was reached, then the
                    // unlock screen after level index 9, otherwise back to the level map.
                    setState(GameView.newRankReached ? 98 : GameView.levelIndex == 9 ? 99 : 55);
                }
                break;
            case 97:
                if (isKeyPressed(8192L, 8192L)) {
                    setState(96);
                }
                break;
            case 98:
                // 20512 is fire, the left soft key and digit 5 (bits 14, 12 and 5).
                if (isKeyPressed(20512L, 20512L)) {
                    setState(GameView.levelIndex == 9 ? 99 : 55);
                }
                break;
            case 99:
                scrollUnlockText();
                if (isKeyPressed(20512L, 20512L)) {
                    setState(55);
                }
                break;
            case 100:
                if (GameScreens.unloadLevelStep()) {
                    setState(55);
                }
                break;
        }
        // A state set during this tick gets its start-up now, before paint draws it.
        enterNewState();
        frameCount++;
        // A press counts for exactly one tick. The oldest queued press then becomes the next
        // tick's press.
        keysPressed = 0;
        if (queued > 0) {
            keysPressed = queue[0];
            // queued is decremented first, so the copy moves exactly the presses still waiting.
            System.arraycopy(queue, 1, queue, 0, --queued);
        }
    }

    /**
     * The start-up of a state that was just set: loaders begin at their first step, the logo and
     * the intro load.
     */
    private static void enterNewState() {
        // The start-up runs once per entry; setting the state it is already in does not restart
        // it.
        if (state == enteredState) {
            return;
        }
        enteredState = state;
        // Any touch, and any arrow key it holds, ends with the state, so it cannot leak into the
        // next screen.
        Input.resetPointer();
        switch (state) {
            case 10:
                GameScreens.startLoader(10, 12);
                break;
            case 20:
                GameScreens.startFadeOut();
                break;
            case 40:
                GameScreens.startIntro();
                break;
            case 51:
            case 55:
            case 95:
            case 110:
            case 111:
                GameScreens.startLoader(state, 2);
                break;
            case 80:
                GameScreens.startLoader(80, 91);
                break;
            case 85:
                GameScreens.startLoader(85, 15);
                break;
            case 99:
                GameScreens.scrollOffset = 0;
                break;
            case 100:
                GameScreens.startLoader(100, 10);
                break;
            case 120:
                Engine.releaseAll();
                Engine.quitApp();
                break;
        }
    }

    protected void paint(Graphics graphics) {
        // The same lock as the tick, so a frame never shows a state halfway through a tick.
        synchronized (lock) {
            // Some draw routines narrow the clip, so every frame starts with the full screen.
            graphics.setClip(0, 0, width, height);
            switch (state) {
                case 10:
                case 51:
                case 55:
                case 80:
                case 85:
                case 95:
                case 100:
                case 110:
                case 111:
                    GameScreens.drawLoadingScreen(graphics);
                    break;
                case 90:
                    GameView.paint(graphics);
                    break;
                case 96:
                    GameView.drawResultScreen(graphics);
                    break;
                case 97:
                    GameView.drawStatsScreen(graphics);
                    break;
                case 98:
                    GameView.drawRankScreen(graphics);
                    break;
                case 99:
                    GameView.drawUnlockScreen(graphics);
                    break;
                case 20:
                    GameScreens.drawFadeOut(graphics);
                    break;
                case 40:
                    GameScreens.drawIntro(graphics);
                    break;
                case 50:
                    GameScreens.drawCurrentScreen(graphics);
                    break;
                case 52:
                    GameScreens.drawRewardList(graphics);
                    break;
                case 60:
                    GameScreens.drawLevelSelect(graphics);
                    break;
                case 70:
                    GameScreens.drawShop(graphics);
                    break;
                case 108:
                    GameScreens.drawStatistics(graphics);
                    break;
            }
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            // A level that loses the screen goes into its pause menu and waits there.
            if (state == 90) {
                pause();
            }
            stopping = true;
            // Wakes any thread waiting on lock so it sees the new value of stopping.
            lock.notifyAll();
        }
    }

    protected void showNotify() {
        synchronized (lock) {
            stopping = false;
            screenReentered = true;
            lock.notifyAll();
        }
    }

    protected void keyPressed(int keyCode) {
        pressKeys(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        releaseKeys(keyBits(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            Input.pointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            Input.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            Input.pointerReleased(x, y);
        }
    }

    /**
     * Bit n is digit key n, 12 and 13 the left and right soft keys, 14 fire, 15 left, 16 right,
     * 17 up and 18 down.
     */
    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit n sets bit n, e.g. KEY_NUM5 gives 1 << 5 = 32.
            return 1 << keyCode - KEY_NUM0;
        }
        if (keyCode == -6) {
            return 1 << 12;
        }
        if (keyCode == -7) {
            return 1 << 13;
        }
        int action = 0;
        // getGameAction throws for a code that is no key; such keys map to 0 and press nothing.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        switch (action) {
            case FIRE:
                return 1 << 14;
            case LEFT:
                return 1 << 15;
            case RIGHT:
                return 1 << 16;
            case UP:
                return 1 << 17;
            case DOWN:
                return 1 << 18;
        }
        return 0;
    }

    static void pressKeys(long mask) {
        synchronized (lock) {
            keysHeld |= mask;
            // Only the first press of a tick goes straight in. Later ones queue, up to 8, and
            // further presses that tick are dropped. A mask of 0 still takes a queue slot when a
            // press is pending.
            if (keysPressed == 0) {
                keysPressed = mask;
            } else if (queued < queue.length) {
                queue[queued++] = mask;
            }
        }
    }

    static void releaseKeys(long mask) {
        synchronized (lock) {
            keysHeld &= ~mask;
        }
    }

    /** True when any key of keys was pressed since the last tick; callers pass the same mask twice. */
    static boolean isKeyPressed(long keys, long mask) {
        return (keysPressed & keys & mask) != 0;
    }

    /** True while any key of keys is down. */
    static boolean keyHeld(long keys, long mask) {
        return (keysHeld & keys & mask) != 0;
    }

    static void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        queued = 0;
    }

    static void setState(int newState) {
        state = newState;
    }

    /** Asks for a repaint; it may be called while the lock is held. */
    static void refreshScreen() {
        // repaint only asks for a paint and does not wait for it, so holding lock cannot block the
        // paint that needs it.
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** Starts play after a level has loaded, with the level's music. */
    private static void play() {
        setState(90);
        // Keys pressed during loading must not act in the first tick of play.
        resetKeys();
        GameView.playLevelMusic();
    }

    /** Opens the pause menu; its rows resume, restart or leave the level. */
    private static void pause() {
        // Cleared so a single pointer tap opens the pause menu once. It also unmutes the speaker
        // icon.
        Input.pauseHeld = false;
        Input.soundToggled = false;
        GameView.silenceLevel();
        GameScreens.openScreen(9);
    }

    /** Up and down scroll the unlock screen's long text, as far as its last line. */
    private static void scrollUnlockText() {
        Engine.setFont(1);
        // These are the whole text lines that fit between the frames above and below the text. The
        // offset stays in 0..lines - visible, and text that fits never scrolls.
        int visible = (height - 40 - sprites[54].heights[2] - sprites[51].heights[36] - sprites[48].heights[0])
                / Engine.lineHeight;
        int lines = Engine.countLines(303, width - 2 * ((width - sprites[51].widths[36]) / 2 + 20));
        if (isKeyPressed(Player.UP, Player.UP) && GameScreens.scrollOffset > 0) {
            GameScreens.scrollOffset--;
        } else if (isKeyPressed(Player.DOWN, Player.DOWN) && GameScreens.scrollOffset + visible < lines) {
            GameScreens.scrollOffset++;
        }
    }

    /**
     * Queues a level message: messages[0] is on screen. A row holds the text id, the flag (1 shows
     * it large in the middle of the view, 0 in the radio box at the top), the neighbour bits of a
     * script and the ticks left.
     */
    static void showMessage(int textId, int flag, int neighbors) {
        for (int i = 0; messages != null && i < messages.length; i++) {
            // Busy rows always form a prefix, because finished rows move to the end. A row with no
            // ticks left is free. When all 30 rows are busy, the message is dropped.
            if (messages[i][3] <= 0) {
                messages[i][0] = textId;
                messages[i][1] = flag;
                messages[i][2] = neighbors;
                // 40 ticks plus one per character. A 60-character text stays 100 ticks, which is 5
                // s at 50 ms a tick.
                messages[i][3] = 40 + Engine.getText(textId).length();
                return;
            }
        }
    }

    static void resetMessages() {
        for (int i = 0; i < messages.length; i++) {
            messages[i][3] = 0;
        }
    }

    /**
     * Counts down the message on screen; when it ends the next one moves up. The messages run in
     * every level mode, so the effects of free flight and the mothership, whose updates leave
     * them out, count down here.
     */
    static void updateMessages() {
        if (GameView.levelMode == 1 || GameView.levelMode == 3) {
            updateEffects();
        }
        // Only the row on screen counts down; queued rows keep their full time until they move up.
        if (messages[0][3] > 0 && --messages[0][3] == 0) {
            int[] done = messages[0];
            System.arraycopy(messages, 1, messages, 0, messages.length - 1);
            // The finished row is reused at the end, so the queue keeps its 30 rows without
            // allocating.
            messages[messages.length - 1] = done;
        }
    }

    /** The message on screen; between messages a step of the training flight shows its task. */
    static void drawMessages(Graphics graphics) {
        int textId = messages[0][0];
        int flag = messages[0][1];
        if (messages[0][3] <= 0) {
            if (!GameView.tutorialActive || !GameView.cameraLocked) {
                return;
            }
            textId = GameView.tutorialText;
            flag = 0;
        }
        Engine.setFont(flag == 1 ? 2 : 1);
        Engine.setTextStyle(flag);
        int lines = Engine.countLines(textId, width - 20);
        int boxHeight = lines * Engine.lineHeight + 8;
        // viewportHeight, like the camera and bonus positions, is shifted right by 10 to give
        // pixels.
        int y = flag == 1 ? ((GameView.viewportHeight >> 10) - boxHeight) / 2 : 4;
        graphics.setColor(0x1C2430);
        graphics.fillRect(4, y, width - 8, boxHeight);
        Engine.drawTextBox(graphics, textId, 10, y + 4, width - 20, boxHeight - 8, 0, Graphics.HCENTER);
    }

    /**
     * Counts down the points shown where the last enemy fell, and the red frame of a hit in the
     * modes whose paint leaves it (all but 0, 5 and 6).
     */
    static void updateEffects() {
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        if (damageFlash > 0 && GameView.levelMode != 0 && GameView.levelMode != 5 && GameView.levelMode != 6) {
            damageFlash--;
        }
    }

    /** The points of the last kill, rising from where the enemy fell. */
    static void drawEffects(Graphics graphics) {
        if (bonusTimer > 0) {
            Engine.setFont(0);
            Engine.setTextStyle(1);
            // Rises one pixel per tick. At bonusTimer 20 the text is at the spot; at its last tick
            // it is 19 px higher.
            Engine.drawString(graphics, "+" + bonusScore, Player.bonusX - GameView.camX >> 10,
                    (Player.bonusY - GameView.camY >> 10) - (20 - bonusTimer), Graphics.HCENTER);
        }
    }

    /**
     * Over the level: the red frame of a hit, the seconds left of a countdown (yellow once the
     * target has been kept in sight long enough), and in play the fire button and the pause icon
     * that the pointer uses.
     */
    static void drawOverlay(Graphics graphics) {
        int playHeight = GameView.viewportHeight >> 10;
        if (damageFlash > 0) {
            graphics.setColor(0xE02020);
            graphics.fillRect(0, 0, width, 3);
            graphics.fillRect(0, playHeight - 3, width, 3);
            graphics.fillRect(0, 0, 3, playHeight);
            graphics.fillRect(width - 3, 0, 3, playHeight);
        }
        if (GameView.endCountdownActive && GameView.endCountdown > 0) {
            Engine.setFont(2);
            Engine.setTextStyle(GameView.countdownOutcome > 0 ? 0 : 1);
            // Turns ticks into whole seconds, rounding up (20 ticks is 1 s): 21 ticks show 2, 20
            // show 1, 1 shows 1.
            Engine.drawString(graphics, "" + (GameView.endCountdown + 19) / 20, width / 2, playHeight - 24,
                    Graphics.HCENTER);
        }
        if (state == 90 && hudVisible && !Player.exiting) {
            sprites[61].draw(graphics, 2, 0, height, 0);
            sprites[61].draw(graphics, 24, 2, 2, 0);
        }
    }

    /** Cosine of an angle in degrees, times 1000. */
    static int cos(int angle) {
        // The cast truncates toward zero, so results lie in -1000..1000.
        return (int) (Math.cos(Math.toRadians(angle)) * 1000);
    }

    /** Sine of an angle in degrees, times 1000; y grows downwards, so 90 points down. */
    static int sin(int angle) {
        return (int) (Math.sin(Math.toRadians(angle)) * 1000);
    }

    /** The angle in degrees, 0..359, of the direction (dx, dy), y down. */
    static int angleOf(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Tries every whole degree for the largest dot product, the direction nearest (dx, dy).
        // (0, 5) gives 90. Ties keep the smaller angle, and (0, 0) gives 0. The long products keep
        // large offsets from overflowing int.
        for (int angle = 0; angle < 360; angle++) {
            long dot = (long) dx * cos(angle) + (long) dy * sin(angle);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }
}
