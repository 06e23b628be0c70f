/*
 * Turns a ClassDecl into Java source by appending to one StringBuilder, so each instance is meant
 * for a single print call. print writes the package, the class header, the fields and the methods,
 * and passes each body to block and stmt. stmt renders one-line statements through simple and
 * expressions through expr and atom. expr gets an expected JVM descriptor from its context (a
 * parameter, assignment target, return type or condition) and uses it to print int constants and
 * 0/1 ternaries as booleans, chars, bytes or shorts. The current method is kept in a field, so
 * print sets it before printing any of that method's statements.
 */
package net.torveno.coffeegrinder.ast;

import java.util.ArrayList;
import java.util.List;

import net.torveno.coffeegrinder.ast.ClassDecl.FieldDecl;
import net.torveno.coffeegrinder.ast.ClassDecl.MethodDecl;
import net.torveno.coffeegrinder.ast.Expr.*;
import net.torveno.coffeegrinder.ast.Stmt.*;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Prints a {@link ClassDecl} as Java source. Operands that are not atoms are put in parentheses,
 * so the tree needs no precedence rules.
 */
final class JavaPrinter {

    /**
     * FLAGS and MODIFIERS are parallel arrays: entry i of one names the bit of the other, and this
     * order is the order modifiers print in.
     */
    private static final int[] FLAGS = { ACC_PUBLIC, ACC_PROTECTED, ACC_PRIVATE, ACC_ABSTRACT, ACC_STATIC, ACC_FINAL, ACC_TRANSIENT, ACC_VOLATILE, ACC_SYNCHRONIZED, ACC_NATIVE };
    private static final String[] MODIFIERS = { "public", "protected", "private", "abstract", "static", "final", "transient", "volatile", "synchronized", "native" };
    private static final int FIELD_FLAGS = ACC_PUBLIC | ACC_PROTECTED | ACC_PRIVATE | ACC_STATIC | ACC_FINAL | ACC_TRANSIENT | ACC_VOLATILE;
    /**
     * METHOD_FLAGS leaves out ACC_TRANSIENT and ACC_VOLATILE, whose bits equal ACC_VARARGS and
     * ACC_BRIDGE on methods, so those bits never print as modifiers.
     */
    private static final int METHOD_FLAGS = ACC_PUBLIC | ACC_PROTECTED | ACC_PRIVATE | ACC_ABSTRACT | ACC_STATIC | ACC_FINAL | ACC_SYNCHRONIZED | ACC_NATIVE;

    private final ClassDecl cls;
    private final String pkg;
    private final StringBuilder out = new StringBuilder();
    /**
     * Read by simple for return types and by expr for static field access inside <clinit>; it
     * stays null until print reaches the first method.
     */
    private MethodDecl method;

    JavaPrinter(ClassDecl cls) {
        this.cls = cls;
        // Package prefix with its trailing slash: "a/b/C" gives "a/b/", and a name without a slash
        // gives "" because lastIndexOf returns -1.
        pkg = cls.name().substring(0, cls.name().lastIndexOf('/') + 1);
    }

