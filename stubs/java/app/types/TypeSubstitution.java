package app.types;

/**
 * Stand-in for the type system's substitution (outside code, README "Stand-ins"): a type only.
 */
public interface TypeSubstitution {
}
