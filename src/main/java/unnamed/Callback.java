package unnamed;

/**
 * The type of the callback argument of ScreenHost.showScreen.
 */
public interface Callback {
}
