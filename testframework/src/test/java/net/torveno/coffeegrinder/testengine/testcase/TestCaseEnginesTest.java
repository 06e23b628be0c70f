/*
 * Drives the testcase engines end to end through the JUnit EngineTestKit, on class files copied
 * from compiled fixtures into a temporary directory. run gathers each step's last event keyed by
 * "case/step", and outcome turns it into a status name or SKIPPED, so each test reads as a table
 * of expected results per case and target. Options are given as flat key/value pairs on top of a
 * base map that enables the engines and points classes, output, JDK and javac arguments at the
 * temp directory. One test calls LibraryTestCaseEngine.locateTests directly with a hand-built
 * ConfigurationParameters to inspect the parsed defs.
 */
package net.torveno.coffeegrinder.testengine.testcase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.torveno.coffeegrinder.testengine.api.Target;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.ConfigurationParameters;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Event;
import org.junit.platform.testkit.engine.EventType;

import static org.junit.jupiter.api.Assertions.*;

class TestCaseEnginesTest {

    @TempDir
    Path dir;

    @Test
    void nothingIsDiscoveredWhileTheEngineIsOff() {
        // Without the enabling keys in the configuration, the engine yields no test events.
        var results = EngineTestKit.engine("testcase-engine").configurationParameters(Map.of()).execute();
        assertEquals(0, results.testEvents().count());
    }

    @Test
    void casesRunToTheirTargetsAndUpdateWritesGoldens() throws IOException {
        Path classes = fixtures("Simple", "Generic", "WithLambda", "Excluded");
        // A golden under out/ with no matching case is expected to be deleted by the update run.
        Path stale = Files.createDirectories(dir.resolve("out/old")).resolve("Gone.java");
        Files.writeString(stale, "class Gone {}");

        Map<String, Event> events = run("testcase-engine", classes, "coffeegrinder.test.update", "true");

        // Excluded is copied in with the others but is not among the discovered cases.
        assertEquals(Set.of("fixture.Simple", "fixture.Generic", "fixture.WithLambda"), cases(events));
        for (Target target : Target.values()) {
            assertEquals("SUCCESSFUL", outcome(events, "fixture.Simple", target));
        }
        // WithLambda's PROCESS step aborts, so its SOURCE step is skipped, as after any step that
        // did not pass.
        assertEquals("ABORTED", outcome(events, "fixture.WithLambda", Target.PROCESS));
        assertEquals("SKIPPED", outcome(events, "fixture.WithLambda", Target.SOURCE));
        assertEquals("SUCCESSFUL", outcome(events, "fixture.Generic", Target.SEMANTIC_EQUIVALENCE));
        // Generic passes SEMANTIC_EQUIVALENCE while its BYTECODE_ROUND_TRIP step ends aborted
        // rather than failed.
        assertEquals("ABORTED", outcome(events, "fixture.Generic", Target.BYTECODE_ROUND_TRIP));
        assertTrue(Files.readString(dir.resolve("out/fixture/Simple.java")).contains("return x * 2;"));
        assertFalse(Files.exists(stale));
    }

    @Test
    void wrongGoldensAndMissingOnesInTheMandatoryPackageFailSourceAndTerseAbortsCarryNoCause() throws IOException {
        Path classes = fixtures("Simple", "Generic", "WithLambda");
        run("testcase-engine", classes, "coffeegrinder.test.update", "true");
        // Corrupt one golden and delete another, so the next run compares against a wrong file and
        // a missing one.
        Files.writeString(dir.resolve("out/fixture/Simple.java"), "wrong");
        Files.delete(dir.resolve("out/fixture/Generic.java"));

        // "fix" is a prefix of the package, not the package.
        Map<String, Event> events = run("testcase-engine", classes, "coffeegrinder.test.terse_aborts", "true", "coffeegrinder.test.mandatory_output_package", "fix");

        // The mismatch fails SOURCE, and the later steps of Simple are skipped.
        assertEquals("FAILED", outcome(events, "fixture.Simple", Target.SOURCE));
        assertEquals("SKIPPED", outcome(events, "fixture.Simple", Target.COMPILE));
        assertEquals("SKIPPED", outcome(events, "fixture.Simple", Target.BYTECODE_ROUND_TRIP));
        // With the mandatory package set only to the prefix "fix", the missing golden for
        // fixture.Generic does not fail SOURCE.
        assertEquals("SUCCESSFUL", outcome(events, "fixture.Generic", Target.SOURCE));
        TestExecutionResult aborted = events.get("fixture.Generic/BYTECODE_ROUND_TRIP").getRequiredPayload(TestExecutionResult.class);
        assertEquals(TestExecutionResult.Status.ABORTED, aborted.getStatus());
        // Terse aborts drop the cause, both for a step past its target and for the known-broken
        // WithLambda case.
        assertNull(aborted.getThrowable().orElseThrow().getCause());
        TestExecutionResult knownBroken = events.get("fixture.WithLambda/PROCESS").getRequiredPayload(TestExecutionResult.class);
        assertEquals(TestExecutionResult.Status.ABORTED, knownBroken.getStatus());
        assertNull(knownBroken.getThrowable().orElseThrow().getCause());

        // Naming the exact package makes the missing golden a failure.
        events = run("testcase-engine", classes, "coffeegrinder.test.mandatory_output_package", "fixture");
        assertEquals("FAILED", outcome(events, "fixture.Generic", Target.SOURCE));
    }

