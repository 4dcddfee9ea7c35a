package helpers;

/**
 * One floating digit of EffectsLinearLayout's background effect.
 */
public final class Particle {
    /**
     * Plain mutable holder with no checks; unset fields stay at Java's zero.
     */
    public int x;
    public int y;
    public float alpha;
    public int fallRate;
    public int digit;
    public int size;
    public int fadeStep;
    public int nightColor;
    public int dayColor;
}
