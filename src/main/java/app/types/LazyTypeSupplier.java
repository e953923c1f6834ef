/*
 * Kotlin no-argument function that captures a TypeContext, a TypeParameterHolder and two
 * TypeSubstitutorSource values, then passes all four to TypeUtils.supplyLazyType when invoked.
 */
package app.types;

import kotlin.jvm.functions.Function0;

import app.model.TypeParameterHolder;
import app.model.TypeSubstitutorSource;

class LazyTypeSupplier implements Function0 {
    private final TypeContext substitutor;
    private final TypeParameterHolder parameters;
    private final TypeSubstitutorSource substitutorSource;
    private final TypeSubstitutorSource fallback;

    public LazyTypeSupplier(TypeContext substitutor, TypeParameterHolder parameters, TypeSubstitutorSource substitutorSource, TypeSubstitutorSource fallback) {
        this.substitutor = substitutor;
        this.parameters = parameters;
        this.substitutorSource = substitutorSource;
        this.fallback = fallback;
    }

    @Override
    public Object invoke() {
        // substitutorSource and fallback share a type, so swapping them at construction compiles
        // silently; the order here must match supplyLazyType's parameters.
        return TypeUtils.supplyLazyType(substitutor, parameters, substitutorSource, fallback);
    }
}
