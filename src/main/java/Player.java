import javax.microedition.lcdui.Graphics;

/**
 * The player's plane (kind 0) and its wingmen (kind 1). The statics hold the state of the run that
 * the level, the HUD and the screens share.
 *
 * The plane: state[0] is the steering direction (-1, 0, 1), state[1] its hit points and state[2]
 * the ticks it blinks unhurt after a hit. It flies high (flying) or low; a climb or a descent is a
 * transition: heroState is 2 for countdown ticks, then flying becomes flyingNext. A descent onto a
 * landing strip or the carrier ends parked (parkedTicks above 0). heroState is 1 once the plane is
 * lost and -1 while a script holds it. The plane's shots are the shot ring, its wingmen's the
 * wingman shot ring; the scroll markers it passes are the checkpoints.
 *
 * A wingman: state[0] is 8 parked or lost, 1 flying in, 0 in formation and 9 going down; state[2]
 * its hit points, state[3] its speed, state[4] the ticks between its shots, state[5] a timer,
 * state[6] the ticks until its next bomb and state[7] set while a ground target lies ahead.
 */
class Player extends Actor {

    static boolean exiting, flying, duelStarted, boosting, invulnerable, resuming, flyingNext, rebuildTrack;
    static byte nextMode;
    static int exitX, exitY, cameraTimer, heroState, introTimer, cruiseSpeedX, cruiseSpeedY, heading, turnRate,
            speed, maxSpeed, speedMid, speedHigh, armor, acceleration, fuel, boostTimer, fuelUsed, heat,
            respawnTimer, lastY, selectedWeapon, defaultWeapon, bombsUsed, score, comboCount, comboTimer,
            comboLimit, bonusX, bonusY, liveEnemies, checkpointY, shotHead, shotTail, shotCount, wingmanShotHead,
            wingmanShotTail, levelMode, countdown, fromY, toY, targetY, nextAction, parkedTicks, shakeTimer,
            gunCooldown;
    /** Shadow offsets in pixels on the ground and in the air. */
    static int groundShadowOffset = 3, airShadowOffset = 12;
    static Actor mothership, landingCarrier, duelBoss, specialEntity;
    static int[] weaponLevels, shotX, shotY, wingmanShotX, wingmanShotY;
    /**
     * Sprite and image of each of the seven planes; sprite 4 is also the fixed plane of level 9,
     * the last plane's top upgrade.
     */
    static int[] planeSprites = {0, 1, 3, 5, 6, 7, 4}, planeImages = {0, 1, 3, 5, 6, 7, 4};
    static boolean[] shotActive, wingmanShotActive;
    static Object trackCache;

    /** Key masks: left (or 4), right (or 6), up (or 2), down (or 8), fire (or 5) and the bomb key 0. */
    static final long LEFT = 32784L, RIGHT = 65600L, UP = 131076L, DOWN = 262400L, FIRE = 16416L, BOMB = 1L;
    /** Guns that reached heat 70 stay silent until they have cooled down to 0. */
    private static boolean overheated, landing;
    /** The last target a missile went for. */
    private static Actor lockedOn;
    private static int fuelTicks, flashTicks;

    Animation leftGunAnim, rightGunAnim;

    Player(int x, int y, int sprite, int depth) {
        super(0, x, y, sprite, depth, 0);
    }

    Player(int kind, int x, int y, int sprite, int depth, int variant) {
        super(kind, x, y, sprite, depth, variant);
    }

    /**
     * Starts a climb (flyingNext set) or a descent (flyingNext clear) lasting countdown ticks; a
     * descent ends parked. A plane already at that height is left as it is.
     */
    static void startHeightChange() {
        // This also covers climb(false) on a plane already low: countdown is set, but heroState
        // stays 0, so nothing counts it down.
        if (flyingNext == flying || hero == null) {
            return;
        }
        // updatePlane lowers countdown only in heroState 2 and switches flying when it reaches 0.
        heroState = 2;
        // Cleared here, so a landing request must set landing after climb, not before.
        landing = false;
        hero.setAnimation(flyingNext ? 5 : 4);
    }

    /** The plane leaves a special mode from where it is, and the view scrolls on (mode 0). */
    static void scrollOn() {
        exiting = true;
        cameraTimer = -1;
        nextMode = 0;
        exitX = hero.posX;
        exitY = GameView.playerScreenOffset;
    }

    /** Stops the plane's steering before a scripted move. */
    static void resetHero() {
        hero.resetMotion();
    }

