/*
 * Exercises the game objects directly on GameScreen's static arrays, calling update, hitSprite and
 * fireWeapon by hand instead of running frames. Before each test every object array and count is
 * cleared and a fresh player is put in state 4 with no blink and no bomb, so earlier tests leave
 * no objects behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Collisions, bullets, pickups and units, on the game's own statics. */
public class ObjectsTest {
    @Before
    public void player() throws Exception {
        Game.boot();
        java.util.Arrays.fill(GameScreen.sprites, null);
        java.util.Arrays.fill(GameScreen.playerShots, null);
        java.util.Arrays.fill(GameScreen.enemyShots, null);
        java.util.Arrays.fill(GameScreen.pickups, null);
        GameScreen.spriteTotal = GameScreen.playerShotTotal = GameScreen.enemyShotTotal = GameScreen.pickupTotal = 0;
        GameScreen.score = 0;
        GameScreen.bombTimer = 0;
        GameScreen.target = new GameObject(60, 60);
        GameScreen.target.state = 4;
        GameScreen.target.hurtTimer = 0;
    }

    static Bullet bullet(int x, int y) {
        // Kind 3 gives a box with half-extents of 300 each way, as the collision and edge checks
        // below show; zero speed keeps it still.
        return new Bullet(x, y, (byte) 3, (byte) 2, 0, 0, true);
    }

    static GameObject enemy(int unitType, int kind, int x, int y) {
        GameScreen.addSprite(unitType, (byte) kind);
        // addSprite appends, so the new unit is the last filled slot; its position is then set by
        // hand.
        GameObject o = GameScreen.sprites[GameScreen.spriteTotal - 1];
        o.x = x;
        o.y = y;
        return o;
    }

    // Boxes that only touch do not collide; each edge flag tests its own side; isqrt.
    @Test
    public void collisionsBoundsAndRoots() {
        Bullet a = bullet(0, 0);
        // Centres 600 apart with half-widths of 300 each only touch, so they do not collide; 599
        // does.
        assertFalse(a.collidesWith(bullet(600, 0)));
        assertTrue(a.collidesWith(bullet(599, 0)));
        assertFalse(a.collidesWith(bullet(0, -600)));
        assertTrue(a.collidesWith(bullet(0, -599)));
        assertTrue(bullet(-301, 0).isOutsideEdges(1));
        assertFalse(bullet(-301, 0).isOutsideEdges(14));
        assertFalse(bullet(-300, 0).isOutsideEdges(1));
        assertTrue(bullet(0, -301).isOutsideEdges(2));
        // 13101 minus the half-height 300 is 12801, past 12800; flags 11 leave out the bottom bit.
        assertTrue(bullet(0, 13101).isOutsideEdges(4));
        assertFalse(bullet(0, 13101).isOutsideEdges(11));
        // The right side uses the centre alone: 12801 is out, 12800 is not.
        assertTrue(bullet(12801, 0).isOutsideEdges(8));
        assertFalse(bullet(12800, 0).isOutsideEdges(8));
        assertEquals(0, GameScreen.isqrt(0));
        assertEquals(3, GameScreen.isqrt(10));
        assertEquals(4, GameScreen.isqrt(16));
        // isqrt floors: 10 gives 3, and 2 * 12800 * 12800 = 327680000 gives 18101 because 18102
        // squared is 327682404; negative input gives 0.
        assertEquals(18101, GameScreen.isqrt(2 * 12800 * 12800));
        assertEquals(0, GameScreen.isqrt(-5));
    }

