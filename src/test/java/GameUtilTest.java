/*
 * Checks GameUtil's helpers on their own: sin and cos scaled by 10000, the level tables, and
 * accessRecord against named record stores. The game boots first so the tests run inside the
 * emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    // sin and cos (scaled by 10000) fold each quadrant onto one table; angles above 360 wrap.
    @Test
    public void sinAndCosAcrossQuadrants() {
        int[] angles = {0, 60, 120, 180, 240, 300, 360, 420};
        int[] sin = {10000, 5000, -5000, -10000, -5000, 5000, 10000, 5000};
        // Entry i of sin and cos is the expected value at angles[i]; 420 must match 60.
        int[] cos = {0, 8660, 8660, 0, -8660, -8660, 0, 8660};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sin[i], GameUtil.sin(angles[i]));
            assertEquals("cos " + angles[i], cos[i], GameUtil.cos(angles[i]));
        }
    }

    // Levels 1 to 3 have thirteen waves each, ending in that stage's boss; others have none.
    @Test
    public void levelLayouts() {
        int[] bosses = {8, 7, 9};
        for (int level = 1; level <= 3; level++) {
            byte[][][] map = GameUtil.getLevelLayout(level);
            assertEquals(13, map.length);
            // map[12] is the last wave; its second entry's third value is the boss type, 8, 7 and
            // 9 for levels 1 to 3.
            assertEquals(bosses[level - 1], map[12][1][2]);
        }
        assertNull(GameUtil.getLevelLayout(0));
        assertNull(GameUtil.getLevelLayout(4));
    }

    // accessRecord: a write then a read, a write that replaces, a read of a missing store.
    @Test
    public void recordsAreWrittenReplacedAndRead() {
        GameUtil.accessRecord(false, new byte[] {1, 2}, "test");
        assertArrayEquals(new byte[] {1, 2}, GameUtil.accessRecord(true, null, "test"));
        GameUtil.accessRecord(false, new byte[] {3}, "test");
        assertArrayEquals(new byte[] {3}, GameUtil.accessRecord(true, null, "test"));
        assertNull(GameUtil.accessRecord(true, null, "missing"));
        // Writing null returns null and leaves the stored record as it was, as the next read
        // shows.
        assertNull(GameUtil.accessRecord(false, null, "test"));
        assertArrayEquals(new byte[] {3}, GameUtil.accessRecord(true, null, "test"));
    }
}
