package net.torveno.coffeegrinder.ast;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A decompiled class: the root of the AST.
 */
public record ClassDecl(int access, String name, @Nullable String superName, List<String> interfaces, List<FieldDecl> fields, List<MethodDecl> methods) {

    public String toSource() {
        return new JavaPrinter(this).print();
    }

    /**
     * One line per class, field, method and top-level statement, naming locals by slot and type.
     */
    public String dump() {
        StringBuilder out = new StringBuilder();
        out.append("Class[access=").append(access).append(", name=").append(name).append(", super=").append(superName)
                .append(", interfaces=").append(interfaces).append("]\n");
        fields.forEach(f -> out.append(f).append('\n'));
        for (MethodDecl method : methods) {
            // name and desc are appended with no separator, so a method reads like
            // "main([Ljava/lang/String;)V".
            out.append("Method[access=").append(method.access).append(", name=").append(method.name).append(method.desc)
                    .append(", exceptions=").append(method.exceptions).append("]\n");
            // A method with a null body gets only its header line; otherwise each top-level
            // statement follows on its own line, indented four spaces.
            if (method.body != null) {
                method.body.forEach(s -> out.append("    ").append(s).append('\n'));
            }
        }
        return out.toString();
    }

    public record FieldDecl(int access, String name, String desc, @Nullable Object value) { }

    public record MethodDecl(int access, String name, String desc, List<LocalVar> params, List<String> exceptions, @Nullable List<Stmt> body) { }
}
