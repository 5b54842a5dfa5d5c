/**
 * Plain holder of fourteen public int fields, all starting at zero, with no behaviour.
 */
public class Stats {
    public int gold;
    public int energy;
    public int count;
    public int fire;
    public int bonus;
    public int damage;
    public int armorValue;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int accel;
    public int life;
    public int size;
}
