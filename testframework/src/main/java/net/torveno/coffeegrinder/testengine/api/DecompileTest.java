package net.torveno.coffeegrinder.testengine.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as a decompile test case. When several match the Java under test, the last wins.
 */
@Retention(RetentionPolicy.CLASS)
@java.lang.annotation.Target(ElementType.TYPE)
@Repeatable(DecompileTest.List.class)
public @interface DecompileTest {

    Target value();

    /**
     * A {@link VersionFilter}; empty matches every Java version.
     */
    String filter() default "";

    Broken[] broken() default {};

    @Retention(RetentionPolicy.CLASS)
    @java.lang.annotation.Target(ElementType.TYPE)
    @interface List {

        DecompileTest[] value();
    }
}
