/*
 * Shapes with an area; on equal areas, larger returns b.
 */
package example;

public interface Shape extends Comparable {
    public static final double UNIT = 1.0D;

    public abstract double area();

    public default boolean bigger(Shape other) {
        return this.area() > other.area();
    }

    public static Shape larger(Shape a, Shape b) {
        return a.bigger(b) ? a : b;
    }
}
