package app.model;

/**
 * Stand-in for the type system's TypeParameterHolder (outside code, README "Stand-ins"): a type only.
 */
public interface TypeParameterHolder {
}
