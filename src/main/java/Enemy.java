import javax.microedition.lcdui.Graphics;

/**
 * An enemy, a ground target or a boss: every actor that Actor ticks and draws as an enemy. The
 * statics hold the enemy bullets.
 *
 * state[0] is 0 in action, -1 while a script holds it, 1 while it blows up (or, for a side fighter
 * of a spawner, while it flies in), 33 when it is gone and 34 for what is no target (pickups, the mothership, the landing carrier); [1] the subtype; [2]
 * the hit points and [3] their full count; [4] 1 once woken, 2 while it waits for its host; [5]
 * the speed; [6] the ticks between shots; [7] the reward; [8] the heading of subtype 0, the item of
 * a pickup, the sideways direction of subtype 28; [9] the height on screen of the bosses; [11] the
 * label timer; [13] the side the enemy flies to. retargetTimer counts down to the next shot.
 *
 * Subtypes: planes 0 (straight on its heading), 1 and 14 (on their waypoints), 18 (a bomber), 20
 * (across from the side), 25 (the ace), 28 (a gunship that keeps pace), 15 and 23 (the boss wave)
 * and 12 (the mothership); on the ground tanks 4, 10, 11, 16 and 17, ships 5, 8, 9, 19 and 29 and
 * the landing carrier 13, turrets 21, 22 and 24, buildings 2, 3, 26 and 27, the searchlight 7 and
 * the pickups 6. The guns on ships, trucks and buildings are their children; those of 9, 22 and
 * 26 are not drawn.
 */
class Enemy extends Actor {

    static boolean alerted, bossAwake, threatAbove;
    static short bulletTail, bulletHead;
    static int[] bulletX, bulletY, bulletDx, bulletDy;
    static boolean[] bulletActive, bulletSolid;

    /** Places of the guns on a ship, from its centre: x, y, -, -, gun kind (1, 2 or 0). */
    private static final int[][] GUN_PLACES = {{0, 20480, 0, 0, 0}, {0, -20480, 0, 0, 0}, {-10240, 0, 0, 0, 2},
            {10240, -10240, 0, 0, 1}};

    Animation anim;
    /** The direction it travels in, in degrees (y down). */
    private int course = 90;
    /** A gun's place on its parent, and whether it has been taken. */
    private int placeX, placeY;
    private boolean placed;

    Enemy(int kind, int x, int y, int sprite, int depth, int subtype) {
        super(kind, x, y, sprite, depth, subtype);
    }

    Enemy(int x, int y, int sprite, int depth) {
        super(50, x, y, sprite, depth, 0);
    }

    static void drawBullets(Graphics graphics) {
        // Ring of 70 slots from tail to head; tail equal to head means no bullets.
        for (int b = bulletTail; b != bulletHead; b = (b + 1) % 70) {
            if (bulletActive[b]) {
                // Positions are fixed point with 10 fraction bits. The subtraction binds before
                // the shift, so the camera offset is taken before converting to pixels.
                Game.sprites[39].draw(graphics, 0, bulletX[b] - GameView.camX >> 10, bulletY[b] - GameView.camY >> 10, 0);
            }
        }
    }

    int[][] gunPlaces() {
        return GUN_PLACES;
    }

    int gunPlaceCount() {
        return GUN_PLACES.length;
    }

    boolean isGrounded() {
        switch (state[1]) {
            case 0:
            case 1:
            case 12:
            case 14:
            case 15:
            case 18:
            case 20:
            case 23:
            case 25:
            case 28:
                return false;
            default:
                return true;
        }
    }

    void drawEnemy(Graphics graphics) {
        int x = posX - GameView.camX >> 10;
        int y = posY - GameView.camY >> 10;
        // An enemy blowing up, flying in or gone draws no label or animation. Only planes get the
        // label.
        boolean living = state[0] != 1 && state[0] != 33;
        if (living && !isGrounded() && indicator != null) {
            indicator.setPosition(x + 10, y + 14);
            indicator.draw(graphics);
        }
        drawSprite(graphics);
        if (living && anim != null) {
            anim.setPosition(x, y);
            anim.draw(graphics);
        }
    }

