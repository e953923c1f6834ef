/*
 * Interface that reports an error flag and maps one TypeSubstitution to another.
 */
package app.types;

public interface TypeVisitor {
   boolean isError();

   TypeSubstitution substitute(TypeSubstitution type);
}
