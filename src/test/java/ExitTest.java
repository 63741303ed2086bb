/*
 * Drives the main menu to its last item and checks that choosing it stops the game loop and hands
 * the MIDlet off; UP from item 0 wraps to item 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    // The last menu item stops the loop and ends the MIDlet.
    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() throws Exception {
        Game.menu();
        Game.key(Game.UP);
        assertEquals(5, Game.view.menuIndex);
        // The game's own loop takes the press.
        Game.view.startLoop();
        Thread.sleep(300);
        Game.view.keyPressed(Game.FIRE);
        Thread.sleep(300);
        // If the loop still ran, the frame counter would move during the next 300 ms.
        byte seq = GameScreen.seqIndex;
        Thread.sleep(300);
        assertEquals("the loop has stopped", seq, GameScreen.seqIndex);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
