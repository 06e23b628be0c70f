/*
 * Runs a test case's steps in child order and reports each to the JUnit listener. Once a step does
 * not pass, every later step is reported skipped with the failed step's target named. The target
 * of each passing step before that point is stored on the TestCase as reachedTarget. The nullable
 * fields carry what earlier steps produce into later ones.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import java.util.Map;

import net.torveno.coffeegrinder.ast.ClassDecl;
import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.coffeegrinder.testengine.testcase.TestCaseEngineDescriptor;

import org.jetbrains.annotations.Nullable;
import org.junit.platform.engine.EngineExecutionListener;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.engine.support.descriptor.AbstractTestDescriptor;
import org.junit.platform.engine.support.descriptor.ClassSource;

/**
 * One test case, holding a step per Target. The steps run in order, each using what the one
 * before made.
 */
public class TestCaseDescriptor extends AbstractTestDescriptor {

    public final TestCase testCase;
    public final TestCaseEngineDescriptor root;

    // Filled by the steps as they pass.
    @Nullable
    ClassDecl decompiled;
    @Nullable
    String source;
    @Nullable
    Map<String, byte[]> compiled;

    public TestCaseDescriptor(UniqueId parentId, TestCase testCase, TestCaseEngineDescriptor root) {
        // The class source lets reports, such as Surefire's, group the steps under the case.
        super(parentId.append("case", testCase.className), testCase.className, ClassSource.from(testCase.className));
        this.testCase = testCase;
        this.root = root;
    }

    @Override
    public Type getType() {
        return Type.CONTAINER;
    }

    public void execute(EngineExecutionListener listener) {
        listener.executionStarted(this);
        TargetStepDescriptor failed = null;
        for (TestDescriptor child : getChildren()) {
            // The cast requires every child to be a TargetStepDescriptor; any other child would
            // throw ClassCastException here.
            TargetStepDescriptor step = (TargetStepDescriptor) child;
            if (failed != null) {
                listener.executionSkipped(step, "Step " + failed.target + " did not pass.");
                continue;
            }
            listener.executionStarted(step);
            TestExecutionResult result = step.run(this);
            listener.executionFinished(step, result);
            // An aborted step counts as not passing too, so the steps after it are skipped just as
            // after a failure.
            if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
                testCase.reachedTarget = step.target;
            } else {
                failed = step;
            }
        }
        // The case container is always reported successful; the outcomes are carried by the step
        // events alone.
        listener.executionFinished(this, TestExecutionResult.successful());
    }
}
