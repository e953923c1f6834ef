package app.annotations;

/**
 * Stand-in for the type system's AnnotationDescriptor (outside code, README "Stand-ins"): a type only.
 */
public interface AnnotationDescriptor {
}
