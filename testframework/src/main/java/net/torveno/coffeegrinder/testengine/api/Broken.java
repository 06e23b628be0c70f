package net.torveno.coffeegrinder.testengine.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a case known broken: decompiling it throws the expected exception.
 */
@Retention(RetentionPolicy.CLASS)
@java.lang.annotation.Target({})
public @interface Broken {

    Class<? extends Throwable> expected();

    boolean ignoreExceptionMessage() default false;

    /**
     * Lines of the message, joined with '\n'; matched as it stands or as a regular expression.
     */
    String[] message() default {};
}