    /** A missile hit: the plane takes that much damage and shakes. */
    static void missileHit(int amount) {
        damage(amount);
        shakeTimer = 10;
    }

    /**
     * An enemy hit: the plane loses hit points, flashes and blinks unhurt for a moment. At 0 it is
     * lost.
     */
    static void damage(int amount) {
        // No damage while lost, invulnerable or still blinking from the last hit, so one hit at
        // most per 12 blink ticks.
        if (hero == null || heroState == 1 || invulnerable || hero.state[2] > 0) {
            return;
        }
        hero.state[1] -= amount;
        hero.state[2] = 12;
        Game.damageFlash = 6;
        Engine.vibrate();
        if (hero.state[1] <= 0) {
            lose();
        }
    }

    /** The plane goes down; the mission fails once it has fallen. */
    private static void lose() {
        heroState = 1;
        respawnTimer = 40;
        hero.resetMotion();
        hero.setAnimation(3);
        shakeTimer = 10;
    }

    void draw(Graphics graphics) {
        // Hidden while bit 2 of the blink count is set: of 12 down to 1 it skips 11, 10, 7, 6, 3
        // and 2, two ticks on and two off. A falling plane is always drawn.
        if (state[2] > 0 && (state[2] & 2) != 0 && heroState != 1) {
            return;
        }
        drawSprite(graphics);
        if (flashTicks > 0 && spriteSet >= 0) {
            updateSprites();
            leftGunAnim.draw(graphics);
            rightGunAnim.draw(graphics);
        }
    }

