package net.torveno.coffeegrinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torveno.coffeegrinder.ast.ClassDecl;
import net.torveno.coffeegrinder.ast.Expr;
import net.torveno.coffeegrinder.ast.Expr.Assign;
import net.torveno.coffeegrinder.ast.Expr.Field;
import net.torveno.coffeegrinder.ast.Expr.This;
import net.torveno.coffeegrinder.ast.Stmt.ExprStmt;
import net.torveno.coffeegrinder.util.resolver.ClassResolver;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodNode;

import static org.objectweb.asm.Opcodes.*;

/**
 * Decompiles top-level classes that javac compiled into a Java AST.
 */
public class CoffeeGrinder {

    /**
     * Source of class bytes by internal name; a null result is reported as a class that was not
     * found.
     */
    private final ClassResolver resolver;

    public CoffeeGrinder(ClassResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Loads the class with the given internal name through the resolver. Constructs outside
     * what it supports throw an UnsupportedOperationException that names them.
     */
    public ClassDecl decompile(String cName) {
        byte[] bytes = resolver.getClassBytes(cName);
        if (bytes == null) throw new IllegalArgumentException("Class not found: " + cName);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        // The first matching test names the kind; null lets the class through to the nested-class
        // check below.
        String kind = (node.access & ACC_ENUM) != 0 ? "enum" : (node.access & ACC_ANNOTATION) != 0 ? "annotation interface"
                : (node.access & ACC_MODULE) != 0 ? "module" : "java/lang/Record".equals(node.superName) ? "record"
                : node.name.endsWith("package-info") ? "package-info" : null;
        if (kind != null) throw new UnsupportedOperationException("Unsupported " + kind + " " + node.name);
        // The InnerClasses attribute lists the class itself when it is nested, and each class it
        // encloses under its name plus $; either case rejects it.
        for (InnerClassNode inner : node.innerClasses) {
            if (inner.name.equals(node.name) || inner.name.startsWith(node.name + "$")) {
                throw new UnsupportedOperationException("Unsupported nested class " + inner.name + " in " + node.name);
            }
        }
        List<ClassDecl.FieldDecl> fields = new ArrayList<>();
        Set<String> instanceConstants = new HashSet<>();
        for (FieldNode field : node.fields) {
            if ((field.access & ACC_SYNTHETIC) != 0) continue;
            fields.add(new ClassDecl.FieldDecl(field.access & ~ACC_DEPRECATED, field.name, field.desc, field.value));
            // A ConstantValue on a non-static field is recorded so that the matching stores in
            // constructors can be dropped below.
            if (field.value != null && (field.access & ACC_STATIC) == 0) instanceConstants.add(field.name);
        }
        List<ClassDecl.MethodDecl> methods = new ArrayList<>();
        for (MethodNode method : node.methods) {
            if ((method.access & (ACC_SYNTHETIC | ACC_BRIDGE)) != 0) continue;
            // Created even for abstract and native methods, since its constructor alone fills
            // params.
            MethodDecompiler decompiler = new MethodDecompiler(node, method);
            var body = (method.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 ? null : decompiler.decompile();
            // body is non-null here, as a constructor can be neither abstract nor native.
            if (method.name.equals("<init>")) {
                // javac keeps an instance field's constant both as its value and in the constructors.
                body.removeIf(stmt -> stmt instanceof ExprStmt(Assign(Field(This t, String owner, String name, String type), Expr value))
                        && owner.equals(node.name) && instanceConstants.contains(name));
            }
            methods.add(new ClassDecl.MethodDecl(method.access & ~ACC_DEPRECATED, method.name, method.desc, decompiler.params, method.exceptions, body));
        }
        // Annotations are not decompiled, so neither is the flag that @Deprecated sets.
        return new ClassDecl(node.access & ~ACC_DEPRECATED, node.name, node.superName, node.interfaces, fields, methods);
    }
}
