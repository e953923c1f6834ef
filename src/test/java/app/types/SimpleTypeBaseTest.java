/*
 * Checks how SimpleTypeBase.toString renders a type. Each annotation appears as [@name] followed
 * by a space, then the constructor, then the arguments in angle brackets separated by a comma and
 * a space, then a trailing ? when the type is nullable. A minimal subclass supplies fixed
 * annotations, arguments and nullability. The second case shows that with no annotations, no
 * arguments and no nullability, the output is just the constructor name.
 */
package app.types;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.annotations.AnnotationDescriptor;

public class SimpleTypeBaseTest {

    @Test
    public void toStringRendersAnnotationsConstructorArgumentsAndNullability() {
        List annotations = Arrays.asList(annotation("Deprecated"), annotation("JvmStatic"));
        assertEquals("[@Deprecated] [@JvmStatic] Map<String, Int>?",
            new Type(annotations, "Map", Arrays.asList("String", "Int"), true).toString());

        assertEquals("Unit", new Type(Collections.emptyList(), "Unit", Collections.emptyList(), false).toString());
    }

    /**
     * Only toString is overridden, so the descriptor renders as the bare name, which the expected
     * text shows wrapped in [@ ].
     */
    private static AnnotationDescriptor annotation(String name) {
        return new AnnotationDescriptor() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static final class Type extends SimpleTypeBase {
        private final List annotations;
        private final TypeDescriptor constructor;
        private final List arguments;
        private final boolean nullable;

        Type(List annotations, String constructor, List arguments, boolean nullable) {
            this.annotations = annotations;
            // The TypeDescriptor is a dynamic proxy whose toString answers the given name and
            // whose other methods answer null, so rendering relies on its text alone.
            this.constructor = (TypeDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {TypeDescriptor.class},
                (proxy, method, args) -> method.getName().equals("toString") ? constructor : null);
            this.arguments = arguments;
            this.nullable = nullable;
        }

        @Override
        public List getAnnotations() {
            return annotations;
        }

        @Override
        public TypeDescriptor getConstructor() {
            return constructor;
        }

        @Override
        public List getArguments() {
            return arguments;
        }

        @Override
        public boolean isNullable() {
            return nullable;
        }

        @Override
        public SimpleTypeBase withAttributes(TypeAttributes attributes) {
            return this;
        }

        @Override
        public SimpleTypeBase withNullability(boolean nullable) {
            return this;
        }
    }
}