    String print() {
        if (!pkg.isEmpty()) {
            // The append range drops the trailing slash, so "a/b/" prints as "package a.b;".
            out.append("package ").append(pkg.replace('/', '.'), 0, pkg.length() - 1).append(";\n\n");
        }
        boolean isInterface = (cls.access() & ACC_INTERFACE) != 0;
        // An interface prints only public; a class may also show abstract and final.
        out.append(modifiers(cls.access(), isInterface ? ACC_PUBLIC : ACC_PUBLIC | ACC_ABSTRACT | ACC_FINAL));
        out.append(isInterface ? "interface " : "class ").append(className(cls.name()));
        if (cls.superName() != null && !cls.superName().equals("java/lang/Object")) {
            out.append(" extends ").append(className(cls.superName()));
        }
        if (!cls.interfaces().isEmpty()) {
            // An interface's superinterfaces follow extends, while a class lists them after
            // implements.
            out.append(isInterface ? " extends " : " implements ").append(String.join(", ", cls.interfaces().stream().map(this::className).toList()));
        }
        out.append(" {\n");
        for (FieldDecl field : cls.fields()) {
            out.append("    ").append(modifiers(field.access(), FIELD_FLAGS)).append(typeName(field.desc())).append(' ').append(field.name());
            if (field.value() != null) {
                // A String value always prints as a string literal; any other value takes the
                // field's descriptor as its type, so an int 1 stored for a boolean field prints as
                // true.
                out.append(" = ").append(expr(new Const(field.value(), field.value() instanceof String ? "Ljava/lang/String;" : field.desc()), null));
            }
            out.append(";\n");
        }
        for (MethodDecl m : cls.methods()) {
            method = m;
            out.append("\n    ");
            // A <clinit> method prints as a static initializer block, with no modifiers or
            // signature.
            if (m.name().equals("<clinit>")) {
                out.append("static");
            } else {
                out.append(modifiers(m.access(), METHOD_FLAGS));
                // An interface method that is neither abstract, static nor private has a body, so
                // Java requires the default keyword.
                if (isInterface && (m.access() & (ACC_ABSTRACT | ACC_STATIC | ACC_PRIVATE)) == 0) out.append("default ");
                out.append(m.name().equals("<init>") ? className(cls.name()) : typeName(Type.getReturnType(m.desc()).getDescriptor()) + " " + m.name());
                List<String> params = new ArrayList<>();
                for (LocalVar param : m.params()) {
                    params.add(typeName(param.type) + " " + param.name);
                }
                if ((m.access() & ACC_VARARGS) != 0) {
                    // The first "[] " in the last parameter becomes "... ": "String[] args" gives
                    // "String... args", and "int[][] x" gives "int[]... x", because "[] " first
                    // matches at the final bracket pair.
                    params.set(params.size() - 1, params.getLast().replaceFirst("\\[] ", "... "));
                }
                out.append('(').append(String.join(", ", params)).append(')');
                if (!m.exceptions().isEmpty()) {
                    out.append(" throws ").append(String.join(", ", m.exceptions().stream().map(this::className).toList()));
                }
            }
            if (m.body() == null) {
                out.append(";\n");
            } else {
                // Bodies open at depth 1, so their statements are indented eight spaces.
                block(m.body(), 1);
                out.append('\n');
            }
        }
        return out.append("}\n").toString();
    }

    /**
     * Opens the brace on the caller's line and prints each statement one level deeper. It closes
     * at the caller's depth without a newline, so the caller can append else, catch or while on
     * the same line.
     */
    private void block(List<Stmt> body, int depth) {
        out.append(" {\n");
        for (Stmt stmt : body) {
            stmt(stmt, depth + 1);
        }
        out.append("    ".repeat(depth)).append('}');
    }

    private void stmt(Stmt stmt, int depth) {
        out.append("    ".repeat(depth));
        switch (stmt) {
            case If s -> {
                out.append("if (").append(expr(s.cond(), "Z")).append(')');
                block(s.then(), depth);
                List<Stmt> otherwise = s.otherwise();
                // An else branch holding only an if is chained as "else if". The nested stmt call
                // is given depth 0 because its position is already on this line, and it writes its
                // own newline, so the early return skips the second one.
                if (otherwise != null && otherwise.size() == 1 && otherwise.getFirst() instanceof If) {
                    out.append(" else ");
                    stmt(otherwise.getFirst(), 0);
                    return;
                }
                if (otherwise != null) {
                    out.append(" else");
                    block(otherwise, depth);
                }
            }
            case While s -> {
                out.append("while (").append(expr(s.cond(), "Z")).append(')');
                block(s.body(), depth);
            }
            case DoWhile s -> {
                out.append("do");
                block(s.body(), depth);
                // Only do-while ends with a semicolon after its closing part.
                out.append(" while (").append(expr(s.cond(), "Z")).append(");");
            }
            case For s -> {
                List<String> init = new ArrayList<>();
                for (Stmt decl : s.init()) {
                    // Only the first declaration keeps its type name; later ones lose the type
                    // name and the following space, so two int declarations print as "int i = 0, j
                    // = 10". Every init after the first must be a Decl, or the cast fails.
                    init.add(init.isEmpty() ? simple(decl) : simple(decl).substring(typeName(((Decl) decl).var().type).length() + 1));
                }
                out.append("for (").append(String.join(", ", init)).append("; ").append(expr(s.cond(), "Z")).append("; ");
                out.append(String.join(", ", s.update().stream().map(this::simple).toList())).append(')');
                block(s.body(), depth);
            }
            case Try s -> {
                out.append("try");
                block(s.body(), depth);
                for (Catch c : s.catches()) {
                    out.append(" catch (").append(className(c.type())).append(' ').append(c.var().name).append(')');
                    block(c.body(), depth);
                }
            }
            // Any statement without a case above is printed through simple, which throws for
            // anything compound.
            default -> out.append(simple(stmt)).append(';');
        }
        out.append('\n');
    }

