/*
 * Kotlin one-argument function that casts its input to TypeDescriptor and returns
 * TypeFactory.mapReturn for the captured factory and that input.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class ReturnMapper implements Function1 {
    private final TypeFactory factory;

    public ReturnMapper(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapReturn(factory, (TypeDescriptor) input);
    }
}
