/*
 * Kotlin one-argument function that casts its input to TypeDescriptor and returns
 * TypeFactory.mapValue for the captured factory and that input.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class ValueMapper implements Function1 {
    private final TypeFactory factory;

    public ValueMapper(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapValue(factory, (TypeDescriptor) input);
    }
}
