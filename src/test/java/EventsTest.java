/*
 * Plays levels through their scripted parts and special modes and checks what each changes. These
 * cover the training flight, free flight with its crosshair and kill points, the mothership,
 * carrier and duel, retries across them, a wave with its host, the closing countdown and the boss
 * wave. flyToMode is the shared step: it flies one tick at a time until GameView.levelMode has the
 * wanted value, play leaves state 90, or 3000 ticks pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The training flight, the special level modes and the scripted events of the level data.
 */
class EventsTest extends MicroEmuTestSupport {

    /** Flies until the level mode is the one asked for; returns whether it came. */
    static boolean flyToMode(int mode) {
        for (int i = 0; i < 3000 && Game.state == 90 && GameView.levelMode != mode; i++) {
            LevelTest.fly(1);
        }
        return GameView.levelMode == mode;
    }

    @Test
    void theTrainingStepsFollowThePlayersActionsAndTheFlightEndsOnTheMap() throws Exception {
        MapShopTest.toMap();
        press(FIRE);
        press(FIRE);
        runUntil(90);
        assertTrue(GameView.tutorialActive);
        assertEquals(0, GameView.tutorialHudMask);
        StringBuffer steps = new StringBuffer();
        int lockedY = -1;
        boolean held = true;
        // FIRE stays pressed for the whole flight. Key 1 is released each tick and pressed again
        // every 20th tick while the camera is locked.
        Game.pressKeys(FIRE);
        for (int i = 0; i < 3000 && Game.state == 90; i++) {
            Game.releaseKeys(1);
            if (GameView.cameraLocked && i % 20 == 0) {
                Game.pressKeys(1);
            }
            tick();
            // The first tick of each lock records the camera y and the tutorial text, later ticks
            // of that lock require the camera to stay put, and an unlock clears the record.
            if (GameView.cameraLocked && lockedY < 0 && !GameView.exitSequence) {
                lockedY = GameView.camY;
                steps.append(GameView.tutorialText).append(' ');
            } else if (GameView.cameraLocked && !GameView.exitSequence) {
                held &= GameView.camY == lockedY;
            } else if (!GameView.cameraLocked) {
                lockedY = -1;
            }
        }
        assertTrue(held);
        // Exactly three locked steps are seen, with texts 155, 158 and 160, and the HUD mask ends
        // at 10.
        assertEquals("155 158 160 ", steps.toString());
        assertEquals(10, GameView.tutorialHudMask);
        runUntil(60);
        assertTrue(GameView.tutorialCompleted);
        assertEquals(0, GameView.levelStars[0]);
        // tutorialCompleted must still be true after destroyApp and a restart.
        midlet.destroyApp(true);
        restart();
        runUntil(50);
        assertTrue(GameView.tutorialCompleted);
    }

    @Test
    void freeFlightSteersTheCrosshair() throws Exception {
        LevelTest.startLevel(4);
        assertEquals(1, GameView.levelMode);
        assertTrue(Actor.crosshair != null);
        int x = Actor.hero.posX;
        tick();
        // One tick in mode 1 moves the plane right; after 18 ticks of LEFT the heading is 90 and
        // the next tick lowers posY.
        assertTrue(Actor.hero.posX > x);
        LevelTest.hold(LEFT, 18);
        assertEquals(90, Player.heading);
        int y = Actor.hero.posY;
        tick();
        assertTrue(Actor.hero.posY < y);
    }

    @Test
    void freeFlightShowsKillPointsAWhileAndEndsOnItsTimeShortOfOrWithItsPoints() throws Exception {
        LevelTest.startLevel(4);
        Actor gun = CombatTest.enemy(24);
        Game.pressKeys(FIRE);
        // The plane is kept on the subtype 24 gun with fire held until bonusTimer starts; the
        // timer must run out within 20 ticks.
        for (int i = 0; i < 100 && Game.bonusTimer == 0; i++) {
            Actor.hero.posX = gun.posX;
            Actor.hero.posY = gun.posY;
            tick();
        }
        Game.releaseKeys(-1);
        assertTrue(Game.bonusTimer > 0 && Player.score > 0);
        for (int i = 0; i < 20; i++) {
            tick();
        }
        assertEquals(0, Game.bonusTimer);
        for (int i = 0; i < 2000 && Game.state == 90; i++) {
            tick();
        }
        // Left to run with few points, the level ends with message 198 and state 85; with the
        // score set to 5000 the rerun reaches state 96.
        assertEquals(198, Game.messages[0][0]);
        assertEquals(85, Game.state);

        runUntil(90);
        Player.score = 5000;
        for (int i = 0; i < 2000 && Game.state == 90; i++) {
            tick();
        }
        runUntil(96);
    }

