import javax.microedition.lcdui.Graphics;

public class Bullet extends Entity {
    public short angle;
    public boolean targetsUnits;

    /**
     * Positions and speeds are in hundredths of a pixel, and draw divides by 100. The angle is
     * also kept in angle. Kinds outside 0 to 4 leave halfWidth and height unchanged.
     */
    public Bullet(int x, int y, byte kind, byte damage, int speed, int angle, boolean targetsUnits) {
        this.x = x;
        this.y = y;
        this.targetsUnits = targetsUnits;
        this.state = 1;
        this.angle = (short) angle;
        setTarget(angle, speed);
        this.damage = damage;
        this.kind = kind;
        switch (kind) {
            case 0:
                this.halfWidth = (short) 400;
                this.height = (short) 400;
                return;
            case 1:
                this.halfWidth = (short) 400;
                this.height = (short) 200;
                return;
            case 2:
                this.halfWidth = (short) 400;
                this.height = (short) 200;
                return;
            case 3:
                this.halfWidth = (short) 300;
                this.height = (short) 300;
                return;
            case 4:
                this.halfWidth = (short) 800;
                this.height = (short) 800;
                return;
            default:
                return;
        }
    }

    public void draw(Graphics graphics, SpriteFrame spriteFrame) {
        spriteFrame.draw(graphics, this.x / 100, this.y / 100);
    }

    // An angle of -1 means the bullet is aimed at the current target.
    private void setTarget(int angle, int speed) {
        if (angle != -1) {
            this.velX = (short) ((GameUtil.sin(angle) * speed) / 10000);
            this.velY = (short) ((GameUtil.cos(angle) * speed) / 10000);
            return;
        }
        // Aiming at the target happens once, at creation, because update never changes velX or
        // velY.
        super.steerToward(speed, GameScreen.target);
    }

    public boolean attackUnit() {
        byte count = 0;
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i] != null) {
                if (GameScreen.sprites[i].state == 1 && super.collidesWith(GameScreen.sprites[i])) {
                    this.state = 0;
                    GameScreen.hitSprite(GameScreen.sprites[i], this.damage);
                    return true;
                }
                // count only grows for non-null entries that did not hit. With spriteTotal 0 the
                // loop stops after index 0.
                count++;
            }
            // stop once all live sprites have been checked
            if (count >= GameScreen.spriteTotal) {
                break;
            }
        }
        return false;
    }

    public boolean attackPlayer() {
        if (GameScreen.target.state == 0 || GameScreen.target.state == 6) {
            return false;
        }
        if (!super.collidesWith(GameScreen.target)) {
            return false;
        }
        // The bullet is spent even while the target is blinking after a hit; only the damage is
        // skipped.
        this.state = 0;
        if (GameScreen.target.hurtTimer == 0) {
            GameScreen.damageTarget(this.damage);
        }
        return true;
    }

    public void update() {
        // The move comes before the hit test, so hits are tested at the new position. The outside
        // test runs last and may retire a bullet that already hit.
        this.x += this.velX;
        this.y += this.velY;
        if (this.targetsUnits) {
            attackUnit();
        } else {
            attackPlayer();
        }
        if (isOutside()) {
            this.state = 0;
        }
    }
}
