/*
 * Guesses the fully qualified name of the main type in a Java source string with regular
 * expressions.
 */
package net.torveno.coffeegrinder.testengine.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceUtils {

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    /**
     * The public modifier and the type keyword must be on one line, since .*? does not cross line
     * breaks; package a.b; public final class Foo gives a.b.Foo.
     */
    private static final Pattern PUBLIC_TYPE_NAME = Pattern.compile("\\bpublic\\b.*?(?:@interface|\\bclass\\b|\\binterface\\b|\\benum\\b|\\brecord\\b)\\s+(\\w+)", Pattern.MULTILINE);
    private static final Pattern TYPE_NAME = Pattern.compile("(?:@interface|\\bclass|\\binterface|\\benum|\\brecord)\\s+(\\w+)", Pattern.MULTILINE);

    public static String parseName(String source) {
        Matcher pkgMatcher = PACKAGE.matcher(source);
        // Without a package declaration the name is returned unqualified.
        String pkg = pkgMatcher.find() ? pkgMatcher.group(1) : "";
        if (!pkg.isEmpty()) {
            pkg += ".";
        }

        Matcher publicMatcher = PUBLIC_TYPE_NAME.matcher(source);
        if (publicMatcher.find()) {
            return pkg + publicMatcher.group(1);
        }
        Matcher nameMatcher = TYPE_NAME.matcher(source);
        if (nameMatcher.find()) {
            return pkg + nameMatcher.group(1);
        }
        throw new RuntimeException("Did not find a class name.");
    }
}