    /**
     * Renders a one-line statement without its semicolon, so For can join several with commas
     * while stmt adds the terminator.
     */
    private String simple(Stmt stmt) {
        return switch (stmt) {
            case ExprStmt s -> expr(s.expr(), null);
            case Decl s -> typeName(s.var().type) + " " + s.var().name + (s.init() != null ? " = " + expr(s.init(), s.var().type) : "");
            // The value is expected as the method's return type, so a constant 1 returned from a
            // boolean method prints true.
            case Return s -> s.value() == null ? "return" : "return " + expr(s.value(), Type.getReturnType(method.desc()).getDescriptor());
            case Throw s -> "throw " + expr(s.value(), null);
            case Break s -> "break";
            case Continue s -> "continue";
            default -> throw new IllegalStateException("Not a simple statement: " + stmt);
        };
    }

    /**
     * The expected type narrows int constants and boolean ternaries to what the context takes.
     */
    private String expr(Expr e, @Nullable String expected) {
        return switch (e) {
            // An inlined local prints as the expression it stands for, keeping the same expected
            // type.
            case Load l when l.var().inline != null -> expr(l.var().inline, expected);
            case Load l -> l.var().name;
            // Only int-typed constants are retyped: Const(1, "I") expected as "Z" prints true, and
            // as "C" prints a char literal. A long or String constant keeps its own type.
            case Const c -> constant(c.value(), expected != null && c.type().equals("I") ? expected : c.type());
            // In boolean context, cond ? 1 : 0 prints as cond, and the next case prints cond ? 0 :
            // 1 as !cond.
            case Ternary t when "Z".equals(expected) && isInt(t.then(), 1) && isInt(t.otherwise(), 0) -> expr(t.cond(), expected);
            case Ternary t when "Z".equals(expected) && isInt(t.then(), 0) && isInt(t.otherwise(), 1) -> "!" + atom(t.cond(), expected);
            case Ternary t -> atom(t.cond(), "Z") + " ? " + atom(t.then(), expected) + " : " + atom(t.otherwise(), expected);
            case ClassLit c -> typeName(c.desc()) + ".class";
            case This t -> "this";
            // javac names the class of the qualifier as the owner, so this field was super's.
            case Field f when f.target() instanceof This && !f.owner().equals(cls.name()) -> "super." + f.name();
            case Field f when f.target() != null -> atom(f.target(), null) + "." + f.name();
            // A blank final static can only be assigned through its simple name.
            case Field f when f.owner().equals(cls.name()) && method.name().equals("<clinit>") -> f.name();
            case Field f -> className(f.owner()) + "." + f.name();
            // A constructor call used as an expression is this(...) when the owner is this class
            // and super(...) otherwise.
            case Invoke i when i.name().equals("<init>") -> (i.owner().equals(cls.name()) ? "this" : "super") + args(i.desc(), i.args());
            // A call without a target is a static call, qualified by its owner's class name.
            case Invoke i when i.target() == null -> className(i.owner()) + "." + i.name() + args(i.desc(), i.args());
            case Invoke i -> (i.isSuper() ? "super" : atom(i.target(), null)) + "." + i.name() + args(i.desc(), i.args());
            case New n -> "new " + className(n.owner()) + args(n.desc(), n.args());
            // Each element is expected as the component type, found by dropping one leading "[":
            // for "[Z", the constants 0 and 1 print as false and true, as in "new boolean[]{false,
            // true}".
            case NewArray n when !n.init().isEmpty() -> "new " + typeName(n.type()) + "{" + String.join(", ", n.init().stream().map(v -> expr(v, n.type().substring(1))).toList()) + "}";
            // The given dimensions come first and the remaining ones print as empty brackets:
            // "[[I" with one dimension n gives "new int[n][]".
            case NewArray n -> "new " + typeName(Type.getType(n.type()).getElementType().getDescriptor())
                    + String.join("", n.dims().stream().map(d -> "[" + expr(d, null) + "]").toList())
                    + "[]".repeat(Type.getType(n.type()).getDimensions() - n.dims().size());
            case ArrayLoad a -> atom(a.array(), null) + "[" + expr(a.index(), null) + "]";
            case ArrayLength a -> atom(a.array(), null) + ".length";
            // An int compared with 0 that later turned out to be a boolean.
            case Binary b when b.op().matches("[=!]=") && b.left().type().equals("Z") && isInt(b.right(), 0) -> (b.op().equals("==") ? "!" + atom(b.left(), "Z") : expr(b.left(), "Z"));
            case Binary b -> {
                // A boolean operand makes the other one boolean too, such as a 0 or 1 ternary.
                String operands = b.op().matches("[=!]=|[&|^]") && (b.left().type().equals("Z") || b.right().type().equals("Z")) ? "Z" : null;
                yield atom(b.left(), operands) + " " + b.op() + " " + atom(b.right(), operands);
            }
            // A "!" asks for a boolean operand, so a 0/1 ternary under it folds into its
            // condition.
            case Unary u -> u.op() + atom(u.operand(), u.op().equals("!") ? "Z" : null);
            case Cast c -> "(" + typeName(c.type()) + ") " + atom(c.operand(), null);
            case InstanceOf i -> atom(i.operand(), null) + " instanceof " + typeName(i.desc());
            // The value is expected as the target's type, so assigning 1 to a boolean local prints
            // "= true".
            case Assign a -> expr(a.target(), null) + " = " + expr(a.value(), a.target().type());
            case Inc i when (i.amount() == 1 || i.amount() == -1) && i.pre() -> (i.amount() == 1 ? "++" : "--") + i.var().name;
            case Inc i when i.amount() == 1 || i.amount() == -1 -> i.var().name + (i.amount() == 1 ? "++" : "--");
            // Amounts other than ±1 use compound forms: an amount of -3 prints "x -= 3".
            case Inc i -> i.var().name + (i.amount() > 0 ? " += " + i.amount() : " -= " + -i.amount());
            case Concat c -> {
                // Parts are wrapped as atoms, so an arithmetic part such as a + b prints in
                // parentheses and is not read as string concatenation.
                List<String> parts = new ArrayList<>(c.parts().stream().map(p -> atom(p, null)).toList());
                // Without a string among the first two operands, "+" would add them as numbers.
                if (c.parts().stream().limit(2).noneMatch(p -> p.type().equals("Ljava/lang/String;"))) parts.addFirst("\"\"");
                yield String.join(" + ", parts);
            }
        };
    }

