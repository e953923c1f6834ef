package app.scopes;

/**
 * Stand-in for the type system's MemberScope (outside code, README "Stand-ins"): a type only.
 */
public interface MemberScope {
}
