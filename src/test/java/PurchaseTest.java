/*
 * Takes a new game from the menu to the purchase screen, then buys, fails to buy or declines the
 * stage there. The SMS send goes through org.microemu.cldc.sms.Connection, whose static paid flag
 * decides success. Before each test the game is booted, the "buydata" record store is deleted and
 * the shop is reloaded, so no stage starts bought. Afterwards paid is cleared, so an unpaid send
 * is the default for the next test. Buying takes three steps: SOFT_LEFT starts the send on a
 * worker thread, Game.awaitShop waits for it, and STAR then leaves the shop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** New game up to the purchase check, and the SMS purchase itself. */
public class PurchaseTest {
    @Before
    public void unbought() throws Exception {
        Game.boot();
        // Deleting a store that does not exist throws RecordStoreNotFoundException, which the
        // empty catch ignores.
        try {
            RecordStore.deleteRecordStore("buydata");
        } catch (Exception e) {
        }
        GameScreen.shop.load();
    }

    @After
    public void unpaid() {
        Connection.paid = false;
    }

    /** From the menu's New game to the shop. */
    static void toShop() throws Exception {
        Game.choose(0);
        assertTrue(Game.until(18, 100));
    }

    // Loading bar, transition, stage banner, then the purchase check for that stage.
    @Test
    public void newGameLoadsShowsBannerAndAsksToBuy() throws Exception {
        Game.view.spritesLoaded = false; // the first new game since the start loads the sprites
        Game.choose(0);
        assertEquals(2, Game.view.getState());
        Game.frames(6);
        assertEquals(0xffffff, Game.rgb(60, 72));
        assertEquals(0, Game.rgb(100, 72));
        assertTrue(Game.until(13, 20));
        assertTrue(Game.until(7, 15));
        Game.frame();
        assertEquals(0, Game.rgb(2, 2));
        assertTrue(Game.until(18, 15));
        assertEquals(3, GameScreen.currentStage);
        // Stage 3 is offered as slot 2 of the shop's flags, and on success the shop leads to state
        // 5 (play).
        assertEquals(2, Game.view.selectedIndex);
        assertEquals(5, Game.view.pendingState);
        assertTrue(Game.view.canContinue);
    }

    // Unpaid: buying fails, nothing is saved, and '*' returns to the menu.
    @Test
    public void unpaidPurchaseFailsAndReturnsToMenu() throws Exception {
        toShop();
        Game.key(Game.SOFT_LEFT);
        // Step 1 while the send runs, and 2 once it has finished.
        assertEquals(1, Game.view.shopStep);
        Game.awaitShop();
        assertEquals(2, Game.view.shopStep);
        assertFalse(GameScreen.shop.flags[2]);
        // No record exists after a failed purchase.
        assertNull(GameUtil.accessRecord(true, null, "buydata"));
        Game.key(Game.STAR);
        assertEquals(4, Game.view.getState());
        assertFalse(Game.view.canContinue);
    }

    // Paid: the SMS goes out on the worker thread, the stage is bought and saved in
    // "buydata", '*' goes on to play, and the record is read back.
    @Test
    public void paidPurchaseUnlocksTheStageAndIsSaved() throws Exception {
        toShop();
        Connection.paid = true;
        Game.key(Game.SOFT_LEFT);
        Game.awaitShop();
        assertTrue(GameScreen.shop.flags[2]);
        Game.key(Game.STAR);
        assertEquals(5, Game.view.getState());
        // One byte per slot, with 1 for bought.
        assertArrayEquals(new byte[] {0, 0, 1}, GameUtil.accessRecord(true, null, "buydata"));
        // Cleared in memory only, so load can restore it only from the saved record.
        GameScreen.shop.flags[2] = false;
        GameScreen.shop.load();
        assertTrue(GameScreen.shop.flags[2]);
        Game.choose(0);
        // The second New game reaches play within 100 frames without stopping at state 18.
        assertTrue("a bought stage skips the shop", Game.until(5, 100));
    }

    // Decline: soft-right returns to the menu with nothing to continue.
    @Test
    public void decliningReturnsToMenu() throws Exception {
        toShop();
        Game.key(Game.SOFT_RIGHT);
        assertEquals(4, Game.view.getState());
        assertFalse(Game.view.canContinue);
        assertFalse(GameScreen.shop.flags[2]);
    }

    // Item drops (index 0) go on to the pending state whether declined or failed.
    @Test
    public void itemDropOfferGoesOnEitherWay() throws Exception {
        // Slot 0 with pending state 5: unlike a stage, this offer leads to play whether it is
        // declined or fails.
        Game.view.tryUnlock((byte) 5, (byte) 0);
        assertEquals(18, Game.view.getState());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(5, Game.view.getState());
        Game.view.tryUnlock((byte) 5, (byte) 0);
        Game.key(Game.SOFT_LEFT);
        Game.awaitShop();
        Game.key(Game.STAR);
        assertEquals(5, Game.view.getState());
        assertFalse(GameScreen.shop.flags[0]);
    }

    // SmsPurchaser: a paid send marks its slot and saves all three; load reads them back.
    @Test
    public void purchaserSavesAllSlots() throws Exception {
        // Set only in memory, yet saved as 1 below, because a send writes every slot.
        GameScreen.shop.flags[1] = true;
        Game.buy(0);
        assertTrue(GameScreen.shop.flags[0]);
        assertArrayEquals(new byte[] {1, 1, 0}, GameUtil.accessRecord(true, null, "buydata"));
        GameScreen.shop.flags[0] = false;
        GameScreen.shop.flags[1] = false;
        GameScreen.shop.load();
        assertTrue(GameScreen.shop.flags[0] && GameScreen.shop.flags[1] && !GameScreen.shop.flags[2]);
    }
}
