/*
 * Kotlin one-argument function that casts its input to TypeFactory.TypeEntry and returns
 * TypeFactory.mapPair for the captured factory and that entry.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class PairMapper implements Function1 {
    private final TypeFactory factory;

    public PairMapper(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapPair(factory, (TypeFactory.TypeEntry) input);
    }
}
