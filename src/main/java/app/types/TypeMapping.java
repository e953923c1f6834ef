/*
 * Abstract value that exposes a Kotlin class and combines with another TypeMapping by intersect or
 * union.
 */
package app.types;

public abstract class TypeMapping {
    public abstract TypeMapping intersect(TypeMapping other);

    public abstract kotlin.reflect.KClass getKClass();

    public abstract TypeMapping union(TypeMapping other);
}
