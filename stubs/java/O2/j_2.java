package O2;

/** Stand-in for React Native's reload callback (a devsupport type; nothing is called). */
public interface j_2 {
}
