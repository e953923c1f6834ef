/*
 * Kotlin one-argument function that captures a type collection, a TypeContext, a
 * TypeParameterHolder and a fallback TypeSubstitutorSource. It hands each TypeContext.TypeArgument
 * input, together with all four, to TypeUtils.substituteArgument.
 */
package app.types;

import java.util.Collection;

import kotlin.jvm.functions.Function1;

import app.model.TypeParameterHolder;
import app.model.TypeSubstitutorSource;

class SubstitutingMapper implements Function1 {
    private final Collection types;
    private final TypeContext substitutor;
    private final TypeParameterHolder parameters;
    private final TypeSubstitutorSource fallback;

    public SubstitutingMapper(Collection types, TypeContext substitutor, TypeParameterHolder parameters, TypeSubstitutorSource fallback) {
        this.types = types;
        this.substitutor = substitutor;
        this.parameters = parameters;
        this.fallback = fallback;
    }

    @Override
    public Object invoke(Object input) {
        // The collection is held by reference, so changes made to it after construction are seen
        // by later calls.
        return TypeUtils.substituteArgument(types, substitutor, parameters, fallback, (TypeContext.TypeArgument) input);
    }
}
