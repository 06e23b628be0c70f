// Stand-in written for this project: the maker's annotation loader is served by no registry, so
// this holds only the members the project calls. It turns annotations read by ASM into proxies of
// the annotation interfaces.
package net.torveno.quack.asm.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class AnnotationLoader {

    private final List<Node> annotations = new ArrayList<>();

    /**
     * Records the visible and invisible annotations of the visited class.
     */
    public ClassVisitor forClass() {
        return new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                Node node = new Node(descriptor, new LinkedHashMap<>());
                annotations.add(node);
                return collector(node.values::put);
            }
        };
    }

    /**
     * Null when the class has no annotation of that type. A @Repeatable container is unwrapped.
     */
    @SuppressWarnings("unchecked")
    public <A extends Annotation> A @Nullable [] getAnnotations(Class<A> type) {
        Repeatable repeatable = type.getAnnotation(Repeatable.class);
        String container = repeatable != null ? Type.getDescriptor(repeatable.value()) : null;
        List<Object> found = new ArrayList<>();
        for (Node node : annotations) {
            if (node.desc.equals(Type.getDescriptor(type))) {
                found.add(proxy(type, node));
            } else if (node.desc.equals(container)) {
                for (Object inner : (List<?>) node.values.get("value")) {
                    found.add(proxy(type, (Node) inner));
                }
            }
        }
        if (found.isEmpty()) return null;
        return found.toArray(n -> (A[]) Array.newInstance(type, n));
    }

    private static AnnotationVisitor collector(ValueSink sink) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                sink.put(name, value);
            }

            @Override
            public void visitEnum(String name, String descriptor, String value) {
                sink.put(name, new EnumValue(value));
            }

            @Override
            public AnnotationVisitor visitAnnotation(String name, String descriptor) {
                Node node = new Node(descriptor, new LinkedHashMap<>());
                sink.put(name, node);
                return collector(node.values::put);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                List<Object> values = new ArrayList<>();
                sink.put(name, values);
                return collector((n, v) -> values.add(v));
            }
        };
    }

    private static Object proxy(Class<?> type, Node node) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
            case "annotationType" -> type;
            case "toString" -> "@" + type.getName() + node.values;
            case "hashCode" -> node.values.hashCode();
            case "equals" -> proxy == args[0];
            default -> {
                Object raw = node.values.get(method.getName());
                yield raw == null ? method.getDefaultValue() : convert(raw, method.getReturnType(), type.getClassLoader());
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object raw, Class<?> type, ClassLoader loader) {
        if (raw instanceof List<?> list) {
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convert(list.get(i), type.getComponentType(), loader));
            }
            return array;
        }
        if (raw instanceof EnumValue e) return Enum.valueOf((Class) type, e.name);
        if (raw instanceof Node n) return proxy(type, n);
        // Throws TypeNotPresentException when the class can't be loaded, as the JDK's proxies do.
        if (raw instanceof Type t) return MethodType.fromMethodDescriptorString("()" + t.getDescriptor(), loader).returnType();
        return raw;
    }

    private interface ValueSink {

        void put(String name, Object value);
    }

    private record EnumValue(String name) {
    }

    private record Node(String desc, Map<String, Object> values) {
    }
}
