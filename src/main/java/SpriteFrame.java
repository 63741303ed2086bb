/*
 * Draws one frame of an image whose frames are stacked vertically. It clips to a single frame's
 * rectangle and shifts the whole image up, so only the chosen frame shows. draw picks the frame
 * from GameScreen.seqIndex, and drawFrame takes it as an argument; both place the frame so that x,
 * y falls at the offset inside it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    private byte offsetX;
    private byte offsetY;
    public byte frameIndex;
    public byte frameSlot;
    public boolean loaded;
    private Image image;
    public byte frameCount;
    public short frameHeight;
    public short frameWidth;

    public SpriteFrame(String imgName, int frameCount, int offsetX, int offsetY) {
        load(imgName, frameCount, offsetX, offsetY);
        // Frame height is the image height split evenly, so frameCount must be at least 1; 0
        // throws ArithmeticException.
        this.frameWidth = (short) this.image.getWidth();
        this.frameHeight = (short) (this.image.getHeight() / frameCount);
    }

    public void drawFrame(int frameIndex, Graphics g, int x, int y) {
        // The clip stays set after drawing, so later drawing must set its own. Anchor 20 is
        // TOP|LEFT. The index is not wrapped, so a value at or above the frame count shows nothing
        // inside the clip.
        g.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, x - this.offsetX, (y - this.offsetY) - (this.frameHeight * frameIndex), 20);
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
        switch (this.frameCount) {
            case 1:
                g.drawImage(this.image, x - this.offsetX, y - this.offsetY, 20);
                return;
            default:
                // frames are stacked vertically; pick one from the global frame counter
                g.drawImage(this.image, x - this.offsetX, (y - this.offsetY) - ((GameScreen.seqIndex % this.frameCount) * this.frameHeight), 20);
                return;
        }
    }

    private void load(String imgName, int frameCount, int offsetX, int offsetY) {
        this.image = GameScreen.loadImage(imgName);
        // Offsets are kept in bytes, so they must fit -128 to 127.
        this.offsetX = (byte) offsetX;
        this.offsetY = (byte) offsetY;
        this.frameCount = (byte) frameCount;
        this.loaded = false;
    }

    public SpriteFrame(String imgName, int frameCount, int offsetX, int offsetY, int frameWidth, int frameHeight) {
        load(imgName, frameCount, offsetX, offsetY);
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
    }
}
