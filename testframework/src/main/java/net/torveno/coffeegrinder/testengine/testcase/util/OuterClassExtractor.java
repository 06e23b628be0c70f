/*
 * ASM visitor that records a class's enclosing class, and the enclosing method's name and
 * descriptor when present; every field stays null if the class has no such attribute.
 */
package net.torveno.coffeegrinder.testengine.testcase.util;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class OuterClassExtractor extends ClassVisitor {

    @Nullable
    public String outerClass;
    @Nullable
    public String outerMethod;
    @Nullable
    public String outerMethodDesc;

    public OuterClassExtractor() {
        super(Opcodes.ASM9);
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
        outerClass = owner;
        outerMethod = name;
        outerMethodDesc = descriptor;
    }
}
