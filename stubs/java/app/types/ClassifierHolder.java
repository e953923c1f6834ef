package app.types;

/**
 * Stand-in for the type system's classifier holder (outside code, README "Stand-ins"): holds the
 * classifier that ClassifierSupplier supplies.
 */
public class ClassifierHolder {
    private final Object classifier;

    public ClassifierHolder(Object classifier) {
        this.classifier = classifier;
    }

    static Object supplyClassifier(ClassifierHolder holder) {
        return holder.classifier;
    }
}
