package app.types;

import java.util.Collection;

import app.model.TypeParameterHolder;
import app.model.TypeSubstitutorSource;

/**
 * Stand-in for the type system's substitution helpers (outside code, README "Stand-ins"): the two
 * members that LazyTypeSupplier and SubstitutingMapper call. Nothing is substituted here.
 */
public final class TypeUtils {
    private TypeUtils() {
    }

    static Object supplyLazyType(TypeContext substitutor, TypeParameterHolder parameters,
            TypeSubstitutorSource substitutorSource, TypeSubstitutorSource fallback) {
        return substitutorSource != null ? substitutorSource : fallback;
    }

    static Object substituteArgument(Collection types, TypeContext substitutor, TypeParameterHolder parameters,
            TypeSubstitutorSource fallback, TypeContext.TypeArgument argument) {
        return argument;
    }
}
