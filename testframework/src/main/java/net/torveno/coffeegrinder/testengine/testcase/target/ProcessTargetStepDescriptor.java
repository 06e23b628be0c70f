/*
 * Runs CoffeeGrinder on the class of the test case through the shared resolver and keeps the
 * result on the descriptor. A failure is always recorded on the test case, then either aborts the
 * step, when it matches the case's Broken data, or fails it. A case marked broken that succeeds
 * also fails.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.torveno.coffeegrinder.CoffeeGrinder;
import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.coffeegrinder.testengine.testcase.TestProcessingException;

import org.junit.platform.engine.UniqueId;

/**
 * Decompiles the class.
 */
public class ProcessTargetStepDescriptor extends TargetStepDescriptor {

    public ProcessTargetStepDescriptor(UniqueId parentId) {
        super(parentId, Target.PROCESS);
    }

    @Override
    protected void execute(TestCaseDescriptor desc) throws Throwable {
        TestCase testCase = desc.testCase;
        TestCase.BrokenData broken = testCase.brokenData;
        try {
            desc.decompiled = new CoffeeGrinder(desc.root.classResolver).decompile(testCase.path());
        } catch (Throwable ex) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            // The type, message and stack trace are stored before the outcome is decided.
            testCase.processingError = new TestCase.BrokenData(ex.getClass(), false, ex.getMessage(), trace.toString());
            // && binds tighter than ||, so the null check guards only the regular expression test;
            // a pattern with escaped parentheses matches literal parentheses.
            if (broken != null && broken.expected.isInstance(ex) && (broken.ignoreExceptionMessages || broken.message == null
                    || broken.message.equals(ex.getMessage()) || ex.getMessage() != null && ex.getMessage().matches(broken.message))) {
                // A matching failure aborts the step instead of failing it.
                throw abort(desc, "Known broken: " + ex, ex);
            }
            // Any failure that does not match is wrapped and fails the step.
            throw new TestProcessingException(ex);
        }
        if (broken != null) {
            // The assertion stops a case that now succeeds from staying marked as broken.
            throw new AssertionError("Expected " + broken.expected.getName() + ", but it decompiled.");
        }
        // The AST dump is written only when enabled.
        if (desc.root.enableAstOutput) {
            desc.root.outputAstPath.pathFor(testCase).write(desc.decompiled.dump());
        }
    }
}
