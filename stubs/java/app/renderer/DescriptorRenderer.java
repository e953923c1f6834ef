package app.renderer;

import app.annotations.AnnotationDescriptor;

/**
 * Stand-in for the type system's descriptor renderer (outside code, README "Stand-ins"): the debug
 * renderer and renderAnnotation as SimpleTypeBase calls it, writing "@" and the annotation.
 */
public class DescriptorRenderer {
    public static final DescriptorRenderer DEBUG_TEXT = new DescriptorRenderer();

    public static String renderAnnotation(DescriptorRenderer renderer, AnnotationDescriptor annotation,
            Object target, int mask, Object marker) {
        return "@" + annotation;
    }
}
