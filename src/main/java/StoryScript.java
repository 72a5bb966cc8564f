/**
 * The dialog block loaded for a script: per chapter its strings (pages or lines) and its seven
 * entries, of which entry 1 is the head image id.
 */
public class StoryScript {
    public String[][] lines;
    public short[][] entries;
    public int chapter;
    public int section;

    public void reset() {
        lines = null;
        entries = null;
        chapter = 0;
        section = 0;
    }
}
