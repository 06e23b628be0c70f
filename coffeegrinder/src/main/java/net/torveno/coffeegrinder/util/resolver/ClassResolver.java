/*
 * Chains resolvers into one lookup, so a class in the target shadows a class of the same name in
 * the library resolvers, such as those from JVMUtils. The first non-null result ends the search,
 * and null means no resolver has the class.
 */
package net.torveno.coffeegrinder.util.resolver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Searches the target first, then the other resolvers in the order they were added.
 */
public class ClassResolver implements Resolver {

    private final List<Resolver> resolvers = new ArrayList<>();
    @Nullable
    private Resolver target;

    public void addResolvers(List<Resolver> resolvers) {
        this.resolvers.addAll(resolvers);
    }

    public void setTarget(Path path) {
        // findResolvers makes one resolver per path, so this is the resolver for path. A second
        // call replaces the target.
        target = Resolver.findResolvers(List.of(path)).getFirst();
    }

    @Override
    public byte @Nullable [] getClassBytes(String cName) {
        byte[] bytes = target != null ? target.getClassBytes(cName) : null;
        for (int i = 0; bytes == null && i < resolvers.size(); i++) {
            bytes = resolvers.get(i).getClassBytes(cName);
        }
        return bytes;
    }
}
