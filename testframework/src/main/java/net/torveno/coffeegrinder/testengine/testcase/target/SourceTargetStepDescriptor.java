/*
 * Turns the processed result into source text and keeps it on the descriptor for the compile step.
 * In update mode the golden is rewritten and the step passes; otherwise an exact string match with
 * the golden is required.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;

import org.junit.platform.engine.UniqueId;
import org.opentest4j.AssertionFailedError;

/**
 * Prints the Java source and checks it against the golden, or writes the golden on update.
 */
public class SourceTargetStepDescriptor extends TargetStepDescriptor {

    public SourceTargetStepDescriptor(UniqueId parentId) {
        super(parentId, Target.SOURCE);
    }

    @Override
    protected void execute(TestCaseDescriptor desc) throws Throwable {
        desc.source = desc.decompiled.toSource();
        OutputPath.Entry golden = desc.root.outputSourcePath.pathFor(desc.testCase);
        if (desc.root.updateOutput) {
            // Update mode never compares, so it cannot fail on content.
            golden.write(desc.source);
            return;
        }
        String expected = golden.readOrNull();
        if (expected == null) {
            // Goldens are optional outside the mandatory package.
            if (desc.root.mandatoryOutputPackage.isEmpty() || desc.testCase.className.startsWith(desc.root.mandatoryOutputPackage + ".")) {
                throw new AssertionFailedError("Missing golden source " + golden.relativePath());
            }
            return;
        }
        if (!expected.equals(desc.source)) {
            // Passing both texts lets the assertion carry expected and actual values.
            throw new AssertionFailedError("Source differs from " + golden.relativePath(), expected, desc.source);
        }
    }
}
