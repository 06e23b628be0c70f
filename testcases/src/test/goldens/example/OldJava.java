/*
 * Holds one method that always returns 42.
 */
package example;

public class OldJava {

    public OldJava() {
        super();
    }

    public int answer() {
        return 42;
    }
}
