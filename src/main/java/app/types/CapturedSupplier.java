/*
 * Kotlin no-argument function that holds off calling CapturedTypeFactory.supplyCaptured for the
 * captured factory until it is invoked.
 */
package app.types;

import kotlin.jvm.functions.Function0;

class CapturedSupplier implements Function0 {
    private final CapturedTypeFactory factory;

    public CapturedSupplier(CapturedTypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke() {
        return CapturedTypeFactory.supplyCaptured(factory);
    }
}