    @Test
    void theMothershipTheCarrierAndTheDuelAreEnteredAndLeft() throws Exception {
        LevelTest.startLevel(5);
        Player.invulnerable = true;
        assertTrue(flyToMode(3));
        int y = Player.mothership.posY;
        tick();
        // In mode 3 the mothership's y falls each tick.
        assertTrue(Player.mothership.posY < y);
        Player.invulnerable = false;
        Actor.hero.state[2] = 0;
        // One point of damage in mode 3 must leave the mode unchanged and damageFlash at 0 twenty
        // ticks later.
        Player.damage(1);
        Player.invulnerable = true;
        LevelTest.fly(20);
        assertEquals(3, GameView.levelMode);
        assertEquals(0, Game.damageFlash);
        assertTrue(flyToMode(0));

        LevelTest.startLevel(6);
        Player.invulnerable = true;
        int speed = Player.maxSpeed;
        assertTrue(flyToMode(4));
        assertEquals(162, Game.messages[0][0]);
        assertTrue(flyToMode(0));
        // After the carrier, maxSpeed comes from the plane stats: a stat of 8 gives (8 << 10) * 12
        // / 16 = 8192 * 12 / 16 = 6144.
        assertEquals((GameView.planeStats[6][2][0] << 10) * 12 / 16, Player.maxSpeed);
        assertTrue(speed != Player.maxSpeed);
        for (int i = 0; i < 200 && Game.messages[0][0] != 167; i++) {
            LevelTest.fly(1);
        }
        assertEquals(167, Game.messages[0][0]);

        LevelTest.startLevel(3);
        Player.invulnerable = true;
        assertTrue(flyToMode(6));
        // During the duel (mode 6) the hero uses sprite set 41. Afterwards it is back on the
        // selected plane's set, with the boss dead or in state 1.
        assertEquals(41, Actor.hero.spriteSet);
        assertTrue(flyToMode(0));
        assertTrue(Player.duelBoss.dead || Player.duelBoss.state[0] == 1);
        assertEquals(Player.planeSprites[GameView.selectedPlane], Actor.hero.spriteSet);

        LevelTest.startLevel(3);
        Player.invulnerable = true;
        for (int i = 0; i < 3000 && GameView.levelMode != 6; i++) {
            // Holding FIRE and DOWN until mode 6 enters the duel low; FIRE and UP are then held
            // through it.
            LevelTest.hold(FIRE | DOWN, 1);
        }
        assertFalse(Player.flying);
        Game.pressKeys(FIRE | UP);
        for (int i = 0; i < 3000 && GameView.levelMode == 6; i++) {
            tick();
        }
        assertTrue(Player.duelBoss.dead || Player.duelBoss.state[0] == 1);
        LevelTest.fly(3000);
        runUntil(96);
    }

    @Test
    void aMissedCarrierLetsTheLevelScrollOnAndARetryFromTheLastCheckpointLandsOnIt() throws Exception {
        LevelTest.startLevel(6);
        Player.invulnerable = true;
        assertTrue(flyToMode(4));
        // With all keys released the carrier is missed, yet the level still runs on to state 96.
        Game.releaseKeys(-1);
        for (int i = 0; i < 3000 && Game.state == 90; i++) {
            tick();
        }
        runUntil(96);

        LevelTest.startLevel(6);
        int speed = Player.maxSpeed;
        Player.invulnerable = true;
        assertTrue(flyToMode(4));
        Player.invulnerable = false;
        Actor.hero.state[2] = 0;
        // Damage of 1000 in mode 4 loses the plane. The retry must meet mode 4 again, leave it
        // with a changed maxSpeed and then finish the level.
        Player.damage(1000);
        runUntil(50);
        select(46);
        runUntil(90);
        Player.invulnerable = true;
        assertTrue(flyToMode(4));
        assertTrue(flyToMode(0));
        assertTrue(speed != Player.maxSpeed);
        LevelTest.fly(3000);
        runUntil(96);
    }

