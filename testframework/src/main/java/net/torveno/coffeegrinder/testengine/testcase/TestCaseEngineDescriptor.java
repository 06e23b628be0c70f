/*
 * Reads all engine configuration once, in its constructor, and starts a compiler for the Java
 * install under test. It also builds a class resolver over that JRE, the libraries and the input
 * classes, and collects the test cases added during discovery. execute runs each
 * TestCaseDescriptor child on a fixed thread pool sized to the processor count and waits for all
 * of them. It then shuts the pool down, closes the compiler and, when updating output, prunes
 * unused output files, reporting every failure through one collected result. Missing required
 * options make the constructor throw IllegalStateException.
 */
package net.torveno.coffeegrinder.testengine.testcase;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.torveno.coffeegrinder.testengine.testcase.target.TestCaseDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.util.InputPath;
import net.torveno.coffeegrinder.testengine.testcase.util.LibraryTestCaseDef;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;
import net.torveno.coffeegrinder.util.jvm.JVMUtils;
import net.torveno.coffeegrinder.util.resolver.ClassResolver;
import net.torveno.coffeegrinder.util.resolver.Resolver;
import net.torveno.jdkutils.JavaInstall;
import net.torveno.quack.collection.FastStream;
import net.javasauce.compilerserver.Compiler;

import org.jetbrains.annotations.Nullable;
import org.junit.platform.engine.ConfigurationParameters;
import org.junit.platform.engine.EngineExecutionListener;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.engine.support.descriptor.EngineDescriptor;
import org.junit.platform.engine.support.hierarchical.OpenTest4JAwareThrowableCollector;
import org.junit.platform.engine.support.hierarchical.ThrowableCollector;

/**
 * Root {@link TestDescriptor} for the test engine.
 * <p>
 * Consolidates configuration lookups and also provides a fixed size Thread Pool for executing
 * testing subroutines.
 */
public class TestCaseEngineDescriptor extends EngineDescriptor {

    /**
     * Used to parse the javac argument option, which holds a JSON array of strings.
     */
    private static final Gson GSON = new Gson();
    private static final java.lang.reflect.Type LIST_STRING_TYPE = new TypeToken<List<String>>() { }.getType();

    private final DecompileTestCaseEngine decompileTestCaseEngine;
    private final ConfigurationParameters config;

    /**
     * Kept in discovery order and exposed only as an unmodifiable view through tests().
     */
    private final List<TestCase> tests = new ArrayList<>();

    public final boolean updateLibraryDefs;
    public final boolean updateOutput;
    public final String mandatoryOutputPackage;
    public final InputPath inputClassPaths;
    public final boolean enableAstOutput;
    public final OutputPath outputAstPath;
    public final OutputPath outputSourcePath;
    @Nullable
    public final OutputPath outputCompileErrorPath;
    @Nullable
    public final OutputPath outputSemanticErrorPath;
    @Nullable
    public final OutputPath outputRoundTripDiffsPath;
    public final List<String> javacArgs;
    public final boolean terseTestAborts;
    public final JavaInstall referenceJava;
    public final Compiler compiler;
    public final ClassResolver classResolver;

    /**
     * Only set by LibraryTestCaseEngine during discovery and stays null for the annotation-driven
     * engine.
     */
    @Nullable
    public LibraryTestCaseDef libraryDefs;

