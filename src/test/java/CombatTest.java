/*
 * Drives whole levels tick by tick and checks enemy fire and movement, kills counted by kind, the
 * loss of the plane and its retry, heat and fuel, high and low flight, pickups and the alarm. The
 * static helpers write straight into game state. enemy scans GameView.entities, shootAt writes
 * into the Enemy bullet ring, and ahead places an actor relative to Actor.hero. Tests combine
 * these with LevelTest's start, fly and hold steps and then assert on counters in Game and Player.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Enemies and combat, the loss of the plane, the retry from a checkpoint, and the rules they rest
 * on: heat, fuel, the two heights of the plane and pickups.
 */
class CombatTest extends MicroEmuTestSupport {

    /** The first living enemy of the subtype, or null. */
    static Actor enemy(int subtype) {
        // Scans in list order, so the lowest-indexed match is returned; kind 50 actors whose
        // state[0] is 1 or 33 are passed over.
        for (int i = 0; i < GameView.entityCount; i++) {
            Actor actor = GameView.entities[i];
            if (actor.kind == 50 && actor.state[1] == subtype && actor.state[0] != 1 && actor.state[0] != 33) {
                return actor;
            }
        }
        return null;
    }

    /** An enemy bullet that reaches the point on the next tick. */
    static void shootAt(int x, int y) {
        // Fills the slot at bulletHead with zero velocity, so the bullet stays on the point. The
        // head then advances modulo 70 (69 wraps to 0), and once the ring is full the oldest slot
        // is overwritten.
        int b = Enemy.bulletHead;
        Enemy.bulletX[b] = x;
        Enemy.bulletY[b] = y;
        Enemy.bulletDx[b] = Enemy.bulletDy[b] = 0;
        Enemy.bulletActive[b] = true;
        Enemy.bulletHead = (short) ((b + 1) % 70);
    }

    /** Level 1, unhurt, in the air after its opening scene. */
    static void pastTheOpeningScene() throws Exception {
        LevelTest.startLevel(1);
        Player.invulnerable = true;
        // Runs at least 220 and at most 400 ticks. After the 220th tick it stops as soon as no
        // wave is active (activeWave is -1) and the plane is flying.
        for (int i = 0; i < 400 && (Actor.activeWave != -1 || !Player.flying || i < 220); i++) {
            tick();
        }
    }

    /** Puts the actor just ahead of the plane, where its shots and bombs go. */
    static void ahead(Actor actor, int distance) {
        actor.posX = Actor.hero.posX;
        actor.posY = Actor.hero.posY - distance;
        // Both flags are set because only the position changes here, so the bounds and hit boxes
        // follow the new spot.
        actor.boundsStale = actor.hitBoxesStale = true;
    }

    @Test
    void enemiesMoveFireAndFallToGunsAndBombsCountingByKind() throws Exception {
        LevelTest.startLevel(2);
        Actor.hero.state[1] = 1000;
        LevelTest.fly(100);
        Actor wingman = Actor.wingmanLeft;
        // The wingman must not be in state 8 before the shot, so state[2] turning to 1 on the next
        // tick comes from the bullet placed on it.
        assertNotEquals(8, wingman.state[0]);
        shootAt(wingman.posX, wingman.posY);
        tick();
        assertEquals(1, wingman.state[2]);
        Actor tank = enemy(16);
        int tankY = tank.posY;
        // The head is remembered to show that enemies fired: any new bullet moves it, unless a
        // multiple of 70 were added.
        int bullets = Enemy.bulletHead;
        LevelTest.fly(1200);
        assertTrue(tank.posY > tankY);
        assertNotEquals(bullets, Enemy.bulletHead);
        assertTrue(Game.statPlanes > 0 && Game.statShips + Game.statTanks + Game.statBuildings + Game.statTurrets > 0);
        assertEquals(0, Game.statBonus + Game.statRescued);
        // Score is at least 100 per plane kill, and no pickup or rescue is counted.
        assertTrue(Player.score >= 100 * Game.statPlanes);
        assertTrue(Actor.hero.state[1] < 1000);
    }

