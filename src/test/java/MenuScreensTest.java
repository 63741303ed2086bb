/*
 * Drives the start sequence and the menu screens with key taps, then checks state numbers and
 * pixel colours from the last painted frame. Help uses a List and a Form instead of the canvas, so
 * its test waits for the display to switch and calls commandAction with the command a soft key
 * would send. States seen: 3 and 11 at start, 4 the menu, 14 ranking, 9 settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** Start, menu, ranking, settings and help, through the keys a user presses. */
public class MenuScreensTest {
    /**
     * Menu row colours: yellow for an item, red for the selected one, grey for Continue while it
     * cannot be chosen.
     */
    static final int YELLOW = 0xffff00, RED = 0xff0000, GREY = 0xaaaaaa;

    @Before
    public void boot() throws Exception {
        Game.boot();
    }

    /** The colour of the menu bar's row for an item. */
    static int row(int item) {
        // Rows are 13 pixels apart from y 31, so item 2 is sampled at y 57; x 96 lies inside the
        // row.
        return Game.rgb(96, 31 + item * 13);
    }

    // GameMIDlet shows GameView and starts its loop; logos, cover, then the menu.
    @Test
    public void startShowsLogosCoverAndMenu() throws Exception {
        // Both values were taken by boot before the tests drove any frames.
        assertTrue(Game.loopRan);
        assertEquals(3, Game.bootState);
        Game.until(11, 60);
        // Going back to state 3 replays it from its first frame, so the centre colour can be seen
        // changing within 20 frames.
        Game.view.setState((byte) 3);
        Game.frame();
        assertEquals(0x282878, Game.rgb(64, 64));
        Game.frames(20);
        assertEquals(0x782828, Game.rgb(64, 64));
        assertTrue(Game.until(11, 40));
        Game.frame();
        assertEquals(0x1e3c6e, Game.rgb(5, 5));
        Game.key('#');
        assertEquals(4, Game.view.getState());
        Game.frame();
        assertEquals(RED, row(0));
        assertEquals(YELLOW, row(1));
    }

    // UP/DOWN move the bar over six items and wrap; FIRE or soft-left chooses; Continue is
    // grey and does nothing while there is no game to resume.
    @Test
    public void menuMovesWrapsAndChooses() throws Exception {
        Game.menu();
        Game.key(Game.DOWN);
        // Continue is grey, and neither FIRE nor soft-left moves away from the menu on it.
        assertEquals(GREY, row(1));
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_LEFT);
        assertEquals(4, Game.view.getState());
        // Five more DOWNs from item 1 wrap to item 0, six items in all; one UP then wraps back to
        // 5.
        for (int i = 0; i < 5; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(0, Game.view.menuIndex);
        assertEquals(RED, row(0));
        Game.key(Game.UP);
        assertEquals(5, Game.view.menuIndex);
        assertEquals(RED, row(5));
        Game.choose(2);
        assertEquals(14, Game.view.getState());
        Game.menu();
        // Three DOWNs reach item 3, and soft-left chooses it like FIRE.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SOFT_LEFT);
        assertEquals(9, Game.view.getState());
    }

    // The top five, read from "rank" at start (defaults without it).
    @Test
    public void rankingShowsTheTopFive() throws Exception {
        // Six scores: the top five plus one spare slot, which the rank test below uses for a new
        // entry.
        assertArrayEquals(new int[] {30000, 20000, 10000, 5000, 2000, 1000}, Game.bootScores);
        Game.choose(2);
        assertEquals(14, Game.view.getState());
        Game.frame();
        assertEquals(0, Game.rgb(64, 4));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(4, Game.view.getState());
    }

    // sortRank orders all six, names beside their scores; saveRank keeps five; loadRank reads them.
    @Test
    public void rankIsSortedSavedAndLoaded() throws Exception {
        GameView v = Game.view;
        v.rankNames = new String[] {"AAA", "BBB", "CCC", "DDD", "EEE", "NEW"};
        v.rankScores = new int[] {500, 100, 300, 50, 400, 200};
        // Sorts indices 0 through 5 from high to low, carrying each name with its score.
        v.sortRank(0, 5);
        assertArrayEquals(new int[] {500, 400, 300, 200, 100, 50}, v.rankScores);
        assertArrayEquals(new String[] {"AAA", "EEE", "CCC", "NEW", "BBB", "DDD"}, v.rankNames);
        v.rankScores[5] = 450;
        v.rankNames[5] = "ZED";
        // After the save and load, 450 sits second and 100 is gone; the spare slot reads back as 0
        // and null.
        v.saveRank();
        v.rankNames = null;
        assertTrue(v.loadRank());
        assertArrayEquals(new int[] {500, 450, 400, 300, 200, 0}, v.rankScores);
        assertArrayEquals(new String[] {"AAA", "ZED", "EEE", "CCC", "NEW", null}, v.rankNames);
    }

    // Sound on (LEFT) or off (RIGHT); soft keys or FIRE go back.
    @Test
    public void settingsTurnSoundOffAndOn() throws Exception {
        Game.choose(3);
        assertEquals(9, Game.view.getState());
        Game.frame();
        assertEquals(0x2e3192, Game.rgb(40, 60));
        // soundEnabled is static, so its last value carries into other tests; LEFT restores it to
        // on.
        Game.key(Game.RIGHT);
        assertFalse(GameScreen.soundEnabled);
        Game.key(Game.LEFT);
        assertTrue(GameScreen.soundEnabled);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(4, Game.view.getState());
        Game.choose(3);
        Game.key(Game.FIRE);
        assertEquals(4, Game.view.getState());
    }

    static Displayable current(Class<?> type) throws Exception {
        // Polls up to five seconds for the display to switch, and returns the current screen even
        // if it never does.
        for (int i = 0; i < 500 && !type.isInstance(Game.midlet.display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return Game.midlet.display.getCurrent();
    }

    /** The command of that type on the screen, as its soft key hands it to the listener. */
    static Command command(Displayable d, int type) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                return (Command) c;
            }
        }
        return null;
    }

    // A list of the help topics; one shows its text in a form; Back returns to the list,
    // and Back on the list returns to the menu.
    @Test
    public void helpListsTopicsAndShowsTheirTexts() throws Exception {
        Game.choose(4);
        Game.frame();
        List list = (List) current(List.class);
        // Two topics labelled 10 and 11; selecting index 1 opens a form titled with label 11 whose
        // first item holds label 15.
        assertEquals(2, list.size());
        assertEquals(GameUtil.getLabel(10), list.getString(0));
        assertEquals(GameUtil.getLabel(11), list.getString(1));
        list.setSelectedIndex(1, true);
        Game.view.commandAction(List.SELECT_COMMAND, list);
        Form form = (Form) current(Form.class);
        assertEquals(GameUtil.getLabel(11), form.getTitle());
        assertEquals(GameUtil.getLabel(15), ((StringItem) form.get(0)).getText());
        // OK returns to the very same list; Back on the list returns to the canvas in state 4 and
        // drops the list.
        Game.view.commandAction(command(form, Command.OK), form);
        assertTrue(current(List.class) == list);
        Game.view.commandAction(command(list, Command.BACK), list);
        assertTrue(current(GameView.class) == Game.view);
        assertEquals(4, Game.view.getState());
        assertNull(Game.view.helpList);
    }
}
