/*
 * A pickup that drifts across the world, bounces off its edges a limited number of times, and
 * applies one of five effects to GameScreen.target on contact. The constructor sets size, speed
 * and bounce budget from the kind. Each update moves it, may swap kinds 2 and 3, and reflects it
 * off the walls while bounces remain. It then tries the pickup and sets state 0 once collected or
 * outside. Effects write shared GameScreen statics: target hp, hpTrail, bombs and score.
 */
import javax.microedition.lcdui.Graphics;

public class PowerUp extends Entity {
    int frameCount = 0;
    int power;
    byte bounces = (byte) 0;

    public PowerUp(int x, int y, int kind, int power) {
        this.x = x;
        this.y = y;
        this.state = (byte) 1;
        // It starts moving away from the nearer side: x above 6400, half of 12800, heads left at
        // 300 units per update. The vertical sign comes from the parity of nextRandom.
        this.velX = x > 6400 ? (short) -300 : (short) 300;
        this.velY = GameScreen.nextRandom() % 2 == 0 ? (short) -300 : (short) 300;
        this.bounces = (byte) 6;
        this.power = power;
        this.kind = (byte) kind;
        switch (kind) {
            case 0:
                this.halfWidth = (short) 500;
                this.height = (short) 800;
                return;
            case 1:
                this.halfWidth = (short) 800;
                this.height = (short) 600;
                return;
            case 2:
                this.halfWidth = (short) 500;
                this.height = (short) 500;
                return;
            case 3:
                this.halfWidth = (short) 500;
                this.height = (short) 500;
                return;
            // Kind 4 drifts left at 200 with no vertical motion and no bounces, so it travels
            // until isOutside ends it.
            case 4:
                this.halfWidth = (short) 300;
                this.height = (short) 400;
                this.velX = (short) -200;
                this.velY = (short) 0;
                this.bounces = (byte) 0;
                return;
            default:
                return;
        }
    }

    public void draw(Graphics g, SpriteFrame sprite) {
        sprite.draw(g, this.x / 100, this.y / 100);
    }

    private boolean applyEffect() {
        // No pickup happens while the target's state is 0 or 6.
        if (GameScreen.target.state == 0 || GameScreen.target.state == 6) {
            return false;
        }
        if (!super.collidesWith(GameScreen.target)) {
            return false;
        }
        this.state = (byte) 0;
        switch (this.kind) {
            case 0:
                // Healing is capped at 20, and hpTrail is reset to the new hp.
                GameScreen.target.hp += this.power;
                if (GameScreen.target.hp > 20) {
                    GameScreen.target.hp = 20;
                }
                GameScreen.hpTrail = (byte) GameScreen.target.hp;
                break;
            case 1:
                // The cap is checked before adding, so bombs can pass 100: 99 plus a power of 5
                // gives 104.
                if (GameScreen.bombs < 100) {
                    GameScreen.bombs += this.power;
                    break;
                }
                break;
            case 2:
                GameScreen.target.selectNext(true);
                break;
            case 3:
                GameScreen.target.selectNext(false);
                break;
            case 4:
                GameScreen.score += this.power;
                break;
            default:
                break;
        }
        return true;
    }

    public void update() {
        this.x += this.velX;
        this.y += this.velY;
        this.frameCount++;
        // kinds 2 and 3 swap every 20 frames
        if (this.frameCount % 20 == 0) {
            // Because of this swap, a kind 2 or 3 pickup gives one effect or the other depending
            // on the frame it is touched.
            if (this.kind == (byte) 2) {
                this.kind = (byte) 3;
            } else if (this.kind == (byte) 3) {
                this.kind = (byte) 2;
            }
        }
        // Each wall test runs on its own, so a corner hit spends two bounces in one update and can
        // drive the count below zero, which also stops bouncing. Using abs keeps the velocity
        // pointed away from the wall, but a bounce is spent on every update the item stays past
        // the edge. The vertical limits are y 2000 at the top and 11800 at the bottom.
        if (this.bounces > (byte) 0) {
            if (this.x - this.halfWidth <= 0) {
                this.velX = (short) Math.abs(this.velX);
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.x + this.halfWidth >= 12800) {
                this.velX = (short) (-Math.abs(this.velX));
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.y - 2000 <= 0) {
                this.velY = (short) Math.abs(this.velY);
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.y + 1000 >= 12800) {
                this.velY = (short) (-Math.abs(this.velY));
                this.bounces = (byte) (this.bounces - 1);
            }
        }
        if (applyEffect() || isOutside()) {
            this.state = (byte) 0;
        }
    }
}
