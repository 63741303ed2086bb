/*
 * Drives the game's scripted units and the shooting object, in hundredths of a pixel. Each object
 * loads its size, speed, damage, hp and gun offsets from getPattern(kind) and its bullet templates
 * from getTemplateData(kind). The unit constructor places it by unitType, and update moves it each
 * tick, fires into GameScreen.enemyShots and then checks contact with GameScreen.target. The
 * constructor taking pixels resets GameScreen weapon, bomb and fire timing. fireWeapon, selectNext
 * and applyWeaponLevel share GameScreen.weaponLevel and sweepStep to fill GameScreen.playerShots.
 * Every spawned Bullet starts at x, y plus an offsetX/offsetY pair.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject extends Entity {
    /**
     * Shots left for the random fire of unit types 1 to 4; each shot lowers it and firing stops at
     * 0.
     */
    public byte ammo;
    public short hp;
    public int points;
    public byte wreckFrame;
    /**
     * loadUnitData always sets this to 1, so ammo starts at 1.
     */
    public byte maxCount;
    /**
     * Gun offsets from x and y in hundredths of a pixel, indexed by the offsetIndex given to the
     * spawn methods.
     */
    public short[] offsetX;
    public short[] offsetY;
    /**
     * While this is nonzero on GameScreen.target, bullets and contact skip the damage.
     */
    public byte hurtTimer;
    /**
     * Tick counter. Types 1 and 2 cycle it 0 to 9 for their zigzag. Types 7 to 9 start below zero,
     * so they drift in before their script begins at 0.
     */
    public short phase;
    /**
     * Bullet templates from getTemplateData. Index 0 feeds fireAt, spawnRing and every player
     * shot, and applyWeaponLevel rewrites it.
     */
    Template[] templates;
    public byte unitType;

    /**
     * loadUnitData must run first because points, ammo and x depend on hp, maxCount and
     * halfWidth. For example, hp 5 gives points 50.
     */
    public GameObject(int unitType, byte kind) {
        // Zeroed first because only types 7 to 9 set their own negative start.
        this.phase = (short) 0;
        this.unitType = (byte) unitType;
        this.kind = kind;
        this.state = (byte) 1;
        loadUnitData();
        this.points = this.hp * 10;
        this.ammo = this.maxCount;
        switch (unitType) {
            case 1:
                // x minus halfWidth is 12800, so halfWidth 1500 gives x 14300, pixel 143.
                this.x = this.halfWidth + 12800;
                this.y = 3500;
                return;
            case 2:
                this.x = this.halfWidth + 12800;
                this.y = 8000;
                return;
            case 3:
                this.x = this.halfWidth + 12800;
                this.y = 1000;
                return;
            case 4:
                this.x = this.halfWidth + 12800;
                this.y = 11500;
                return;
            case 6:
                this.x = this.halfWidth + 12800;
                // The row comes from randomRange(30, 100) in pixels, scaled by 100.
                this.y = GameScreen.randomRange(30, 100) * 100;
                return;
            case 7:
                // Twelve ticks of moving left by 300 at phases -12 to -1 bring the unit in 36
                // pixels before phase 0.
                this.phase = (short) -12;
                this.x = this.halfWidth + 12800;
                this.y = 6000;
                return;
            case 8:
                this.phase = (short) -12;
                this.x = this.halfWidth + 12800;
                this.y = 7800;
                return;
            case 9:
                this.phase = (short) -15;
                this.x = this.halfWidth + 12800;
                this.y = 5000;
                return;
            // Other types, such as 5, keep x and y as they were.
            default:
                return;
        }
    }

    /**
     * x and y arrive in pixels and are stored times 100. hpTrail is derived from hp, so it
     * must follow loadUnitData.
     */
    public GameObject(int x, int y) {
        this.x = x * 100;
        this.y = y * 100;
        // Kind 100 picks the pattern and templates this object loads.
        this.kind = 100;
        // Level 0 of group 0 fires one shot at angle 0, and templates[0] keeps the damage loaded
        // from getTemplateData.
        GameScreen.weaponLevel = 0;
        loadUnitData();
        // State 5 is neither 0 nor 6, so update still runs, but attackIfInRange acts only in state
        // 1.
        this.state = (byte) 5;
        // For example, hp 20 gives 40. hp must be at most 63 for the result to fit the byte.
        GameScreen.hpTrail = (byte) (this.hp * 2);
        GameScreen.bombs = 3;
        GameScreen.respawnDelay = 20;
        this.hurtTimer = (byte) 40;
        GameScreen.fireCooldown = 0;
        // These match the fireDelay that applyWeaponLevel sets for group 0.
        GameScreen.fireDelay = 4;
    }

    // Fires eight bullets spread evenly around the unit.
    private void spawnRing() {
        // The innermost call, angle 0, runs first. Each returned slot becomes the next search's
        // start, so the search resumes there. If the array is full, the length comes back and the
        // later calls place nothing.
        spawnBulletAt(315, spawnBulletAt(270, spawnBulletAt(225, spawnBulletAt(180, spawnBulletAt(135, spawnBulletAt(90, spawnBulletAt(45, spawnBulletAt(0, 0))))))));
    }

    // Returns the slot used, or the array length if no slot was free.
    private int spawnPlayerShot(int offsetIndex, int angle, int start) {
        int slot;
        // Bullets here get targetsUnits true, so they test against GameScreen.sprites.
        // playerShotTotal counts each one placed.
        for (slot = start; slot < GameScreen.playerShots.length; slot++) {
            if (GameScreen.playerShots[slot] == null) {
                // Always uses offset 0 and template 0, so applyWeaponLevel decides the kind,
                // damage and speed.
                GameScreen.playerShots[slot] = new Bullet(this.x + this.offsetX[offsetIndex], this.y + this.offsetY[offsetIndex], this.templates[0].kind, this.templates[0].damage, this.templates[0].speed, angle, true);
                GameScreen.playerShotTotal++;
                break;
            }
        }
        // A returned slot is now occupied, so passing it as the next start only costs one null
        // check.
        return slot;
    }

    // Returns the slot used, or the array length if no slot was free.
    public int spawnBullet(int offsetIndex, int templateIndex, int angle, int start) {
        int slot;
        // Bullets here get targetsUnits false, so they test against GameScreen.target.
        // enemyShotTotal counts each one placed. offsetIndex and templateIndex must be within offsetX and
        // templates.
        for (slot = start; slot < GameScreen.enemyShots.length; slot++) {
            // If no slot from start onward is null, slot ends at the length, and nothing is placed
            // or counted.
            if (GameScreen.enemyShots[slot] == null) {
                GameScreen.enemyShots[slot] = new Bullet(this.x + this.offsetX[offsetIndex], this.y + this.offsetY[offsetIndex], this.templates[templateIndex].kind, this.templates[templateIndex].damage, this.templates[templateIndex].speed, angle, false);
                GameScreen.enemyShotTotal++;
                break;
            }
        }
        return slot;
    }

    public int spawnBulletFrom(int offsetIndex, int templateIndex, int angle) {
        return spawnBullet(offsetIndex, templateIndex, angle, 0);
    }

    /**
     * Offset 0 and template 0, starting the free-slot search at start so chained calls can
     * continue one search.
     */
    public int spawnBulletAt(int angle, int start) {
        return spawnBullet(0, 0, angle, start);
    }

    /**
     * An angle of -1 aims at GameScreen.target through Bullet's steerToward path.
     */
    public int fireAt(int angle) {
        return spawnBullet(0, 0, angle, 0);
    }

    public void fireWeapon() {
        int i;
        // The tens digit of weaponLevel picks the group, and the units digit picks the level.
        switch (GameScreen.weaponLevel / 10) {
            case 0:
                // Level 0 leaves i at 0, so the centre shot searches from the first slot.
                i = 0;
                switch (GameScreen.weaponLevel % 10) {
                    case 0:
                        break;
                    case 2:
                        // Level 2 has no break and falls into case 1. It fires 300 and 60, then
                        // 330 and 30, then the centre 0, five bullets in all. Level 1 fires three.
                        i = spawnPlayerShot(0, 60, spawnPlayerShot(0, 300, 0));
                    case 1:
                        i = spawnPlayerShot(0, 30, spawnPlayerShot(0, 330, i));
                        break;
                    // Levels 3 to 9 return before the centre shot, so they fire nothing.
                    default:
                        return;
                }
                spawnPlayerShot(0, 0, i);
                return;
            case 1:
                switch (GameScreen.weaponLevel % 10) {
                    case 1:
                        // sweepStep cycles 0, 1, 2, giving angles 355, 360 and 365 on successive
                        // calls.
                        spawnPlayerShot(0, GameScreen.sweepStep * 5 + 355, 0);
                        GameScreen.sweepStep++;
                        if (GameScreen.sweepStep == 3) {
                            GameScreen.sweepStep = 0;
                            return;
                        }
                        return;
                    case 2:
                        // sweepStep 0 to 4 maps to 0, 1, 2, 1, 0, which sweeps the angle 355, 360,
                        // 365, 360, 355.
                        spawnPlayerShot(0, ((GameScreen.sweepStep < 3 ? GameScreen.sweepStep : 4 - GameScreen.sweepStep) * 5) + 355, 0);
                        GameScreen.sweepStep++;
                        if (GameScreen.sweepStep == 5) {
                            GameScreen.sweepStep = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            // Groups 2 and above fire nothing.
            default:
                return;
        }
    }

    /**
     * In group 0, primary raises the level up to 2, and non-primary adds 10, so 2 becomes 12. In
     * group 1, non-primary raises the level up to 2, and primary subtracts 10, so 12 becomes 2.
     * Other groups change nothing but still reset and reapply.
     */
    public void selectNext(boolean primary) {
        switch (GameScreen.weaponLevel / 10) {
            case 0:
                if (!primary) {
                    // From 0 this jumps to 11, since fireWeapon fires nothing for weaponLevel 10.
                    GameScreen.weaponLevel += GameScreen.weaponLevel == 0 ? 11 : 10;
                    break;
                } else if (GameScreen.weaponLevel % 10 < 2) {
                    GameScreen.weaponLevel++;
                    break;
                }
                break;
            case 1:
                if (!primary) {
                    if (GameScreen.weaponLevel % 10 < 2) {
                        GameScreen.weaponLevel++;
                        break;
                    }
                } else {
                    GameScreen.weaponLevel -= 10;
                    break;
                }
                break;
        }
        // A reset here makes the next sweep begin at its first angle, 355.
        GameScreen.sweepStep = 0;
        // For example, going from 1 to 11 sets kind 1, damage 13 and fireDelay 3.
        applyWeaponLevel();
    }

    public void draw(Graphics graphics, SpriteFrame spriteFrame) {
        // Every kind takes the single default branch and is drawn at its pixel position.
        switch (this.kind) {
            default:
                spriteFrame.draw(graphics, this.x / 100, this.y / 100);
                return;
        }
    }

    /**
     * Sets template 0 and GameScreen.fireDelay to match weaponLevel. Level 0 of group 0 keeps the
     * current damage.
     */
    private void applyWeaponLevel() {
        switch (GameScreen.weaponLevel / 10) {
            case 0:
                // Bullet kind 0 is the 400 by 400 hitbox. Kinds 1 and 2 in group 1 use 400 by 200.
                this.templates[0].kind = (byte) 0;
                GameScreen.fireDelay = 4;
                switch (GameScreen.weaponLevel % 10) {
                    case 1:
                        this.templates[0].damage = (byte) 9;
                        return;
                    case 2:
                        this.templates[0].damage = (byte) 8;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (GameScreen.weaponLevel % 10) {
                    case 1:
                        this.templates[0].damage = (byte) 13;
                        this.templates[0].kind = (byte) 1;
                        GameScreen.fireDelay = 3;
                        return;
                    case 2:
                        this.templates[0].damage = (byte) 15;
                        this.templates[0].kind = (byte) 2;
                        GameScreen.fireDelay = 2;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * The velocity points at the target with length speed times 100. For dx 300, dy 400 and speed
     * 2, distance is 500, giving velX 120 and velY 160. The object must not sit exactly on the
     * target, or distance is 0. The sum of squares must fit in an int.
     */
    private void aimAtPlayer(int speed) {
        int dx = GameScreen.target.x - this.x;
        int dy = GameScreen.target.y - this.y;
        int distance = GameScreen.isqrt((dx * dx) + (dy * dy));
        this.velX = (short) ((dx * (speed * 100)) / distance);
        this.velY = (short) ((dy * (speed * 100)) / distance);
    }

    public void attackIfInRange() {
        // Only state 1 acts. Contact damages the target unless it is blinking, and it hurts this
        // object unless bombTimer is set.
        if (this.state != 1) {
            return;
        }
        // These are the same target states in which Bullet.attackPlayer ignores the target.
        if (GameScreen.target.state == 0 || GameScreen.target.state == 6) {
            return;
        }
        if (super.collidesWith(GameScreen.target)) {
            if (GameScreen.target.hurtTimer == 0) {
                GameScreen.damageTarget(this.damage);
            }
            if (GameScreen.bombTimer == 0) {
                // This object takes the target's damage value, not its own.
                GameScreen.hitSprite(this, GameScreen.target.damage);
            }
        }
    }

    public void loadUnitData() {
        try {
            // Reset before parsing, so these hold even if the pattern read below throws.
            this.maxCount = (byte) 1;
            this.wreckFrame = (byte) 0;
            // Pattern layout: half width, height, velX, velY, damage, hp, then x/y offset
            // pairs, all in pixels scaled by 100. A length of 10 gives two offsets, and an odd
            // trailing entry is ignored.
            int[] pattern = super.getPattern(this.kind);
            // A pattern shorter than six entries throws here. The catch then leaves earlier fields
            // set and templates unloaded.
            this.halfWidth = (short) (pattern[0] * 100);
            this.height = (short) (pattern[1] * 100);
            this.velX = (short) (pattern[2] * 100);
            this.velY = (short) (pattern[3] * 100);
            this.damage = (byte) pattern[4];
            this.hp = (short) pattern[5];
            // remaining entries are x/y pairs of gun offsets
            int count = (pattern.length - 6) / 2;
            this.offsetX = new short[count];
            this.offsetY = new short[count];
            for (int i = 0; i < count; i++) {
                this.offsetX[i] = (short) (pattern[(i * 2) + 6] * 100);
                this.offsetY[i] = (short) (pattern[(i * 2) + 7] * 100);
            }
            // Reached only if the whole pattern parsed, so a failure above leaves templates as it
            // was.
            loadTemplates();
        } catch (Exception e) {
            System.out.println("Load unit data error.");
        }
    }

    public void loadTemplates() {
        byte[][] templateData = super.getTemplateData(this.kind);
        this.templates = new Template[templateData.length];
        for (int i = 0; i < templateData.length; i++) {
            // Each row needs at least three entries, passed to Template in row order.
            this.templates[i] = new Template(templateData[i][0], templateData[i][1], templateData[i][2]);
        }
    }

    public void update() {
        // States 0 and 6 skip both movement and the contact check.
        if (this.state != 6 && this.state != 0) {
            switch (this.unitType) {
                case (byte) 1:
                case (byte) 2:
                    this.x -= 300;
                    // Phases 0 to 4 add 300 and phases 5 to 9 subtract 300, so y returns to its
                    // start after each ten-tick cycle.
                    this.y += this.phase < (short) 5 ? 300 : -300;
                    if (GameScreen.nextRandom() % 20 == 0 && this.ammo > (byte) 0) {
                        fireAt(-1);
                        this.ammo = (byte) (this.ammo - 1);
                    }
                    // The edge test runs before phase advances, and state 0 then makes
                    // attackIfInRange return.
                    if (isOutsideEdges(7)) {
                        this.state = (byte) 0;
                    }
                    this.phase = (short) (this.phase + 1);
                    if (this.phase == (short) 10) {
                        this.phase = (short) 0;
                        break;
                    }
                    break;
                case (byte) 3:
                case (byte) 4:
                    this.x -= 300;
                    this.y += this.unitType == 3 ? 300 : -300;
                    if (isOutsideEdges(7)) {
                        this.state = (byte) 0;
                    }
                    // This fires even on the tick the unit was marked 0 just above.
                    if (GameScreen.nextRandom() % 20 == 0 && this.ammo > (byte) 0) {
                        fireAt(180);
                        this.ammo = (byte) (this.ammo - 1);
                        break;
                    }
                    break;
                case (byte) 6:
                    this.x -= 300;
                    // Within 8 pixels of the target's y, the unit keeps its row. Farther away, it
                    // steps 2 pixels a tick toward it. This type never fires.
                    if (this.y - 800 > GameScreen.target.y) {
                        this.y -= 200;
                    } else if (this.y + 800 < GameScreen.target.y) {
                        this.y += 200;
                    }
                    if (isOutsideEdges(1)) {
                        this.state = (byte) 0;
                        break;
                    }
                    break;
                // types 7 to 9 follow scripted patterns driven by phase
                case (byte) 7:
                    if (this.phase < (short) 0) {
                        this.x -= 300;
                    } else if (this.phase >= (short) 10 && this.phase < (short) 23) {
                        if (this.phase % 2 == 0) {
                            // Even phases 10 to 22 give angles 90, 120 and so on up to 270, seven
                            // shots.
                            fireAt(90 + (this.phase - 10) * 15);
                        }
                    } else if (this.phase >= (short) 23 && this.phase < (short) 35) {
                        if (this.phase % 2 == 0) {
                            // Even phases 24 to 34 give 240 down to 90, six shots.
                            fireAt(270 - ((this.phase - 22) * 15));
                        }
                    } else if (this.phase >= (short) 40 && this.phase < (short) 50) {
                        // Ten ticks move the unit 20 pixels left and 30 up. Phases 80 to 99 bring
                        // it 60 down, and 130 to 139 bring it 20 right and 30 up, so each loop
                        // ends where it began.
                        this.x -= 200;
                        this.y -= 300;
                    } else if (this.phase >= (short) 50 && this.phase < (short) 80) {
                        // Phases 56, 63, 70 and 77 fire, four aimed shots.
                        if (this.phase % 7 == 0) {
                            fireAt(-1);
                        }
                    } else if (this.phase >= (short) 80 && this.phase < (short) 100) {
                        this.y += 300;
                    } else if (this.phase >= (short) 100 && this.phase < (short) 130) {
                        if (this.phase % 7 == 0) {
                            fireAt(-1);
                        }
                    } else if (this.phase >= (short) 130 && this.phase < (short) 140) {
                        this.x += 200;
                        this.y -= 300;
                    } else if (this.phase == (short) 140) {
                        // Phase is reset to 0 and then incremented, so later loops restart at
                        // phase 1.
                        this.phase = (short) 0;
                    }
                    this.phase = (short) (this.phase + 1);
                    break;
                case (byte) 8:
                    if (this.phase < (short) 0) {
                        this.x -= 300;
                    } else if (this.phase >= (short) 10 && this.phase < (short) 50) {
                        // Fires aimed shots at phases 16, 24, 32, 40 and 48.
                        if (this.phase % 8 == 0) {
                            fireAt(-1);
                        }
                    } else if (this.phase >= (short) 55 && this.phase < (short) 85) {
                        // Thirty ticks move the unit 9000 left. Phases 85 to 102 move it 5400
                        // back, and 143 to 154 move it 3600 back, so x returns each loop.
                        this.x -= 300;
                        if (this.phase % 2 == 0) {
                            fireAt((this.phase - 55) * 15);
                        }
                    } else if (this.phase >= (short) 85 && this.phase < (short) 103) {
                        this.x += 300;
                        if (this.phase % 2 == 0) {
                            fireAt((this.phase - 55) * 15);
                        }
                    } else if (this.phase >= (short) 103 && this.phase < (short) 143) {
                        // Rings fire at phases 110, 120, 130 and 140.
                        if (this.phase % 10 == 0) {
                            spawnRing();
                        }
                    } else if (this.phase >= (short) 143 && this.phase < (short) 155) {
                        this.x += 300;
                    } else if (this.phase == (short) 160) {
                        this.phase = (short) 0;
                    }
                    this.phase = (short) (this.phase + 1);
                    break;
                case (byte) 9:
                    if (this.phase < (short) 0) {
                        this.x -= 300;
                    } else if (this.phase >= (short) 10 && this.phase < (short) 50) {
                        if (this.phase % 12 == 0) {
                            // Needs at least two offsets and two templates, since this type uses
                            // index 1 of both.
                            spawnBulletFrom(1, 1, -1);
                        }
                    } else if (this.phase >= (short) 50 && this.phase < (short) 75) {
                        // Twenty-five ticks move 5000 down. Phases 130 to 159 move 6000 up and 185
                        // to 189 move 1000 down, so y returns each loop.
                        this.y += 200;
                        if (this.phase % 12 == 0) {
                            spawnBulletFrom(1, 1, -1);
                        }
                    } else if (this.phase >= (short) 85 && this.phase < (short) 110) {
                        // Twenty-five ticks move 7500 left, which phases 160 to 184 undo by moving
                        // right.
                        this.x -= 300;
                        if (this.phase % 2 == 0) {
                            spawnBulletFrom(0, 0, (this.phase - 55) * 15);
                        }
                    } else if (this.phase >= (short) 110 && this.phase < (short) 130) {
                        if (this.phase % 12 == 0) {
                            spawnBulletFrom(1, 1, -1);
                        }
                    } else if (this.phase >= (short) 130 && this.phase < (short) 160) {
                        this.y -= 200;
                        if (this.phase == (short) 145) {
                            // The innermost call runs first, so the five shots go out at 290, 325,
                            // 70, 35 and 0, a fan 35 apart around 0.
                            spawnBullet(1, 1, 0, spawnBullet(1, 1, 35, spawnBullet(1, 1, 70, spawnBullet(1, 1, 325, spawnBulletFrom(1, 1, 290)))));
                        }
                    } else if (this.phase >= (short) 160 && this.phase < (short) 185) {
                        this.x += 300;
                        if (this.phase % 12 == 0) {
                            spawnRing();
                        }
                    } else if (this.phase >= (short) 185 && this.phase < (short) 190) {
                        this.y += 200;
                    } else if (this.phase == (short) 190) {
                        this.phase = (short) 0;
                    }
                    this.phase = (short) (this.phase + 1);
                    break;
            }
            // Runs after movement for every unitType, including types with no case above.
            attackIfInRange();
        }
    }
}