    /**
     * The plane's tick: steering, guns, bombs, fuel, climbing and diving, landing and the fly-out.
     * High up (flying) the guns hit planes and the bombs fall on the ground; low down the guns hit
     * the ground. Parked on a runway (parkedTicks above 0) the plane refuels, then takes off.
     */
    void updatePlane() {
        // A script's hold ends only once no wave is active.
        if (heroState == -1 && activeWave == -1) {
            heroState = 0;
        }
        if (state[2] > 0) {
            state[2]--;
        }
        if (comboTimer > 0 && --comboTimer == 0) {
            comboCount = 0;
        }
        if (shakeTimer > 0) {
            // The shake swings between +3072 and -3072, changing sign each tick while the timer
            // runs.
            GameView.screenShakeX = (--shakeTimer & 1) == 0 ? 3072 : -3072;
        }
        if (flashTicks > 0 && --flashTicks == 0) {
            leftGunAnim.setAnimation((short) 16);
            rightGunAnim.setAnimation((short) 16);
        }
        shotTail = moveShots(shotX, shotY, shotActive, shotTail, shotHead);
        wingmanShotTail = moveShots(wingmanShotX, wingmanShotY, wingmanShotActive, wingmanShotTail, wingmanShotHead);
        // A scroll marker passed is a checkpoint: a retry starts there, with the run as it is now.
        // It lies a unit below the marker, as a retry makes only what lies above it, and the
        // marker's own area is made again: a 108 ends the landing ahead, a 109 starts the duel.
        // The landing (mode 4) is no place to start from, as only trigger 107 sets it up.
        for (int i = 0; i < GameView.scrollMarkerCount && heroState != 1 && GameView.levelMode != 4; i++) {
            if (posY < GameView.scrollMarkers[i] && GameView.scrollMarkers[i] < checkpointY - 1) {
                // One above the marker makes the test above fail for that marker afterwards, so
                // each marker is taken once: marker 5000 gives 5001, and 5000 < 5000 is false.
                checkpointY = GameView.scrollMarkers[i] + 1;
                resuming = true;
                GameView.checkpointSnapshot = new GameView.Snapshot();
            }
        }
        if (heroState == 1) {
            // A lost plane drops 512 a tick for 40 ticks, 20480 in all, before the failure screen
            // opens.
            posY += 512;
            if (--respawnTimer == 0) {
                GameView.silenceLevel();
                GameScreens.openScreen(18);
            }
            return;
        }
        if (heroState == 2 && --countdown <= 0) {
            flying = flyingNext;
            heroState = 0;
            // Only a requested landing parks; a dive by the down key clears landing in
            // startHeightChange and leaves the plane flying low.
            parkedTicks = !flying && landing ? 1 : 0;
            setAnimation(0);
        }
        if (Actor.landingRequested) {
            Actor.landingRequested = false;
            if (flying && heroState == 0 && !exiting) {
                climb(false);
                // After climb, since startHeightChange clears landing.
                landing = true;
            }
        }
        if (GameView.endCountdownActive && GameView.countdownOutcome > 0 && specialEntity != null
                && (specialEntity.posX - posX < 0 ? posX - specialEntity.posX : specialEntity.posX - posX) < 24576) {
            GameView.countdownOutcome--;
        }
        if (exiting) {
            state[0] = 0;
            // Each axis moves at most 4096 a tick; the vertical move shifts both the screen offset
            // and posY, so they stay in step.
            posX += step(exitX - posX, 4096);
            int dy = step(exitY - GameView.playerScreenOffset, 4096);
            GameView.playerScreenOffset += dy;
            posY += dy;
            // GameView ends the move in the scrolling modes; the others end it here.
            if (posX == exitX && dy == 0 && (GameView.levelMode == 3 || GameView.levelMode == 4
                    || GameView.levelMode == 6)) {
                exiting = false;
                GameView.levelMode = nextMode;
            }
            return;
        }
        if (parkedTicks > 0) {
            state[0] = 0;
            // The plane refuels 6 a tick, so a full 450 takes 75 ticks.
            fuelUsed = fuelUsed > 6 ? fuelUsed - 6 : 0;
            // parkedTicks starts at 1, so takeoff needs at least 20 more ticks and a full tank; in
            // mode 4 the plane stays parked.
            if (heroState == 0 && ++parkedTicks > 20 && fuelUsed == 0 && GameView.levelMode != 4) {
                climb(true);
            }
            return;
        }
        if (heroState != 0) {
            return;
        }
        state[0] = held(LEFT) ? -1 : held(RIGHT) ? 1 : 0;
        if (spriteSet < 0) {
            // The plane turns 5 degrees a tick; adding 360 keeps the value non-negative before %,
            // e.g. heading 2 turning right gives (2 + 360 - 5) % 360 = 357.
            heading = (heading + 360 - 5 * state[0]) % 360;
        } else {
            setAnimation(state[0] < 0 ? 1 : state[0] > 0 ? 2 : 0);
        }
        boolean scrolling = GameView.levelMode == 0 || GameView.levelMode == 5;
        // A plane low at the duel can climb to meet the ace; a high one stays high.
        if ((scrolling || GameView.levelMode == 6 && !flying) && held(flying ? DOWN : UP)) {
            climb(!flying);
            // A height change takes the rest of the tick: no sideways move and no fire.
            return;
        }
        if (GameView.levelMode == 4 || GameView.levelMode == 6) {
            posX += state[0] * 2048;
            // Kept 12288 from either side of the world.
            posX = posX < 12288 ? 12288 : posX > GameView.worldWidth - 12288 ? GameView.worldWidth - 12288 : posX;
            if (GameView.levelMode == 4) {
                posY += held(UP) ? -2048 : held(DOWN) ? 2048 : 0;
                if (!flying && landingCarrier != null && landingCarrier.collidesAt(posX, posY)) {
                    // Touching the carrier while low parks the plane at once, without a descent
                    // countdown.
                    parkedTicks = 1;
                }
            }
        }
        if (gunCooldown > 0) {
            gunCooldown--;
        }
        // Fire held while overheated falls to the else branch and cools, so heat drops 1 a tick
        // until 0 frees the guns.
        if (!overheated && held(FIRE) && !Actor.fireLocked) {
            // With cooldown 3 and the decrement above, a shot comes every third tick; at 3 heat a
            // shot, 70 is reached on the 24th shot, then it takes 70 ticks to cool.
            if (gunCooldown == 0) {
                fire();
            }
        } else if (heat > 0) {
            heat--;
        }
        if (overheated && heat == 0) {
            overheated = false;
        }
        Actor marker = GameView.targetMarker;
        // lockedOn allows one missile per target: a new one goes only when the marker locks a
        // different target.
        if (flying && marker != null && marker.state[0] == 1 && marker.target != null && marker.target != lockedOn
                && Game.sprites[8] != null && (!GameView.tutorialActive || (GameView.tutorialHudMask & 2) != 0)) {
            lockedOn = marker.target;
            missile(this, 0, lockedOn, 5120, 270).state[0] = 2;
        }
        // bombIconTimer, set to 15 below, must be negative again before the next bomb.
        if (flying && Game.isKeyPressed(BOMB, BOMB) && Input.bombIconTimer < 0 && Game.sprites[8] != null
                && Game.sprites[33] != null) {
            dropBomb(this);
            Input.bombIconTimer = 15;
            bombsUsed++;
            Actor.bombUsed = true;
        }
        if (flying && scrolling && !GameView.endCountdownActive
                && (!GameView.tutorialActive || (GameView.tutorialHudMask & 8) != 0)
                && ++fuelTicks >= 4 + fuel / 2) {
            fuelTicks = 0;
            if (++fuelUsed >= 450) {
                lose();
            }
        }
    }

