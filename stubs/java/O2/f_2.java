package O2;

/** Stand-in for React Native's dev support manager (a devsupport type; nothing is called). */
public interface f_2 {
}
