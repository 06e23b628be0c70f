/*
 * A list subclass ordered by size; load stores the length of each given path in a second, private
 * list. An IllegalStateException while loading becomes an IOException, and other runtime failures
 * are printed and skipped.
 */
package example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

@DecompileTest(Target.BYTECODE_ROUND_TRIP)
public class Calls extends ArrayList implements Comparable {

    /**
     * With this(10) delegating, the initializer runs once, in Calls(int), right after
     * super(capacity).
     */
    private final List items = new ArrayList();

    public Calls() {
        this(10);
    }

    public Calls(int capacity) {
        super(capacity);
    }

    @Override
    public String toString() {
        return "Calls" + super.toString() + this.items.size();
    }

    public int compareTo(Object o) {
        return this.size() - ((Calls) o).size();
    }

    public static String label(int a, int b, char c, Object o) {
        // Evaluated left to right, so a + b stays an int sum; label(1, 2, 'q', null) gives
        // "3:qnullx1.5".
        return a + b + ":" + c + o + 'x' + 1.5;
    }

    public synchronized void load(String... paths) throws IOException {
        for (int i = 0; i < paths.length; i++) {
            try {
                this.items.add(Integer.valueOf(paths[i].length()));
            } catch (IllegalStateException e) {
                throw new IOException("bad " + paths[i], e);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
