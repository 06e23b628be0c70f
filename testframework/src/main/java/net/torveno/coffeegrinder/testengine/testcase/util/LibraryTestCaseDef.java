package net.torveno.coffeegrinder.testengine.testcase.util;

import com.google.gson.FormattingStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.quack.gson.JsonUtils;
import net.torveno.quack.io.IOUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a testcases.json file for a specific library.
 */
public class LibraryTestCaseDef {

    /**
     * Output is pretty-printed with a four-space indent and the platform line separator. HTML
     * escaping is off, so characters like '<' and '=' are written literally.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFormattingStyle(FormattingStyle.PRETTY.withNewline(System.lineSeparator()).withIndent("    "))
            .disableHtmlEscaping()
            .create();

    /**
     * Keyed by class name. The LinkedHashMap keeps the order read from the file when save writes
     * it back.
     */
    public final Map<String, TestCaseDef> cases = new LinkedHashMap<>();

    /**
     * An unknown name gets a fresh, empty def that is not stored in cases. Edits to it are lost
     * unless it is put into the map.
     */
    public TestCaseDef get(String cName) {
        return cases.getOrDefault(cName, new TestCaseDef());
    }

    /**
     * A null path or a missing file gives an empty definition instead of an error.
     */
    public static LibraryTestCaseDef load(@Nullable Path path) throws IOException {
        if (path == null || Files.notExists(path)) return new LibraryTestCaseDef();
        return JsonUtils.parse(GSON, path, LibraryTestCaseDef.class);
    }

    public void save(Path path) throws IOException {
        // Parent directories are created before the file is written.
        JsonUtils.write(GSON, IOUtils.makeParents(path), this);
    }

    /**
     * Per-class settings. Every field is optional, and all null means default handling.
     */
    public static class TestCaseDef {

        /**
         * The type of the decompiler targeting to decompile.
         * If this is null it will use the current defaults.
         * No defaults are provided in the interest of consistency.
         */
        @Nullable
        public Target target;
        /**
         * If non-null, this classfile is considered to be 'broken'.
         * This will be used to parse and verify any decompiler output,
         * and provide additional information as to what the decompiler should be
         * doing in this case.
         */
        @Nullable
        public BrokenDef broken;
        /**
         * TODO, this may be removed, I know of no situation where you would want to ignore a single class
         * on the round trip test. You instead want to ignore the entire round trip test on a per file basis.
         */
        @Nullable
        public Map<String, String> roundTripIgnore;
    }

    /**
     * Describes the expected failure of a broken class. buildData turns it into
     * TestCase.BrokenData.
     */
    public static class BrokenDef {

        /**
         * If non-null, it is expected the output decompiler code will throw this exception
         * class if ran. This may be because it throws during decompilation. This may also
         * require the given {@link #stackTrace}
         */
        @Nullable
        public String exception;
        /**
         * If true, we will only match on the exception class. If false, we will also match
         * on any provided {@link #message} as well.
         */
        public boolean ignoreMessage = false;

        /**
         * A string pattern that will match the exception's message.
         */
        @Nullable
        public String message;

        /**
         * TODO: A patterned stacktrace to match. This is to be defined as pairs of Strings on two separate lines.
         * i.e ("decompiledMethod", "com/example/SomeClass.someMethod(Ljava/lang/String;)V")
         * Do we really care though? I think just checking the class/message is fine.
         */
        public String @Nullable [] stackTrace;

        /**
         * exception may use '/' separators: "java/lang/IllegalStateException" becomes
         * "java.lang.IllegalStateException". Dotted names pass through unchanged. A class that
         * cannot be loaded becomes a RuntimeException.
         */
        public TestCase.BrokenData buildData() {
            try {
                return new TestCase.BrokenData(
                        (Class<? extends Throwable>) Class.forName(exception.replace('/', '.')),
                        ignoreMessage,
                        message
                );
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException("Exception class does not exist.", ex);
            }
        }
    }
}
