package unnamed;

public interface DataListener {
	void onStateChanged(ModelRef ref);
}
