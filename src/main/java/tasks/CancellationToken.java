package tasks;

/**
 * Passed along with work that may be cancelled; the tasks here take it but never read it.
 */
public class CancellationToken {
}
