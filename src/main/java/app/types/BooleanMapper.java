/*
 * Kotlin one-argument function that casts its input to Boolean and passes it to
 * TypeFactory.mapBoolean; INSTANCE is the shared instance.
 */
package app.types;

import kotlin.jvm.functions.Function1;

class BooleanMapper implements Function1 {
    public static final BooleanMapper INSTANCE = new BooleanMapper();

    public BooleanMapper() {
    }

    @Override
    public Object invoke(Object input) {
        return TypeFactory.mapBoolean((Boolean) input);
    }
}
