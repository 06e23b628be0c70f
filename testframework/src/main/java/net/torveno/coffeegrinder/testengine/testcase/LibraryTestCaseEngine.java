/*
 * Treats every top-level class file in the input path as a test case, taking its target, expected
 * failure and round-trip ignores from a definitions file instead of from annotations. locateTests
 * loads the definitions, stores them on the root descriptor and turns each entry into a TestCase,
 * falling back to BYTECODE_ROUND_TRIP when no target is given. After execution, postProcess turns
 * the results recorded on each TestCase back into definitions through toDefs and toDef, which
 * parse and print round-trip ignore keys in matching forms so a saved file reads back the same. It
 * always writes a full stats file when that path is set, and a brief, rewritten definitions file
 * only on request.
 */
package net.torveno.coffeegrinder.testengine.testcase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.torveno.coffeegrinder.testengine.api.Target;
import net.torveno.coffeegrinder.testengine.testcase.util.InputPath;
import net.torveno.coffeegrinder.testengine.testcase.util.LibraryTestCaseDef;
import net.torveno.coffeegrinder.testengine.testcase.util.OuterClassExtractor;

import org.objectweb.asm.ClassReader;

/**
 * {@link DecompileTestCaseEngine} variant that uses the 'coffeegrinder.test.defs' file for loading of test cases
 * rather than requiring classes be annotated with {@code DecompileTest}.
 */
public class LibraryTestCaseEngine extends DecompileTestCaseEngine {

    public LibraryTestCaseEngine() {
        super("testcase-library-engine", "coffeegrinder.testcases.library");
    }

    @Override
    protected List<TestCase> locateTests(TestCaseEngineDescriptor ctx) throws IOException {
        LibraryTestCaseDef testCaseDefs = LibraryTestCaseDef.load(ctx.getOptionalPathConfig("coffeegrinder.test.defs"));
        ctx.libraryDefs = testCaseDefs;
        List<TestCase> testCases = new LinkedList<>();
        // Unlike the annotation engine, files are taken in the order allFiles returns them,
        // without sorting.
        for (Path path : ctx.inputClassPaths.allFiles()) {
            if (!path.getFileName().toString().endsWith(".class")) continue;
            try (InputStream is = Files.newInputStream(path)) {
                ClassReader reader = new ClassReader(is);
                if (reader.getClassName().equals("module-info")) continue;

                // Nested classes whose outer class is present in the input are skipped, so only
                // top-level classes become test cases.
                if (!isTopLevelDecl(reader, ctx.inputClassPaths)) continue;

                String cName = reader.getClassName();
                LibraryTestCaseDef.TestCaseDef def = testCaseDefs.get(cName);
                Map<String, Map<String, String>> roundTripIgnores = new HashMap<>();
                if (def.roundTripIgnore != null) {
                    // A key without a dot names a member of this class; otherwise the part before
                    // the first dot picks the class. For cName "pkg/Foo", the key "$Bar.m" maps to
                    // class "pkg/Foo$Bar" and member "m", "pkg/Foo$Bar.m" is taken as a full name,
                    // and "m" stays under "pkg/Foo".
                    def.roundTripIgnore.forEach((name, reason)-> {
                        String clsName = cName;
                        int dot = name.indexOf('.');
                        if (dot != -1) {
                            String inner = name.substring(0, dot);
                            name = name.substring(dot + 1);
                            if (!inner.startsWith(clsName)) {
                                clsName = clsName + inner;
                            } else {
                                clsName = inner;
                            }
                        }
                        // The LinkedHashMap keeps each class's ignores in the order the
                        // definitions list them.
                        roundTripIgnores.computeIfAbsent(clsName, e -> new LinkedHashMap<>()).put(name, reason);
                    });
                }

                // A missing target defaults to BYTECODE_ROUND_TRIP, and a missing broken entry
                // leaves no expected failure.
                testCases.add(new TestCase(
                        cName.replace('/', '.'),
                        def.target != null ? def.target : Target.BYTECODE_ROUND_TRIP,
                        def.broken != null ? def.broken.buildData() : null,
                        roundTripIgnores
                ));
            }
        }
        return testCases;
    }

