/*
 * Turns one step of a test case into a JUnit result. run calls the subclass's execute with the
 * shared case descriptor and maps what it throws to aborted or failed, or returns success if
 * nothing is thrown. A thrown failure is turned into an abort only when the step's target lies
 * beyond the case's target and the exception is not a TestUnabortableException. abort and diff are
 * helpers for building those results and their messages.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import java.util.List;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.TestUnabortableException;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.engine.support.descriptor.AbstractTestDescriptor;
import org.opentest4j.TestAbortedException;

/**
 * One step of a test case.
 */
public abstract class TargetStepDescriptor extends AbstractTestDescriptor {

    public final Target target;

    protected TargetStepDescriptor(UniqueId parentId, Target target) {
        // Appends a "step" segment named after the target to the case's id; the engine tests read
        // it back as the third id segment.
        super(parentId.append("step", target.name()), target.name());
        this.target = target;
    }

    @Override
    public Type getType() {
        return Type.TEST;
    }

    protected abstract void execute(TestCaseDescriptor desc) throws Throwable;

    TestExecutionResult run(TestCaseDescriptor desc) {
        try {
            execute(desc);
            return TestExecutionResult.successful();
        } catch (TestAbortedException ex) {
            // An abort thrown by the step stays an abort whatever its target, before the failure
            // rule below is consulted.
            return TestExecutionResult.aborted(ex);
        } catch (Throwable ex) {
            // A step past the case's target is not expected to pass, so its failure only aborts.
            if (target.compareTo(desc.testCase.target) <= 0 || ex instanceof TestUnabortableException) {
                return TestExecutionResult.failed(ex);
            }
            String message = target + " is past the target " + desc.testCase.target + ": " + ex.getMessage();
            return TestExecutionResult.aborted(abort(desc, message, ex));
        }
    }

    /**
     * An abort that carries its cause unless terse aborts are on.
     */
    static TestAbortedException abort(TestCaseDescriptor desc, String message, Throwable cause) {
        return desc.root.terseTestAborts ? new TestAbortedException(message) : new TestAbortedException(message, cause);
    }

    static String diff(String name, String expected, String actual) {
        // Both texts are split into lines so the patch lists whole lines; the unified diff uses
        // three lines of context, the given name for both file headers, and the result ends with a
        // newline.
        List<String> original = expected.lines().toList();
        var patch = DiffUtils.diff(original, actual.lines().toList());
        return String.join("\n", UnifiedDiffUtils.generateUnifiedDiff(name, name, original, patch, 3)) + "\n";
    }
}
