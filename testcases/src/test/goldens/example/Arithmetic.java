/*
 * Exercises arithmetic, bitwise and shift operators, widening and narrowing casts, comparisons,
 * conditional expressions, increments and a try-catch, with binary and unary subexpressions
 * parenthesised.
 */
package example;

public class Arithmetic {
    public static final int LIMIT = 100;
    public static final String NAME = "arith";
    /**
     * This is 2 to the 40th, too large for int, so the literal needs its L; compare repeats the
     * value instead of naming BIG.
     */
    private static final long BIG = 1099511627776L;
    private int total;
    protected double ratio;

    public Arithmetic(int total) {
        super();
        this.ratio = 0.5D;
        this.total = total;
    }

    public int mix(int a, int b) {
        int c = (((a + b) * (a - b)) / (b | 1)) % 7;
        // a ^ (-1) flips every bit, the same as ~a; for example, a = 5 gives -6.
        c = (c << 2) | ((a >> 1) ^ ((b >>> 3) & (a ^ (-1))));
        return (-c) + 100;
    }

    public long widen(int a, char c, byte b, short s) {
        long l = (long) (a + c);
        float f = ((float) l) / 3.0F;
        double d = (((double) f) * 2.0D) + this.ratio;
        return (((((long) d) + ((long) ((int) f))) + ((long) ((byte) (a + b)))) + ((long) s)) + ((long) ((char) a));
    }

    public boolean compare(long a, long b, float f, double d, Object o) {
        boolean bigger = a > b;
        if (((f < 1.5F) && (d >= 2.0D)) || (!bigger)) {
            return o instanceof String;
        }
        // f != f holds only when f is NaN.
        return (f != f) && (a <= 1099511627776L);
    }

    public String describe(int x) {
        String s = (x > 0) ? "positive" : ((x < 0) ? "negative" : "zero");
        Object o = s;
        this.total = x;
        return (String) o;
    }

    public static int counters(int i, double d) {
        int a;
        int b;
        // With i = 1, i++ yields 1 and leaves 2, then ++i yields 3, so a = b = 4.
        a = b = (i++) + (++i);
        boolean low = !(d < 2.0D);
        // String.valueOf('z').length() is always 1.
        return low ? (a + b) : String.valueOf('z').length();
    }

    public static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
