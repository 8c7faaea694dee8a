package lib;

/** A server lifecycle listener: told when the server has started and when it stops. */
public interface Listener {
	/**
	 * Called after the server has started; onEnd follows when it stops.
	 */
	void onBegin(CollectionUtil context);

	void onEnd(CollectionUtil context);
}
