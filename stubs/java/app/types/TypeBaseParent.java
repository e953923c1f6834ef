package app.types;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Stand-in for the type system's base of simple types (outside code, README "Stand-ins"): the
 * constructor that SimpleTypeBase's super(null) reaches and the four members its toString reads.
 */
public abstract class TypeBaseParent {
    protected TypeBaseParent(DefaultConstructorMarker marker) {
    }

    public abstract List getAnnotations();

    public abstract TypeDescriptor getConstructor();

    public abstract List getArguments();

    public abstract boolean isNullable();
}
