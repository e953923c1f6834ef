package app.descriptors;

/**
 * Stand-in for the type system's DeclarationDescriptor (outside code, README "Stand-ins"): a type only.
 */
public interface DeclarationDescriptor {
}
