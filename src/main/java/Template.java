/**
 * One row of a unit's bullet data: the bullet kind, its damage and its speed. The row gives the
 * speed in whole pixels per frame; Bullet takes hundredths of a pixel, so it is kept times 100.
 */
public class Template {
    public byte kind;
    public byte damage;
    public short speed;

    /**
     * Example: row {4, 3, 6} gives kind 4, damage 3 and speed 600; the largest byte, 127, gives
     * 12700, which still fits a short.
     */
    public Template(byte kind, byte damage, byte speed) {
        this.kind = kind;
        this.damage = damage;
        this.speed = (short) (speed * 100);
    }
}
