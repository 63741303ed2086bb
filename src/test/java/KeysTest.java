/*
 * Presses and releases key codes on the shared GameView and reads its two masks; each test clears
 * them first so earlier tests leave no presses behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Key masks: one bit per key, a snapshot of fresh presses and the keys held. */
public class KeysTest {
    GameView v;

    @Before
    public void boot() throws Exception {
        v = Game.boot();
        v.clearKeys();
    }

    // A fresh press is taken once per snapshot; a held key keeps answering.
    @Test
    public void pressIsTakenOncePerSnapshotAndHeldKeysKeepAnswering() {
        v.keyPressed(Game.UP);
        v.keyPressed(Game.LEFT);
        // The first query takes the snapshot and empties pressedKeys; the next query answers from
        // that snapshot.
        assertTrue(v.isKeyPressed((byte) 10));
        assertEquals(0, v.pressedKeys);
        assertTrue(v.isKeyPressed((byte) 11));
        assertFalse(v.isKeyPressed((byte) 13));
        v.keyReleased(Game.UP);
        // UP is bit 11 and LEFT bit 10: after UP's release only LEFT, still held, answers.
        assertFalse(v.isKeyPressed((byte) 11));
        assertTrue(v.isKeyPressed((byte) 10));
    }

    // consumeKey ignores keys that are only held, and a fresh press clears both masks.
    @Test
    public void consumeKeyTakesOnlyFreshPresses() {
        v.keyPressed(Game.SOFT_RIGHT);
        assertTrue(v.isKeyPressed((byte) 18));
        assertFalse(v.consumeKey((byte) 18));
        // The character '9' maps to bit 9.
        v.keyPressed('9');
        assertTrue(v.consumeKey((byte) 9));
        assertEquals(0, v.pressedKeys);
        assertEquals(0, v.heldKeys);
    }

    // Releasing a key leaves its unread press; select sets both its own bit and FIRE's.
    @Test
    public void releaseLeavesAnUnreadPress() {
        v.keyPressed(Game.FIRE);
        v.keyReleased(Game.FIRE);
        assertEquals(0, v.heldKeys);
        assertEquals((1 << 19) | (1 << 14), v.pressedKeys);
        assertTrue(v.isKeyPressed((byte) 14));
        // The snapshot taken on bit 14 also cleared pressedKeys, so only the three presses below
        // remain: '*' is bit 15, '#' bit 16 and soft-left bit 17.
        assertFalse(v.isKeyPressed((byte) 19));
        v.keyPressed('*');
        v.keyPressed('#');
        v.keyPressed(Game.SOFT_LEFT);
        assertEquals((1 << 15) | (1 << 16) | (1 << 17), v.pressedKeys);
    }
}
