package G2;

/** Stand-in for React Native's surface delegate factory (a devsupport type; nothing is called). */
public interface h_2 {
}