    // A shot hits a live enemy, not a dying one; an enemy shot hurts the player unless a bomb
    // (bombTimer) or the player's blinking (hurtTimer) is on; aimed shots steer at the player.
    @Test
    public void bulletsHitEnemiesAndThePlayer() {
        GameObject o = enemy(1, 0, 6000, 6000);
        Bullet shot = new Bullet(6000, 6000, (byte) 0, (byte) 10, 0, 0, true);
        // The unit's hit points are 8, so 10 damage kills it: it turns to state 6, adds 80 to the
        // score and spends the shot (state 0).
        shot.update();
        assertEquals(0, shot.state);
        assertEquals(6, o.state);
        assertEquals(80, GameScreen.score);
        Bullet past = new Bullet(6000, 6000, (byte) 0, (byte) 10, 0, 0, true);
        past.update();
        assertEquals(1, past.state);

        GameObject p = GameScreen.target;
        Bullet hit = new Bullet(p.x, p.y, (byte) 3, (byte) 2, 0, 0, false);
        // 2 damage on the player's 20 leaves 18 and sets hurtTimer to 9.
        hit.update();
        assertEquals(0, hit.state);
        assertEquals(18, p.hp);
        assertEquals(9, p.hurtTimer);
        Bullet blinking = new Bullet(p.x, p.y, (byte) 3, (byte) 2, 0, 0, false);
        // While hurtTimer runs the shot is still spent but hp stays 18; bombTimer has the same
        // effect.
        blinking.update();
        assertEquals(0, blinking.state);
        assertEquals(18, p.hp);
        p.hurtTimer = 0;
        GameScreen.bombTimer = 5;
        new Bullet(p.x, p.y, (byte) 3, (byte) 2, 0, 0, false).update();
        assertEquals(18, p.hp);

        // Offsets 300 and 400 give distance 500, so speed 500 yields velocity 300, 400.
        Bullet aimed = new Bullet(p.x - 300, p.y - 400, (byte) 3, (byte) 2, 500, -1, false);
        assertEquals(300, aimed.velX);
        assertEquals(400, aimed.velY);
    }

    // Each pickup kind's effect on the player; health is capped at 20.
    @Test
    public void pickupEffects() {
        GameObject p = GameScreen.target;
        p.hp = 15;
        // 15 + 8 would be 23, but health stops at 20 and hpTrail follows it.
        new PowerUp(p.x, p.y, 0, 8).update();
        assertEquals(20, p.hp);
        assertEquals(20, GameScreen.hpTrail);
        new PowerUp(p.x, p.y, 1, 1).update();
        assertEquals(4, GameScreen.bombs);
        new PowerUp(p.x, p.y, 2, 0).update();
        assertEquals(1, GameScreen.weaponLevel);
        // Kind 2 sets weapon level 1 and kind 3 sets 11.
        new PowerUp(p.x, p.y, 3, 0).update();
        assertEquals(11, GameScreen.weaponLevel);
        PowerUp score = new PowerUp(p.x, p.y, 4, 500);
        score.update();
        assertEquals(500, GameScreen.score);
        assertEquals(0, score.state);
    }

    // Pickups bounce off the walls until their bounces are used up; kinds 2 and 3 swap every 20
    // frames; kind 4 drifts left without bouncing.
    @Test
    public void pickupsBounceAndSwap() {
        GameScreen.target.state = 0;
        PowerUp p = new PowerUp(7000, 6000, 2, 0);
        assertEquals(-300, p.velX);
        // A new kind 2 pickup moves left at 300; at x 700 one update turns it right and leaves 5
        // bounces.
        p.x = 700;
        p.update();
        assertEquals(300, p.velX);
        assertEquals(5, p.bounces);
        p.bounces = 0;
        p.x = 700;
        p.velX = -300;
        p.update();
        assertEquals(-300, p.velX);
        PowerUp w = new PowerUp(6000, 6000, 2, 0);
        for (int i = 1; i <= 40; i++) {
            w.update();
            // Resetting the position keeps walls out of play, so only the swap timer changes kind:
            // 3 from frame 20, 2 again at 40.
            w.x = w.y = 6000;
            assertEquals("frame " + i, i < 20 || i == 40 ? 2 : 3, w.kind);
        }
        PowerUp s = new PowerUp(700, 6000, 4, 100);
        s.update();
        assertEquals(500, s.x);
        assertEquals(0, s.bounces);
    }

    /** Shots one fireWeapon places. */
    static int fire() {
        int before = GameScreen.playerShotTotal;
        GameScreen.target.fireWeapon();
        return GameScreen.playerShotTotal - before;
    }

    // Weapon levels in groups 0 and 1: shots per fire, their damage and kind, the fire interval.
    @Test
    public void weaponLevels() {
        GameObject p = GameScreen.target;
        assertEquals(1, fire());
        Bullet shot = GameScreen.playerShots[0];
        // Level 0: one shot 1600 to the right of the player, at velocity 1000 with damage 10, and
        // fireDelay 4.
        assertEquals(p.x + 1600, shot.x);
        assertEquals(1000, shot.velX);
        assertEquals(10, shot.damage);
        assertEquals(4, GameScreen.fireDelay);
        // selectNext(true) steps through group 0: three shots with damage 9, then five with damage
        // 8, and stops at level 2.
        p.selectNext(true);
        assertEquals(3, fire());
        assertEquals(9, p.templates[0].damage);
        p.selectNext(true);
        assertEquals(5, fire());
        assertEquals(8, p.templates[0].damage);
        p.selectNext(true);
        assertEquals(2, GameScreen.weaponLevel);
        // selectNext(false) moves 2 to 12 in group 1: one kind 2 shot with damage 15 and fireDelay
        // 2; another false stays, true returns to 2.
        p.selectNext(false);
        assertEquals(12, GameScreen.weaponLevel);
        assertEquals(1, fire());
        assertEquals(15, p.templates[0].damage);
        assertEquals(2, p.templates[0].kind);
        assertEquals(2, GameScreen.fireDelay);
        p.selectNext(false);
        assertEquals(12, GameScreen.weaponLevel);
        p.selectNext(true);
        assertEquals(2, GameScreen.weaponLevel);
        GameScreen.weaponLevel = 0;
        p.selectNext(false);
        assertEquals(11, GameScreen.weaponLevel);
        assertEquals(1, p.templates[0].kind);
        assertEquals(13, p.templates[0].damage);
        assertEquals(3, GameScreen.fireDelay);
    }

