/*
 * Shapes with an area, compared through a default method and a static helper.
 */
package example;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

@DecompileTest(Target.BYTECODE_ROUND_TRIP)
public interface Shape extends Comparable {

    double UNIT = 1.0;

    double area();

    default boolean bigger(Shape other) {
        return this.area() > other.area();
    }

    static Shape larger(Shape a, Shape b) {
        // Ties go to b, because bigger is strict.
        return a.bigger(b) ? a : b;
    }
}
