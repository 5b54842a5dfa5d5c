public class Stats {
    public int gold;
    public int energy;
    public int count;
    public int fire;
    public int bonus;
    public int damage;
    public int armorValue;
}