    // Unit patterns give the gun offsets and one bullet row each, two for the last boss.
    @Test
    public void unitPatterns() {
        GameObject boss = new GameObject(9, (byte) 9);
        // Type 9's offsets are its pattern pairs times 100, its second row {4, 3, 6} becomes kind
        // 4, damage 3 and speed 600, and its hit points are 1000.
        assertArrayEquals(new short[] {-900, -200}, boss.offsetX);
        assertArrayEquals(new short[] {-2200, 400}, boss.offsetY);
        assertEquals(2, boss.templates.length);
        assertEquals(4, boss.templates[1].kind);
        assertEquals(3, boss.templates[1].damage);
        assertEquals(600, boss.templates[1].speed);
        assertEquals(1000, boss.hp);
        GameObject small = new GameObject(1, (byte) 0);
        assertArrayEquals(new short[] {-300}, small.offsetX);
        // A type 0 unit starts 400 past the right edge of the world and is worth 80 points.
        assertEquals(12800 + 400, small.x);
        assertEquals(80, small.points);
    }

    // Enemies move, fire at the player and hurt it on contact.
    @Test
    public void enemiesMoveFireAndCollide() {
        GameObject boss = enemy(7, 7, 12800 + 900, 6000);
        for (int i = 0; i < 12; i++) {
            boss.update();
        }
        // Twelve updates move the type 7 boss 3600 to the left, 300 each.
        assertEquals(12800 + 900 - 3600, boss.x);
        for (int i = 0; i <= 10; i++) {
            boss.update();
        }
        // Eleven more updates give one enemy shot, not aimed at units, moving 600 along y only.
        assertEquals(1, GameScreen.enemyShotTotal);
        Bullet shot = GameScreen.enemyShots[0];
        assertFalse(shot.targetsUnits);
        assertEquals(0, shot.velX);
        assertEquals(600, shot.velY);

        GameObject p = GameScreen.target;
        GameObject o = enemy(6, 0, p.x + 300, p.y);
        o.update();
        // Touching the player costs it 3 hit points and the unit 5, leaving 17 and 3, and the
        // unit's hurtTimer becomes 6.
        assertEquals(17, p.hp);
        assertEquals(3, o.hp);
        assertEquals(6, o.hurtTimer);
    }

    // hitSprite hurts, then kills and scores; items drop only once item 0 is bought.
    @Test
    public void hitsScoreAndDropItemsOnceBought() throws Exception {
        GameObject o = enemy(1, 0, 6000, 6000);
        // Type 0 has 8 hit points: 5 damage leaves 3 and sets hurtTimer 6.
        GameScreen.hitSprite(o, (byte) 5);
        assertEquals(3, o.hp);
        assertEquals(6, o.hurtTimer);
        o.hurtTimer = 2;
        GameScreen.hitSprite(o, (byte) 1);
        assertEquals(2, o.hurtTimer);
        assertEquals(0, GameScreen.score);
        GameScreen.hitSprite(o, (byte) 5);
        assertEquals(6, o.state);
        assertEquals(80, GameScreen.score);

        // A type 6 unit killed by 100 damage drops nothing before item 0 is bought, and one pickup
        // of kind 2 or 3 after.
        GameScreen.hitSprite(enemy(6, 6, 6000, 6000), (byte) 100);
        assertEquals(0, GameScreen.pickupTotal);
        Game.buy(0);
        GameScreen.hitSprite(enemy(6, 6, 6000, 6000), (byte) 100);
        assertEquals(1, GameScreen.pickupTotal);
        int kind = GameScreen.pickups[0].kind;
        assertTrue(kind == 2 || kind == 3);
    }
}
