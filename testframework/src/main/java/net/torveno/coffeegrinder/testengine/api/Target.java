package net.torveno.coffeegrinder.testengine.api;

/**
 * The steps a test case goes through, in order. A case's target is the last step it must pass.
 */
public enum Target {
    PROCESS,
    SOURCE,
    COMPILE,
    SEMANTIC_EQUIVALENCE,
    BYTECODE_ROUND_TRIP,
}
