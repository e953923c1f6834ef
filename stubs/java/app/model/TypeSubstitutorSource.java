package app.model;

/**
 * Stand-in for the type system's TypeSubstitutorSource (outside code, README "Stand-ins"): a type only.
 */
public interface TypeSubstitutorSource {
}
