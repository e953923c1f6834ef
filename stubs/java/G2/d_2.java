package G2;

/** Stand-in for React Native's release levels (feature flag sets). */
public enum d_2 {
    EXPERIMENTAL,
    CANARY,
    STABLE
}
