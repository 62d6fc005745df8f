/*
 * Declares the callback through which skin changes reach listeners.
 */
package unnamed;

public interface DataListener {
	void onSkinChanged(ModelRef ref);
}
