/**
 * A map actor: a person (side 0) that blocks the way and talks when faced, or a trigger on the
 * floor (side 1) that runs when stepped on. Its script is entry actorId of
 * /bin/event<sceneId>.bin. The statics are the story flags: onMap and interactive by actorId,
 * and the random battle pools.
 */
public class FlagTable extends Actor {
    /**
     * The actor is on its map.
     */
    public static boolean[] onMap = new boolean[64];
    /**
     * The actor can be talked to or stepped on.
     */
    public static boolean[] interactive = new boolean[64];
    /**
     * Rows of monster ids, -2 or -1 for none; a map's encounter row is its random battle pool.
     */
    public static short[][] encounterPools = new short[8][3];

    public short actorId;
    public short sceneId;
    public boolean enabled;

    /**
     * A person keeps to its default action: 1 turns it now and then.
     */
    public void update() {
        if (action == 1 && waitLeft == -1 && RandomUtil.nextInt(1, 60) == 1) {
            setFacing((byte) RandomUtil.nextInt(0, 3));
        }
    }

    public void draw() {
        if (onMap[actorId] && spriteId >= 0) {
            super.draw();
        }
    }
}
