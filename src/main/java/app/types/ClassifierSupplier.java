/*
 * Kotlin no-argument function that holds off calling ClassifierHolder.supplyClassifier for the
 * given holder until it is invoked.
 */
package app.types;

import kotlin.jvm.functions.Function0;

class ClassifierSupplier implements Function0 {
    private final ClassifierHolder holder;

    public ClassifierSupplier(ClassifierHolder holder) {
        this.holder = holder;
    }

    @Override
    public Object invoke() {
        return ClassifierHolder.supplyClassifier(holder);
    }
}