    @Test
    void highUpMissilesAndShotsHitPlanesAndBombsTheGroundWhileLowDownShotsHitTheGround() throws Exception {
        pastTheOpeningScene();
        Actor fighter = enemy(0);
        // After state[2] is set to 10 and state[5] to 0, the fighter is put 102400 (100 << 10)
        // ahead; the loop waits for state[2] to change and expects 5.
        fighter.state[2] = 10;
        fighter.state[5] = 0;
        ahead(fighter, 102400);
        for (int i = 0; i < 100 && fighter.state[2] == 10; i++) {
            tick();
        }
        assertEquals(5, fighter.state[2]);
        Actor boat = enemy(9);
        int planes = Game.statPlanes;
        // At 40960 (40 << 10) ahead, twelve ticks of fire while high must down the fighter but
        // only put the boat in state[2] 6, not count it as a ship.
        ahead(fighter, 40960);
        ahead(boat, 40960);
        LevelTest.hold(FIRE, 12);
        assertEquals(planes + 1, Game.statPlanes);
        assertEquals(6, boat.state[2]);
        // Division binds before the mask, so a quarter of viewportHeight is rounded down to a
        // multiple of 1024, e.g. 2500 becomes 2048.
        ahead(boat, GameView.viewportHeight / 4 & ~1023);
        press(1);
        for (int i = 0; i < 30; i++) {
            tick();
        }
        assertEquals(1, Game.statShips);

        boat = enemy(9);
        LevelTest.hold(DOWN, 1);
        for (int i = 0; i < 40; i++) {
            tick();
        }
        assertFalse(Player.flying);
        press(1);
        // bombsUsed still reads 1 after this second press, made while low.
        assertEquals(1, Player.bombsUsed);
        ahead(boat, 40960);
        LevelTest.hold(FIRE, 15);
        assertEquals(2, Game.statShips);
    }

    @Test
    void aLostPlaneOpensMissionFailedAndRetryStartsFromTheLastCheckpoint() throws Exception {
        LevelTest.startLevel(1);
        LevelTest.fly(60);
        Actor.hero.state[1] = 1;
        Actor.hero.state[2] = 0;
        shootAt(Actor.hero.posX, Actor.hero.posY);
        // With state[1] at 1 and state[2] at 0 one bullet ends the plane. State 50 must then show
        // screen 18, where item 46 retries into state 90.
        runUntil(50);
        assertEquals(18, GameScreens.currentScreen);
        select(46);
        runUntil(90);
        // The arithmetic binds before the shift: (82 * 12 + 6) << 10 = 990 << 10 = 1013760, the
        // start position, with the score back at 0.
        assertEquals(82 * 12 + 6 << 10, Actor.hero.posY);
        assertEquals(0, Player.score);

        Player.invulnerable = true;
        for (int i = 0; i < 1500 && !Player.resuming; i++) {
            LevelTest.fly(1);
        }
        int score = Player.score;
        int planes = Game.statPlanes;
        int checkpoint = Player.checkpointY;
        // (46 * 12 + 6 << 10) + 1 = (558 << 10) + 1 = 571393. After the next loss the plane must
        // return to exactly this y, with the score and plane kills held at their values from this
        // point.
        assertEquals((46 * 12 + 6 << 10) + 1, checkpoint);
        LevelTest.fly(200);
        Player.invulnerable = false;
        Actor.hero.state[1] = 1;
        Actor.hero.state[2] = 0;
        shootAt(Actor.hero.posX, Actor.hero.posY);
        runUntil(50);
        select(46);
        runUntil(90);
        assertEquals(checkpoint, Actor.hero.posY);
        assertEquals(score, Player.score);
        assertEquals(planes, Game.statPlanes);
        assertTrue(Player.flying);

        // A group ahead of the checkpoint whose host lies behind it is made, unlinked, on a retry.
        changeLevelPack(5, new byte[] {56, 0, 0, 68, 0}, new byte[] {56, 0, 0, 40, 0});
        Actor.hero.state[2] = 0;
        Player.damage(1000);
        runUntil(50);
        select(46);
        runUntil(90);
        boolean group = false;
        for (int i = 0; i < GameView.entityCount; i++) {
            // The expected y is (40 * 12 + 6) << 10 = 486 << 10 = 497664.
            group |= GameView.entities[i].kind == 56 && GameView.entities[i].posY == 40 * 12 + 6 << 10;
        }
        assertTrue(group);

        Actor.hero.state[2] = 0;
        Player.damage(1000);
        runUntil(50);
        select(47);
        // Item 47 instead of 46 leads to state 100 and from there to state 60.
        assertEquals(100, Game.state);
        runUntil(60);
    }

