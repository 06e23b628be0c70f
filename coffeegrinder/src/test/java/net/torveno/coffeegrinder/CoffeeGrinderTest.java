/*
 * Tests the whole pipeline from Java source to ClassDecl. Each case compiles a snippet with javac,
 * puts the class bytes behind an in-memory ClassResolver and then checks one of two things: the
 * UnsupportedOperationException message, or the printed source and dump.
 */
package net.torveno.coffeegrinder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.javasauce.compilerserver.Compiler;
import net.torveno.coffeegrinder.util.resolver.ClassResolver;
import net.torveno.coffeegrinder.util.resolver.InMemoryResolver;
import net.torveno.jdkutils.JavaInstall;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoffeeGrinderTest {

    @Test
    void unsupportedConstructsNameThemselvesAndTheirMethod() throws IOException {
        // The message names the construct and the method as owner.name plus its JVM descriptor;
        // for example, m(int) returning int becomes m(I)I.
        assertEquals("Unsupported switch in a/Sw.m(I)I", failure("a/Sw", "package a; class Sw { int m(int x) { switch (x) { case 1: return 2; default: return 3; } } }"));
        assertEquals("Unsupported lambda in a/La.r()Ljava/lang/Runnable;", failure("a/La", "package a; class La { Runnable r() { return () -> { }; } }"));
        assertEquals("Unsupported finally in a/Fi.f()V", failure("a/Fi", "package a; class Fi { void f() { try { f(); } finally { f(); } } }"));
        assertEquals("Unsupported synchronized in a/Sy.s(Ljava/lang/Object;)V", failure("a/Sy", "package a; class Sy { void s(Object o) { synchronized (o) { s(o); } } }"));
        // Class-level constructs name only the class, and a nested class also names the outer
        // class it was found in.
        assertEquals("Unsupported enum a/En", failure("a/En", "package a; enum En { A }"));
        assertEquals("Unsupported nested class a/Ne$In in a/Ne", failure("a/Ne", "package a; class Ne { class In { } }"));
    }

    @Test
    void printsSourceAndADumpWithoutLocalNames() throws IOException {
        var decl = decompile("a/Pr", "package a; public class Pr { static boolean f(float x, int n) { return !(x < 1.0F) && n > 0; } }");
        // The printed source parenthesises each operand and keeps !(x < 1.0F) instead of x >=
        // 1.0F, which would give a different result for NaN.
        assertTrue(decl.toSource().contains("return (!(x < 1.0F)) && (n > 0);"), decl.toSource());
        // The dump names locals by slot and type, so x, the first parameter of a static method, is
        // local0:F.
        assertFalse(decl.dump().contains("name=x"));
        assertTrue(decl.dump().contains("local0:F"));
    }

    private static String failure(String name, String source) throws IOException {
        return assertThrows(UnsupportedOperationException.class, () -> decompile(name, source)).getMessage();
    }

    private static net.torveno.coffeegrinder.ast.ClassDecl decompile(String name, String source) throws IOException {
        Compiler compiler = Compiler.of(JavaInstall.getJavaExecutable(Path.of(System.getProperty("java.home")), true), List.of());
        // The URI path places the file under the source folder. -g keeps the local variable names
        // that the source check relies on.
        var result = compiler.compile(List.of(new Compiler.CompileUnit(URI.create("input:///" + name + ".java"), source)), List.of("-g"));
        assertTrue(result.success, result.compileLog);
        ClassResolver resolver = new ClassResolver();
        // The outputs are keyed as a/Pr.class, which InMemoryResolver finds for the internal name
        // a/Pr; no JDK library resolver is added.
        resolver.addResolvers(List.of(new InMemoryResolver(result.output)));
        return new CoffeeGrinder(resolver).decompile(name);
    }
}