    /** Two shots from the wing guns; in free flight a hit under the crosshair instead. */
    private void fire() {
        gunCooldown = 3;
        // Free flight hits at once whatever lies under the plane's point, in the air or on the
        // ground, and makes no heat.
        if (spriteSet < 0) {
            Enemy enemy = enemyAt(posX, posY, true);
            if (enemy != null) {
                hit(enemy);
            }
            label.setAnimation((short) 3);
            flashTicks = 3;
            return;
        }
        // widths are in pixels and positions in 1024ths of a pixel, so << 8 is a quarter width:
        // width 24 gives 6144, 6 pixels each side, as in updateSprites.
        int wing = Game.sprites[spriteSet].widths[0] << 8;
        addShot(posX - wing, posY, true);
        addShot(posX + wing, posY, true);
        leftGunAnim.setAnimation((short) 0);
        rightGunAnim.setAnimation((short) 0);
        flashTicks = 3;
        // In mode 1 the guns never heat.
        if (GameView.levelMode != 1 && (heat += 3) >= 70) {
            heat = 70;
            overheated = true;
        }
    }

    /** Puts a shot in the plane's ring (the shot ring) or the wingmen's (the wingman shot ring). */
    private static void addShot(int x, int y, boolean own) {
        int[] xs = own ? shotX : wingmanShotX;
        int[] ys = own ? shotY : wingmanShotY;
        boolean[] on = own ? shotActive : wingmanShotActive;
        int head = own ? shotHead : wingmanShotHead;
        xs[head] = x;
        ys[head] = y;
        on[head] = true;
        // Each ring has 54 slots. When head meets tail the oldest shot is dropped, so at most 53
        // are in flight.
        head = (head + 1) % 54;
        if (own) {
            shotHead = head;
            // Counts shots fired; a shot that ends does not lower it.
            shotCount++;
            if (shotHead == shotTail) {
                shotTail = (shotTail + 1) % 54;
            }
        } else {
            wingmanShotHead = head;
            if (wingmanShotHead == wingmanShotTail) {
                wingmanShotTail = (wingmanShotTail + 1) % 54;
            }
        }
    }

    /**
     * Moves the shots of a ring up the screen; a shot ends on the first enemy it touches or above
     * the view. Returns the tail, moved past the shots that ended.
     */
    private static int moveShots(int[] xs, int[] ys, boolean[] on, int tail, int head) {
        for (int i = tail; i != head; i = (i + 1) % 54) {
            if (on[i]) {
                // Shots rise 12288 + speedMid a tick.
                ys[i] -= 12288 + speedMid;
                Enemy enemy = enemyAt(xs[i], ys[i], false);
                if (enemy != null) {
                    hit(enemy);
                    on[i] = false;
                } else if (ys[i] < GameView.camY - 12288) {
                    on[i] = false;
                }
            }
            // The tail moves only over ended shots at its front; an ended shot behind a live one
            // stays in the ring until the tail reaches it.
            if (!on[i] && i == tail) {
                tail = (tail + 1) % 54;
            }
        }
        return tail;
    }

    /**
     * The target of this tick's list whose hit boxes hold the point, in the air while the plane
     * flies high, on the ground while it flies low, or either (any); or null.
     */
    private static Enemy enemyAt(int x, int y, boolean any) {
        for (int i = 0; i < GameView.visibleEnemyCount; i++) {
            Actor enemy = GameView.visibleEnemies[i];
            // Skips targets with no hit points and those in states 1, 33 and 34.
            if (enemy != null && enemy.state[2] > 0 && enemy.state[0] != 1 && enemy.state[0] != 33
                    && enemy.state[0] != 34 && (any || ((Enemy) enemy).isGrounded() != flying)
                    && enemy.collidesAt(x, y)) {
                return (Enemy) enemy;
            }
        }
        return null;
    }

    /** A shot takes one hit point and shows the enemy's health label for a while. */
    private static void hit(Actor enemy) {
        enemy.state[2]--;
        enemy.state[11] = 20;
    }

