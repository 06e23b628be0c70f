/*
 * A list subclass that also fills a second, private list with the lengths of the strings given to
 * load. Instances are ordered by their own list size, and toString appends the size of the private
 * list.
 */
package example;

public class Calls extends java.util.ArrayList implements Comparable {
    private final java.util.List items;

    public Calls() {
        this(10);
    }

    public Calls(int capacity) {
        super(capacity);
        this.items = new java.util.ArrayList();
    }

    public String toString() {
        return "Calls" + super.toString() + this.items.size();
    }

    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything that is not a Calls. Sizes are never
        // negative, so the difference cannot overflow.
        return this.size() - (((Calls) o).size());
    }

    public static String label(int a, int b, char c, Object o) {
        // a + b is added as int before any text, so label(1, 2, 'q', null) gives "3:qnullx1.5".
        return (a + b) + ":" + c + String.valueOf(o) + "x1.5";
    }

    public synchronized void load(String... paths) throws java.io.IOException {
        for (int i = 0; i < paths.length; i++) {
            try {
                // A null entry throws NullPointerException, which the RuntimeException branch
                // prints before moving to the next path.
                this.items.add(Integer.valueOf(paths[i].length()));
            } catch (IllegalStateException e) {
                throw new java.io.IOException("bad " + paths[i], e);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
