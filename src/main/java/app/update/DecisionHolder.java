/*
 * Holds the latest update decision process-wide. UpdateChecker writes it from its worker thread,
 * and volatile makes that write visible on other threads; readers get null until the first check
 * finishes.
 */
package app.update;

public abstract class DecisionHolder {
    private static volatile UpdateDecision current;

    public static UpdateDecision getCurrent() {
        return current;
    }

    public static void setCurrent(UpdateDecision decision) {
        current = decision;
    }
}