    @Test
    void aWaveRunsItsScriptAndTheHostsWakeTheirUnits() throws Exception {
        LevelTest.startLevel(1);
        Actor spawner = null;
        for (int i = 0; i < GameView.entityCount; i++) {
            // The loop keeps the last kind 56 entity in the list as the host.
            if (GameView.entities[i].kind == 56) {
                spawner = GameView.entities[i];
            }
        }
        for (int i = 0; i < 200 && Actor.activeWave != 0; i++) {
            tick();
        }
        // While wave 0 runs the hero carries flag 512, and the next tick shows message 133.
        assertTrue((Actor.hero.flags & 512) != 0);
        tick();
        assertEquals(133, Game.messages[0][0]);
        for (int i = 0; i < 200 && Actor.activeWave == 0; i++) {
            tick();
        }
        // At the wave's end activeWave is -1, some kind 50 entity has flag bit 1, no subtype 27
        // enemy remains, flag 512 is cleared and the host's state[0] is 0. After another 1200
        // ticks the host is dead.
        assertEquals(-1, Actor.activeWave);
        boolean flipped = false;
        for (int i = 0; i < GameView.entityCount; i++) {
            flipped |= GameView.entities[i].kind == 50 && (GameView.entities[i].flags & 1) != 0;
        }
        assertTrue(flipped);
        assertTrue(CombatTest.enemy(27) == null);
        assertEquals(0, Actor.hero.flags & 512);
        assertEquals(0, spawner.state[0]);
        LevelTest.fly(1200);
        assertTrue(spawner.dead);
    }

    @Test
    void theCountdownIsWonByKeepingTheTargetInSightAndLostOtherwise() throws Exception {
        LevelTest.startLevel(2);
        Player.invulnerable = true;
        for (int i = 0; i < 1500 && !GameView.endCountdownActive; i++) {
            LevelTest.fly(1);
        }
        for (int i = 0; i < 400 && GameView.endCountdownActive; i++) {
            LevelTest.fly(1);
        }
        assertFalse(GameView.endCountdownActive);
        // Flying on until the countdown ends gives outcome 0, with play still in state 90.
        assertEquals(0, GameView.countdownOutcome);
        assertEquals(90, Game.state);

        // setState(85) followed by runUntil(90) returns play to state 90 for a second run.
        Game.setState(85);
        runUntil(90);
        Player.invulnerable = true;
        for (int i = 0; i < 1500 && !GameView.endCountdownActive; i++) {
            LevelTest.fly(1);
        }
        for (int i = 0; i < 400 && Game.state == 90; i++) {
            // Held 61440 (60 << 10) to the right of the special entity, the plane loses the
            // countdown: message 247 and state 85.
            Actor.hero.posX = Player.specialEntity.posX + 61440;
            tick();
        }
        assertEquals(247, Game.messages[0][0]);
        assertEquals(85, Game.state);
    }

    @Test
    void theBossWaveRisesAndWakes() throws Exception {
        LevelTest.startLevel(5);
        Player.invulnerable = true;
        for (int i = 0; i < 2000 && CombatTest.enemy(15) == null; i++) {
            LevelTest.fly(1);
        }
        Actor leader = CombatTest.enemy(15);
        // The subtype 15 leader comes with a subtype 23 enemy and starts below the view, its posY
        // greater than camY plus viewportHeight.
        assertTrue(CombatTest.enemy(23) != null && leader.posY > GameView.camY + GameView.viewportHeight);
        for (int i = 0; i < 200 && !Enemy.bossAwake; i++) {
            tick();
        }
        assertTrue(Enemy.bossAwake && GameView.bossMusic);
        // Once the boss is awake and its music is on, the leader's state[10] equals its y relative
        // to camY.
        assertEquals(leader.state[10], leader.posY - GameView.camY);
    }
}
