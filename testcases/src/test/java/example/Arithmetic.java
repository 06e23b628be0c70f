/*
 * Exercises arithmetic, bitwise, cast, comparison, conditional and increment expressions, and
 * parses text to an int with -1 on failure.
 */
package example;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

@DecompileTest(Target.BYTECODE_ROUND_TRIP)
public class Arithmetic {

    public static final int LIMIT = 100;
    public static final String NAME = "arith";
    private static final long BIG = 1L << 40;
    private int total;
    protected double ratio = 0.5;

    public Arithmetic(int total) {
        this.total = total;
    }

    public int mix(int a, int b) {
        // b | 1 is always odd and never zero, so the division cannot throw.
        int c = (a + b) * (a - b) / (b | 1) % 7;
        // Shifts bind tightest, then &, then ^, then |: c << 2 | ((a >> 1) ^ ((b >>> 3) & ~a)).
        c = c << 2 | a >> 1 ^ b >>> 3 & ~a;
        return -c + LIMIT;
    }

    public long widen(int a, char c, byte b, short s) {
        long l = a + c;
        float f = (float) l / 3;
        double d = f * 2.0 + this.ratio;
        return (long) d + (int) f + (byte) (a + b) + (short) s + (char) a;
    }

    public boolean compare(long a, long b, float f, double d, Object o) {
        boolean bigger = a > b;
        if (f < 1.5F && d >= 2.0 || !bigger) {
            return o instanceof String;
        }
        // f != f is true only when f is NaN.
        return f != f && a <= BIG;
    }

    public String describe(int x) {
        String s = x > 0 ? "positive" : x < 0 ? "negative" : "zero";
        Object o = s;
        this.total = x;
        return (String) o;
    }

    public static int counters(int i, double d) {
        int a;
        int b;
        // With i = 1, i++ yields 1 and ++i yields 3, so a and b are both 4.
        a = b = i++ + ++i;
        // low is also true for a NaN d, which then returns a + b.
        boolean low = !(d < 2.0);
        return low ? a + b : String.valueOf('z').length();
    }

    public static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A null text also throws NumberFormatException, and the input "-1" gives the same
            // result as a failure.
            return -1;
        }
    }
}
