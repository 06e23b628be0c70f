/*
 * Static loop helpers: a bounded sum, a step counter, a product table and a search that has no
 * upper bound.
 */
package example;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

@DecompileTest(Target.BYTECODE_ROUND_TRIP)
public final class Loops {

    static int[] squares = new int[] { 0, 1, 4, 9 };

    public static int sum(int[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                continue;
            }
            if (values[i] > 1000) {
                break;
            }
            // {1, -1, 2, 1001, 5} gives 3: -1 is skipped and 1001 ends the loop before 5.
            sum += values[i];
        }
        return sum;
    }

    public static int countDown(int n) {
        int steps = 0;
        // countDown(3) takes two passes (3, 1, -1), and the do-while then lowers steps once, to 1.
        while (n > 0 && steps < 100) {
            n -= 2;
            steps++;
        }
        do {
            steps--;
        } while (steps > 10);
        return steps;
    }

    public static long[][] grid(int w, int h) {
        long[][] grid = new long[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Only x is cast, yet y widens too, so the product is computed as a long.
                grid[x][y] = (long) x * y;
            }
        }
        String[] names = { "a", "b" };
        // The array literal always has two entries, so grid is always returned.
        return names.length > 1 ? grid : new long[0][];
    }

    public static int find(char[] chars, char wanted) {
        int i = 0;
        while (true) {
            // An absent character runs past the end and throws ArrayIndexOutOfBoundsException.
            if (chars[i] == wanted) {
                return i;
            }
            i++;
        }
    }
}
