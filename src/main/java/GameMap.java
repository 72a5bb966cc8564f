/*
 * Loads one map from its binary resource in a fixed field order, then answers tile questions for
 * the walking party. The blocked grid is row-major, so tile (tx, ty) sits at ty * tilesX + tx.
 * isBlocked treats every tile outside the grid as blocked, and actorAt compares pixel positions,
 * so it matches only actors standing exactly on a whole tile.
 */
import java.io.DataInputStream;

/**
 * One map, read from /bin/map<id>.bin: its size, blocked tiles, the tiles drawn over the actors
 * (layer 0) and the map actors.
 */
public class GameMap {
    /**
     * Size in pixels.
     */
    public int width, height;
    public int tilesX, tilesY;
    public short imageId;
    public short musicId;
    public short battleBackground;
    /**
     * Row of FlagTable.encounterPools with this map's random battle pool, -1 for none.
     */
    public short encounterRow;
    public short startX, startY;
    public boolean[] blocked;
    public MapTile[][] layers;
    public FlagTable[] actors;

    public GameMap(short id) {
        try {
            DataInputStream in = BaseScreen.open("/bin/map" + id + ".bin");
            tilesX = in.readShort();
            tilesY = in.readShort();
            // Tiles are 16 pixels square: a 20 by 15 tile map is 320 by 240 pixels.
            width = tilesX * 16;
            height = tilesY * 16;
            imageId = in.readShort();
            musicId = in.readShort();
            battleBackground = in.readShort();
            encounterRow = in.readShort();
            startX = in.readShort();
            startY = in.readShort();
            blocked = new boolean[tilesX * tilesY];
            for (int i = 0; i < blocked.length; i++) {
                blocked[i] = in.readBoolean();
            }
            // Only one layer is built; its tile count is read from the file just before the tile
            // pairs.
            layers = new MapTile[1][in.readShort()];
            for (int i = 0; i < layers[0].length; i++) {
                layers[0][i] = new MapTile();
                layers[0][i].tileX = in.readShort();
                layers[0][i].tileY = in.readShort();
            }
            actors = new FlagTable[in.readShort()];
            for (int i = 0; i < actors.length; i++) {
                FlagTable a = new FlagTable();
                a.actorId = in.readShort();
                a.sceneId = in.readShort();
                a.side = in.readByte();
                a.enabled = in.readBoolean();
                // One short serves as both the image id and the sprite id.
                a.imageId = a.spriteId = in.readShort();
                // Java evaluates the two reads left to right, so the first short is the tile
                // column and the second the row.
                a.placeAt(in.readShort(), in.readShort());
                a.setFacing(in.readByte());
                a.defaultState = in.readByte();
                a.setAction(a.defaultState, true);
                a.maxHp = in.readShort();
                a.statPoints = in.readShort();
                actors[i] = a;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isBlocked(int tx, int ty) {
        // The bounds checks come first and short-circuit, so the array is never indexed out of
        // range: tx = -1 returns true without reading blocked.
        return tx < 0 || ty < 0 || tx >= tilesX || ty >= tilesY || blocked[ty * tilesX + tx];
    }

    /**
     * The present actor of side on tile (tx, ty), or null.
     */
    public FlagTable actorAt(int tx, int ty, int side) {
        for (int i = 0; i < actors.length; i++) {
            FlagTable a = actors[i];
            // Positions are in pixels, so tile (3, 2) matches an actor at (48, 32); an actor
            // mid-step or with its onMap flag false is passed over, and the first match in array
            // order wins.
            if (a.side == side && FlagTable.onMap[a.actorId] && a.x == tx * 16 && a.y == ty * 16) {
                return a;
            }
        }
        return null;
    }
}
