/*
 * Kotlin function that holds a CapturedTypeFactory and passes each CapturedEntry input, with that
 * factory, to CapturedTypeFactory.mapCaptured; any other input type fails the cast.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class CapturedMapper implements Function1 {
    private final CapturedTypeFactory factory;

    public CapturedMapper(CapturedTypeFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object invoke(Object input) {
        return CapturedTypeFactory.mapCaptured(factory, (CapturedTypeFactory.CapturedEntry) input);
    }
}
