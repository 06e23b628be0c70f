/*
 * Holds one test case's configured expectations, which never change after construction, together
 * with mutable outcome fields. LibraryTestCaseEngine.toDef reads the outcome fields after
 * execution to rebuild definition entries. BrokenData describes an expected failure by throwable
 * class, optional message and optional stack trace.
 */
package net.torveno.coffeegrinder.testengine.testcase;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.torveno.coffeegrinder.testengine.api.Broken;
import net.torveno.coffeegrinder.testengine.api.DecompileTest;
import net.torveno.coffeegrinder.testengine.api.Target;

import org.jetbrains.annotations.Nullable;

/**
 * Information about a test case.
 */
public class TestCase {

    public final String className;
    public final Target target;
    @Nullable
    public final BrokenData brokenData;
    /**
     * The outer key is an internal slash class name and the inner map goes from member name to the
     * reason it is ignored.
     */
    public final Map<String, Map<String, String>> roundTripIgnores;

    @Nullable
    public Target reachedTarget;
    @Nullable
    public BrokenData processingError;
    /**
     * Starts empty and keeps insertion order, in the same class-then-member layout as
     * roundTripIgnores.
     */
    public Map<String, Map<String, String>> appliedRoundTripIgnores = new LinkedHashMap<>();

    public TestCase(String className, Target target, @Nullable BrokenData brokenData, Map<String, Map<String, String>> roundTripIgnores) {
        this.className = className;
        this.target = target;
        this.brokenData = brokenData;
        this.roundTripIgnores = roundTripIgnores;
    }

    public String path() {
        // Gives the internal name form, so "a.b.C" becomes "a/b/C".
        return className.replace('.', '/');
    }

    public Collection<String> getRoundTripIgnores(String cName) {
        // Returns only the member names, and a class with no entries gives an empty collection.
        return roundTripIgnores.getOrDefault(cName, ImmutableMap.of()).keySet();
    }

    public static class BrokenData {

        public final Class<? extends Throwable> expected;
        public final boolean ignoreExceptionMessages;
        @Nullable
        public final String message;
        @Nullable
        public final String stackTrace;

        public BrokenData(Broken broken) {
            // Message lines are joined with newlines, and an empty message array becomes null.
            this(broken.expected(), broken.ignoreExceptionMessage(), broken.message().length != 0 ? String.join("\n", broken.message()) : null);
        }

        public BrokenData(Class<? extends Throwable> expected, boolean ignoreExceptionMessages, @Nullable String message) {
            this(expected, ignoreExceptionMessages, message, null);
        }

        public BrokenData(Class<? extends Throwable> expected, boolean ignoreExceptionMessages, @Nullable String message, @Nullable String stackTrace) {
            this.expected = expected;
            this.ignoreExceptionMessages = ignoreExceptionMessages;
            this.message = message;
            this.stackTrace = stackTrace;
        }

        @Nullable
        public static BrokenData from(DecompileTest test) {
            Broken[] annotations = test.broken();
            if (annotations.length == 0) {
                return null;
            }
            if (annotations.length > 1) {
                throw new IllegalArgumentException("More than one Broken annotation.");
            }
            return new BrokenData(annotations[0]);
        }
    }
}
