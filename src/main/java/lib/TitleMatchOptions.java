package lib;

/**
 * How findWindow compares a window title with the title given: equal, start, end, contained, or a pattern where '*' stands for any text.
 */
public interface TitleMatchOptions {
	/**
	 * Any other value is matched as TITLE_WILDCARD by matchesTitle.
	 */
	int TITLE_EQUALS = 0;
	int TITLE_STARTS_WITH = 1;
	int TITLE_ENDS_WITH = 2;
	int TITLE_CONTAINS = 3;
	int TITLE_WILDCARD = 4;
}
