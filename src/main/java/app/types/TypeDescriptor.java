/*
 * Type contract extending TypeCore with supertypes, a member scope, parameters, a declaration and
 * a nullability mark, plus refine, which returns a TypeDescriptor for a given TypeRefiner.
 */
package app.types;

import java.util.Collection;
import java.util.List;

import app.descriptors.DeclarationDescriptor;
import app.lazy.TypeRefiner;
import app.model.TypeCore;
import app.scopes.MemberScope;

public interface TypeDescriptor extends TypeCore {
   Collection getSupertypes();

   TypeDescriptor refine(TypeRefiner refiner);

   MemberScope getMemberScope();

   List getParameters();

   DeclarationDescriptor getDeclaration();

   boolean isMarkedNullable();
}
