/*
 * Parses the filter with one regular expression and compares the given version with its number
 * using the optional operator.
 */
package net.torveno.coffeegrinder.testengine.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters such as "", "21", "=21", ">=21" or "<17", matched against a Java feature version.
 */
public class VersionFilter {

    /**
     * Spaces are allowed around the operator and the number; group 1 is null when there is no
     * operator.
     */
    private static final Pattern FILTER = Pattern.compile("\\s*(>=|<=|>|<|=)?\\s*(\\d+)\\s*");

    public static boolean matches(String filter, int javaVersion) {
        // A null filter throws NullPointerException here.
        if (filter.isBlank()) return true;
        Matcher matcher = FILTER.matcher(filter);
        if (!matcher.matches()) throw new IllegalArgumentException("Invalid version filter: " + filter);
        // Digits too large for an int make parseInt throw NumberFormatException.
        int version = Integer.parseInt(matcher.group(2));
        // A missing operator means equality, so "21" acts as "=21".
        String op = matcher.group(1) != null ? matcher.group(1) : "=";
        return switch (op) {
            case ">=" -> javaVersion >= version;
            case "<=" -> javaVersion <= version;
            case ">" -> javaVersion > version;
            case "<" -> javaVersion < version;
            default -> javaVersion == version;
        };
    }
}
