/**
 * An animation that a script (event 12 or 21) puts on the map for timer frames.
 */
public class SpriteEffect {
    public short x, y;
    /**
     * The png id and the .sprite id.
     */
    public short imageId, spriteId;
    /**
     * The animation played.
     */
    public byte anim;
    public short timer;
    /**
     * 3 (left) mirrors the animation.
     */
    public byte direction;
    /**
     * Index of the event record that owns the effect.
     */
    public short ownerIndex;
    public boolean active;
    public int frame;

    /**
     * Draws one frame and counts the timer down. An overlay's position is on the screen, an
     * effect's on the map.
     */
    public void draw(boolean overlay) {
        if (!active) {
            return;
        }
        int sx = overlay ? x : x - Hero.scrollX;
        int sy = overlay ? y : y - Hero.scrollY;
        frame = SpriteManager.instance.draw(sx + 8, sy + 16, imageId, spriteId, anim, frame, direction == 3);
        if (timer > 0) {
            timer--;
        }
    }
}
