/*
 * Tracks a directory of golden files with one extension. The constructor records every existing
 * matching regular file as unused; each Entry from pathFor removes its path from that set when it
 * is read or written, and removeUnusedFiles deletes whatever is left. Calling removeUnusedFiles
 * before every test case has touched its entry would therefore delete goldens still in use.
 */
package net.torveno.coffeegrinder.testengine.testcase.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.quack.io.IOUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Represents the root of an output dir. This is so we can track
 * if the goldens become outdated or not.
 * <p>
 * Will also delete any un-used Golden files.
 */
public final class OutputPath extends PathHelper {

    private final Path root;
    private final Set<Path> unusedFiles;

    public OutputPath(Path root, String extension) {
        super(extension);
        this.root = root;
        unusedFiles = loadAllFiles(root, extension);
    }

    public Path getPath() {
        return root;
    }

    public Entry pathFor(TestCase clazz) {
        return new Entry(root.resolve(nameFor(clazz)));
    }

    public void removeUnusedFiles() throws IOException {
        for (Path file : unusedFiles) {
            Files.deleteIfExists(file);
        }
    }

    @Nullable
    public static Entry optionalPathFor(@Nullable OutputPath path, TestCase clazz) {
        if (path == null) return null;
        return path.pathFor(clazz);
    }

    private static Set<Path> loadAllFiles(Path root, String extension) {
        // A missing directory yields an empty set, so nothing is ever deleted.
        if (Files.notExists(root)) return new HashSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(extension))
                    .collect(Collectors.toSet());
        } catch (IOException ex) {
            throw new RuntimeException("Failed to load all files.", ex);
        }
    }

    public final class Entry {

        // @formatter:off
        public final Path path;
        public Entry(Path path) { this.path = path; }
        // @formatter:on

        public String relativePath() {
            return root.relativize(path).toString();
        }

        @Nullable
        public String readOrNull() throws IOException {
            // The path is marked used before the existence check; a golden that does not exist was
            // never in the set, so this changes nothing for it.
            trackUsed();
            if (Files.notExists(path)) return null;
            // Both CRLF and LF endings become the platform separator, so content read on any
            // system uses local line endings.
            return Files.readString(path, StandardCharsets.UTF_8)
                    .replaceAll("\r?\n", System.lineSeparator());
        }

        public void write(String content) throws IOException {
            Files.writeString(IOUtils.makeParents(path), content, StandardCharsets.UTF_8);
            trackUsed();
        }

        public void trackUsed() {
            // Entry is an inner class sharing the outer set; removal only succeeds when this path
            // equals one produced by the walk of the same root.
            unusedFiles.remove(path);
        }
    }
}
