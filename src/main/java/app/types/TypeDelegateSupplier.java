/*
 * Kotlin no-argument function that holds off calling TypeFactory.supplyDelegate for the captured
 * factory until it is invoked.
 */
package app.types;

import kotlin.jvm.functions.Function0;

class TypeDelegateSupplier implements Function0 {
    private final TypeFactory factory;

    public TypeDelegateSupplier(TypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke() {
        return TypeFactory.supplyDelegate(factory);
    }
}
