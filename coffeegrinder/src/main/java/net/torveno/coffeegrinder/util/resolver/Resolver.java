package net.torveno.coffeegrinder.util.resolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.torveno.quack.io.IOUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Finds class bytes by internal name, such as "a/b/C".
 */
public interface Resolver {

    byte @Nullable [] getClassBytes(String cName);

    /**
     * A resolver over each class folder or jar; the jars stay open for the rest of the run.
     */
    static List<Resolver> findResolvers(List<Path> paths) {
        List<Resolver> resolvers = new ArrayList<>();
        for (Path path : paths) {
            try {
                resolvers.add(ofRoot(Files.isDirectory(path) ? path : IOUtils.getJarFileSystem(path, false).getPath("/")));
            } catch (IOException ex) {
                throw new UncheckedIOException("Unable to open " + path, ex);
            }
        }
        return resolvers;
    }

    static Resolver ofRoot(Path root) {
        return cName -> {
            Path file = root.resolve(cName + ".class");
            try {
                return Files.exists(file) ? Files.readAllBytes(file) : null;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        };
    }
}
