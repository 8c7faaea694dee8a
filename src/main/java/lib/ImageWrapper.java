/*
 * Wraps an AWT Image as a Bitmap; the observer field is never assigned, so size queries pass null
 * and may return -1 while the image is still loading.
 */
package lib;

import java.awt.Image;
import java.awt.image.ImageObserver;

public final class ImageWrapper implements Bitmap
{
	private final Image image;
	private ImageObserver imageObserver;

	public ImageWrapper(Object image)
	{
		this.image = (Image) image;
	}

	@Override
	public final Object getHandle()
	{
		return this.image;
	}

	@Override
  public final int getWidth()
	{
		return this.image.getWidth(this.imageObserver);
	}

	@Override
  public final int getHeight()
	{
		return this.image.getHeight(this.imageObserver);
	}

	@Override
	public final void close()
	{
		this.image.flush();
	}
}
