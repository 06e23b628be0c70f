/*
 * Compiles Java source strings into class files held in memory and returns them as a Resolver.
 * compileInto derives each source's class name, compiles the batch through a CompilerCache that
 * keeps one compiler per Java version and remembers results for identical inputs, then stores the
 * outputs under an optional directory prefix. A builder that created its own cache shuts those
 * compilers down in build or on a failed compile, while a cache passed in is left for its owner to
 * close.
 */
package net.torveno.coffeegrinder.testengine.util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.torveno.coffeegrinder.util.resolver.InMemoryResolver;
import net.torveno.coffeegrinder.util.resolver.Resolver;
import net.torveno.jdkutils.JavaInstall;
import net.javasauce.compilerserver.Compiler;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarBuilder {

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> compiledClassNames = new ArrayList<>();
    private final CompilerCache compilers;
    /**
     * True only when this builder made the cache itself; decides whether build and a failed
     * compile close the compilers.
     */
    private final boolean ownCompilerCache;
    @Nullable
    private String target;

    public JarBuilder() {
        compilers = new CompilerCache();
        ownCompilerCache = true;
    }

    public JarBuilder(CompilerCache compilers) {
        this.compilers = compilers;
        ownCompilerCache = false;
    }

    public JarBuilder target(String target) {
        this.target = target;
        return this;
    }

    public JarBuilder compile(int version, @Language("java") String... sources) {
        return compileInto(version, "", sources);
    }

    public JarBuilder compileInto(int version, String dir, @Language("java") String... source) {
        if (source.length == 0) throw new RuntimeException("Expected one or more java sources.");
        // A non-empty dir gets a trailing slash, so lib becomes lib/ and every output key is
        // stored as lib/ plus the key; an empty dir leaves keys unchanged.
        if (!dir.isEmpty() && !dir.endsWith("/")) dir += "/";

        ArrayList<Compiler.CompileUnit> units = new ArrayList<>();
        for (String src : source) {
            String name = SourceUtils.parseName(src);
            // Names are recorded before compiling, so they stay in the list even if this call then
            // throws; getTarget relies on this list.
            compiledClassNames.add(name);
            units.add(new Compiler.CompileUnit(URI.create("input:///" + name.replace('.', '/') + ".java"), src));
        }

        var result = compilers.compileWithCache(version, units, List.of());
        // A throw below skips build, so an owned cache stops its compilers here.
        if (ownCompilerCache && (result.javacCrash != null || !result.success)) build();
        if (result.javacCrash != null) {
            throw new RuntimeException("Javac crashed", result.javacCrash);
        }
        if (!result.success) {
            throw new RuntimeException("Javac errored.\n" + result.compileLog);
        }

        for (var ent : result.output.entrySet()) {
            // A later compile that produces the same key replaces the earlier bytes.
            files.put(dir + ent.getKey(), ent.getValue());
        }

        return this;
    }

    public String getTarget() {
        // A target is inferred only when exactly one source was compiled across all calls;
        // otherwise an unset target throws NullPointerException with this message.
        if (target == null && compiledClassNames.size() == 1) return compiledClassNames.getFirst();
        return Objects.requireNonNull(target, "Target must be set manually if multiple sources provided.");
    }

    public Resolver build() {
        if (ownCompilerCache) {
            try {
                compilers.close();
            } catch (IOException ex) {
                throw new RuntimeException("Failed to stop compilers.", ex);
            }
        }
        return new InMemoryResolver(files);
    }

    public static class CompilerCache implements AutoCloseable {

        private static final Logger LOGGER = LoggerFactory.getLogger(CompilerCache.class);

        private final Map<Integer, CachedCompiler> compilers = new ConcurrentHashMap<>();

        public Compiler getOrCreate(int version) {
            return getOrCreateCache(version).compiler;
        }

        public Compiler.CompileResult compileWithCache(int version, Collection<Compiler.CompileUnit> units, List<String> extraJavacArgs) {
            // The key copies both lists; a hit needs list-equal units and arguments, and returns
            // the same stored result object.
            var key = new CompilationKey(List.copyOf(units), List.copyOf(extraJavacArgs));
            var cache = getOrCreateCache(version);
            Compiler.CompileResult ret = cache.cachedCompiles.get(key);
            if (ret == null) {
                ret = cache.compiler.compile(units, extraJavacArgs);
                cache.cachedCompiles.put(key, ret);
            }
            return ret;
        }

        private CachedCompiler getOrCreateCache(int version) {
            // computeIfAbsent starts at most one compiler per version while it stays in the map,
            // using the JDK that Toolchains reports for that version.
            return compilers.computeIfAbsent(version, e -> {
                try {
                    return new CachedCompiler(Compiler.of(JavaInstall.getJavaExecutable(Toolchains.getJdkInstall(version).javaHome, true), List.of()), new ConcurrentHashMap<>()
                    );
                } catch (IOException ex) {
                    throw new RuntimeException("Failed to start compiler", ex);
                }
            });
        }

        @Override
        public void close() throws IOException {
            synchronized (compilers) {
                // Values are copied and the map cleared before closing, so a later request for a
                // version starts a fresh compiler.
                List<CachedCompiler> toClose = List.copyOf(compilers.values());
                compilers.clear();
                for (var value : toClose) {
                    value.compiler.close();
                }
            }
        }
    }

    private record CachedCompiler(Compiler compiler, Map<CompilationKey, Compiler.CompileResult> cachedCompiles) {
    }

    private record CompilationKey(List<Compiler.CompileUnit> units, List<String> args) {
    }
}