    @Test
    void gunsOverheatAndPauseAndAnEmptyTankLosesThePlaneUnlessItLands() throws Exception {
        pastTheOpeningScene();
        Game.pressKeys(FIRE);
        // Fire is held until heat reaches 70, within 80 ticks. The next 20 ticks must fire no shot
        // while heat falls to 50.
        for (int i = 0; i < 80 && Player.heat < 70; i++) {
            tick();
        }
        assertEquals(70, Player.heat);
        int shots = Player.shotCount;
        for (int i = 0; i < 20; i++) {
            tick();
        }
        assertEquals(shots, Player.shotCount);
        assertEquals(50, Player.heat);
        Game.releaseKeys(-1);

        Player.fuelUsed = 449;
        Actor.landingRequested = true;
        // With fuelUsed at 449 and a landing requested, parkedTicks turning nonzero marks the
        // landing, and after takeoff fuelUsed is back at 0.
        for (int i = 0; i < 200 && Player.parkedTicks == 0; i++) {
            tick();
        }
        assertFalse(Player.flying);
        for (int i = 0; i < 200 && !Player.flying; i++) {
            tick();
        }
        assertEquals(0, Player.fuelUsed);
        Player.fuelUsed = 449;
        // Setting 449 again with no landing must bring heroState to 1 within 20 ticks.
        for (int i = 0; i < 20 && Player.heroState != 1; i++) {
            tick();
        }
        assertEquals(1, Player.heroState);
    }

    @Test
    void pickupsNeedLowFlightAndASearchlightRaisesTheAlarm() throws Exception {
        LevelTest.startLevel(7);
        Player.invulnerable = true;
        LevelTest.fly(60);
        Actor crate = enemy(6);
        ahead(crate, 0);
        tick();
        // A crate met while high gives no bonus; after dropping low the next crate adds exactly
        // one.
        assertEquals(0, Game.statBonus);
        LevelTest.hold(DOWN, 1);
        for (int i = 0; i < 40; i++) {
            tick();
        }
        int bonus = Game.statBonus;
        crate = enemy(6);
        ahead(crate, 0);
        tick();
        tick();
        assertEquals(bonus + 1, Game.statBonus);
        assertFalse(Game.alarmTriggered);
        Actor light = enemy(7);
        for (int i = 0; i < 300 && !Game.alarmTriggered; i++) {
            // Each tick the subtype 7 light is kept on the hero, its state[10] on the hero's x and
            // posY on the hero's y, until the alarm goes off or 300 ticks pass.
            light.state[10] = Actor.hero.posX;
            light.posY = Actor.hero.posY;
            light.boundsStale = light.hitBoxesStale = true;
            tick();
        }
        assertTrue(Game.alarmTriggered && Enemy.alerted && GameView.alarmMusic);
        assertEquals(244, Game.messages[0][0]);
    }

    @Test
    void everyLevelLoadsWithThePlaneAndItsEndAndRunsItsLengthUntouchedWithinItsLists() throws Exception {
        for (int level = 0; level < 10; level++) {
            LevelTest.startLevel(level);
            boolean gate = false;
            for (int i = 0; i < GameView.entityCount; i++) {
                gate |= GameView.entities[i].kind == 106;
            }
            // Every level except 4 must hold a kind 106 entity, and levelMode must be 5 for level
            // 0, 1 for level 4 and 0 otherwise.
            assertEquals(level != 4, gate);
            assertEquals(level == 0 ? 5 : level == 4 ? 1 : 0, GameView.levelMode);
            assertTrue(Actor.hero != null && Actor.wingmanLeft != null && GameView.enemies[0] != null);
            // Unhurt and with no key, to its end or where it waits for the plane (the training
            // steps, the duel): a 51st live enemy throws in updateEntities, and no other list may fill.
            Player.invulnerable = true;
            for (int i = 0; i < 1900 && Game.state == 90; i++) {
                tick();
                // Checked after each tick: fewer than 255 entities, 10 projectiles and 2 markers.
                assertTrue(GameView.entityCount < 255 && GameView.projectileCount < 10 && GameView.markerCount < 2,
                        "level " + level + " tick " + i);
            }
            // Only levels 0 and 3 may still be in state 90 after 1900 ticks.
            assertTrue(level == 0 || level == 3 || Game.state != 90, "level " + level + " hangs");
        }
    }
}
