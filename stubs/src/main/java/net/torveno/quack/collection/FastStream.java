// Stand-in written for this project: the maker's collection library is served by no registry, so
// this holds only the members the project calls, as a thin wrapper over java.util.stream.
package net.torveno.quack.collection;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class FastStream<T> {

    private final Stream<T> stream;

    private FastStream(Stream<T> stream) {
        this.stream = stream;
    }

    @SafeVarargs
    public static <T> FastStream<T> of(T... values) {
        return new FastStream<>(Arrays.stream(values));
    }

    public static <T> FastStream<T> of(Optional<T> value) {
        return new FastStream<>(value.stream());
    }

    public FastStream<T> filter(Predicate<? super T> pred) {
        return new FastStream<>(stream.filter(pred));
    }

    public <R> FastStream<R> map(Function<? super T, ? extends R> func) {
        return new FastStream<>(stream.map(func));
    }

    @SuppressWarnings("unchecked")
    public <R> FastStream<R> flatMap(Function<? super T, ? extends FastStream<? extends R>> func) {
        return new FastStream<>(stream.flatMap(e -> ((FastStream<R>) func.apply(e)).stream));
    }

    public FastStream<T> distinct() {
        return new FastStream<>(stream.distinct());
    }

    /**
     * The returned list is mutable.
     */
    public List<T> toList() {
        return stream.collect(Collectors.toList());
    }

    @Nullable
    public T lastOrDefault() {
        return stream.reduce((a, b) -> b).orElse(null);
    }
}
