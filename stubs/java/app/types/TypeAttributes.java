package app.types;

/**
 * Stand-in for the type system's type attributes (outside code, README "Stand-ins"): a type only.
 */
public class TypeAttributes {
}
