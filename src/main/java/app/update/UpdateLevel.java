/*
 * Severity of an update decision, each constant holding a lowercase label.
 */
package app.update;

public enum UpdateLevel {
    MANDATORY("mandatory"),
    SOFT_MANDATORY("soft-mandatory"),
    RECOMMENDED("recommended");

    private final String label;

    UpdateLevel(String label) {
        this.label = label;
    }
}
