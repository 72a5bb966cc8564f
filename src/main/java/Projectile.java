/**
 * A damage or heal number rising over a battle unit.
 */
public class Projectile {
    public int x, y;
    public boolean critical;
    public int style;
    /**
     * The amount, -1 for a miss.
     */
    public int value;
    public int age;
}
