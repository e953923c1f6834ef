package tasks;

/**
 * Held by a faulted Task whose error nobody read; nothing is reported through it here.
 */
class UnobservedErrorNotifier {
}
