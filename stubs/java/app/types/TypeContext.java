package app.types;

/**
 * Stand-in for the type system's substitution context and its type arguments (outside code,
 * README "Stand-ins"): types only, nothing of them is called.
 */
public interface TypeContext {
    interface TypeArgument {
    }
}
