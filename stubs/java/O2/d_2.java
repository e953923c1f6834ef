package O2;

/** Stand-in for React Native's dev loading view controller (a devsupport type; nothing is called). */
public interface d_2 {
}
