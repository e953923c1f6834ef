package app.lazy;

/**
 * Stand-in for the type system's TypeRefiner (outside code, README "Stand-ins"): a type only.
 */
public interface TypeRefiner {
}
