package net.torveno.coffeegrinder.testengine.testcase;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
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
 * Root of the case tree. It reads configuration, starts the compiler server and the class
 * resolver, and runs the cases in parallel.
 */
public class TestCaseEngineDescriptor extends EngineDescriptor {

    private static final Gson GSON = new Gson();
    private static final Type LIST_STRING_TYPE = new TypeToken<List<String>>() { }.getType();

    private final DecompileTestCaseEngine decompileTestCaseEngine;
    private final ConfigurationParameters config;

    private final List<TestCase> tests = new ArrayList<>();

    public final boolean updateLibraryDefs;
    public final boolean updateOutput;
    public final String mandatoryOutputPackage;

    public final InputPath inputClassPaths;
    public final OutputPath outputAstPath;
    public final OutputPath outputSourcePath;

    @Nullable
    public final OutputPath outputCompileErrorPath;
    @Nullable
    public final OutputPath outputRoundTripDiffsPath;

    public final List<String> javacArgs;

    public final Compiler compiler;
    public final ClassResolver classResolver;

    @Nullable
    public LibraryTestCaseDef libraryDefs;

    public TestCaseEngineDescriptor(DecompileTestCaseEngine decompileTestCaseEngine, UniqueId uniqueId, ConfigurationParameters config) {
        super(uniqueId, "CoffeeGrinder Test Cases");
        this.decompileTestCaseEngine = decompileTestCaseEngine;
        this.config = config;
        updateLibraryDefs = config.getBoolean("coffeegrinder.testcases.library.update_defs").orElse(false);
        updateOutput = config.getBoolean("coffeegrinder.test.update").orElse(false);
        // An empty string is the default when the option is unset.
        mandatoryOutputPackage = config.get("coffeegrinder.test.mandatory_output_package").orElse("");
        // Required option. Entries that do not exist are dropped and duplicates removed, so the
        // list may be empty.
        List<Path> libraryPaths = getPathsConfig("coffeegrinder.test.libraries");
        Path inputPath = getPathConfig("coffeegrinder.test.classes");
        inputClassPaths = InputPath.of(inputPath, "class", true);
        outputAstPath = new OutputPath(getPathConfig("coffeegrinder.test.output"), "ast");
        outputSourcePath = new OutputPath(getPathConfig("coffeegrinder.test.output"), "java");
        outputCompileErrorPath = optionalOutputPath("coffeegrinder.test.compile_error_output", "java.txt");
        outputRoundTripDiffsPath = optionalOutputPath("coffeegrinder.test.rt_diff_output", "class.diff");
        // Expects a JSON array of strings, e.g. ["-g"]. An unset option gives an empty list.
        javacArgs = GSON.fromJson(config.get("coffeegrinder.test.javac_args").orElse("[]"), LIST_STRING_TYPE);
        JavaInstall javaInstall = JVMUtils.getJavaInstall(getPathConfig("coffeegrinder.test.java_under_test"));
        Path javaExecutable = JavaInstall.getJavaExecutable(javaInstall.javaHome, true);
        try {
            // LinkedHashSet keeps the library order, puts the input classes last and drops
            // duplicates.
            Set<Path> compileClasspath = new LinkedHashSet<>(libraryPaths);
            compileClasspath.add(inputPath);
            compiler = Compiler.of(javaExecutable, compileClasspath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to start CompilerServer for " + javaExecutable, e);
        }

        classResolver = new ClassResolver();
        // Target JRE classes are added before the libraries, and the input path is set as the
        // target.
        classResolver.addResolvers(JVMUtils.getTargetJREClasspath(javaInstall));
        for (Path path : libraryPaths) {
            classResolver.addResolver(path);
        }
        classResolver.setTarget(inputPath);
    }

    public TestCaseDescriptor addTestCase(TestCase testCase) {
        tests.add(testCase);
        TestCaseDescriptor descriptor = new TestCaseDescriptor(getUniqueId(), testCase, this);
        addChild(descriptor);
        return descriptor;
    }

    public void execute(EngineExecutionListener listener) {
        ThrowableCollector collector = new OpenTest4JAwareThrowableCollector();
        listener.executionStarted(this);
        // One thread per available processor. Daemon threads mean leftover pool threads cannot
        // keep the JVM running.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Test Executor %d").build());
        List<Future<?>> futures = new ArrayList<>();
        for (TestDescriptor child : getChildren()) {
            // Only TestCaseDescriptor children are expected here. Any other child type makes this
            // cast throw.
            TestCaseDescriptor testChild = (TestCaseDescriptor) child;
            futures.add(executor.submit(() -> testChild.execute(listener)));
        }
        // Each failure is collected, so one failing case does not stop waiting for the rest or the
        // cleanup below.
        for (Future<?> future : futures) {
            collector.execute(future::get);
        }
        collector.execute(executor::shutdown);
        collector.execute(compiler::close);
        // Runs only after every case's future has been waited on.
        collector.execute(() -> {
            outputAstPath.removeUnusedFiles();
            outputSourcePath.removeUnusedFiles();
            if (outputCompileErrorPath != null) {
                outputCompileErrorPath.removeUnusedFiles();
            }
            if (outputRoundTripDiffsPath != null) {
                outputRoundTripDiffsPath.removeUnusedFiles();
            }
        });
        // Collected failures from the cases and the cleanup are reported on the root.
        listener.executionFinished(this, collector.toTestExecutionResult());
    }

    public List<TestCase> tests() {
        // A read-only view; cases are added only through addTestCase.
        return Collections.unmodifiableList(tests);
    }

    @Nullable
    protected OutputPath optionalOutputPath(String prop, String ext) {
        Path path = getOptionalPathConfig(prop);
        if (path == null) return null;
        return new OutputPath(path, ext);
    }

    @Nullable
    public Path getOptionalPathConfig(String prop) {
        // Returns null when the option is unset.
        return config.get(prop, Paths::get)
                .orElse(null);
    }

    protected Path getPathConfig(String prop) {
        return config.get(prop, Paths::get)
                .orElseThrow(() -> new IllegalStateException("Missing required configuration option '" + prop + "'."));
    }

    protected List<Path> getPathsConfig(String prop) {
        String str = config.get(prop).orElseThrow(() -> new IllegalStateException("Missing required configuration option '" + prop + "'."));
        // The split uses the platform separator, ':' or ';'.
        return FastStream.of(str.split(File.pathSeparator))
                .map(Paths::get)
                .filter(Files::exists)
                .distinct()
                .toList();
    }
}
