/*
 * Callback pair: onStatus passes status text, onFinished signals the end.
 */
package unnamed;

public interface StatusListener {
  void onStatus(String status);
  void onFinished();
}
