package app.model;

/**
 * Stand-in for the type system's TypeCore (outside code, README "Stand-ins"): a type only.
 */
public interface TypeCore {
}
