package lib;

/**
 * The HTTP client session: named values kept for one client between requests.
 * DataUtils' instance part implements it; HttpRequest.getSession hands it out.
 */
public interface Session {
	/**
	 * Values stay with one client between requests; dispose ends them.
	 */
	Object lookupValue(String name);

	void putValue(String name, Object value);

	void dispose();
}