    /**
     * Prints e and puts it in parentheses unless it is an atom (a constant, local, this, class
     * literal, field, call, new or array access) whose text starts with neither "-" nor "(".
     * Inlined locals are unwrapped first, so the check matches what was printed. For example, a
     * constant -1 prints as (-1).
     */
    private String atom(Expr e, @Nullable String expected) {
        String text = expr(e, expected);
        while (e instanceof Load l && l.var().inline != null) e = l.var().inline;
        boolean atom = e instanceof Const || e instanceof Load || e instanceof This || e instanceof ClassLit || e instanceof Field
                || e instanceof Invoke || e instanceof New || e instanceof ArrayLoad || e instanceof ArrayLength;
        return atom && !text.startsWith("-") && !text.startsWith("(") ? text : "(" + text + ")";
    }

    private String args(String desc, List<Expr> args) {
        // Each argument is expected as its parameter type from the descriptor, so 65 passed to a
        // char parameter prints as 'A'. There must be no more args than the descriptor has
        // parameters, or types[i] is out of range.
        Type[] types = Type.getArgumentTypes(desc);
        List<String> printed = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            printed.add(expr(args.get(i), types[i].getDescriptor()));
        }
        return "(" + String.join(", ", printed) + ")";
    }

    private static boolean isInt(Expr e, int value) {
        while (e instanceof Load l && l.var().inline != null) e = l.var().inline;
        // True only for an int-typed Integer constant equal to value, looking through inlined
        // locals; a long 0 never matches.
        return e instanceof Const c && c.type().equals("I") && c.value() instanceof Integer i && i == value;
    }

    /**
     * Renders the value by type, which may be a narrowed type chosen by expr. For Z, C, B and S
     * the value must be an Integer, since it is cast.
     */
    private static String constant(@Nullable Object value, String type) {
        if (value == null) return "null";
        return switch (type) {
            case "Z" -> (Integer) value != 0 ? "true" : "false";
            // The int is cast to char and escaped for single quotes, so 39 prints as '\''.
            case "C" -> "'" + escape(String.valueOf((char) (int) (Integer) value), '\'') + "'";
            case "B" -> "(byte) " + value;
            case "S" -> "(short) " + value;
            case "J" -> value + "L";
            // NaN and the infinities have no literal, so they print as the named Float or Double
            // constants; 1.5f prints as 1.5F.
            case "F" -> Float.isNaN((Float) value) ? "Float.NaN" : Float.isInfinite((Float) value) ? ((Float) value > 0 ? "Float.POSITIVE_INFINITY" : "Float.NEGATIVE_INFINITY") : value + "F";
            case "D" -> Double.isNaN((Double) value) ? "Double.NaN" : Double.isInfinite((Double) value) ? ((Double) value > 0 ? "Double.POSITIVE_INFINITY" : "Double.NEGATIVE_INFINITY") : value + "D";
            case "Ljava/lang/String;" -> "\"" + escape((String) value, '"') + "\"";
            default -> value.toString();
        };
    }

    /**
     * Escapes text for a literal delimited by quote: the quote and backslash get a backslash, and
     * the named controls get their short escapes. Other characters below 0x20 get three octal
     * digits (0x01 gives \001), and those from 0x7f up get a unicode escape, so the output is all
     * ASCII.
     */
    private static String escape(String text, char quote) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\b' -> out.append("\\b");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\f' -> out.append("\\f");
                case '\r' -> out.append("\\r");
                case '\\' -> out.append("\\\\");
                default -> {
                    // Octal escapes for control characters: unicode escapes would be read before
                    // the literal is.
                    if (c == quote) out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\%03o", (int) c));
                    else if (c >= 0x7f) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * Arrays print as the element name plus one [] per dimension, objects go through className,
     * and primitives use ASM's class name, such as int.
     */
    private String typeName(String desc) {
        Type type = Type.getType(desc);
        return switch (type.getSort()) {
            case Type.ARRAY -> typeName(type.getElementType().getDescriptor()) + "[]".repeat(type.getDimensions());
            case Type.OBJECT -> className(type.getInternalName());
            default -> type.getClassName();
        };
    }

    /**
     * Shortens names that sit directly in this class's package or in java.lang, but not in their
     * subpackages: java/lang/String gives String, while java/lang/reflect/Method stays qualified.
     * 10 is the length of "java/lang/". With an empty pkg, only names without a slash match the
     * first test.
     */
    private String className(String internalName) {
        String name = internalName;
        if (name.startsWith(pkg) && name.indexOf('/', pkg.length()) == -1) {
            name = name.substring(pkg.length());
        } else if (name.startsWith("java/lang/") && name.indexOf('/', 10) == -1) {
            name = name.substring(10);
        }
        // Slashes and $ both become dots, so a nested class prints as Outer.Inner.
        return name.replace('/', '.').replace('$', '.');
    }

    /**
     * Appends, in FLAGS order, each modifier whose bit is set in both access and mask, each
     * followed by a space so the next word can be appended directly.
     */
    private static String modifiers(int access, int mask) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((access & mask & FLAGS[i]) != 0) out.append(MODIFIERS[i]).append(' ');
        }
        return out.toString();
    }
}
