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
import net.torveno.coffeegrinder.testengine.testcase.util.LibraryTestCaseDef.BrokenDef;
import net.torveno.coffeegrinder.testengine.testcase.util.LibraryTestCaseDef.TestCaseDef;
import net.torveno.coffeegrinder.testengine.testcase.util.OuterClassExtractor;

import org.objectweb.asm.ClassReader;

/**
 * Makes every top-level class in the input a test case. Settings come from the defs file rather
 * than annotations, and the target defaults to BYTECODE_ROUND_TRIP.
 */
public class LibraryTestCaseEngine extends DecompileTestCaseEngine {

    public LibraryTestCaseEngine() {
        super("testcase-library-engine", "coffeegrinder.testcases.library");
    }

    @Override
    protected List<TestCase> locateTests(TestCaseEngineDescriptor ctx) throws IOException {
        LibraryTestCaseDef testCaseDefs = LibraryTestCaseDef.load(ctx.getOptionalPathConfig("coffeegrinder.test.defs"));
        // Stored on the root so later steps can read the loaded defs.
        ctx.libraryDefs = testCaseDefs;

        List<TestCase> testCases = new LinkedList<>();

        for (Path path : ctx.inputClassPaths.allFiles()) {
            if (!path.getFileName().toString().endsWith(".class")) continue;
            try (InputStream is = Files.newInputStream(path)) {
                ClassReader reader = new ClassReader(is);
                if (reader.getClassName().equals("module-info")) continue;
                // A nested class whose outer class is also in the input does not become a case of
                // its own.
                if (!isTopLevelDecl(reader, ctx.inputClassPaths)) continue;
                String cName = reader.getClassName();
                // Used without a null check, so get must return a definition even for classes not
                // listed.
                TestCaseDef def = testCaseDefs.get(cName);
                Map<String, Map<String, String>> roundTripIgnores = new HashMap<>();
                if (def.roundTripIgnore != null) {
                    def.roundTripIgnore.forEach((name, reason) -> {
                        String clsName = cName;
                        // Keys are split at the first dot. For class "a/B", "$C.f" gives class
                        // "a/B$C" and member "f". "a/B$C.f" gives the same, and "f" alone stays
                        // under "a/B".
                        int dot = name.indexOf('.');
                        if (dot != -1) {
                            String inner = name.substring(0, dot);
                            name = name.substring(dot + 1);
                            if (!inner.startsWith(clsName)) {
                                clsName = cName + inner;
                            } else {
                                clsName = inner;
                            }
                        }
                        roundTripIgnores.computeIfAbsent(clsName, e -> new LinkedHashMap<>()).put(name, reason);
                    });
                }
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
        // Stats are written on every run, without brief mode, so stack traces are kept. Defs are
        // rewritten only when the update flag is set.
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
     * In brief mode the default target is dropped, and cases with nothing left to record are left
     * out. The defs file then holds only exceptions to the defaults.
     */
    private static LibraryTestCaseDef toDefs(List<TestCase> tests, boolean brief) {
        LibraryTestCaseDef def = new LibraryTestCaseDef();
        for (TestCase test : tests) {
            String cName = test.className.replace('.', '/');
            TestCaseDef caseDef = toDef(test, cName, brief);
            if (brief) {
                if (caseDef.target == Target.BYTECODE_ROUND_TRIP) {
                    caseDef.target = null;
                }
                if (isRedundant(caseDef)) continue;
            }
            def.cases.put(cName, caseDef);
        }
        return def;
    }

    private static boolean isRedundant(TestCaseDef def) {
        return def.target == null
                && def.broken == null
                && def.roundTripIgnore == null;
    }

    private static TestCaseDef toDef(TestCase test, String cName, boolean brief) {
        TestCaseDef caseDef = new TestCaseDef();
        if (test.processingError != null) {
            // A failing case records its expected exception in place of a reached target.
            caseDef.target = null;
            caseDef.broken = new BrokenDef();
            caseDef.broken.exception = test.processingError.expected.getName();
            caseDef.broken.message = test.processingError.message;
            if (!brief && test.processingError.stackTrace != null) {
                // Tabs become four spaces and the trace is split into one array element per line.
                caseDef.broken.stackTrace = test.processingError.stackTrace
                        .replace("\t", "    ")
                        .split("\n");
            }
        } else {
            caseDef.target = test.reachedTarget;
        }

        if (!test.appliedRoundTripIgnores.isEmpty()) {
            Map<String, String> rtIgnores = new LinkedHashMap<>();
            test.appliedRoundTripIgnores.forEach((clsName, ignores) ->
                    ignores.forEach((name, reason) -> {
                        // This reverses the split in locateTests. Ignores on the case's own class
                        // stay bare, and others get the full name, e.g. "a/B$C.f". locateTests
                        // reads that back through its startsWith branch.
                        if (!clsName.equals(cName)) {
                            name = clsName + '.' + name;
                        }
                        rtIgnores.put(name, reason);
                    })
            );
            if (!rtIgnores.isEmpty()) {
                caseDef.roundTripIgnore = rtIgnores;
            }
        }
        return caseDef;
    }

    private static boolean isTopLevelDecl(ClassReader reader, InputPath rootFs) {
        OuterClassExtractor outerClassExtractor = new OuterClassExtractor();
        reader.accept(outerClassExtractor, ClassReader.SKIP_CODE);
        String cName = reader.getClassName();
        String outerName = outerClassExtractor.outerClass;
        // Without an outer class from the class file, the name is cut at its last '$': "a/B$C$D"
        // gives "a/B$C".
        if (outerName == null) {
            int lastDollar = cName.lastIndexOf("$");
            if (lastDollar != -1) {
                outerName = cName.substring(0, lastDollar);
            }
        }
        // A nested class whose outer class is absent from the input counts as top-level.
        return outerName == null || !rootFs.exists(outerName);
    }

    private static String getCName(Path clazzPath) throws IOException {
        try (InputStream is = Files.newInputStream(clazzPath)) {
            return new ClassReader(is).getClassName();
        }
    }
}