    /**
     * A homing missile (kind 70) of the variant from the actor at the target: the plane's (0)
     * drops, ignites and climbs before it turns to a locked target, an enemy's (4) chases the
     * plane. Its smoke trail starts where it is.
     */
    static Actor missile(Actor from, int variant, Actor target, int speed, int heading) {
        Actor missile = new Actor(70, from.posX, from.posY, 8, 4, variant);
        missile.parent = from;
        missile.target = target;
        missile.state[2] = speed;
        missile.state[3] = 8;
        missile.state[4] = heading;
        // One animation per 15 degrees, so heading 270 gives animation 18.
        missile.setAnimation(heading / 15);
        // Ten trail points in pixels (>> 10), all at the launch point, so the trail grows from
        // there.
        missile.trailX = new int[1][10];
        missile.trailY = new int[1][10];
        for (int k = 0; k < 10; k++) {
            missile.trailX[0][k] = from.posX >> 10;
            missile.trailY[0][k] = from.posY >> 10;
        }
        GameView.addEntity(missile);
        return missile;
    }

    /** A bomb falls from the plane and bursts a quarter of the view ahead. */
    private static void dropBomb(Actor plane) {
        Actor bomb = new Actor(70, plane.posX, plane.posY, 8, 4, 3);
        bomb.setAnimation(27);
        bomb.state[0] = 0;
        // The bomb's speed rises with speedHigh and is 3840 when speedHigh is 0.
        bomb.state[2] = 3840 + speedHigh / 4;
        // A quarter of the view height, rounded down by the mask to a multiple of 1024; / binds
        // before &.
        bomb.state[3] = plane.posY - (GameView.viewportHeight / 4 & ~1023);
        GameView.addEntity(bomb);
    }

    /** Starts a climb, or a descent that ends parked on a runway unless it is a dive. */
    private static void climb(boolean up) {
        flyingNext = up;
        // A climb or descent lasts armor ticks.
        countdown = armor;
        startHeightChange();
    }

    private static boolean held(long keys) {
        // A key held or just pressed counts, so a tap shorter than a tick still registers.
        return Game.keyHeld(keys, keys) || Game.isKeyPressed(keys, keys);
    }

    /** The part of distance that fits in one step of the given size. */
    static int step(int distance, int size) {
        // step(10000, 4096) is 4096 and step(-500, 4096) is -500, so it never overshoots.
        return distance > size ? size : distance < -size ? -size : distance;
    }

    /** A wingman's tick: it takes off with the plane, keeps its place beside it, shoots and bombs. */
    void updateWingman() {
        Actor leader = hero;
        // The formation spot lies 36864 left or right of the plane and 20480 below it.
        pathXs[0] = leader.posX + (this == wingmanLeft ? -36864 : 36864);
        pathYs[0] = leader.posY + 20480;
        switch (state[0]) {
            case 8:
                // A wingman joins only with hit points left, while the plane flies high in mode 0;
                // one brought down has 0 hit points and stays out.
                if (state[2] > 0 && spriteSet >= 0 && flying && heroState == 0 && !exiting
                        && GameView.levelMode == 0) {
                    state[0] = 1;
                    state[5] = 3;
                    leftGunAnim.setAnimation((short) 16);
                    rightGunAnim.setAnimation((short) 16);
                    posX = pathXs[0];
                    // It flies in from 24576 below the bottom of the view.
                    posY = GameView.camY + GameView.viewportHeight + 24576;
                }
                return;
            case 1:
            case 0:
                int speedNow = state[3] + 1024;
                posX += step(pathXs[0] - posX, speedNow);
                // Flying in, it closes vertically twice as fast; in formation it moves vertically
                // up to speed + 768.
                posY += step(pathYs[0] - posY, state[0] == 1 ? 2 * speedNow : speedNow + 768);
                if (state[0] == 1) {
                    if (posX == pathXs[0] && posY == pathYs[0]) {
                        state[0] = 0;
                    }
                    return;
                }
                // state[5] counts ticks since the last shot; at 3 the muzzle flash is turned off.
                if (++state[5] == 3) {
                    leftGunAnim.setAnimation((short) 16);
                    rightGunAnim.setAnimation((short) 16);
                }
                if (GameView.enemyAhead && state[5] >= state[4]) {
                    state[5] = 0;
                    addShot(posX, posY, false);
                    leftGunAnim.setAnimation((short) 0);
                    rightGunAnim.setAnimation((short) 0);
                }
                if (state[6] > 0) {
                    state[6]--;
                } else if (state[7] == 1 && Game.sprites[8] != null && Game.sprites[33] != null) {
                    dropBomb(this);
                    // At least 40 ticks between a wingman's bombs.
                    state[6] = 40;
                }
                return;
            case 9:
                posY += 1536;
                setAnimation(3);
                // It falls 1536 a tick, and after 31 ticks it is out (state 8); setMode zeroed
                // state[5].
                if (++state[5] > 30) {
                    state[0] = 8;
                }
                return;
            default:
                return;
        }
    }

