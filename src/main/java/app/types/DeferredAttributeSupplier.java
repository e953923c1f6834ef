/*
 * Kotlin no-argument function that keeps a TypeBuilder and a TypeFactory, and only when invoked
 * returns TypeBuilder.supplyDeferredAttributes for that pair, so the work waits until it is asked
 * for.
 */
package app.types;

import kotlin.jvm.functions.Function0;

class DeferredAttributeSupplier implements Function0 {
    private final TypeFactory.TypeBuilder builder;
    private final TypeFactory factory;

    public DeferredAttributeSupplier(TypeFactory.TypeBuilder builder, TypeFactory factory) {
        this.builder = builder;
        this.factory = factory;
    }

    @Override
    public Object invoke() {
        return TypeFactory.TypeBuilder.supplyDeferredAttributes(builder, factory);
    }
}
