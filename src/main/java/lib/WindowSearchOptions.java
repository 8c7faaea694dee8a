package lib;

/**
 * How findWindow looks for the window: through WindowFinder, or by walking all top-level windows.
 */
public interface WindowSearchOptions {
	int SEARCH_FINDER = 1;
	int SEARCH_ENUMERATE = 2;
}
