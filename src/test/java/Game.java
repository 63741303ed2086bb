/*
 * Boots the game once per JVM in a headless emulator, notes whether its own loop ran, then stops
 * that loop so tests advance frames themselves by painting into a 128 by 128 off-screen image.
 * frame, key and until are the building blocks; menu, choose, play and enter use them to reach
 * game states. All state is static and shared, so each test sees whatever earlier tests left in
 * the view and in GameScreen.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real GameMIDlet once per JVM in MicroEmulator's Headless, stops its game thread and
 * drives its GameView frame by frame, with the phone's key codes.
 */
final class Game {
    /**
     * The negative codes are the phone's game keys as keyPressed receives them; STAR is the
     * character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
    static GameMIDlet midlet;
    static GameView view;
    static Image screen;
    /** Whether the MIDlet's own game loop was seen running frames before the tests took over. */
    static boolean loopRan;
    /**
     * Both are captured right after the loop stops, before any test can change the view.
     */
    static byte bootState;
    static int[] bootScores;

    /**
     * synchronized with the early return, so every test class can call boot and only the first
     * call starts the emulator.
     */
    static synchronized GameView boot() throws Exception {
        if (view != null) {
            return view;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (view == null && System.currentTimeMillis() < end) {
            Object m = MIDletBridge.getCurrentMIDlet();
            // display is checked too, since startApp assigns it before the view exists and polling
            // can catch the gap.
            if (m instanceof GameMIDlet && ((GameMIDlet) m).display != null
                    && ((GameMIDlet) m).display.getCurrent() instanceof GameView) {
                midlet = (GameMIDlet) m;
                view = (GameView) midlet.display.getCurrent();
            }
            Thread.sleep(10);
        }
        assertTrue("GameMIDlet shows its GameView", view != null);
        byte seq = GameScreen.seqIndex;
        // Waiting for seqIndex to change proves the MIDlet's loop runs frames; the same 30 second
        // deadline bounds both waits.
        while (GameScreen.seqIndex == seq && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        loopRan = GameScreen.seqIndex != seq;
        view.stopThread();
        // The pause gives the loop thread time to finish its last pass before tests touch the
        // view.
        Thread.sleep(300);
        bootState = view.getState();
        bootScores = view.rankScores.clone();
        screen = Image.createImage(128, 128);
        return view;
    }

    /** One pass of the game loop: the frame counter, then paint. */
    static void frame() {
        // Wraps the counter through 0 to 11: from 11 it goes back to 0.
        GameScreen.seqIndex = (byte) (GameScreen.seqIndex >= 11 ? 0 : GameScreen.seqIndex + 1);
        view.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Plays frames until the view is in the state, at most max of them. */
    static boolean until(int state, int max) {
        for (int i = 0; i < max && view.getState() != state; i++) {
            frame();
        }
        return view.getState() == state;
    }

    /** A tap: pressed before a frame, released after it. */
    static void key(int code) {
        // Pressing before the frame lets that frame see a fresh press; releasing after it leaves
        // the held mask clear for the next step.
        view.keyPressed(code);
        frame();
        view.keyReleased(code);
    }

    static int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so tests compare plain 0xRRGGBB values.
        return px[0] & 0xffffff;
    }

    /** Back to the main menu, as after a finished game: bar on New game, nothing to continue. */
    static void menu() throws Exception {
        boot();
        view.setState((byte) 4);
        view.menuIndex = 0;
        view.canContinue = false;
    }

    /** Chooses a menu item with the keys a user presses. */
    static void choose(int item) throws Exception {
        menu();
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Waits, frame by frame, for the shop's SMS attempt to end, and shows the result. */
    static void awaitShop() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Frames keep running while shopStep stays 1, for at most ten seconds; the last frame
        // paints whatever step it ended on.
        while (view.shopStep == 1 && System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(5);
        }
        frame();
    }

    /** Buys a slot through SmsPurchaser's worker thread, with the billing stand-in set paid. */
    static void buy(int slot) throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            GameScreen.shop.start((byte) slot);
            // Waits up to five seconds for the worker to report running; the finally resets the
            // paid flag even if start throws.
            for (int i = 0; i < 500 && !GameScreen.shop.running; i++) {
                Thread.sleep(10);
            }
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
    }

    /** New game from the menu up to play, buying the stage with the billing stand-in set paid. */
    static void play() throws Exception {
        choose(0);
        // State 18 leads to the purchase steps below; state 5 is play.
        for (int i = 0; i < 200 && view.getState() != 18 && view.getState() != 5; i++) {
            frame();
        }
        if (view.getState() == 18) {
            org.microemu.cldc.sms.Connection.paid = true;
            try {
                key(SOFT_LEFT);
                awaitShop();
                key(STAR);
            } finally {
                org.microemu.cldc.sms.Connection.paid = false;
            }
        }
        assertTrue("in play", view.getState() == 5);
    }

    /** Plays until the player has flown in and takes the keys (state 4). */
    static void enter() {
        for (int i = 0; i < 100 && GameScreen.target.state != 4; i++) {
            frame();
        }
        assertTrue("player entered", GameScreen.target.state == 4);
    }
}
