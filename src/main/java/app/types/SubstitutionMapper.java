/*
 * Kotlin one-argument function that casts its input to TypeSubstitution and returns
 * TypeFactory.mapSubstitution for the captured factory and that input.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class SubstitutionMapper implements Function1 {
    private final TypeFactory factory;

    public SubstitutionMapper(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapSubstitution(factory, (TypeSubstitution) input);
    }
}
