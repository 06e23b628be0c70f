package net.torveno.coffeegrinder.util.resolver;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves classes from bytes keyed by path, such as "a/b/C.class".
 */
public class InMemoryResolver implements Resolver {

    private final Map<String, byte[]> files;

    public InMemoryResolver(Map<String, byte[]> files) {
        this.files = files;
    }

    @Override
    public byte @Nullable [] getClassBytes(String cName) {
        return files.get(cName + ".class");
    }
}
