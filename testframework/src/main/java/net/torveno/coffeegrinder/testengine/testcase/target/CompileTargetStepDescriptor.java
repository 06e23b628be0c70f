/*
 * Sends the printed source of one test case to the shared compiler with the configured javac
 * arguments. On success the class bytes are kept on the descriptor for the round-trip and
 * equivalence steps.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import java.net.URI;
import java.util.List;

import net.javasauce.compilerserver.Compiler;
import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.TestUnabortableException;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;

import org.junit.platform.engine.UniqueId;
import org.opentest4j.AssertionFailedError;

/**
 * Compiles the printed source with the Java under test.
 */
public class CompileTargetStepDescriptor extends TargetStepDescriptor {

    public CompileTargetStepDescriptor(UniqueId parentId) {
        super(parentId, Target.COMPILE);
    }

    @Override
    protected void execute(TestCaseDescriptor desc) throws Throwable {
        var unit = new Compiler.CompileUnit(URI.create("input:///" + desc.testCase.path() + ".java"), desc.source);
        Compiler.CompileResult result = desc.root.compiler.compile(List.of(unit), desc.root.javacArgs);
        // A javac crash is checked before success, so it is reported as unabortable rather than as
        // a compile failure.
        if (result.javacCrash != null) {
            throw new TestUnabortableException(result.javacCrash);
        }
        if (!result.success) {
            // log is null when no compile log output is configured; the step fails in both cases.
            OutputPath.Entry log = OutputPath.optionalPathFor(desc.root.outputCompileErrorPath, desc.testCase);
            if (log != null) {
                log.write(result.compileLog);
            }
            throw new AssertionFailedError("Failed to compile:\n" + result.compileLog);
        }
        // compiled is only set after a successful compile.
        desc.compiled = result.output;
    }
}
