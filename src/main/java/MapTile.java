/**
 * A tile of layer 0: the map image's own 16 by 16 square, drawn again over the actors behind it.
 */
public class MapTile {
    public short tileX, tileY;

    public void draw() {
        BaseScreen.game.storyScreen.drawClip(StoryScreen.stage.mapImage, tileX * 16 - Hero.scrollX, tileY * 16 - Hero.scrollY, 16, 16,
                tileX * 16, tileY * 16);
    }
}
