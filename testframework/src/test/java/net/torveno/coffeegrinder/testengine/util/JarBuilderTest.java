/*
 * Tests JarBuilder compiling Java sources with a JDK looked up by feature version. A toolchains
 * file mapping the running JDK's version to its home is written once and published through a
 * system property before any test runs.
 */
package net.torveno.coffeegrinder.testengine.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.torveno.coffeegrinder.util.resolver.Resolver;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JarBuilderTest {

    private static final int VERSION = Runtime.version().feature();

    @BeforeAll
    static void toolchains(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("toolchains.json");
        // Backslashes in Windows paths are doubled so they stay valid JSON string escapes.
        Files.writeString(file, "{\"jdks\": {\"" + VERSION + "\": \"" + System.getProperty("java.home").replace("\\", "\\\\") + "\"}}");
        System.setProperty("CoffeeGrinder.tests.toolchains", file.toString());
    }

    @Test
    void compilesSourcesIntoTheResolver() {
        JarBuilder builder = new JarBuilder().compileInto(VERSION, "lib", "package a; public class B { int f() { return 1; } }");
        // A single source is the default target.
        assertEquals("a.B", builder.getTarget());
        Resolver resolver = builder.compile(VERSION, "class C { }").build();
        // Classes compiled into "lib" are found under that prefix, while plain compile puts them
        // at the root.
        assertNotNull(resolver.getClassBytes("lib/a/B"));
        assertNotNull(resolver.getClassBytes("C"));
        // Once a second source has been added, there is no default target and getTarget throws.
        assertThrows(NullPointerException.class, builder::getTarget);
    }

    @Test
    void javacErrorsCarryTheLog() {
        var ex = assertThrows(RuntimeException.class, () -> new JarBuilder().compile(VERSION, "class D { int f() { return \"x\"; } }"));
        assertTrue(ex.getMessage().startsWith("Javac errored."));
        assertTrue(ex.getMessage().contains("incompatible types"));
    }

    @Test
    void aVersionMissingFromTheToolchainsFails() {
        // Java 8 is absent from the toolchains file written above, so compile fails with a
        // NullPointerException naming the version.
        var ex = assertThrows(NullPointerException.class, () -> new JarBuilder().compile(8, "class E { }"));
        assertEquals("No jdk toolchain available for Java 8", ex.getMessage());
    }
}
