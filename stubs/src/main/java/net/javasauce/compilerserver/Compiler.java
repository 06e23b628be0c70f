// Stand-in written for this project: the compiler server library is served by no registry. This
// one runs the javac of the JDK that the given java executable belongs to, a process per compile,
// so it is safe to call from several threads.
package net.javasauce.compilerserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class Compiler implements AutoCloseable {

    private final Path javac;
    private final String classpath;

    private Compiler(Path javac, String classpath) {
        this.javac = javac;
        this.classpath = classpath;
    }

    public static Compiler of(Path javaExecutable, Collection<Path> classpath) throws IOException {
        Path javac = javaExecutable.resolveSibling(javaExecutable.getFileName().toString().replace("java", "javac"));
        if (!Files.isRegularFile(javac)) throw new IOException("No javac beside " + javaExecutable);
        return new Compiler(javac, classpath.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)));
    }

    public CompileResult compile(Collection<CompileUnit> units, List<String> javacArgs) {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("compile");
            Path out = Files.createDirectory(dir.resolve("out"));
            List<String> command = new ArrayList<>(List.of(javac.toString(), "-encoding", "UTF-8", "-d", out.toString()));
            if (!classpath.isEmpty()) command.addAll(List.of("-cp", classpath));
            command.addAll(javacArgs);
            for (CompileUnit unit : units) {
                Path file = dir.resolve("src").resolve(unit.uri().getPath().substring(1));
                Files.createDirectories(file.getParent());
                Files.writeString(file, unit.source(), StandardCharsets.UTF_8);
                command.add(file.toString());
            }
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            // javac exits with 1 on compile errors; anything else is a crash.
            if (exit != 0 && exit != 1) {
                return new CompileResult(false, new IOException("javac exited with " + exit + ":\n" + log), log, Map.of());
            }
            Map<String, byte[]> output = new LinkedHashMap<>();
            try (Stream<Path> files = Files.walk(out)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    output.put(out.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
                }
            }
            return new CompileResult(exit == 0, null, log, output);
        } catch (IOException | InterruptedException ex) {
            return new CompileResult(false, ex, "", Map.of());
        } finally {
            deleteTree(dir);
        }
    }

    private static void deleteTree(@Nullable Path dir) {
        if (dir == null) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Each compile runs its own process, so there is nothing to stop.
     */
    @Override
    public void close() {
    }

    public record CompileUnit(URI uri, String source) {
    }

    public static final class CompileResult {

        public final boolean success;
        @Nullable
        public final Throwable javacCrash;
        public final String compileLog;
        /**
         * Class bytes keyed by path, such as "a/b/C.class".
         */
        public final Map<String, byte[]> output;

        public CompileResult(boolean success, @Nullable Throwable javacCrash, String compileLog, Map<String, byte[]> output) {
            this.success = success;
            this.javacCrash = javacCrash;
            this.compileLog = compileLog;
            this.output = output;
        }
    }
}
