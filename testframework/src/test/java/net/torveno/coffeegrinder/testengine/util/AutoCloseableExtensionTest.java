/*
 * Checks that AutoCloseableExtension closes its resource only after a class's tests have run: the
 * nested Shared class runs through the Jupiter test kit, both its tests see the flag unset, and
 * the outer test then finds it set.
 */
package net.torveno.coffeegrinder.testengine.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.platform.testkit.engine.EngineTestKit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

class AutoCloseableExtensionTest {

    static final AtomicBoolean CLOSED = new AtomicBoolean();

    @Test
    void theResourceIsClosedWhenTheRunEnds() {
        // Two successes mean neither test saw the resource closed early.
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(Shared.class)).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(2));
        assertTrue(CLOSED.get());
    }

    static class Shared {

        @RegisterExtension
        static AutoCloseableExtension<AutoCloseable> resource = new AutoCloseableExtension<>((AutoCloseable) () -> CLOSED.set(true));

        @Test
        void first() {
            assertFalse(CLOSED.get());
        }

        @Test
        void second() {
            assertFalse(CLOSED.get());
        }
    }
}
