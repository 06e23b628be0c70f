package net.torveno.coffeegrinder.testengine.testcase;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.api.VersionFilter;
import net.torveno.coffeegrinder.testengine.testcase.target.BytecodeRoundTripTargetStepDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.target.CompileTargetStepDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.target.ProcessTargetStepDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.target.SourceTargetStepDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.target.TargetStepDescriptor;
import net.torveno.coffeegrinder.testengine.testcase.target.TestCaseDescriptor;
import net.torveno.quack.asm.annotation.AnnotationLoader;
import net.torveno.quack.collection.FastStream;

import org.junit.platform.commons.JUnitException;
import org.junit.platform.engine.ConfigurationParameters;
import org.junit.platform.engine.EngineDiscoveryRequest;
import org.junit.platform.engine.ExecutionRequest;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.TestEngine;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.engine.support.descriptor.EngineDescriptor;
import org.objectweb.asm.ClassReader;

/**
 * Runs test cases found in the input class path as a JUnit Platform engine. Each case gets one
 * step child per Target value. The engine only does work when the enableProp configuration
 * parameter is set.
 */
public class DecompileTestCaseEngine implements TestEngine {

    private final String id;
    private final String enableProp;

    public DecompileTestCaseEngine() {
        this("testcase-engine", "coffeegrinder.testcases");
    }

    public DecompileTestCaseEngine(String id, String enableProp) {
        this.id = id;
        this.enableProp = enableProp;
    }

    @Override
    public final TestDescriptor discover(EngineDiscoveryRequest discoveryRequest, UniqueId rootId) {
        ConfigurationParameters config = discoveryRequest.getConfigurationParameters();
        // Only presence counts, so even the value "false" enables the engine. When unset, a
        // childless descriptor is returned and execute then returns at once.
        if (!config.get(enableProp).isPresent()) {
            return new SkipEngineDescriptor(rootId);
        }

        try {
            TestCaseEngineDescriptor rootDescriptor = new TestCaseEngineDescriptor(this, rootId, discoveryRequest.getConfigurationParameters());
            for (TestCase test : locateTests(rootDescriptor)) {
                TestCaseDescriptor caseDesc = rootDescriptor.addTestCase(test);
                UniqueId caseId = caseDesc.getUniqueId();
                // Every case gets a step for every Target, whatever target its own annotation
                // names.
                for (Target target : Target.values()) {
                    caseDesc.addChild(makeTestDescriptor(target, caseId));
                }
                rootDescriptor.addChild(caseDesc);
            }
            return rootDescriptor;
        } catch (IOException ex) {
            throw new RuntimeException("Failed to setup engine.", ex);
        }
    }

    private TargetStepDescriptor makeTestDescriptor(Target target, UniqueId parentId) {
        switch (target) {
            case PROCESS -> {
                return new ProcessTargetStepDescriptor(parentId);

            }
            case SOURCE -> {
                return new SourceTargetStepDescriptor(parentId);
            }
            case COMPILE -> {
                return new CompileTargetStepDescriptor(parentId);
            }
            case BYTECODE_ROUND_TRIP -> {
                return new BytecodeRoundTripTargetStepDescriptor(parentId);
            }
        }
        // Reached only if a Target constant is added without a case above.
        throw new RuntimeException("Switch falloff.");
    }

    protected List<TestCase> locateTests(TestCaseEngineDescriptor root) throws IOException {
        List<Path> files = root.inputClassPaths.allFiles();
        // allFiles() must return a mutable list, because it is filtered and sorted in place.
        files.removeIf(e -> !e.getFileName().toString().endsWith(".class"));
        // Sorting keeps case order the same across runs and file systems.
        files.sort(Comparator.naturalOrder());
        List<TestCase> tests = new LinkedList<>();
        for (Path file : files) {
            ClassReader cr = new ClassReader(Files.readAllBytes(file));
            AnnotationLoader al = new AnnotationLoader();
            // Only class-level annotations are read, so method bodies are skipped.
            cr.accept(al.forClass(), ClassReader.SKIP_CODE);
            DecompileTest[] anns = al.getAnnotations(DecompileTest.class);
            if (anns == null) continue;
            // When several annotations match the running JVM, the last one wins. When none match,
            // the class is skipped.
            DecompileTest annotation = FastStream.of(anns)
                    .filter(e -> VersionFilter.matchesCurrentJVM(e.filter()))
                    .lastOrDefault();
            if (annotation == null) continue;
            tests.add(new TestCase(cr.getClassName().replace('/', '.'), annotation.value(), TestCase.BrokenData.from(annotation), ImmutableMap.of()));
        }
        return tests;
    }

    @Override
    public void execute(ExecutionRequest request) {
        TestDescriptor rootDescriptor = request.getRootTestDescriptor();
        if (rootDescriptor instanceof SkipEngineDescriptor) {
            return;
        }
        if (!(rootDescriptor instanceof TestCaseEngineDescriptor baseDescriptor)) {
            throw new RuntimeException("Expected TestCaseEngineDescriptor, got " + rootDescriptor.getClass());
        }
        try {
            baseDescriptor.execute(request.getEngineExecutionListener());
            // postProcess runs only if every case finished without an unhandled throwable. Any
            // throwable from either call is rethrown wrapped.
            postProcess(baseDescriptor);

        } catch (Throwable ex) {
            throw new JUnitException("Unhandled executing tests.", ex);
        }
    }

    protected void postProcess(TestCaseEngineDescriptor root) throws IOException {
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final Optional<String> getGroupId() {
        return Optional.of("net.torveno.coffeegrinder");
    }

    @Override
    public final Optional<String> getArtifactId() {
        return Optional.of("testframework");
    }

    private static class SkipEngineDescriptor extends EngineDescriptor {

        public SkipEngineDescriptor(UniqueId uniqueId) {
            super(uniqueId, "skip");
        }
    }
}