    @Test
    void libraryDefsGiveTargetsBrokenAndRoundTripIgnores() throws IOException {
        Path classes = fixtures("Simple", "Outer");
        Path defs = dir.resolve("defs.json");
        Files.writeString(defs, """
                {"cases": {"fixture/Outer": {"target": "COMPILE", "broken": {"exception": "java/lang/IllegalStateException", "message": "bad"},
                    "roundTripIgnore": {"m": "a", "$Inner.n": "b", "fixture/Outer$Inner.o": "c"}}}}""");
        // Case keys in the defs use slash-separated class names, while the engine reports dotted
        // ones.
        Map<String, String> config = config(classes, "coffeegrinder.test.defs", defs.toString());
        LibraryTestCaseEngine engine = new LibraryTestCaseEngine();
        TestCaseEngineDescriptor root = new TestCaseEngineDescriptor(engine, UniqueId.forEngine("test"), parameters(config));

        Map<String, TestCase> tests = new HashMap<>();
        engine.locateTests(root).forEach(e -> tests.put(e.className, e));

        // The nested class belongs to its outer class.
        assertEquals(Set.of("fixture.Simple", "fixture.Outer"), tests.keySet());
        TestCase outer = tests.get("fixture.Outer");
        // Outer takes its target and broken exception from the defs; Simple, with no entry, gets
        // BYTECODE_ROUND_TRIP and no broken data.
        assertEquals(Target.COMPILE, outer.target);
        assertEquals(IllegalStateException.class, outer.brokenData.expected);
        assertEquals("bad", outer.brokenData.message);
        // The ignores are grouped per class: "m" stays on fixture/Outer, while "$Inner.n" and the
        // full "fixture/Outer$Inner.o" both land on the nested class.
        assertEquals(Map.of("fixture/Outer", Map.of("m", "a"), "fixture/Outer$Inner", Map.of("n", "b", "o", "c")), outer.roundTripIgnores);
        assertEquals(Target.BYTECODE_ROUND_TRIP, tests.get("fixture.Simple").target);
        assertNull(tests.get("fixture.Simple").brokenData);
    }

    @Test
    void libraryWritesStatsAndBriefDefsThatASecondRunPasses() throws IOException {
        Path classes = fixtures("Simple", "WithLambda", "Generic");
        Path defs = dir.resolve("defs.json");
        Files.writeString(defs, "{\"cases\": {\"fixture/Generic\": {\"roundTripIgnore\": {\"names\": \"signature\"}}}}");
        Path stats = dir.resolve("stats.json");
        String[] options = { "coffeegrinder.test.defs", defs.toString(), "coffeegrinder.test.stats", stats.toString() };
        // The first run updates goldens and defs and writes full stats; options holds the defs and
        // stats paths for reuse in the second run.
        run("testcase-library-engine", classes, "coffeegrinder.test.update", "true", "coffeegrinder.testcases.library.update_defs", "true", options[0], options[1], options[2], options[3]);

        JsonObject full = JsonParser.parseString(Files.readString(stats)).getAsJsonObject().getAsJsonObject("cases");
        assertEquals("BYTECODE_ROUND_TRIP", full.getAsJsonObject("fixture/Simple").get("target").getAsString());
        // The ignored member let the round trip pass.
        assertEquals("BYTECODE_ROUND_TRIP", full.getAsJsonObject("fixture/Generic").get("target").getAsString());
        // The stats keep the stack trace of a broken case, while the brief defs written back keep
        // only the exception's class name.
        assertTrue(full.getAsJsonObject("fixture/WithLambda").getAsJsonObject("broken").has("stackTrace"));
        JsonObject brief = JsonParser.parseString(Files.readString(defs)).getAsJsonObject().getAsJsonObject("cases");
        // Only WithLambda, which is broken, and Generic, which has an ignore, get entries in the
        // brief defs; Simple gets none.
        assertEquals(Set.of("fixture/WithLambda", "fixture/Generic"), brief.keySet());
        assertEquals("{\"names\":\"signature\"}", brief.getAsJsonObject("fixture/Generic").get("roundTripIgnore").toString());
        JsonObject broken = brief.getAsJsonObject("fixture/WithLambda").getAsJsonObject("broken");
        assertEquals("java.lang.UnsupportedOperationException", broken.get("exception").getAsString());
        assertFalse(broken.has("stackTrace"));

        // Rerunning with the rewritten defs, WithLambda's known break aborts instead of failing,
        // and Simple still passes its round trip.
        Map<String, Event> events = run("testcase-library-engine", classes, options);
        assertEquals("ABORTED", outcome(events, "fixture.WithLambda", Target.PROCESS));
        assertEquals("SUCCESSFUL", outcome(events, "fixture.Simple", Target.BYTECODE_ROUND_TRIP));
    }

