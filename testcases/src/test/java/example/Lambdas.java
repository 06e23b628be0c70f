package example;

import net.torveno.coffeegrinder.testengine.api.Broken;
import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

// Lambdas are not supported yet, so the case is known broken.
@DecompileTest(value = Target.BYTECODE_ROUND_TRIP, broken = @Broken(expected = UnsupportedOperationException.class, message = "Unsupported lambda in example/Lambdas.run\\(\\)Ljava/lang/Runnable;"))
public class Lambdas {

    public Runnable run() {
        return () -> System.out.println("run");
    }
}
