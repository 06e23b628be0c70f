package net.torveno.coffeegrinder.ast;

import org.jetbrains.annotations.Nullable;

/**
 * A local variable or parameter. Stack values carried across a branch become stack variables,
 * which are inlined back into their single use once the branches are structured.
 */
public final class LocalVar {

    public final int slot;
    public final String name;
    public String type;
    public final boolean stack;
    /**
     * Parameters, catch variables and stack variables need no declaration statement.
     */
    public boolean declared;
    @Nullable
    public Expr inline;

    public LocalVar(int slot, String name, String type, boolean stack) {
        this.slot = slot;
        this.name = name;
        this.type = type;
        this.stack = stack;
        this.declared = stack;
    }

    /**
     * The dump names a variable by slot and type, so renaming it changes nothing.
     */
    @Override
    public String toString() {
        return inline != null ? inline.toString() : "local" + slot + ":" + type;
    }
}
