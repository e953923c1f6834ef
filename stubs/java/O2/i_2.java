package O2;

/** Stand-in for React Native's paused-in-debugger overlay manager (a devsupport type; nothing is called). */
public interface i_2 {
}
