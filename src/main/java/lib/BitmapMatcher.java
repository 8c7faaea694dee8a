package lib;

/**
 * Base of Region: the offset at which its regions were found (e.g. the capture position).
 */
public abstract class BitmapMatcher
{
	/**
	 * A public field that stays null until a caller assigns it.
	 */
	public Anchored offset;
}
