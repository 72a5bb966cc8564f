import javax.microedition.lcdui.Image;

/**
 * The map being played: current and previous map, the map image and the music.
 */
public class StageState {
    private StoryScreen screen;
    public short mapId;
    public GameMap currentMap;
    /**
     * Kept so its actors' sprites can be released.
     */
    public GameMap previousMap;
    /**
     * The map base image; null when it is not drawn.
     */
    public Image mapImage;
    public short musicId;

    public StageState(StoryScreen screen) {
        this.screen = screen;
    }

    public void loadMap(short id) {
        mapId = id;
        currentMap = new GameMap(id);
        musicId = currentMap.musicId;
    }

    /**
     * The map image and the sprites of its actors.
     */
    public void loadResources() {
        mapImage = screen.loadImage("/map/" + currentMap.imageId + ".png");
        for (int i = 0; i < currentMap.actors.length; i++) {
            FlagTable a = currentMap.actors[i];
            if (a.spriteId >= 0) {
                a.loadSprite();
            }
        }
    }

    public void drawMap(int scrollX, int scrollY) {
        screen.drawClip(mapImage, 0, 0, 240, GameConstants.screenHeight, scrollX, scrollY);
    }
}