    private Path fixtures(String... names) throws IOException {
        // Copies each named fixture class and its $-suffixed nested classes into classes/fixture;
        // for "Simple" the pattern matches Simple.class and Simple$1.class but not SimpleX.class.
        // The returned classes directory is the package root.
        Path classes = Files.createDirectories(dir.resolve("classes/fixture"));
        Path compiled = Path.of("target/test-classes/fixture");
        try (var files = Files.list(compiled)) {
            for (Path file : files.toList()) {
                for (String name : names) {
                    if (file.getFileName().toString().matches(name + "(\\$.*)?\\.class")) {
                        Files.copy(file, classes.resolve(file.getFileName()));
                    }
                }
            }
        }
        return classes.getParent();
    }

    private Map<String, String> config(Path classes, String... options) {
        // Base configuration enabling both engines, with the running JDK as the Java under test
        // and -g for javac; options must come in key/value pairs, which add to or override these
        // entries.
        Map<String, String> config = new HashMap<>(Map.of(
                "coffeegrinder.testcases", "true",
                "coffeegrinder.testcases.library", "true",
                "coffeegrinder.test.classes", classes.toString(),
                "coffeegrinder.test.java_under_test", System.getProperty("java.home"),
                "coffeegrinder.test.output", dir.resolve("out").toString(),
                "coffeegrinder.test.javac_args", "[\"-g\"]"));
        for (int i = 0; i < options.length; i += 2) {
            config.put(options[i], options[i + 1]);
        }
        return config;
    }

    /**
     * The last event of each step, keyed by "case/step".
     */
    private Map<String, Event> run(String engine, Path classes, String... options) {
        // Putting into the map keeps only the last event per key, which is a step's finished or
        // skipped event; segment 1 is the case and segment 2 the step.
        Map<String, Event> events = new TreeMap<>();
        for (Event event : EngineTestKit.engine(engine).configurationParameters(config(classes, options)).execute().testEvents().list()) {
            List<UniqueId.Segment> segments = event.getTestDescriptor().getUniqueId().getSegments();
            events.put(segments.get(1).getValue() + "/" + segments.get(2).getValue(), event);
        }
        return events;
    }

    private static Set<String> cases(Map<String, Event> events) {
        // The case name is the key part before the first slash; repeats collapse in the set.
        return Set.copyOf(events.keySet().stream().map(e -> e.substring(0, e.indexOf('/'))).toList());
    }

    private static String outcome(Map<String, Event> events, String testCase, Target target) {
        Event event = events.get(testCase + "/" + target);
        // A skipped event carries no TestExecutionResult, so it is handled before the payload is
        // read.
        if (event.getType() == EventType.SKIPPED) return "SKIPPED";
        return event.getRequiredPayload(TestExecutionResult.class).getStatus().name();
    }

    private static ConfigurationParameters parameters(Map<String, String> config) {
        // A minimal ConfigurationParameters over the map for calling the engine without the test
        // kit; getBoolean reads any value other than a case-insensitive "true" as false.
        return new ConfigurationParameters() {
            @Override
            public Optional<String> get(String key) {
                return Optional.ofNullable(config.get(key));
            }

            @Override
            public Optional<Boolean> getBoolean(String key) {
                return get(key).map(Boolean::parseBoolean);
            }

            @Override
            public Set<String> keySet() {
                return config.keySet();
            }
        };
    }
}
