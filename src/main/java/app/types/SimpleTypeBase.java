/*
 * Abstract simple type over TypeBaseParent that renders itself for debugging from its annotations,
 * constructor, arguments and nullability. Building copies with new attributes or nullability is
 * left to subclasses.
 */
package app.types;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.annotations.AnnotationDescriptor;
import app.model.TypeAnnotated;
import app.model.TypeNamed;
import app.renderer.DescriptorRenderer;

public abstract class SimpleTypeBase extends TypeBaseParent implements TypeAnnotated, TypeNamed {

   public SimpleTypeBase() {
      super(null);
   }

   @Override
   public String toString() {
      // Example: one annotation, constructor List, arguments String and Int, and nullable gives
      // "[<annotation>] List<String, Int>?", with each annotation rendered by
      // DescriptorRenderer.DEBUG_TEXT.
      StringBuilder sb = new StringBuilder();
      Iterator iterator = this.getAnnotations().iterator();

      while (iterator.hasNext()) {
         AnnotationDescriptor annotation = (AnnotationDescriptor) iterator.next();
         StringsKt.append(sb, "[", DescriptorRenderer.renderAnnotation(DescriptorRenderer.DEBUG_TEXT, annotation, null, 2, null), "] ");
      }

      sb.append(this.getConstructor());
      if (!this.getArguments().isEmpty()) {
         // A limit of -1 means no truncation, so "..." is never written, and each argument appears
         // through its own string form.
         CollectionsKt.joinTo(
            this.getArguments(),
            sb,
            ", ",
            "<",
            ">",
            -1,
            "...",
            null
         );
      }

      if (this.isNullable()) {
         sb.append("?");
      }

      return sb.toString();
   }

   public abstract SimpleTypeBase withAttributes(TypeAttributes attributes);

   public abstract SimpleTypeBase withNullability(boolean nullable);
}
