/*
 * Locates a JDK from its home folder and builds resolvers over its class library, turning IO
 * failures into UncheckedIOException. The JavaInstall from getJavaInstall is what
 * getTargetJREClasspath reads, and its version picks between the jrt module image and the lib
 * jars.
 */
package net.torveno.coffeegrinder.util.jvm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.torveno.coffeegrinder.util.resolver.Resolver;
import net.torveno.jdkutils.JavaInstall;

public class JVMUtils {

    public static JavaInstall getJavaInstall(Path javaHome) {
        try {
            JavaInstall install = JavaInstall.parse(javaHome);
            // A null from parse becomes an IllegalArgumentException, so callers never receive
            // null.
            if (install == null) throw new IllegalArgumentException("Not a Java install: " + javaHome);
            return install;
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to read Java install " + javaHome, ex);
        }
    }

    /**
     * The JDK's own class library: each module of its jrt image from Java 9 on, its lib jars before.
     */
    public static List<Resolver> getTargetJREClasspath(JavaInstall install) {
        try {
            // Passes once ordinal() is 8 or more, which is the Java 9 boundary named in the doc
            // comment.
            if (install.langVersion.ordinal() + 1 >= 9) {
                // The jrt file system is left open, because the returned resolvers read from it
                // lazily on each lookup.
                var jrt = FileSystems.newFileSystem(URI.create("jrt:/"), Map.of("java.home", install.javaHome.toString()));
                try (Stream<Path> modules = Files.list(jrt.getPath("/modules"))) {
                    // Each entry under /modules is one module root, such as /modules/java.base,
                    // holding class files by internal name.
                    return modules.map(Resolver::ofRoot).toList();
                }
            }
            // Older JDKs keep their jars under jre/lib and a bare JRE keeps them under lib;
            // jre/lib wins when it exists.
            Path lib = Files.isDirectory(install.javaHome.resolve("jre/lib")) ? install.javaHome.resolve("jre/lib") : install.javaHome.resolve("lib");
            try (Stream<Path> jars = Files.list(lib)) {
                // Sorting fixes the resolver order, and with it which jar wins when two hold the
                // same class, whatever order the directory listing gives.
                return Resolver.findResolvers(jars.filter(e -> e.toString().endsWith(".jar")).sorted().toList());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to open the class library of " + install.javaHome, ex);
        }
    }
}
