import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite bank: PNG sheets by image id and animations from .sprite files by sprite id. An
 * animation is a list of frames, each a source rectangle of the sheet and its offset from the
 * draw point.
 */
public class SpriteManager {
    public static SpriteManager instance = new SpriteManager();
    private Hashtable images = new Hashtable();
    /**
     * sprite id -> short[anim][frame][sx, sy, w, h, dx, dy]
     */
    private Hashtable sprites = new Hashtable();

    public void loadSprite(String png, String spr, int imageId, int spriteId) {
        try {
            images.put(new Integer(imageId), Image.createImage(png));
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spr));
            short[][][] anims = new short[in.readShort()][][];
            for (int a = 0; a < anims.length; a++) {
                anims[a] = new short[in.readShort()][6];
                for (int f = 0; f < anims[a].length; f++) {
                    for (int k = 0; k < 6; k++) {
                        anims[a][f][k] = in.readShort();
                    }
                }
            }
            in.close();
            sprites.put(new Integer(spriteId), anims);
        } catch (Exception e) {
            System.out.println("no sprite " + png + " " + spr);
        }
    }

    public void releaseSprite(int imageId, int spriteId) {
        images.remove(new Integer(imageId));
        sprites.remove(new Integer(spriteId));
    }

    public int frameCount(int spriteId, int anim) {
        short[][][] anims = (short[][][]) sprites.get(new Integer(spriteId));
        return anims == null || anim < 0 || anim >= anims.length ? 0 : anims[anim].length;
    }

    /**
     * Draws frame of anim at (x, y), mirrored when asked, and returns the frame that follows,
     * back to 0 after the last.
     */
    public int draw(int x, int y, int imageId, int spriteId, int anim, int frame, boolean mirror) {
        int n = frameCount(spriteId, anim);
        if (n == 0) {
            return 0;
        }
        if (frame >= n || frame < 0) {
            frame = 0;
        }
        Image img = (Image) images.get(new Integer(imageId));
        if (img != null) {
            short[] f = ((short[][][]) sprites.get(new Integer(spriteId)))[anim][frame];
            Graphics g = BaseScreen.graphics;
            g.setClip(0, 0, 240, GameConstants.screenHeight);
            g.drawRegion(img, f[0], f[1], f[2], f[3], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, mirror ? x - f[4] - f[2] : x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        }
        return (frame + 1) % n;
    }
}
