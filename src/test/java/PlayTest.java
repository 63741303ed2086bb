/*
 * Drives a stage in play through Game's static test helpers, which press keys and advance frames.
 * The results are checked in GameScreen's static fields and in pixel colours read back with
 * Game.rgb. Each test starts from Game.play() and ends with GameUtil.level reset, because all of
 * this state is static and carries over from one test to the next. The helpers lastWaveCleared,
 * lastHit and boss write GameScreen fields directly to jump to a stage's end, a death or a boss
 * fight. loseWith chains enter, lastHit and a wait to reach the lose screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A bought stage in play: waves, pause, stage end, game over and name entry. */
public class PlayTest {
    /**
     * Colour expected at (100, 100) while a stage is drawn.
     */
    static final int BACKGROUND = 0x46281e;

    @Before
    public void play() throws Exception {
        Game.play();
    }

    @After
    public void levels() {
        // stageBelowLevelLeadsToTheNextStage raises the level to 3; without this reset, later
        // tests would start at that level.
        GameUtil.level = 1;
    }

    /** The last wave is over: no enemy left and no wave to load. */
    static void lastWaveCleared() {
        // Every slot is emptied and spriteTotal is zeroed together, so the count stays in step
        // with the array.
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            GameScreen.sprites[i] = null;
        }
        GameScreen.spriteTotal = 0;
        Game.view.spawning = false;
        // The checkpoint counts loaded waves (it is 1 after the first wave in
        // wavesSpawnAndFollowEachOther), so setting it to the map length leaves no wave to load.
        Game.view.checkpoint = (byte) GameScreen.map.length;
    }

    /** The player at one hit from death, and an enemy shot upon it. */
    static void lastHit() {
        // With the hurt timer cleared and hp at 2, deathsUseLivesThenTheGameIsLost sees the player
        // in state 6 one frame after this helper.
        GameScreen.target.hurtTimer = 0;
        GameScreen.target.hp = 2;
        // Finds the first free shot slot; the array must have one, or the loop runs past its end.
        int i = 0;
        while (GameScreen.enemyShots[i] != null) {
            i++;
        }
        // The shot is placed on the player's own x and y.
        GameScreen.enemyShots[i] = new Bullet(GameScreen.target.x, GameScreen.target.y, (byte) 3, (byte) 2, 0, 0, false);
        // The total is raised by hand because the slot was filled directly.
        GameScreen.enemyShotTotal++;
    }

    /** Adds a boss (unit 9, kind 9) to the stage and returns it. */
    static GameObject boss() {
        GameScreen.addSprite(9, (byte) 9);
        GameObject boss = null;
        // Keeps the last sprite of kind 9, so the result is null when there is none.
        for (GameObject o : GameScreen.sprites) {
            boss = o != null && o.kind == 9 ? o : boss;
        }
        return boss;
    }

    // The background scrolls, waves spawn, the player moves and fires, enemies fall and
    // score, '9' sets off a bomb, the HUD shows health, bombs and lives, music plays.
    @Test
    public void playingAStage() throws Exception {
        int off = Game.view.offX;
        Game.frame();
        // offX moves 2 to the left each frame and wraps by adding 126 once it is below 2: 10
        // becomes 8, and 1 becomes 127.
        assertEquals(off < 2 ? off + 126 : off - 2, Game.view.offX);
        assertEquals(BACKGROUND, Game.rgb(100, 100));
        assertEquals(0xff0000, Game.rgb(6, 5));
        assertEquals(0xffdc00, Game.rgb(8, 120));
        assertEquals(0x50a0ff, Game.rgb(2, 13));
        // 0 is Sound's playing state, so the stage music has started.
        assertEquals(0, Game.view.music.getState());
        Game.enter();
        int x = GameScreen.target.x;
        Game.key(Game.RIGHT);
        assertEquals(x + 400, GameScreen.target.x);
        // UP is held rather than tapped: it stays down across 11 frames before release, and the
        // player's y ends at 3600.
        Game.view.keyPressed(Game.UP);
        Game.frames(11);
        Game.view.keyReleased(Game.UP);
        assertEquals(3600, GameScreen.target.y);
        Bullet shot = null;
        // Keeps the last shot found in playerShots.
        for (Bullet b : GameScreen.playerShots) {
            shot = b != null ? b : shot;
        }
        assertNotNull(shot);
        assertEquals(1000, shot.velX);
        assertEquals(10, shot.damage);
        // Health is topped up each frame so the player survives up to 300 frames of fighting until
        // the first score.
        for (int i = 0; i < 300 && GameScreen.score == 0; i++) {
            GameScreen.target.hp = 20;
            Game.frame();
        }
        assertTrue(GameScreen.score > 0);
        GameObject boss = boss();
        // The bomb takes 10 off the boss's 1000 within one frame.
        Game.key('9');
        assertEquals(2, GameScreen.bombs);
        Game.frame();
        assertEquals(1000 - 10, boss.hp);
        assertEquals(0xffff00, Game.rgb(127, 100));
    }

    // A bombed boss's wreck blinks and bursts, each burst from one of burst.png's 3 frames.
    @Test
    public void bossWreckBurstsFromTheBurstFrames() throws Exception {
        // A one-element array lets the anonymous subclass record its result.
        final int[] most = {0};
        // Records the highest frame index drawn; with 3 frames, the last index is 2.
        Game.view.burstSprite = new SpriteFrame("/burst.png", 3, 17, 15) {
            public void drawFrame(int frame, Graphics g, int x, int y) {
                most[0] = Math.max(most[0], frame);
                super.drawFrame(frame, g, x, y);
            }
        };
        GameObject boss = boss();
        // With hp at 1, the bomb's 10 damage destroys the boss.
        boss.hp = 1;
        Game.enter();
        Game.key('9');
        Game.frames(6);
        // State 6 is also what a dying player takes in deathsUseLivesThenTheGameIsLost.
        assertEquals(6, boss.state);
        assertEquals(2, most[0]);
    }

    // Soft-right pauses and resumes; soft-left on the pause screen or in play, or the
    // canvas being hidden, goes to the menu with Continue chosen, and Continue resumes.
    @Test
    public void pauseAndBackToMenu() throws Exception {
        // The states seen here are 17 for paused, 5 for in play and 4 for the menu.
        Game.key(Game.SOFT_RIGHT);
        assertEquals(17, Game.view.getState());
        Game.frame();
        assertEquals(0xffffff, Game.rgb(45, 47));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(5, Game.view.getState());
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_LEFT);
        assertEquals(4, Game.view.getState());
        assertEquals(1, Game.view.menuIndex);
        Game.frame();
        assertEquals(0xff0000, MenuScreensTest.row(1));
        Game.key(Game.FIRE);
        assertEquals(5, Game.view.getState());
        Game.key(Game.SOFT_LEFT);
        assertEquals(4, Game.view.getState());
        assertEquals(1, Game.view.menuIndex);
        Game.key(Game.FIRE);
        // Cleared first, so the check below shows that hiding the canvas itself set index 1.
        Game.view.menuIndex = 0;
        // Showing a Form hides the canvas, and the effect arrives on another thread, hence the
        // poll of up to 500 sleeps of 10 ms.
        Game.midlet.display.setCurrent(new Form("call"));
        for (int i = 0; i < 500 && Game.view.getState() == 5; i++) {
            Thread.sleep(10);
        }
        assertEquals(4, Game.view.getState());
        assertEquals(1, Game.view.menuIndex);
        // Puts the canvas back so later tests draw on it.
        Game.midlet.display.setCurrent(Game.view);
    }

    // After the last wave the player flies off to the right; with currentStage not below
    // GameUtil.level the win screen follows.
    @Test
    public void lastStageEndsInTheWinScreen() throws Exception {
        Game.enter();
        lastWaveCleared();
        // State 13 follows every stage end and death in these tests; it is followed by 12 (win), 7
        // (next stage) or 16 (lose).
        assertTrue(Game.until(13, 120));
        assertTrue(GameScreen.target.x > 14800);
        assertTrue(Game.until(12, 15));
        Game.frame();
        // Colour of the win screen at (10, 30).
        assertEquals(0x145a14, Game.rgb(10, 30));
    }

    // The next stage follows while currentStage is below GameUtil.level.
    @Test
    public void stageBelowLevelLeadsToTheNextStage() throws Exception {
        // Stage 2 is below level 3, so the next stage is loaded rather than the win screen.
        GameUtil.level = 3;
        GameScreen.currentStage = 2;
        Game.enter();
        lastWaveCleared();
        assertTrue(Game.until(13, 120));
        assertTrue(Game.until(7, 15));
        assertTrue(Game.until(5, 30));
        assertEquals(3, GameScreen.currentStage);
        // The checkpoint starts again from the first wave of the new stage.
        assertEquals(0, Game.view.checkpoint);
    }

    // A death uses a life; with none left, the lose screen.
    @Test
    public void deathsUseLivesThenTheGameIsLost() throws Exception {
        Game.enter();
        lastHit();
        Game.frame();
        assertEquals(6, GameScreen.target.state);
        GameObject dead = GameScreen.target;
        // The dead player is replaced by a new object, so the loop waits on identity, for at most
        // 40 frames.
        for (int i = 0; i < 40 && GameScreen.target == dead; i++) {
            Game.frame();
        }
        assertEquals(2, GameScreen.lives);
        assertEquals(5, GameScreen.target.state);
        // With one life left, the next death ends the game.
        GameScreen.lives = 1;
        Game.enter();
        lastHit();
        assertTrue(Game.until(13, 40));
        assertTrue(Game.until(16, 15));
        Game.frame();
        // Colour of the lose screen at (10, 20).
        assertEquals(0x5a1414, Game.rgb(10, 20));
    }

    /** Plays to the lose screen with that score and presses a key once it takes one. */
    static void loseWith(int score) {
        Game.enter();
        GameScreen.lives = 1;
        lastHit();
        assertTrue(Game.until(16, 60));
        // Set on the lose screen before the key is pressed, so the ranking check sees this score.
        GameScreen.score = score;
        Game.frames(10);
        Game.key('0');
    }

    // A score above the fifth goes to name entry, which saves the ranking in "rank".
    @Test
    public void highScoreEntersANameIntoTheRanking() throws Exception {
        loseWith(2500);
        // State 15 is name entry; 4 is the menu.
        assertEquals(15, Game.view.getState());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 9; i++) {
            Game.key(Game.LEFT);
        }
        assertEquals(27, Game.view.letterIndex);
        Game.key(Game.FIRE);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(14, Game.view.getState());
        // The "rank" record holds five pairs of UTF name and int score in rank order, read back
        // here from its stored bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.accessRecord(true, null, "rank")));
        String[] names = new String[5];
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        // The new entry takes the last of the five places, under a score of 5000.
        assertEquals("B_A", names[4]);
        assertEquals(2500, scores[4]);
        assertEquals(5000, scores[3]);
    }

    // Any other score returns to the menu.
    @Test
    public void lowScoreReturnsToTheMenu() throws Exception {
        loseWith(100);
        assertEquals(4, Game.view.getState());
    }

    // Waves: the header delays a wave, its windows spawn one enemy each reload, and the next wave
    // loads when its last enemy is gone.
    @Test
    public void wavesSpawnAndFollowEachOther() throws Exception {
        // The first wave's header holds off spawning for 30 frames.
        Game.frames(30);
        assertEquals(0, GameScreen.spriteTotal);
        Game.frame();
        assertEquals(1, GameScreen.spriteTotal);
        assertEquals(1, GameScreen.sprites[0].unitType);
        assertEquals(0, GameScreen.sprites[0].kind);
        // Spawns come five frames apart: frames 31, 36, 41, 46 and 51 give five enemies, after
        // which the wave's windows are spent and spawning stops.
        Game.frames(4);
        assertEquals(1, GameScreen.spriteTotal);
        Game.frame();
        assertEquals(2, GameScreen.spriteTotal);
        Game.frames(15);
        assertEquals(5, GameScreen.spriteTotal);
        assertTrue(!Game.view.spawning);
        // After every enemy is set to state 0, the next frame removes all five and loads wave 1,
        // whose header timer starts at 20.
        for (GameObject o : GameScreen.sprites) {
            if (o != null) {
                o.state = 0;
            }
        }
        Game.frame();
        assertEquals(0, GameScreen.spriteTotal);
        assertEquals(1, Game.view.checkpoint);
        assertTrue(Game.view.spawning);
        assertEquals(20 - 1, Game.view.timer); // the new header counts down in the same frame
    }
}
