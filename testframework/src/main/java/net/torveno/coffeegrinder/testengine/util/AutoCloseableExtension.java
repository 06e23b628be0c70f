/*
 * JUnit extension that holds one closeable value and hands it out through get. The first beforeAll
 * puts this extension into the root context's global store, keyed by itself; hasInit keeps later
 * calls from storing it again, and close closes the wrapped value.
 */
package net.torveno.coffeegrinder.testengine.util;

import java.util.function.Supplier;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class AutoCloseableExtension<T extends AutoCloseable> implements Extension, BeforeAllCallback, AutoCloseable, Supplier<T> {

    private final T thing;
    private boolean hasInit = false;

    public AutoCloseableExtension(T thing) {
        this.thing = thing;
    }

    public AutoCloseableExtension(Supplier<T> thingSupplier) {
        // The supplier is called at once, so the value exists before any test runs.
        this(thingSupplier.get());
    }

    @Override
    public T get() {
        return thing;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        if (hasInit) return;
        hasInit = true;
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(this, this);
    }

    @Override
    public void close() throws Exception {
        thing.close();
    }
}
