package example;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

// Only tested under Java 17 or older.
@DecompileTest(value = Target.BYTECODE_ROUND_TRIP, filter = "<=17")
public class OldJava {

    public int answer() {
        return 42;
    }
}
