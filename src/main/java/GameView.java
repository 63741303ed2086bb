/*
 * Runs and draws a 128x128 side-scrolling shooter on a MIDP canvas, using state and helpers
 * inherited from GameScreen. paint dispatches on the current screen state each frame. During play,
 * updateAndDraw reads keys, advances shots, enemies, player and pickups, then draws them over the
 * scrolling background and HUD. Enemy waves come from the layout returned by
 * GameUtil.getLevelLayout: startLevel sizes spawnWindows, loadWave reads one wave, and
 * updateEnemies releases its sprites and moves to the next wave once the current one is spawned
 * and cleared. Object arrays are scanned up to a live count that must stay in step with their
 * non-null slots, and positions are kept in hundredths of a pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends GameScreen {
    
    /**
     * Enemy frames indexed by GameObject.kind: slots 0 to 6 are loaded once during loading, and
     * slots 7 to 9 are swapped per stage by loadLevelSprites.
     */
    SpriteFrame[]   enemySprites;
    
    /**
     * Shot frames indexed by the shot's kind, 0 to 4, shared by player and enemy shots.
     */
    SpriteFrame[]   shotSprites;
    
    /**
     * Explosion frames used by drawWreck, both for the plain burst and for the looping bursts of
     * kinds 7 to 9.
     */
    SpriteFrame     burstSprite;
    
    /**
     * Overlay drawn on a hit enemy while its hurtTimer runs.
     */
    SpriteFrame     hurtSprite;
    
    /**
     * Pickup frames indexed by pickup kind, 0 to 4.
     */
    SpriteFrame[]   pickupSprites;
    
    /**
     * Normal player frames; drawPlayer uses them on even hurtTimer frames and when hurtTimer is 0.
     */
    SpriteFrame     playerSprite;
    /**
     * 无敌状态下的画面
     */
    SpriteFrame     superPlayerSprite;    

    /**
     * Frame drawn over the health bar, loaded in loading batch 7 with the bomb and life icons.
     */
    Image           hpFrameImage;   
    
    Image           bombIcon;
    
    Image           lifeIcon;
    
    /**
     * Scroll offset in pixels, kept from 0 to 127 by drawBackground and reset to 0 when a level
     * starts.
     */
    int             offX;       
    
    boolean         started;
    
    /**
     * Frames left before the current wave starts spawning, loaded from the wave's header row.
     */
    short           timer;
    
    /**
     * True while the current wave still has sprites to release; the next wave can load only after
     * it turns false.
     */
    boolean         spawning;
    
    /**
     * Sprites released so far in the current wave, compared with totalSprites to end spawning.
     */
    byte            spawnedSprites;
    
    /**
     * Sum of the counts in rows 1 onward of the current wave.
     */
    byte            totalSprites;
    
    /**
     * Index of the current wave in map; it equals map.length once the last wave is cleared, which
     * starts the levelTime countdown.
     */
    byte            checkpoint;
    
    /**
     * Rows in the current wave, header row 0 included, so spawn loops run from 1 to windowCount-1.
     */
    byte            windowCount;
    
    /**
     * Spawn state per wave row: [0] frames until the next spawn, [1] reload delay, [2] sprites
     * spawned from that row. Row 0 is never used.
     */
    byte[][]        spawnWindows;
    
    /**
     * Frames to wait after the last wave is cleared before the player starts the exit flight.
     */
    byte            levelTime;
    
    /**
     * Sets up the sprite tables and spawn state; levelTime gets 30 here, but startLevel sets it to
     * 15 for every level.
     */
    public GameView(GameMIDlet caller) {
        super(caller);
        shotSprites = new SpriteFrame[5];
        enemySprites = new SpriteFrame[14];
        pickupSprites = new SpriteFrame[5];
        offX = 0;
        started = false;
        timer = 0;
        checkpoint = 0;
        spawning = true;
        spawnWindows = null;
        spawnedSprites = 0;
        totalSprites = 0;
        windowCount = 0;
        levelTime = 30;
        shop = new SmsPurchaser(this);
    }
    /**
     * Anchoring the same image LEFT and RIGHT at offX puts two copies edge to edge at offX. As
     * offX falls 2 per frame and wraps from below 0 up by 128, the seam scrolls left; offX 1
     * becomes -1 and then 127.
     */
    public void drawBackground(Graphics g) {
        if (backgroundImage == null) {
            return;
        }
        offX -= 2;
        if (offX < 0) {
            offX += 128;
        }
        g.drawImage(backgroundImage, offX, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(backgroundImage, offX, 0, Graphics.RIGHT | Graphics.TOP);
    }
    public void drawBullets(Graphics g) {
        byte count = 0;
        for (int i = 0; i < playerShots.length; i++) {
            if (playerShots[i] != null) {
                // The shot's kind picks its sprite, so kinds must stay within the five loaded shot
                // frames.
                playerShots[i].draw(g, shotSprites[playerShots[i].kind]);
                count++;
            }
            // playerShotTotal and enemyShotTotal hold the number of live shots of each side.
            // Each loop stops once that many have been seen. The counts must change
            // whenever a slot is filled or cleared, or shots are skipped.
            if (count >= playerShotTotal) {
                break;
            }
        }
        count = 0;
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i] != null) {
                enemyShots[i].draw(g,
                                    shotSprites[enemyShots[i].kind]);
                count++;
            }
            if (count >= enemyShotTotal) {
                break;
            }
        }
    }
    public void drawWreck(Graphics g,GameObject o) {
        // wreckFrame is this object's frame counter while it dies. Each extra burst below starts one
        // frame later than the one before.
        int idx = o.wreckFrame % burstSprite.frameCount;
        // Kinds 7 to 9 are the large enemies, drawn with several bursts each started one frame
        // apart; any other kind plays one burst and then goes.
        switch (o.kind) {
        case 7: // 边下沉边连续爆炸
            o.draw(g, enemySprites[o.kind]);
            // The modulo loops the burst. With frameCount 3 and wreckFrame 4, this burst shows
            // frame 1, the next (4-1)%3 = 0 and the third (4-2)%3 = 2.
            burstSprite.drawFrame(idx, g, o.x/100-6, o.y/100-10);
            if (o.wreckFrame > 0) {
                idx = (o.wreckFrame-1) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100-2, o.y/100+1);
            }
            if (o.wreckFrame > 1) {
                idx = (o.wreckFrame-2) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100+4, o.y/100+10);
            }
            o.wreckFrame++;
            // The wreck sinks 3 pixels per frame and is removed once y passes 13800, 138 pixels,
            // below the 128-pixel screen.
            o.y += 300;
            if (o.y > 13800) {
                o.state = 0;
            }
            break;
        case 8: // 闪烁并连续爆炸，50帧后消失
            // Drawing the body only on even seqIndex makes it blink while the bursts play.
            if (seqIndex % 2 == 0) {
              o.draw(g, enemySprites[o.kind]);
            }
            burstSprite.drawFrame(idx, g, o.x/100-6, o.y/100-15);
            burstSprite.drawFrame(idx, g, o.x/100-8, o.y/100+15);
            if (o.wreckFrame > 0) {
                idx = (o.wreckFrame-1) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100-2, o.y/100+1);
            }
            if (o.wreckFrame > 1) {
                idx = (o.wreckFrame-2) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100+4, o.y/100+12);
                burstSprite.drawFrame(idx, g, o.x/100+6, o.y/100-15);
            }
            o.wreckFrame++;
            // Counting up from 0, the wreck lasts 51 frames, since state is cleared once
            // wreckFrame passes 50.
            if (o.wreckFrame > 50) {
                o.state = 0;
            }
            break;
        case 9: // 闪烁并连续爆炸，50帧后消失
            if (seqIndex % 2 == 0) {
              o.draw(g, enemySprites[o.kind]);
            }
            burstSprite.drawFrame(idx, g, o.x/100-6, o.y/100-18);
            burstSprite.drawFrame(idx, g, o.x/100-8, o.y/100+17);
            if (o.wreckFrame > 0) {
                idx = (o.wreckFrame-1) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100-2, o.y/100+1);
            }
            if (o.wreckFrame > 1) {
                idx = (o.wreckFrame-2) % burstSprite.frameCount;
                burstSprite.drawFrame(idx, g, o.x/100+5, o.y/100+14);
                burstSprite.drawFrame(idx, g, o.x/100+6, o.y/100-16);
            }
            o.wreckFrame++;
            if (o.wreckFrame > 50) {
                o.state = 0;
            }
            break;
        default: // 普通爆炸动画，播完后消失
            burstSprite.drawFrame(o.wreckFrame, g, o.x/100, o.y/100);
            o.wreckFrame++;
            // Ends the burst when wreckFrame reaches frameCount. wreckFrame must start below frameCount,
            // or the object never leaves state 6.
            if (o.wreckFrame == burstSprite.frameCount) {
                o.state = 0;
            }
            break;
        }
    }
    /**
     * The title state only scrolls the background.
     */
    private void drawTitle(Graphics g) {
        drawBackground(g);
    }
    /**
     * An enemy in state 6 is drawn as a wreck; any other state draws its frame plus the hurt
     * overlay while hurtTimer is above 0. The scan stops once spriteTotal live enemies have been
     * seen.
     */
    public void drawEnemies(Graphics g) {
        byte count = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                if (sprites[i].state == 6) {
                    drawWreck(g, sprites[i]);
                } else {
                    sprites[i].draw(g,
                                    enemySprites[sprites[i].kind]);
                    if (sprites[i].hurtTimer > 0) {
                        drawHurt(g, sprites[i]);
                    }
                }
                count++;
            }
            if (count >= spriteTotal) {
                break;
            }
        }
    }
    /**
     * idleCount counts down from 10, one per frame. The game-over picture and ranking line are
     * drawn only on the frame where it is 10, keys are ignored until it reaches 0, and the prompt
     * appears on the frame where it is 1.
     */
    private void drawLoseScreen(Graphics g) {
        if (idleCount==10) {
          g.setColor(0x00000);
          g.fillRect(0, 0, 128, 128);
          g.drawImage(loadImage("/gameover.png") , 0, 10, Graphics.LEFT | Graphics.TOP);
          // Beating the fifth ranking score decides both the message here and whether the player
          // goes on to name entry.
          if (score > rankScores[4]) {
              g.setColor(0x00ff00);
              g.drawString("您的成绩进入了排行榜", 64, 90, Graphics.TOP | Graphics.HCENTER);
          } else {
              g.setColor(0xffff00);
              g.drawString("您的成绩未进入排行榜", 64, 90, Graphics.TOP | Graphics.HCENTER);
          }
        }
        if (idleCount > 0) {
            idleCount--;
        }
        // idleCount goes back to 10 so the next screen that counts with it starts from a full
        // count.
        if (idleCount == 0 && pressedKeys != 0) {
            currentStage = 0;
            if (score > rankScores[4]) {
              setState(STATE_NAME_ENTRY);
            } else {
              setState(STATE_MENU);
            }
            menuIndex = 0;
            idleCount = 10;
        } else if (idleCount == 1) {
            g.setColor(0xff0000);
            g.drawString(GameUtil.getLabel(GameUtil.LABEL_PRESS_ANY_KEY),
                         64, 110,
                         Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Updates run before drawing, so every object is drawn at its new position. A true result from
     * handleInput means menu or pause was chosen, and a true result from updatePlayer means a
     * flash to another state has started, so either one ends the frame with nothing drawn.
     */
    public void updateAndDraw(Graphics g) {
      if (handleInput()) {
        return;
      }
      if (soundEnabled) {
        playSound();
      }
      updateBullets();
      updateEnemies();
      if (updatePlayer()) {
        return;
      }
      updatePickups();
      drawBackground(g);
      drawEnemies(g);
      drawPlayer(g);
      drawBullets(g);
      drawPickups(g);
      drawHud(g);
    }
    public void drawHurt(Graphics g,GameObject o) {
        // Every kind takes the default branch, so all enemies share one hit effect.
        switch (o.kind) {
        default:
            // hurtSprite has 6 frames, so hurtTimer must be set from 1 to 6. It counts down to 1 and
            // plays frames 0 to 5.
            hurtSprite.drawFrame(6-o.hurtTimer, g, o.x/100, o.y/100);
            // Only drawEnemies calls this, so only enemy hurtTimers run down here; the player's
            // runs down in updatePlayer.
            o.hurtTimer--;
            break;
        }
    }
    /**
     * Same counted scan as drawBullets, stopping once pickupTotal live pickups have been drawn.
     */
    public void drawPickups(Graphics g) {
        byte count = 0;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].draw(g, pickupSprites[pickups[i].kind]);
                count++;
            }
            if (count >= pickupTotal) {
                break;
            }
        }
    }
    private void drawLoading(Graphics g) {
        // Runs on the frame after batch 12: loadStep goes back to 0, a new player and score are
        // set up, and a flash to STATE_NEXT_STAGE starts with idleCount ready at 10.
        if (spritesLoaded){
            loadStep = 0;
            initPlayer();
            idleCount = 10;
            startFlash(STATE_NEXT_STAGE);
            return;
        }
        // Loads one batch per frame so the progress bar can move. Batch 12 sets spritesLoaded, and
        // the next frame then starts the game. The bar is capped at 10 steps, which is 100 pixels.
        loadStageSprites(loadStep++);

        clearScreen(g);
        g.setColor(0xffffff);
        // loadStep is already incremented, so after batch 3 the bar is 40 pixels wide; from batch
        // 10 on it stays at 100.
        g.fillRect(14, 70,
                   (loadStep>10?10:loadStep)*10, 5);
    }
    /**
     * Shows the stage number for 10 frames. The label uses currentStage+1 before the increment, so
     * after it currentStage equals the number shown: with difficulty 1, initPlayer sets 0, the
     * screen shows stage 1, and startLevel runs with currentStage 1.
     */
    private void drawLevelStart(Graphics g) {
        if (idleCount == 10) {
            clearBackground();
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xffffff);
            g.drawString("第"+(currentStage+1)+"关",
                         64, 50,
                         Graphics.TOP | Graphics.HCENTER);
        }
	idleCount--;
        if (idleCount == 0) {
	    currentStage++;
	    startLevel();
            tryUnlock((byte) 5,(byte)(currentStage-1));
	    idleCount = 10;
        }
    }
    /**
     * Left soft key quits to the menu with entry 1 selected, right soft key resumes. Keys are
     * cleared so the same press does not act again in the next state.
     */
    private void drawPause(Graphics g) {
        if (isKeyPressed(KEY_SOFT_LEFT)) {
            setState(STATE_MENU);
            menuIndex = 1;
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            setState(STATE_PLAY);
        }
        clearKeys();
        g.setColor(0xffffff);
        g.fillRect(44, 46, 40, 20);
        g.fillRect(0, 113, 128, 1);
        g.setColor(0xbbbbbb);
        g.fillRect(0, 114, 128, 14);
        g.setColor(0x000000);
        if (seqIndex % 2 == 0) {
            g.drawString("暂停中",
                         64, 50,
                         Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("退出",
                     0, 127,
                     Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("继续",
                     128, 127,
                     Graphics.RIGHT | Graphics.BOTTOM);
    }
    /**
     * While a bomb runs, the screen is filled yellow on even bombTimer values. This draw comes
     * after the enemies, so it covers them on those frames, while the player, shots and HUD are
     * drawn over it.
     */
    public void drawPlayer(Graphics g) {
      if (bombTimer > 0 && bombTimer % 2 == 0) {
          g.setClip(0, 0, 128, 128);
          g.setColor(0xffff00);
          g.fillRect(0, 0, 128, 128);
      }
        // State 0 means the player is dead and waiting to respawn, so nothing is drawn.
        if (target.state == 0) {
            return;
        }
        // While hurtTimer runs, the sprites alternate each frame, and a player in state 6 is drawn
        // normally, with no wreck, until it reaches 0.
        if (target.hurtTimer == 0) {
            if (target.state == 6) {
                drawWreck(g, target);
            } else {
                target.draw(g, playerSprite);
            }
        } else if (target.hurtTimer % 2 == 0) {
            target.draw(g, playerSprite);
        } else {
            target.draw(g, superPlayerSprite);
        }
    }
    public void drawHud(Graphics g) {
      // The health bar is 2 pixels per hit point, starting at x 5.
      int x = target.hp*2;
      g.setClip(0, 0, 128, 128);
      g.setColor(0xff0000);
      g.fillRect(5,4,x,4);
      g.setColor(0xff0000);
      // The score is drawn in red and then in yellow one pixel to the left, giving it a shadow.
      g.drawString(score+"",
                   118, 2,
                   Graphics.RIGHT|Graphics.TOP);
	  g.setColor(0xffff00);
      g.drawString(score+"",
                   117, 2,
                   Graphics.RIGHT|Graphics.TOP);
      // hpTrail trails the health bar. The part lost since the last hit shows in dark red and
      // shrinks 1 pixel per frame. With hp 20 the bar is 40 pixels, and an hpTrail of 50
      // leaves a 10-pixel trail.
      if (hpTrail > x) {
          g.setColor(0x790000);
          g.fillRect(5+x,4,hpTrail-x,6);
          hpTrail--;
      }
      // The break after index 8 caps the row at 9 icons, 15 pixels apart; the ninth sits at x 125.
      for (int i=0;i<bombs;i++){
        g.drawImage(bombIcon,5+i*15, 126, Graphics.LEFT | Graphics.BOTTOM);
        if (i >= 8) {
          break;
        }
      }
      g.drawImage(hpFrameImage, 1, 1, Graphics.LEFT | Graphics.TOP);
      g.drawImage(lifeIcon, 0, 11, Graphics.LEFT | Graphics.TOP);
      g.setColor(0xffffff);
      // The life in play is not shown, so a count of 3 shows 2.
      g.drawString(""+(lives>0?lives-1:0),
                   20, 11, Graphics.LEFT | Graphics.TOP);
   }    
   /**
    * Same flow as drawLoseScreen: the win picture and ranking line are drawn at idleCount 10, and
    * after the countdown any key leads to name entry or the menu.
    */
   private void drawWinScreen(Graphics g) {        
        if (idleCount==10) {
            g.setColor(0x00000);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(loadImage("/win.png") ,
                        0, 20,
                        Graphics.LEFT | Graphics.TOP);
            if (score > rankScores[4]) {
                g.setColor(0x00ff00);
                g.drawString("您的成绩进入了排行榜",
                             64, 90,
                             Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0xffff00);
                g.drawString("您的成绩未进入排行榜",
                             64, 90,
                             Graphics.TOP | Graphics.HCENTER);
            }
          }
          if (idleCount > 0) {
              idleCount--;
          }
          if (idleCount == 0 && pressedKeys != 0) {
              currentStage = 0;
              if (score > rankScores[4]) {
                  setState(STATE_NAME_ENTRY);
              } else {
                  setState(STATE_MENU);
              }
              menuIndex = 0;
              idleCount = 10;
          } else if (idleCount == 1) {
              g.setColor(0xff0000);
              g.drawString(GameUtil.getLabel(GameUtil.LABEL_PRESS_ANY_KEY),
                           64, 110,
                           Graphics.TOP | Graphics.HCENTER);
          }
      }
      private void loadLevelSprites() {
          // Slots 7 to 9 are the special wrecks handled in drawWreck. Only the current stage's
          // one is kept loaded.
          enemySprites[7] = null;
          enemySprites[8] = null;
          enemySprites[9] = null;
          // Stage 1 loads slot 8, stage 2 slot 7 and stage 3 slot 9; any other stage leaves all
          // three empty.
          switch (currentStage) {
          case 1:
              enemySprites[8] = new SpriteFrame("/enemy8.png", 1, 22, 32);
              break;
          case 2:
              enemySprites[7] = new SpriteFrame("/enemy7.png", 2, 12, 35);
              break;
          case 3:
              enemySprites[9] = new SpriteFrame("/enemy9.png", 2, 17, 32);
              break;
          }          
      }
      /**
       * Restarts the scroll at 0 with the background for the new stage.
       */
      private void resetScroll() {
          offX = 0;
          loadBackground();
      }
      /**
       * Clears every object slot and zeroes its live count together, so the counted scans start in
       * step. The player starts in state 5 at x -20 pixels and flies in, with hurtTimer 40 keeping
       * it blinking meanwhile.
       */
      private void startLevel() {
          finalStage = false;
          target.hurtTimer = 40;
          target.x = -2000;
          target.y = 8000;
          paused = false;
          pickupTotal = 0;
          spriteTotal = 0;
          enemyShotTotal = 0;
          playerShotTotal = 0;
          checkpoint = 0;
          levelTime = 15;
          target.state = 5;
          bombTimer = 0;
          for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
          }
          for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i] = null;
          }
          for (int i = 0; i < playerShots.length; i++) {
            playerShots[i] = null;
          }
          for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
          }
          // Each wave holds a header row and then one row per spawn group. spawnWindows gets as
          // many rows as the longest wave, so if the waves have 3, 5 and 4 rows it has 5.
          map = GameUtil.getLevelLayout(currentStage);
          byte max = 0;
          for (int i = 0; i < map.length; i++) {
              if (map[i].length > max) {
                  max = (byte)map[i].length;
              }
          }
          spawnWindows = new byte[max][3];
          // spawnWindows must be allocated before loadWave fills it.
          loadWave(checkpoint);
          resetScroll();
          // Must run after currentStage is set, since it picks the stage's large enemy.
          loadLevelSprites();
      }
      /**
       * Reads one wave. Row 0 gives the start delay in [0][0]. Each later row gives values for
       * addSprite in [0] and [2], the number of sprites in [1], and, when it has a fourth value,
       * an extra start delay in tens of frames.
       */
      private void loadWave(byte wave) {
          spawning = true;
          spawnedSprites = 0;
          windowCount = (byte)map[wave].length;
          totalSprites = 0;
          // With rows of counts 4 and 6, totalSprites is 10.
          for (int i = 1; i < windowCount; i++) {
              totalSprites += map[wave][i][1];
          }
          timer = (short)map[wave][0][0];
          for (int i = 1; i < windowCount; i++) {
              if (map[wave][i].length == 4) {
                  // A fourth value of 5 holds that row back 50 frames after the header timer ends.
                  spawnWindows[i][0] = (byte)(map[wave][i][3] * 10);
              } else {
                  spawnWindows[i][0] = 0;
              }
              // spawnDelay turns the row's [2] and [0] values into the reload delay used after
              // each spawn.
              spawnWindows[i][1] = spawnDelay(map[wave][i][2],
                                             map[wave][i][0]);
              // Every row's spawn count starts at 0, so rows left from a longer earlier wave are
              // never read, because the loops stop at windowCount.
              spawnWindows[i][2] = 0;
          }
      }
      /**
       * One batch per call from drawLoading. Batches 1, 6 and 8 to 11 load nothing, and batch 12
       * only marks loading as done.
       */
      private void loadStageSprites(int i) {
          switch(i) {
          case 0:
              playerSprite = new SpriteFrame("/girl.png", 2, 21, 13);
              superPlayerSprite = new SpriteFrame("/supergirl.png", 2, 21, 13);
              break;
          case 2:
              enemySprites[0] = new SpriteFrame("/enemy0.png", 2, 5, 6);
              enemySprites[1] = new SpriteFrame("/enemy1.png", 2, 7, 7);
              enemySprites[2] = new SpriteFrame("/enemy2.png", 2, 7, 8);
              enemySprites[3] = new SpriteFrame("/enemy3.png", 2, 7, 7);
              break;
          case 3:
              enemySprites[4] = new SpriteFrame("/enemy4.png", 2, 9, 8);
              enemySprites[5] = new SpriteFrame("/enemy5.png", 2, 11, 14);
              enemySprites[6] = new SpriteFrame("/enemy6.png", 2, 13, 14);
              break;
          case 4:
              shotSprites[1] = new SpriteFrame("/fire1.png", 2, 11, 2);
              shotSprites[2] = new SpriteFrame("/fire2.png", 2, 11, 2);
              shotSprites[0] = new SpriteFrame("/star.png", 2, 4, 4);
              shotSprites[3] = new SpriteFrame("/bullet.png", 1, 3, 3);
              shotSprites[4] = new SpriteFrame("/ball.png", 2, 10, 10);
              break;
          case 5:
              pickupSprites[0] = new SpriteFrame("/addhp.png", 2, 6, 9);
              pickupSprites[1] = new SpriteFrame("/addbomb.png", 2, 9, 7);
              pickupSprites[2] = new SpriteFrame("/addshot.png", 2, 6, 6);
              pickupSprites[3] = new SpriteFrame("/addfire.png", 2, 6, 6);
              pickupSprites[4] = new SpriteFrame("/addscore.png", 3, 4, 5);
              break;
          case 7:
              burstSprite = new SpriteFrame("/burst.png", 3, 17, 15);
              hurtSprite = new SpriteFrame("/hurt.png", 6, 14, 14);
              hpFrameImage = loadImage("/hpframe.png");
              bombIcon = loadImage("/havebomb.png");
              lifeIcon = loadImage("/havelife.png");
              break;
          case 12:
              spritesLoaded = true;
              break;
          default:
              break;
          }
      }
    /**
     * currentStage is set one below the chosen difficulty because drawLevelStart increments it
     * before the level starts. Three lives give three deaths before game over.
     */
    private void initPlayer() {
        canContinue=true;
        target = new GameObject(-20, 80);
        lives = 3;
	    score = 0;
        currentStage = (byte)(GameUtil.difficulty-1);
    }
    /**
     * Returns true only when the state changes to menu or pause. A bomb needs the player in state
     * 4, no bomb running and at least one in stock, and it lasts 10 frames.
     */
    public boolean handleInput() {
        if (pressedKeys == 0) {
            return false;
        }
        boolean cleared = false;
        if (consumeKey(KEY_SOFT_LEFT)) {
            setState(STATE_MENU);
            menuIndex = 1;
            cleared = true;
        } else if (consumeKey(KEY_SOFT_RIGHT)) {
            setState(STATE_PAUSE);
            cleared = true;
        } else if (target.state == 4
            && consumeKey(KEY_NUM9)
            && bombTimer == 0 && bombs > 0) {
            bombTimer = 10;
            bombs--;
        }
        return cleared;
    }
    /**
     * Draws one frame for the current screen state. Any exception ends the frame quietly, and
     * pressedKeys is cleared in every case, so each press is seen for only one frame.
     */
    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, 128, 128);
            g.setFont(font);
            switch (getState()) {
            case 3:
                drawLogo(g);
                break;
            case 4:
                drawMenu(g);
                break;
            case 17:
                drawPause(g);
                break;
            case 5:
                updateAndDraw(g);
                break;
            case 12:
                drawWinScreen(g);
                break;
            case 16:
                drawLoseScreen(g);
                break;
            case 15:
                drawNameEntry(g);
                break;
            case 7:
                drawLevelStart(g);
                break;
            case 9:
                drawSound(g);
                break;
            case 2:
                drawLoading(g);
                break;
            case 11:
                drawCover(g);
                break;
            case 13:
                drawTransition(g);
                break;
            case 14:
                drawRanking(g);
                break;
                case 8:
                    showHelpList();
                break;
            case 6:
                drawTitle(g);
                break;
            case 18:
                drawShop(g);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            return;
        } finally {
            pressedKeys = 0;
        }
    }
    public void updateBullets() {
      byte idx = 0;
      for (int i = 0; i < playerShots.length; i++) {
        if (playerShots[i] != null) {
          // A shot whose update leaves state 0 is removed and its live count lowered in the same
          // step.
          playerShots[i].update();
          if (playerShots[i].state == 0) {
            playerShots[i] = null;
            playerShotTotal--;
          } else {
            idx++;
          }
        }
        // idx counts survivors and the total has already lost the removed ones, so the loop stops
        // after the last live shot.
        if (idx >= playerShotTotal) {
          break;
        }
      }
      idx = 0;
      for (int i = 0; i < enemyShots.length; i++) {
        if (enemyShots[i] != null) {
          enemyShots[i].update();
          if (enemyShots[i].state == 0) {
            enemyShots[i] = null;
            enemyShotTotal--;
          } else {
            idx++;
          }
        }
        if (idx >= enemyShotTotal) {
          break;
        }
      }
    }
    /**
     * Advances enemies and spawning for one frame. When the last enemy of a finished wave is
     * removed, the next wave loads; once checkpoint reaches map.length no more are loaded and the
     * exit countdown runs.
     */
    public void updateEnemies() {
        byte idx = 0;
        for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null) {
            sprites[i].update();
            if (sprites[i].state == 0) {
              sprites[i] = null;
              spriteTotal--;
              // A wave ends only when it is fully spawned and its last enemy is gone, so a gap
              // between spawns with nothing on screen does not skip ahead.
              if (spriteTotal == 0 && !spawning) {
                checkpoint++;
                if (checkpoint < map.length) {
                  loadWave(checkpoint);
                }
              }
            } else {
              idx++;
            }
          }
          if (idx >= spriteTotal) {
            break;
          }
        }
        if (spawning) {
          // Spawning starts only after the wave's header timer has counted down. Each window i
          // then counts its own delay in spawnWindows[i][0]. When the delay reaches 0 and fewer
          // than map[checkpoint][i][1] sprites have come out, one sprite spawns and the delay is
          // reloaded from spawnWindows[i][1]. With a reload of 5, a window spawns every 6 frames:
          // one frame to spawn, then 5 frames to count down.
          if (timer == 0) {
            for (int i = 1; i < windowCount; i++) {
              if (spawnWindows[i][0] == 0) {
                if (spawnWindows[i][2] < map[checkpoint][i][1]) {
                  spawnWindows[i][0] = spawnWindows[i][1];
                  spawnWindows[i][2]++;
                  spawnedSprites++;
                  addSprite((int)map[checkpoint][i][0], map[checkpoint][i][2]);
                }
              } else {
                spawnWindows[i][0]--;
              }
            }
            if (spawnedSprites >= totalSprites) {
              spawning = false;
            }
          } else {
            timer--;
          }
        }
        // After the last wave, levelTime runs down 15 frames and then turns a playing player to
        // state 5, which starts the exit flight in updatePlayer.
        if (checkpoint == map.length) {
          if (levelTime == 0) {
            if (target.state == 4) {
              target.state = 5;
            }
          } else {
            levelTime--;
          }
        }
      }
      /**
       * Removes pickups that finish and keeps pickupTotal equal to the live ones, in the same way
       * as updateBullets.
       */
      public void updatePickups() {
        byte count = 0;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].update();
                if (pickups[i].state == 0) {
                    pickups[i] = null;
                    pickupTotal--;
                } else {
                    count++;
                }
            }
            if (count >= pickupTotal) {
                break;
            }
        }
      }
      /**
       * State 0 is dead, 4 is under player control, and 5 is the scripted flight in or out.
       * Returns true when a flash to another screen has started.
       */
      public boolean updatePlayer() {
        boolean stopgame = false;
        if (fireCooldown > 0) {
            fireCooldown--;
        }
        if (target.hurtTimer > 0) {
            target.hurtTimer--;
        }
        switch (target.state) {
        case 0:
            // After death, a life is used only once respawnDelay has counted down to 0.
            respawnDelay--;
            if (respawnDelay == 0) {
                // Lives drop on respawn, not on death. From 3, the first two deaths leave 2 and 1,
                // and the third reaches 0 and ends the game.
                lives--;
                if (lives == 0) {
                    startFlash(STATE_GAME_OVER);
                    menuIndex = 0;
                    stopgame = true;
                } else {
                    target = null;
                    target = new GameObject(-20, 60);
                }
            }
            break;
        case 4:
	        // Vertical and horizontal moves each take one key, and the player is kept between 25
	        // and 108 pixels down and 10 and 118 pixels across.
	        if (isKeyPressed(KEY_UP)) {
              if (target.y > 2500) {
                target.y -= target.velX;
              }
            } else if (isKeyPressed(KEY_DOWN)) {
              if (target.y < 10800) {
                target.y += target.velX;
              }
            }
            if (isKeyPressed(KEY_LEFT)) {
              if (target.x > 1000) {
                target.x -= target.velX;
              }
            } else if (isKeyPressed(KEY_RIGHT)) {
              if (target.x < 11800) {
                target.x += target.velX;
              }
            }
            if (fireCooldown <= 0) {
              target.fireWeapon();
              // fireDelay sets the number of frames between shots.
              fireCooldown = fireDelay;
            }
            if (bombTimer > 0) {
              updateBomb();
            }
            break;
        case 5:
            // updateBomb only runs in state 4, so an active bomb is run down here during the
            // entry or exit flight.
            if (bombTimer > 0) {
              bombTimer--;
            }
            if (paused) {
              paused = false;
            }
            // While levelTime is above 0 this is the entry flight, and control passes to the
            // player past x 40 pixels. Once it is 0 the player flies right until past 148 pixels,
            // off screen, then the next stage or the win screen follows.
            target.x += target.velX;
            if (levelTime == 0) {
              if (target.x > 14800) {
                startFlash(currentStage < GameUtil.level ? STATE_NEXT_STAGE : STATE_WIN);           
                stopgame = true;
              }
            } else if (target.x > 4000) {
              target.state = 4;
            }
            break;
        default:
            break;
        }
        return stopgame;
    }
    public void updateBomb() {
        bombTimer--;
        byte idx = 0;
        // idx counts every live sprite, not only those in state 1, so the scan stops once
        // spriteTotal live sprites have been seen.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                if (sprites[i].state == 1) {
                    // While the bomb lasts, every sprite in state 1 takes 5 damage each frame. All
                    // enemy shots are removed as well.
                    hitSprite(sprites[i], (byte)5);
                }
                idx++;
            }
            if (idx >= spriteTotal) {
                break;
            }
        }
	    idx = 0;
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i] != null) {
                enemyShots[i] = null;
		        idx++;
            }
	        if (idx >= enemyShotTotal) {
		        break;
	        }
        }          
       // Every enemy shot slot was cleared above, so the count goes to 0 with them.
       enemyShotTotal = 0;
    }

}
