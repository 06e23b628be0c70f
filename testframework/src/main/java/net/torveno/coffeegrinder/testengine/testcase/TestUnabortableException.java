/*
 * Checked exception that carries only a wrapped cause, with no message.
 */
package net.torveno.coffeegrinder.testengine.testcase;

public class TestUnabortableException extends Exception {

    public TestUnabortableException(Throwable cause) {
        super(cause);
    }
}
