/*
 * Runs CoffeeGrinder a second time over the recompiled bytes and compares its dump with the dump
 * from the first run. Any difference in the text is written to the optional semantic diff output
 * and fails the step.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import java.util.List;

import net.torveno.coffeegrinder.CoffeeGrinder;
import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;
import net.torveno.coffeegrinder.util.resolver.ClassResolver;
import net.torveno.coffeegrinder.util.resolver.InMemoryResolver;

import org.junit.platform.engine.UniqueId;
import org.opentest4j.AssertionFailedError;

/**
 * Decompiles the recompiled class and checks that it means the same as the original.
 */
public class SemanticEquivalenceTargetStepDescriptor extends TargetStepDescriptor {

    public SemanticEquivalenceTargetStepDescriptor(UniqueId parentId) {
        super(parentId, Target.SEMANTIC_EQUIVALENCE);
    }

    @Override
    protected void execute(TestCaseDescriptor desc) throws Throwable {
        ClassResolver resolver = new ClassResolver();
        // This resolver holds only the recompiled bytes; the JRE and library resolvers of the
        // shared one are not added.
        resolver.addResolvers(List.of(new InMemoryResolver(desc.compiled)));
        String expected = desc.decompiled.dump();
        // The same path is looked up, so the recompiled class must keep its name.
        String actual = new CoffeeGrinder(resolver).decompile(desc.testCase.path()).dump();
        if (!expected.equals(actual)) {
            String diff = diff(desc.testCase.path(), expected, actual);
            // out is null when no semantic diff output is configured; the step fails regardless.
            OutputPath.Entry out = OutputPath.optionalPathFor(desc.root.outputSemanticErrorPath, desc.testCase);
            if (out != null) {
                out.write(diff);
            }
            throw new AssertionFailedError("The recompiled class decompiles differently:\n" + diff);
        }
    }
}
