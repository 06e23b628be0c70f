/*
 * Reads each class file of the test case, inner classes included, and the bytes stored for the
 * same path by the compile step. Both sides are turned into per-member ASM text keyed by name and
 * descriptor, and the key sets are compared. Members ignored by name are skipped and logged as
 * applied on the test case. All mismatches go into one report, which is written to the optional
 * diff output and fails the step.
 */
package net.torveno.coffeegrinder.testengine.testcase.target;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.TestCase;
import net.torveno.coffeegrinder.testengine.testcase.util.OutputPath;

import org.junit.platform.engine.UniqueId;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;
import org.opentest4j.AssertionFailedError;

/**
 * Compares the original class and its inner classes with the recompiled ones, member by member.
 */
public class BytecodeRoundTripTargetStepDescriptor extends TargetStepDescriptor {

    public BytecodeRoundTripTargetStepDescriptor(UniqueId parentId) {
        super(parentId, Target.BYTECODE_ROUND_TRIP);
    }

    @Override
    protected void execute(TestCaseDescriptor desc) throws Throwable {
        TestCase testCase = desc.testCase;
        List<Path> classes = new ArrayList<>();
        // The outer class file comes first, then its inner classes, and the report keeps this
        // order.
        classes.add(desc.root.inputClassPaths.getPathFor(testCase));
        classes.addAll(desc.root.inputClassPaths.findInners(testCase));
        StringBuilder diffs = new StringBuilder();
        for (Path path : classes) {
            // Backslashes become slashes so the key matches desc.compiled on every platform;
            // example/Calls.class gives cName example/Calls.
            String file = desc.root.inputClassPaths.getRoot().relativize(path).toString().replace('\\', '/');
            String cName = file.substring(0, file.length() - ".class".length());
            byte[] recompiled = desc.compiled.get(file);
            Map<String, String> expected = members(Files.readAllBytes(path));
            // If the class is absent from the recompiled set, every expected member shows as
            // removed.
            Map<String, String> actual = recompiled != null ? members(recompiled) : Map.of();
            // The union keeps expected members first, then members found only in the recompiled
            // bytes, each once.
            Set<String> keys = new LinkedHashSet<>(expected.keySet());
            keys.addAll(actual.keySet());
            for (String key : keys) {
                // The name is the text before the first space, so "<class> " gives "<class>", and
                // an ignore on "mix" covers every overload of mix.
                String name = key.substring(0, key.indexOf(' '));
                if (testCase.getRoundTripIgnores(cName).contains(name)) {
                    testCase.appliedRoundTripIgnores.computeIfAbsent(cName, e -> new LinkedHashMap<>())
                            .put(name, testCase.roundTripIgnores.get(cName).get(name));
                    continue;
                }
                // A member missing on one side compares as empty text, so added and removed
                // members are both reported.
                String before = expected.getOrDefault(key, "");
                String after = actual.getOrDefault(key, "");
                if (!before.equals(after)) {
                    diffs.append(diff(cName + " " + key, before, after));
                }
            }
        }
        if (!diffs.isEmpty()) {
            // out is null when no diff output is configured; the assertion is thrown either way.
            OutputPath.Entry out = OutputPath.optionalPathFor(desc.root.outputRoundTripDiffsPath, testCase);
            if (out != null) {
                out.write(diffs.toString());
            }
            throw new AssertionFailedError("The recompiled bytecode differs:\n" + diffs);
        }
    }

    /**
     * The class header and each field and method as ASM text, keyed by "name descriptor".
     */
    private static Map<String, String> members(byte[] bytes) {
        ClassNode node = new ClassNode();
        // SKIP_DEBUG drops line numbers, local variable names and the source file attribute, so
        // differences in these are not counted.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG);
        Map<String, String> members = new LinkedHashMap<>();
        // The header is visited with version 0, so class file versions are not compared; the
        // trailing space in the key keeps the name split uniform.
        members.put("<class> ", text(cv -> cv.visit(0, node.access, node.name, node.signature, node.superName, node.interfaces.toArray(String[]::new))));
        for (FieldNode field : node.fields) {
            // Name plus descriptor keeps overloads apart.
            members.put(field.name + " " + field.desc, text(field::accept));
        }
        for (MethodNode method : node.methods) {
            members.put(method.name + " " + method.desc, text(method::accept));
        }
        return members;
    }

    private static String text(Consumer<ClassVisitor> member) {
        // A fresh Textifier per call keeps each member's text separate.
        Textifier textifier = new Textifier();
        // With no next visitor and no writer, the trace only fills the textifier, which is printed
        // below.
        member.accept(new TraceClassVisitor(null, textifier, null));
        StringWriter out = new StringWriter();
        textifier.print(new PrintWriter(out));
        return out.toString();
    }
}
