/*
 * Kotlin one-argument function that casts its input to TypeSubstitution and returns
 * TypeFactory.mapSubtype for the captured factory and that input.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class SubtypeMapper implements Function1 {
    private final TypeFactory factory;

    public SubtypeMapper(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapSubtype(factory, (TypeSubstitution) input);
    }
}