    void updateEnemy() {
        int sub = state[1];
        // With the explosion sprite, state 1 means blowing up. The enemy becomes gone once that
        // animation ends.
        if (state[0] == 1 && spriteSet == 36) {
            if (isAnimationDone()) {
                state[0] = 33;
                dead = true;
            }
            return;
        }
        if (state[0] == 1) {
            // A side fighter of a spawner flies in, and fights once it is all in view.
            course = state[13] < 0 ? 180 : 0;
            travel(state[5]);
            int[] box = getBounds();
            // Game.width is in pixels; the shift brings it to world units to match the box.
            if (box[0] >= GameView.camX && box[2] <= GameView.camX + (Game.width << 10)) {
                state[0] = 0;
            }
            return;
        }
        // A scripted hold ends as soon as no wave is active.
        if (state[0] == -1 && activeWave == -1) {
            state[0] = 0;
        }
        // Pickups and other non-targets never blow up. bombed() runs only while hit points remain,
        // so missile damage taken there blows the plane up on the next tick.
        if (state[0] != 34 && (state[2] <= 0 || bombed())) {
            blowUp();
            return;
        }
        // A positive timer counts down. A negative one counts up to -10 and stays there, so the
        // -40 start fires only once, when the enemy first comes into view.
        if (state[11] > 0) {
            state[11]--;
        } else if (state[11] < -10) {
            state[11]++;
        } else if (state[11] == 0 && state[12] >= 0 && isInViewport()) {
            state[11] = -40;
        }
        // Waiting or held enemies skip moving and firing, but can still be hit and blow up above.
        if (state[4] == 2 || state[0] == -1) {
            return;
        }
        if (anim != null) {
            anim.update();
        }
        move(sub);
        // Guns follow after the host has moved, so they sit on its new place this tick.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    ((Enemy) children[i]).follow(this, i);
                }
            }
        }
        int[] box = getBounds();
        // Leaving below the view, except in level mode 1 and for subtypes that keep pace, or going
        // 40 pixels past a world side, removes the enemy from the live count.
        if (box[1] > GameView.camY + GameView.viewportHeight - 2048 && GameView.levelMode != 1 && !keepsPace(sub)
                || box[2] < -40960 || box[0] > GameView.worldWidth + 40960) {
            dead = true;
            Player.liveEnemies--;
        }
    }

    /** The bosses, the mothership and the landing carrier stay with the view. */
    private static boolean keepsPace(int sub) {
        return sub == 12 || sub == 13 || sub == 15 || sub == 23 || sub == 25 || sub == 28;
    }

    /**
     * True when the burst of a bomb touches this ground target. A missile of the plane that reaches
     * this plane bursts and takes 5 hit points.
     */
    private boolean bombed() {
        for (int i = 0; i < GameView.projectileCount; i++) {
            Actor shot = GameView.projectiles[i];
            if (shot == null) {
                continue;
            }
            // A bomb counts only while bursting (state 1), and only against ground targets.
            if (isGrounded() && shot.state[0] == 1 && (shot.state[1] == 2 || shot.state[1] == 3)
                    && anyRectOverlap(getHitBoxes(), partCount, shot.getHitBoxes(), shot.partCount)) {
                return true;
            }
            // The missile is turned into its burst at once, so it takes the 5 points only once.
            if (!isGrounded() && shot.state[0] == 0 && shot.state[1] < 2 && collidesAt(shot.posX, shot.posY)) {
                state[2] -= 5;
                shot.state[0] = 1;
                shot.spriteSet = 36;
                shot.setAnimation(1);
            }
        }
        return false;
    }

    /** Moves, aims and fires as the subtype does. */
    private void move(int sub) {
        switch (sub) {
            case 6:
                // Set every tick so a pickup is never a target; its animation shows its item.
                state[0] = 34;
                setAnimation(state[8]);
                // Only a plane flying low and in state 0 picks it up.
                if (!Player.flying && Player.heroState == 0
                        && anyRectOverlap(getHitBoxes(), partCount, hero.getHitBoxes(), hero.partCount)) {
                    collect();
                }
                return;
            case 7:
                // 0 marks the anchor as unset, so the first tick takes the current x.
                if (state[10] == 0) {
                    state[10] = posX;
                }
                // tickCount*3 % 360 sweeps a full swing every 120 ticks.
                posX = state[10] + Game.sin(GameView.tickCount * 3 % 360) * 48;
                // The alarm sounds once per level, because alarmTriggered guards it.
                if (!Game.alarmTriggered && Player.heroState == 0 && collidesAt(hero.posX, hero.posY)) {
                    Game.alarmTriggered = alerted = true;
                    Game.showMessage(244, 1, 0);
                    GameView.stopLevelMusic();
                    GameView.alarmMusic = true;
                    GameView.playLevelMusic();
                }
                return;
            case 12:
            case 13:
                state[0] = 34;
                if (GameView.levelMode == 3) {
                    posY -= 768;
                } else if (sub == 13 && GameView.levelMode == 4 && Player.parkedTicks == 0) {
                    posY -= 3072;
                    // Past the view top unlanded, the carrier ends the landing by the action that
                    // trigger 107 left in nextAction, kind 104's: scrolling on from the plane's place.
                    if (getBounds()[3] < GameView.camY && Player.nextAction == 104 && !Player.exiting) {
                        Player.nextAction = 0;
                        Player.scrollOn();
                    }
                }
                return;
            case 15:
            case 23:
                // Bosses rise until state[10] below the view top, then hold there and sway. The
                // boss music starts only once.
                if (posY > GameView.camY + state[10]) {
                    posY -= state[5];
                } else {
                    posY = GameView.camY + state[10];
                    if (!bossAwake) {
                        bossAwake = true;
                        GameView.stopLevelMusic();
                        GameView.bossMusic = true;
                        GameView.playLevelMusic();
                    }
                    posX += Game.cos(GameView.tickCount * 4 % 360) * 2;
                }
                break;
            case 25:
                if (GameView.levelMode != 6) {
                    // The ace waits for the duel.
                    return;
                }
                course = GameView.tickCount * 3 % 360;
                posX += Player.step(GameView.worldWidth / 2 + Game.sin(course) * 80 - posX, 3072);
                // 122880 is 120 pixels: the ace stays that far above the plane.
                posY += Player.step(hero.posY - 122880 - posY, 3072);
                break;
            case 28:
                // state[9] is in pixels. Shifted and halved, the gunship sits at half that height,
                // bobbing.
                posY = GameView.camY + (state[9] << 10) / 2 + Game.sin(GameView.tickCount * 5 % 360) * 12;
                posX += state[8] * 1536;
                // Within 36 pixels of either edge the sideways direction flips. At 1536 per tick
                // that is 1.5 pixels.
                if (posX < 36864 || posX > GameView.viewRight - 36864) {
                    state[8] = -state[8];
                }
                break;
            default:
                if (pathIndex >= 0) {
                    // A waypoint with ticks uses ticks*768 as its speed; one without uses the
                    // subtype speed.
                    int speed = pathTicks[pathIndex] > 0 ? pathTicks[pathIndex] * 768 : state[5];
                    int dx = pathXs[pathIndex] - posX;
                    int dy = pathYs[pathIndex] - posY;
                    course = Game.angleOf(dx >> 10, dy >> 10);
                    // The enemy snaps onto the waypoint when within one step on both axes, so it
                    // never overshoots. After the last waypoint it keeps its final course.
                    if ((dx < 0 ? -dx : dx) <= speed && (dy < 0 ? -dy : dy) <= speed) {
                        posX = pathXs[pathIndex];
                        posY = pathYs[pathIndex];
                        pathIndex = pathIndex + 1 < pathXs.length ? pathIndex + 1 : -1;
                    } else {
                        travel(speed);
                    }
                    if (sub == 14) {
                        // 24 facing frames of 15 degrees each: course 90 picks frame 16.
                        setAnimation(10 + course / 15);
                    }
                } else if (sub == 0) {
                    course = state[8];
                    travel(state[5]);
                } else if (sub == 20) {
                    course = state[13] < 0 ? 180 : 0;
                    travel(state[5]);
                } else {
                    travel(state[5]);
                }
                break;
        }
        if (sub == 22 || sub == 24) {
            // Turrets face the plane in 8 steps of 45 degrees.
            anim.setAnimation((short) (Game.angleOf(hero.posX - posX >> 10, hero.posY - posY >> 10) / 45));
        }
        // Buildings, ships and tank 4 never fire themselves; only their guns do.
        if (sub != 2 && sub != 3 && sub != 26 && sub != 27 && sub != 5 && sub != 8 && sub != 9 && sub != 19
                && sub != 29 && sub != 4) {
            // A plane fires only while it is above the hero, where y is smaller.
            fire(isInViewport() && (isGrounded() || posY < hero.posY));
        }
    }

    /** Moves speed units along the course. */
    private void travel(int speed) {
        posX += Game.cos(course) * speed / 1000;
        posY += Game.sin(course) * speed / 1000;
    }

    /** A gun keeps its place on its parent and fires at the plane. */
    private void follow(Enemy host, int index) {
        if (!placed) {
            placed = true;
            // Ships 19 always use place 2. The other ships count places from the end, wrapping
            // every 4: gun 0 takes place 3, gun 1 place 2. Other hosts keep the offset the gun had
            // on its first tick.
            if (host.state[1] == 8 || host.state[1] == 29 || host.state[1] == 9 || host.state[1] == 19) {
                int[] place = GUN_PLACES[host.state[1] == 19 ? 2 : GUN_PLACES.length - 1 - index % GUN_PLACES.length];
                placeX = place[0];
                placeY = place[1];
            } else {
                placeX = posX - host.posX;
                placeY = posY - host.posY;
            }
        }
        posX = host.posX + placeX;
        posY = host.posY + placeY;
        // The position was set directly, so the cached boxes must be rebuilt.
        boundsStale = hitBoxesStale = true;
        // A gun with no shot interval fires every 80 ticks.
        if (state[6] <= 0) {
            state[6] = 80;
        }
        fire(Game.sprites[spriteSet] != null && host.isInViewport());
    }

    /**
     * Counts down to the next shot and fires at the plane when in sight (on screen, and for a plane
     * not yet past it). A ground gun's bullet stops on high ground. The gunship and the ace also
     * fire homing missiles.
     */
    private void fire(boolean inSight) {
        // The timer also runs out of sight, so an enemy can fire the moment it comes into view.
        if (retargetTimer > 0) {
            retargetTimer--;
            return;
        }
        // An interval of 80 waits 90 ticks, or 50 once the alarm is up.
        retargetTimer = (alerted ? state[6] / 2 : state[6]) + 10;
        if (!inSight || Player.heroState == 1 || Player.exiting) {
            return;
        }
        int angle = Game.angleOf(hero.posX - posX >> 10, hero.posY - posY >> 10);
        // When the ring is full the newest bullet overwrites the oldest, so at most 69 are live.
        int b = bulletHead;
        bulletX[b] = posX;
        bulletY[b] = posY;
        bulletDx[b] = Game.cos(angle) * 3;
        bulletDy[b] = Game.sin(angle) * 3;
        bulletActive[b] = true;
        bulletSolid[b] = isGrounded();
        bulletHead = (short) ((b + 1) % 70);
        if (bulletHead == bulletTail) {
            bulletTail = (short) ((bulletTail + 1) % 70);
        }
        // The missile fires only on shots that fall on even ticks. Its heading is rounded down to
        // 15 degrees: 97 becomes 90.
        if ((state[1] == 28 || state[1] == 25) && Game.sprites[8] != null && (GameView.tickCount & 1) == 0) {
            Player.missile(this, 4, hero, 2560, angle / 15 * 15);
        }
    }

    /** The plane flying low picks up fuel, a repair, a crate, a secret bonus or a prisoner. */
    private void collect() {
        dead = true;
        Player.liveEnemies--;
        if (GameView.tutorialActive) {
            GameView.tutorialWait++;
        }
        switch (state[8]) {
            case 0:
                Player.fuelUsed = 0;
                break;
            case 1:
                // A repair restores the full armour.
                hero.state[1] = Player.armor;
                break;
            case 2:
                Game.statBonus++;
                break;
            case 3:
                Game.statHidden++;
                Game.bonusUnlocked = true;
                break;
            default:
                Game.statRescued++;
                break;
        }
        // Pickups score their reward without the combo multiplier.
        score(state[7] * 10);
    }

    /**
     * Blows up: the kill counts by what the enemy was and scores its reward, more within a combo;
     * in the training flight it counts as the step's task. The ace's fall ends the duel.
     */
    private void blowUp() {
        state[0] = 1;
        Player.liveEnemies--;
        if (GameView.tutorialActive) {
            GameView.tutorialWait++;
        }
        if (state[1] == 25 && GameView.levelMode == 6) {
            Player.scrollOn();
            Player.duelStarted = false;
            hero.spriteSet = GameView.kindSprites[0];
            hero.setAnimation(0);
        }
        switch (state[1]) {
            case 18:
                Game.statBombers++;
                break;
            case 0:
            case 1:
            case 14:
            case 15:
            case 20:
            case 23:
            case 25:
            case 28:
                Game.statPlanes++;
                break;
            case 5:
            case 8:
            case 9:
            case 19:
            case 29:
                Game.statShips++;
                break;
            case 4:
            case 10:
            case 11:
            case 16:
            case 17:
                Game.statTanks++;
                break;
            case 21:
            case 22:
            case 24:
                Game.statTurrets++;
                break;
            case 2:
            case 3:
            case 26:
            case 27:
                Game.statBuildings++;
                break;
            default:
                break;
        }
        // The combo caps at 9. A reward of 5 scores 50, 100 and so on, up to 450.
        if (++Player.comboCount > 9) {
            Player.comboCount = 9;
        }
        // Every kill refreshes the combo timer.
        Player.comboTimer = Player.comboLimit;
        score(state[7] * 10 * Player.comboCount);
        spriteSet = 36;
        setAnimation(3);
        Engine.playSound(8212, 1);
    }

    private void score(int points) {
        Player.score += points;
        Game.bonusScore = points;
        // The score popup shows for 20 ticks at the enemy's place.
        Game.bonusTimer = 20;
        Player.bonusX = posX;
        Player.bonusY = posY;
    }

    void setFrame(int frame) {
        setAnimation(frame);
    }
}