    @Override
    protected void postProcess(TestCaseEngineDescriptor root) throws IOException {
        Path statsPath = root.getOptionalPathConfig("coffeegrinder.test.stats");
        if (statsPath != null) {
            toDefs(root.tests(), false).save(statsPath);
        }
        Path defsPath = root.getOptionalPathConfig("coffeegrinder.test.defs");
        if (root.updateLibraryDefs && defsPath != null) {
            toDefs(root.tests(), true).save(defsPath);
        }
    }

    /**
     * In brief mode the default target is dropped, because locateTests restores it, and cases left
     * with nothing to record are omitted, so the file lists only deviations from the defaults.
     */
    private static LibraryTestCaseDef toDefs(List<TestCase> tests, boolean brief) {
        LibraryTestCaseDef def = new LibraryTestCaseDef();
        for (TestCase test : tests) {
            String cName = test.className.replace('.', '/');
            LibraryTestCaseDef.TestCaseDef caseDef = toDef(test, cName, brief);
            if (brief) {
                if (caseDef.target == Target.BYTECODE_ROUND_TRIP) {
                    caseDef.target = null;
                }
                if (isRedundant(caseDef)) {
                    continue;
                }
            }
            // Cases are keyed by internal slash name, the same form locateTests looks up.
            def.cases.put(cName, caseDef);
        }
        return def;
    }

    private static boolean isRedundant(LibraryTestCaseDef.TestCaseDef def) {
        return (def.target == null) && (def.broken == null) && (def.roundTripIgnore == null);
    }

    /**
     * A processing error is recorded as a broken entry with a null target, keeping its exception
     * class name, its message and, in full mode only, its stack trace split into lines with tabs
     * turned into four spaces. Otherwise the target actually reached is stored.
     */
    private static LibraryTestCaseDef.TestCaseDef toDef(TestCase test, String cName, boolean brief) {
        LibraryTestCaseDef.TestCaseDef caseDef = new LibraryTestCaseDef.TestCaseDef();
        if (test.processingError != null) {
            caseDef.target = null;
            caseDef.broken = new LibraryTestCaseDef.BrokenDef();
            caseDef.broken.exception = test.processingError.expected.getName();
            caseDef.broken.message = test.processingError.message;
            if (!brief && test.processingError.stackTrace != null) {
                caseDef.broken.stackTrace = test.processingError.stackTrace
                        .replace("\t", "    ")
                        .split("\n");
            }
        } else {
            caseDef.target = test.reachedTarget;
        }
        if (!test.appliedRoundTripIgnores.isEmpty()) {
            Map<String, String> rtIgnores = new LinkedHashMap<>();
            // Ignores for the case's own class keep bare member names, while other classes are
            // written as "fullInternalName.member", which locateTests reads back through its
            // startsWith branch.
            test.appliedRoundTripIgnores.forEach((clsName, ignores) -> ignores.forEach((name, reason) -> {
                if (!clsName.equals(cName)) {
                    name = clsName + "." + name;
                }
                rtIgnores.put(name, reason);
            }));
            // The map is set only when it holds entries, so isRedundant can treat a case with no
            // ignores as empty.
            if (!rtIgnores.isEmpty()) {
                caseDef.roundTripIgnore = rtIgnores;
            }
        }
        return caseDef;
    }

    /**
     * Check if this ClassReader is for a `top-level` declaration.
     * <p>
     * A class counts as top-level when it has no outer class, taken from its OuterClass
     * attribute or, failing that, from the name before its last '$', or when that outer
     * class does not exist in the input path.
     */
    private static boolean isTopLevelDecl(ClassReader reader, InputPath rootFs) {
        // Check OuterClass.
        OuterClassExtractor outerClassExtractor = new OuterClassExtractor();
        // Only the OuterClass attribute is needed, so method bodies are skipped.
        reader.accept(outerClassExtractor, ClassReader.SKIP_CODE);
        String cName = reader.getClassName();
        String outerName = outerClassExtractor.outerClass;
        if (outerName == null) {
            // Fall back to the name before the last '$'.
            int lastDollar = cName.lastIndexOf("$");
            if (lastDollar != -1) {
                outerName = cName.substring(0, lastDollar);
            }
        }
        // For example, "pkg/Foo$Bar" with no OuterClass attribute counts as top-level only if
        // "pkg/Foo" is not in the input path.
        return outerName == null || !rootFs.exists(outerName);
    }

    private static String getCName(Path clazzPath) throws IOException {
        try (InputStream is = Files.newInputStream(clazzPath)) {
            return new ClassReader(is).getClassName();
        }
    }
}
