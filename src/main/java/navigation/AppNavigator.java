package navigation;

/**
 * The screen navigation a bridge may hand to the web view's model.
 */
public interface AppNavigator {
}
