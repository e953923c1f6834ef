package app.types;

/**
 * Stand-in for the type system's type factory (outside code, README "Stand-ins"): only the members
 * that this package's adapters call. Its types carry no state here, so each mapping hands back
 * what it is given and the delegate of a factory is the factory itself.
 */
public class TypeFactory {
    static Object mapBoolean(Boolean value) {
        return value;
    }

    static Object mapPair(TypeFactory factory, TypeEntry entry) {
        return entry;
    }

    static Object mapReturn(TypeFactory factory, TypeDescriptor descriptor) {
        return descriptor;
    }

    static Object mapSubstitution(TypeFactory factory, TypeSubstitution substitution) {
        return substitution;
    }

    static Object mapSubtype(TypeFactory factory, TypeSubstitution substitution) {
        return substitution;
    }

    static Object mapValue(TypeFactory factory, TypeDescriptor descriptor) {
        return descriptor;
    }

    static Object supplyDelegate(TypeFactory factory) {
        return factory;
    }

    public static class TypeBuilder {
        static Object supplyDeferredAttributes(TypeBuilder builder, TypeFactory factory) {
            return new TypeAttributes();
        }
    }

    public static class TypeEntry {
    }
}
