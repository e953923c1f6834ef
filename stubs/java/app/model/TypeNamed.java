package app.model;

/**
 * Stand-in for the type system's TypeNamed (outside code, README "Stand-ins"): a type only.
 */
public interface TypeNamed {
}