    /** Places the gun flashes at the wing tips, in screen pixels, and runs them. */
    void updateSprites() {
        // The subtraction binds before >> 10, giving screen pixels.
        int x = posX - GameView.camX >> 10;
        int y = posY - GameView.camY >> 10;
        int wing = Game.sprites[spriteSet].widths[0] >> 2;
        leftGunAnim.setPosition(x - wing, y);
        rightGunAnim.setPosition(x + wing, y);
        leftGunAnim.update();
        rightGunAnim.update();
    }

    /** A script sets the plane's animation. */
    void setFrame(int frame) {
        setAnimation(frame);
    }

    /**
     * Mode 0 of the plane starts a level: on the runway in the scrolling modes, full hit points,
     * cool guns. A wingman takes the mode as its state; mode 4, a missile hit, brings it down.
     */
    void setMode(int mode) {
        if (kind != 0) {
            if (mode == 4) {
                // Zero hit points keep case 8 from sending it back in.
                state[2] = 0;
                mode = 9;
            }
            state[0] = mode;
            state[5] = 0;
            return;
        }
        // With no armor value the plane gets 20 hit points.
        state[1] = armor > 0 ? armor : 20;
        heroState = 0;
        countdown = 0;
        gunCooldown = 0;
        overheated = false;
        parkedTicks = 0;
        // A retry from a checkpoint keeps the checkpoint and the current level mode.
        if (!resuming) {
            checkpointY = Integer.MAX_VALUE;
            GameView.levelMode = GameView.initialLevelMode;
        }
        if (!resuming && spriteSet >= 0 && (GameView.levelMode == 0 || GameView.levelMode == 5)) {
            flying = false;
            parkedTicks = 1;
            setAnimation(0);
        }
        // No height change is left pending.
        flyingNext = flying;
    }

    void resetMotion() {
        state[0] = 0;
        speed = 0;
    }

    /** A wingman hit by an enemy bullet loses hit points and goes down at 0. */
    void hit(int amount) {
        if ((state[2] -= amount) <= 0) {
            setMode(4);
        }
    }

    /** The shadow lies lower right of the plane, further the higher it flies. */
    void drawShadow(Graphics graphics) {
        if (spriteSet < 0 || heroState == 1) {
            return;
        }
        int lift = flying ? airShadowOffset : groundShadowOffset;
        if (heroState == 2 && armor > 0) {
            // Moves between the two offsets as countdown runs from armor to 0: climbing with
            // offsets 3 and 12, armor 10 and countdown 5 gives 12 + (-9 * 5) / 10 = 8. armor > 0
            // avoids a division by 0.
            lift = (flyingNext ? airShadowOffset : groundShadowOffset)
                    + (groundShadowOffset - airShadowOffset) * (flyingNext ? countdown : -countdown) / armor;
        }
        indicator.setPosition((posX - GameView.camX >> 10) + lift, (posY - GameView.camY >> 10) + lift);
        indicator.draw(graphics);
    }

    /** The shots of the plane and its wingmen, and the crosshair of the free flight, over everything. */
    void drawOverlay(Graphics graphics) {
        drawShots(graphics, shotX, shotY, shotActive, shotTail, shotHead);
        drawShots(graphics, wingmanShotX, wingmanShotY, wingmanShotActive, wingmanShotTail, wingmanShotHead);
        if (crosshair != null) {
            crosshair.draw(graphics);
            if (flashTicks > 0) {
                label.setPosition(posX - GameView.camX >> 10, posY - GameView.camY >> 10);
                label.update();
                label.draw(graphics);
            }
        }
    }

    private static void drawShots(Graphics graphics, int[] xs, int[] ys, boolean[] on, int tail, int head) {
        for (int i = tail; i != head; i = (i + 1) % 54) {
            if (on[i]) {
                Game.sprites[37].draw(graphics, 0, xs[i] - GameView.camX >> 10, ys[i] - GameView.camY >> 10, 0);
            }
        }
    }
}