    public TestCaseEngineDescriptor(DecompileTestCaseEngine decompileTestCaseEngine, UniqueId uniqueId, ConfigurationParameters config) {
        super(uniqueId, "CoffeeGrinder Test Cases");
        this.decompileTestCaseEngine = decompileTestCaseEngine;
        this.config = config;

        updateLibraryDefs = config.getBoolean("coffeegrinder.testcases.library.update_defs").orElse(false);
        updateOutput = config.getBoolean("coffeegrinder.test.update").orElse(false);
        mandatoryOutputPackage = config.get("coffeegrinder.test.mandatory_output_package").orElse("");

        // Libraries are optional; entries naming paths that do not exist are dropped.
        List<Path> libraryPaths = getPathsConfig("coffeegrinder.test.libraries");
        Path inputPath = getPathConfig("coffeegrinder.test.classes");
        inputClassPaths = InputPath.of(inputPath, "class", true);

        enableAstOutput = config.getBoolean("coffeegrinder.test.output.enable_ast").orElse(false);
        // The AST and source outputs share one root directory and differ only by file extension.
        outputAstPath = new OutputPath(getPathConfig("coffeegrinder.test.output"), "ast");
        outputSourcePath = new OutputPath(getPathConfig("coffeegrinder.test.output"), "java");
        outputCompileErrorPath = optionalOutputPath("coffeegrinder.test.compile_error_output", "java.javac_log");
        outputSemanticErrorPath = optionalOutputPath("coffeegrinder.test.semantic_error_output", "semantic.diff");
        outputRoundTripDiffsPath = optionalOutputPath("coffeegrinder.test.rt_diff_output", "class.diff");
        // The value "[\"-g\",\"-parameters\"]" gives a two-element list, and an absent option
        // parses "[]" to an empty list.
        javacArgs = GSON.fromJson(config.get("coffeegrinder.test.javac_args").orElse("[]"), LIST_STRING_TYPE);

        terseTestAborts = config.getBoolean("coffeegrinder.test.terse_aborts").orElse(false);

        referenceJava = JVMUtils.getJavaInstall(getPathConfig("coffeegrinder.test.java_under_test"));
        Path javaExecutable = JavaInstall.getJavaExecutable(referenceJava.javaHome, true);
        try {
            // The LinkedHashSet keeps library order, drops duplicates and puts the input directory
            // last.
            Set<Path> compileClasspath = new LinkedHashSet<>(libraryPaths);
            compileClasspath.add(inputPath);
            compiler = Compiler.of(javaExecutable, compileClasspath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to start CompilerServer for " + javaExecutable, e);
        }
        classResolver = new ClassResolver();
        // Resolvers are added for the target JRE first and the libraries second, and the input
        // directory is set as the target.
        classResolver.addResolvers(JVMUtils.getTargetJREClasspath(referenceJava));
        classResolver.addResolvers(Resolver.findResolvers(libraryPaths));
        classResolver.setTarget(inputPath);
    }

    /**
     * Records the case and attaches its descriptor as a child, returning it so discovery can add
     * the per-target steps.
     */
    public TestCaseDescriptor addTestCase(TestCase testCase) {
        tests.add(testCase);
        TestCaseDescriptor descriptor = new TestCaseDescriptor(getUniqueId(), testCase, this);
        addChild(descriptor);
        return descriptor;
    }

    /**
     * Every child must be a TestCaseDescriptor or the cast fails. Failures, including those from
     * waiting on futures, are collected instead of thrown, so every task is awaited and cleanup
     * always runs before the single finished event is reported.
     */
    public void execute(EngineExecutionListener listener) {
        ThrowableCollector collector = new OpenTest4JAwareThrowableCollector();
        listener.executionStarted(this);
        // Daemon threads keep the pool from holding the JVM open if shutdown is never reached.
        ExecutorService executor = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors(),
                new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .setNameFormat("Test Executor %d")
                        .build()
        );

        List<Future<?>> futures = new ArrayList<>();
        for (TestDescriptor child : getChildren()) {
            TestCaseDescriptor testChild = (TestCaseDescriptor) child;
            futures.add(executor.submit(() -> testChild.execute(listener)));
        }

        for (Future<?> future : futures) {
            collector.execute(future::get);
        }

        // The compiler is closed only after every test task has been waited for, so no running
        // test can still be using it.
        collector.execute(executor::shutdown);
        collector.execute(compiler::close);

        // Stale output files are pruned only when output updating is enabled; the optional outputs
        // are skipped when unconfigured.
        if (updateOutput) {
            collector.execute(() -> {
                outputAstPath.removeUnusedFiles();
                outputSourcePath.removeUnusedFiles();
                if (outputCompileErrorPath != null) {
                    outputCompileErrorPath.removeUnusedFiles();
                }
                if (outputSemanticErrorPath != null) {
                    outputSemanticErrorPath.removeUnusedFiles();
                }
                if (outputRoundTripDiffsPath != null) {
                    outputRoundTripDiffsPath.removeUnusedFiles();
                }
            });
        }
        listener.executionFinished(this, collector.toTestExecutionResult());
    }

    public List<TestCase> tests() {
        return Collections.unmodifiableList(tests);
    }

    @Nullable
    protected OutputPath optionalOutputPath(String prop, String ext) {
        Path path = getOptionalPathConfig(prop);
        if (path == null) {
            return null;
        }
        return new OutputPath(path, ext);
    }

    @Nullable
    public Path getOptionalPathConfig(String prop) {
        return config.get(prop, Paths::get).orElse(null);
    }

    protected Path getPathConfig(String prop) {
        // Throws IllegalStateException naming the option when it is missing.
        return config.get(prop, Paths::get).orElseThrow(() -> new IllegalStateException("Missing required configuration option '" + prop + "'."));
    }

    protected List<Path> getPathsConfig(String prop) {
        // Splits on the platform path separator, drops paths that do not exist and removes
        // duplicates; on Unix, "a.jar:gone.jar:a.jar" yields just [a.jar] when only a.jar exists.
        return FastStream.of(config.get(prop))
                .flatMap(e -> FastStream.of(e.split(File.pathSeparator)))
                .map(Paths::get)
                .filter(Files::exists)
                .distinct()
                .toList();
    }
}
