/*
 * Turns a dotted class name or a test case path into a relative file name with the subclass's
 * extension; for example a.b.Foo with class gives a/b/Foo.class.
 */
package net.torveno.coffeegrinder.testengine.testcase.util;

import net.torveno.coffeegrinder.testengine.testcase.TestCase;

public abstract class PathHelper {

    protected final String extension;

    protected PathHelper(String extension) {
        this.extension = extension;
    }

    public final String nameFor(String cName) {
        return cName.replace('.', '/') + "." + extension;
    }

    public final String nameFor(TestCase testCase) {
        return testCase.path() + "." + extension;
    }
}
