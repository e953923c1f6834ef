package O2;

/** Stand-in for React Native's dev settings (a devsupport type; nothing is called). */
public interface c_2 {
}
