/*
 * Unit tests for small helpers: SourceUtils.parseName, VersionFilter.matches, InputPath over a jar
 * and OutputPath's removal of unread files. Each test builds its inputs inline or in a JUnit
 * temporary directory and checks the helper's result directly.
 */
package net.torveno.coffeegrinder.testengine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.api.VersionFilter;
import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.coffeegrinder.testengine.testcase.util.InputPath;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;
import net.torveno.coffeegrinder.testengine.util.SourceUtils;
import net.torveno.quack.io.IOUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

    @TempDir
    Path dir;

    @Test
    void parseNamePrefersThePublicType() {
        // With a non-public class declared before a public one, the public type's name is
        // returned, qualified by the package.
        assertEquals("a.b.Y", SourceUtils.parseName("package a.b;\nclass X {}\npublic final class Y {}"));
        assertEquals("I", SourceUtils.parseName("interface I {}"));
        // Source with no type declaration makes parseName throw.
        assertThrows(RuntimeException.class, () -> SourceUtils.parseName("int x;"));
    }

    @Test
    void versionFiltersCompareTheJavaVersion() {
        // An empty filter matches any version, a bare number does not match a different version,
        // and an unknown operator such as "~" is rejected.
        assertTrue(VersionFilter.matches("", 8));
        assertTrue(VersionFilter.matches(">=21", 21));
        assertFalse(VersionFilter.matches(">21", 21));
        assertTrue(VersionFilter.matches("<= 17", 17));
        assertFalse(VersionFilter.matches("<17", 17));
        assertFalse(VersionFilter.matches("21", 25));
        assertThrows(IllegalArgumentException.class, () -> VersionFilter.matches("~21", 21));
    }

    @Test
    void inputPathReadsAJar() throws IOException {
        Path jar = dir.resolve("in.jar");
        try (var fs = IOUtils.getJarFileSystem(jar, true)) {
            Files.createDirectories(fs.getPath("a"));
            for (String name : List.of("a/B.class", "a/B$C.class", "a/BB.class")) {
                // The entries stay empty; the checks below look only at names.
                Files.write(fs.getPath(name), new byte[0]);
            }
        }
        try (InputPath input = InputPath.of(jar, "class", true)) {
            assertEquals(3, input.allFiles().size());
            // Only the "$" entry counts as an inner class of a.B; a/BB.class shares the prefix but
            // is not returned.
            assertEquals(List.of("/a/B$C.class"), input.findInners("a.B").stream().map(Path::toString).toList());
            assertTrue(input.exists("a.BB"));
        }
    }

    @Test
    void removeUnusedFilesKeepsWhatWasRead() throws IOException {
        Files.createDirectories(dir.resolve("a"));
        for (String name : List.of("a/Used.java", "a/Unused.java", "a/Unused.txt")) {
            Files.writeString(dir.resolve(name), "");
        }
        OutputPath output = new OutputPath(dir, "java");
        // Reading a.Used through its path marks it as read, so removeUnusedFiles keeps it, deletes
        // the unread .java file and leaves the file with another extension alone.
        output.pathFor(new TestCase("a.Used", Target.SOURCE, null, Map.of())).readOrNull();
        output.removeUnusedFiles();
        assertTrue(Files.exists(dir.resolve("a/Used.java")));
        assertFalse(Files.exists(dir.resolve("a/Unused.java")));
        assertTrue(Files.exists(dir.resolve("a/Unused.txt")));
    }
}
