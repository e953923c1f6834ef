package app.types;

/**
 * Stand-in for the type system's factory of captured types (outside code, README "Stand-ins"):
 * only the members that CapturedMapper and CapturedSupplier call, handing back what they are given.
 */
public class CapturedTypeFactory {
    static Object mapCaptured(CapturedTypeFactory factory, CapturedEntry entry) {
        return entry;
    }

    static Object supplyCaptured(CapturedTypeFactory factory) {
        return factory;
    }

    public static class CapturedEntry {
    }
}
