/*
 * Entity is the base for every moving game object: a centre position, half-extents, a velocity and
 * a few status bytes, with drawing and per-frame movement left to subclasses. The shared helpers
 * all work on those fields: steerToward turns a speed into a velocity aimed at another entity,
 * collidesWith compares two boxes, and the edge tests decide when an object has left the 12800
 * square. getPattern and getTemplateData hand out per-type tables for subclasses to read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Coordinates are hundredths of a pixel. The world spans 0 to 12800 on both axes.
 */
public abstract class Entity {
    /**
     * Each flag is a distinct single bit, so several can be combined in one byte with OR and
     * tested with a mask.
     */
    public static final byte FLAG_BOUNCE_X = (byte) 4;
    public static final byte FLAG_BOUNCE_Y = (byte) 1;
    public static final byte FLAG_WRAP_X = (byte) 2;
    public static final byte FLAG_WRAP_Y = (byte) 8;
    /**
     * height and halfWidth are half-extents measured from x and y, so x and y act as the box's
     * centre in every test below.
     */
    short height;
    byte kind;
    short halfWidth;
    byte state;
    byte damage;
    int x;
    int y;
    short velX;
    short velY;

    public abstract void draw(Graphics graphics, SpriteFrame spriteFrame);

    public abstract void update();

    // Points the velocity at the target with the given speed.
    public void steerToward(int speed, Entity target) {
        int dx = target.x - this.x;
        int dy = target.y - this.y;
        // Example: dx 300 and dy 400 give distance 500, so speed 100 yields velocity 60, 80.
        // Squares of offsets inside the world fit in an int.
        int distance = GameScreen.isqrt((dx * dx) + (dy * dy));
        // When both objects sit at the same point, the object moves left at full speed.
        if (distance == 0) {
            this.velX = (short) (-speed);
            this.velY = 0;
            return;
        }
        // Since the absolute dx and dy never exceed distance, neither component exceeds speed in
        // size; integer division drops any fraction toward zero.
        this.velX = (short) ((speed * dx) / distance);
        this.velY = (short) ((speed * dy) / distance);
    }

    /**
     * Returns null for types without a pattern. Type 9 has ten values and the others have eight.
     */
    protected int[] getPattern(byte type) {
        int[] result = null;
        // Each call builds a new array, so a caller may change the result without affecting later
        // calls for the same type.
        switch (type) {
            case 0:
                result = new int[]{4, 5, 4, 0, 3, 8, -3, 4};
                break;
            case 1:
                result = new int[]{6, 6, 4, 0, 3, 8, -6, 1};
                break;
            case 2:
                result = new int[]{6, 7, 4, 0, 4, 10, -2, 4};
                break;
            case 3:
                result = new int[]{6, 6, 4, 0, 4, 12, 0, 0};
                break;
            case 4:
                result = new int[]{8, 7, 4, 0, 5, 20, -8, 0};
                break;
            case 5:
                result = new int[]{9, 12, 4, 0, 5, 20, -8, 5};
                break;
            case 6:
                result = new int[]{7, 11, 3, 0, 5, 40, 0, 0};
                break;
            case 7:
                result = new int[]{9, 18, 3, 0, 5, 800, -9, -12};
                break;
            case 8:
                result = new int[]{14, 27, 3, 0, 5, 600, 1, -9};
                break;
            case 9:
                // The tests read index 5 as hit points (1000 here) and the pairs from index 6 as
                // offsets in whole pixels: -9, -22 and -2, 4 become X offsets -900, -200 and Y
                // offsets -2200, 400.
                result = new int[]{15, 29, 3, 0, 5, 1000, -9, -22, -2, 4};
                break;
            case 100:
                result = new int[]{6, 11, 4, 0, 5, 20, 16, -1};
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Any type other than 9 and 100 gets the single default row.
     */
    protected byte[][] getTemplateData(byte type) {
        byte[][] data = null;
        switch (type) {
            case 9:
                // Rows are kind, damage and speed as Template reads them; type 9 gets one row per
                // offset pair of its pattern.
                data = new byte[][]{{3, 2, 6}, {4, 3, 6}};
                break;
            case 100:
                data = new byte[][]{{0, 10, 10}};
                break;
            default:
                data = new byte[][]{{3, 2, 6}};
                break;
        }
        return data;
    }

    /**
     * This is a box test. halfWidth is the horizontal half-extent and height the vertical one.
     * Boxes that only touch do not collide.
     */
    public boolean collidesWith(Entity other) {
        // Example: two boxes with halfWidth 300 collide while their centres are less than 600
        // apart, so 599 collides and 600 does not.
        int dx = Math.abs(this.x - other.x);
        int dy = Math.abs(this.y - other.y);
        return dx < this.halfWidth + other.halfWidth && dy < this.height + other.height;
    }

    // Edge bits: 1 left, 2 top, 4 bottom, 8 right.
    public boolean isOutsideEdges(int flags) {
        // x + halfWidth is the box's right edge, so this side counts only once the whole box is
        // left of 0; with halfWidth 300, x -301 is out and x -300 is not.
        if ((flags & 1) == 1 && this.x + this.halfWidth < 0) {
            return true;
        }
        if (((flags >>> 1) & 1) == 1 && this.y + this.height < 0) {
            return true;
        }
        // y - height is the box edge nearest 0, so the whole box must be past 12800 before this
        // side counts.
        if (((flags >>> 2) & 1) == 1 && this.y - this.height > 12800) {
            return true;
        }
        // The right side is tested with the centre alone, so the object counts as out once its
        // centre passes 12800. The other three sides wait until it is fully past.
        if (((flags >>> 3) & 1) == 1 && this.x > 12800) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same tests as isOutsideEdges with all four edges enabled.
     */
    public boolean isOutside() {
        if (this.x + this.halfWidth < 0) {
            return true;
        }
        if (this.x > 12800) {
            return true;
        }
        if (this.y + this.height < 0) {
            return true;
        }
        if (this.y - this.height > 12800) {
            return true;
        }
        return false;
    }
}
