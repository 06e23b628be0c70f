/*
 * Checked exception that carries only a wrapped cause, with no message.
 */
package net.torveno.coffeegrinder.testengine.testcase;

public class TestProcessingException extends Exception {

    public TestProcessingException(Throwable cause) {
        super(cause);
    }
}
