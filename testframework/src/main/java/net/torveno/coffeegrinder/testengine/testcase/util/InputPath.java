/*
 * Resolves files for test classes under a root that is either a directory or the inside of a .jar
 * or .zip opened as a file system. The factory of picks that root; lookups turn dotted class names
 * into slash paths carrying the extension through PathHelper; findInners lists sibling files named
 * after the outer class plus '$'; allFiles walks everything under the root. close releases the zip
 * file system when one was opened, so an instance built from an archive should be closed after
 * use.
 */
package net.torveno.coffeegrinder.testengine.testcase.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.quack.io.IOUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Handle to extracted classes, sources or other relevant files.
 */
public final class InputPath extends PathHelper implements Closeable {

    /**
     * Either the given directory or "/" inside the opened archive; all lookups resolve against it.
     */
    private final Path root;
    @Nullable
    private final FileSystem zipFs;
    private final boolean hasInners;

    private InputPath(Path root, @Nullable FileSystem zipFs, String extension, boolean hasInners) {
        super(extension);
        this.root = root;
        this.zipFs = zipFs;
        this.hasInners = hasInners;
    }

    /**
     * A directory is used as given; a path whose name ends in .jar or .zip is opened through
     * IOUtils as a file system; any other name throws IllegalArgumentException. The hasInners flag
     * only gates findInners.
     */
    public static InputPath of(Path root, String extension, boolean hasInners) {
        FileSystem zipFs = null;
        Path realRoot;
        if (Files.isDirectory(root)) {
            realRoot = root;
        } else if (isJarOrZip(root)) {
            try {
                zipFs = IOUtils.getJarFileSystem(root, false);
                realRoot = zipFs.getPath("/");
            } catch (IOException ex) {
                throw new RuntimeException("Unable to open jar/zip: " + root, ex);
            }
        } else {
            throw new IllegalArgumentException("Unknown root file: " + root);
        }
        return new InputPath(realRoot, zipFs, extension, hasInners);
    }

    public Path getPathFor(TestCase clazz) {
        return getPathFor(clazz.className);
    }

    public Path getPathFor(String cName) {
        return getRoot().resolve(nameFor(cName));
    }

    public Path getRoot() {
        return root;
    }

    public List<Path> findInners(TestCase clazz) {
        return findInners(clazz.className);
    }

    public List<Path> findInners(String cName) {
        if (!hasInners) throw new UnsupportedOperationException("InputPath does not have inners.");
        Path path = getPathFor(cName);

        // Example: class a.b.Foo with extension class gives a/b/Foo.class and prefix Foo$, which
        // matches Foo$1.class and Foo$Inner.class in the same directory.
        String prefix = path.getFileName().toString().replace(".class", "") + "$";
        try (Stream<Path> files = Files.list(path.getParent())) {
            Stream<Path> filtered = files
                    .filter(e -> e.getFileName().toString().startsWith(prefix));

            // Only directory listings are sorted; archive listings keep the order the zip file
            // system returns.
            if (zipFs == null) {
                filtered = filtered.sorted();
            }
            return filtered.collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to find inner class sibling files for " + path);
        }
    }

    public boolean exists(String cName) {
        return Files.exists(root.resolve(cName.replace('.', '/') + "." + extension));
    }

    public List<Path> allFiles() {
        List<Path> paths = new LinkedList<>();

        // The walk includes the root and every subdirectory; filtering leaves only non-directory
        // entries, in walk order.
        try (Stream<Path> stream = Files.walk(root)) {
            stream
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(paths::add);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to list all paths in root: " + root);
        }
        return paths;
    }

    private static boolean isJarOrZip(Path path) {
        String fName = path.getFileName().toString();
        return fName.endsWith(".jar") || fName.endsWith(".zip");
    }

    @Override
    public void close() {
        try {
            if (zipFs != null) {
                zipFs.close();
            }
        } catch (IOException ignored) {
        }
    }
}
