/*
 * Provides a JUnit Platform engine that, only when its enabling configuration key is present,
 * scans the configured input class files, builds a tree of test cases, and runs them. discover
 * creates a TestCaseEngineDescriptor, asks locateTests for the cases and gives each case one step
 * descriptor per Target constant. execute hands the whole tree to that root descriptor and then
 * calls the postProcess hook, which subclasses use to write results. When the key is missing,
 * discover returns a private skip descriptor, and execute recognises it and reports nothing.
 */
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
import net.torveno.coffeegrinder.testengine.testcase.target.SemanticEquivalenceTargetStepDescriptor;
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
 * Base {@link TestEngine} for processing of {@link DecompileTest} test cases.
 */
public class DecompileTestCaseEngine implements TestEngine {

    /**
     * id is reported by getId, and enableProp is the configuration key whose presence turns
     * discovery on.
     */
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
        // Only the key's presence is checked, so any value, even "false", enables the engine.
        if (config.get(enableProp).isEmpty()) {
            return new SkipEngineDescriptor(rootId);
        }

        try {
            // Building the root descriptor reads every required path setting and starts the
            // compiler, so a missing required option fails discovery here with an
            // IllegalStateException.
            TestCaseEngineDescriptor rootDescriptor = new TestCaseEngineDescriptor(this, rootId, discoveryRequest.getConfigurationParameters());

            for (TestCase test : locateTests(rootDescriptor)) {
                TestCaseDescriptor caseDesc = rootDescriptor.addTestCase(test);
                UniqueId caseId = caseDesc.getUniqueId();
                // Every case gets one child per Target constant, in declaration order, whatever
                // target the case itself asks for.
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

    /**
     * The switch has no default branch, so a Target constant added without a matching case here
     * stops the build instead of failing at run time.
     */
    private TargetStepDescriptor makeTestDescriptor(Target target, UniqueId parentId) {
        return switch (target) {
            case PROCESS -> new ProcessTargetStepDescriptor(parentId);
            case SOURCE -> new SourceTargetStepDescriptor(parentId);
            case COMPILE -> new CompileTargetStepDescriptor(parentId);
            case SEMANTIC_EQUIVALENCE -> new SemanticEquivalenceTargetStepDescriptor(parentId);
            case BYTECODE_ROUND_TRIP -> new BytecodeRoundTripTargetStepDescriptor(parentId);
        };
    }

    protected List<TestCase> locateTests(TestCaseEngineDescriptor root) throws IOException {
        List<Path> files = root.inputClassPaths.allFiles();
        files.removeIf(e -> !e.getFileName().toString().endsWith(".class"));
        files.sort(Comparator.naturalOrder());
        List<TestCase> tests = new LinkedList<>();
        for (Path file : files) {
            ClassReader cr = new ClassReader(Files.readAllBytes(file));
            AnnotationLoader al = new AnnotationLoader();
            cr.accept(al.forClass(), ClassReader.SKIP_CODE);

            DecompileTest[] anns = al.getAnnotations(DecompileTest.class);
            if (anns == null) continue;
            // Of the annotations whose version filter accepts the reference language version (enum
            // ordinal plus one, so ordinal 0 is matched as 1), the last one declared wins;
            // lastOrDefault gives null when none match.
            DecompileTest annotation = FastStream.of(anns)
                    .filter(e -> VersionFilter.matches(e.filter(), root.referenceJava.langVersion.ordinal() + 1))
                    .lastOrDefault();

            if (annotation == null) {
                continue;
            }
            // The internal name becomes a dotted class name, BrokenData.from rejects more than one
            // Broken entry, and annotated tests never carry round-trip ignores.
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
        if (rootDescriptor instanceof TestCaseEngineDescriptor baseDescriptor) {
            try {
                baseDescriptor.execute(request.getEngineExecutionListener());
                postProcess(baseDescriptor);
            } catch (Throwable ex) {
                throw new JUnitException("Unhandled executing tests.", ex);
            }
            return;
        }
        throw new RuntimeException("Expected TestCaseEngineDescriptor, got " + rootDescriptor.getClass());
    }

    /**
     * Runs after every test case has finished executing; the default does nothing.
     */
    protected void postProcess(TestCaseEngineDescriptor root) throws IOException { }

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

    /**
     * Childless root used to mark a disabled engine so execute can return at once.
     */
    private static class SkipEngineDescriptor extends EngineDescriptor {

        public SkipEngineDescriptor(UniqueId uniqueId) {
            super(uniqueId, "skip");
        }
    }
}
