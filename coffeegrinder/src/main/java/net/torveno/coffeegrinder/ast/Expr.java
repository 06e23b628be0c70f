package net.torveno.coffeegrinder.ast;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

/**
 * An expression. Types are JVM descriptors, "null" for the null literal.
 */
public sealed interface Expr {

    String type();

    /**
     * A number, string or null, typed as the bytecode pushed it; the printer narrows it where the
     * context asks for boolean, char, byte or short.
     */
    record Const(@Nullable Object value, String type) implements Expr { }

    record ClassLit(String desc) implements Expr {

        public String type() { return "Ljava/lang/Class;"; }
    }

    record This(String type) implements Expr { }

    record Load(LocalVar var) implements Expr {

        public String type() { return var.inline != null ? var.inline.type() : var.type; }
    }

    record Field(@Nullable Expr target, String owner, String name, String type) implements Expr { }

    /**
     * A call; a constructor call on this is super(...) or this(...).
     */
    record Invoke(@Nullable Expr target, boolean isSuper, String owner, String name, String desc, List<Expr> args) implements Expr {

        public String type() { return Type.getReturnType(desc).getDescriptor(); }
    }

    record New(String owner, String desc, List<Expr> args) implements Expr {

        public String type() { return "L" + owner + ";"; }
    }

    /**
     * With a non-empty init, printed as an array initializer.
     */
    record NewArray(String type, List<Expr> dims, List<Expr> init) implements Expr { }

    record ArrayLoad(Expr array, Expr index) implements Expr {

        public String type() { return array.type().substring(1); }
    }

    record ArrayLength(Expr array) implements Expr {

        public String type() { return "I"; }
    }

    /**
     * Arithmetic, bitwise and shift operators, comparisons, && and ||. A float comparison whose
     * NaN result differs from Java's is built as a negated comparison instead.
     */
    record Binary(String op, Expr left, Expr right, String type) implements Expr { }

    /**
     * "-" or "!".
     */
    record Unary(String op, Expr operand, String type) implements Expr { }

    record Cast(String type, Expr operand) implements Expr { }

    record InstanceOf(Expr operand, String desc) implements Expr {

        public String type() { return "Z"; }
    }

    record Ternary(Expr cond, Expr then, Expr otherwise) implements Expr {

        public String type() { return then.type().equals("null") ? otherwise.type() : then.type(); }
    }

    record Assign(Expr target, Expr value) implements Expr {

        public String type() { return target.type(); }
    }

    /**
     * "x++", "x--", "x += n" or "x -= n"; as an expression it is a post increment unless pre.
     */
    record Inc(LocalVar var, int amount, boolean pre) implements Expr {

        public String type() { return var.type; }
    }

    record Concat(List<Expr> parts) implements Expr {

        public String type() { return "Ljava/lang/String;"; }
    }
}
