package app.model;

/**
 * Stand-in for the type system's TypeAnnotated (outside code, README "Stand-ins"): a type only.
 */
public interface TypeAnnotated {
}
