package lib;

/**
 * An image that holds nothing: no handle and no size.
 */
public final class NullImage implements Bitmap
{
	@Override
	public final Object getHandle()
	{
		return null;
	}

	@Override
	public final int getWidth()
	{
		return 0;
	}

	@Override
	public final int getHeight()
	{
		return 0;
	}

	/**
	 * Nothing is held, so closing does nothing and may be repeated.
	 */
	@Override
	public final void close()
	{
	}
}
