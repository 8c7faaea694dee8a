/*
 * Holds a BufferedImage behind the ImageCodec interface: a blank RGB or ARGB image, one decoded by
 * ImageIO from a file or stream, or a wrapped existing object. Pixels move through getRGB and
 * setRGB, except that an int ARGB image lends its backing array directly. PNG output is built
 * chunk by chunk with filtered, zlib-compressed scanlines; other formats go to the first matching
 * ImageIO writer, and write retries a failed encode on an opaque BGR copy.
 */
package lib;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ImageBuffer extends ImageCodec
{
	public static boolean isBufferedImage(Object object)
	{
		return object instanceof BufferedImage;
	}

	public ImageBuffer(int width, int height, int transparency)
	{
		// Transparency 0 gives an opaque int RGB image; every other value gives int ARGB.
		switch (transparency)
		{
			case 0:
				this.bitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				break;
			case 1:
			default:
				this.bitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
	}

	public ImageBuffer(File file) throws IOException
	{
		this.bitmap = ImageIO.read(file);

		// ImageIO.read returns null when no registered reader recognises the data.
		if (this.bitmap == null)
		{
			throw new IllegalArgumentException(file.getName());
		}
	}

	public ImageBuffer(InputStream stream)
	{
		try
		{
			this.bitmap = ImageIO.read(stream);

			if (this.bitmap == null)
			{
				throw new IllegalArgumentException(stream.toString());
			}
			return;
		}
		catch (Throwable input)
		{
			// Checked decoding errors escape unwrapped through sneakyThrow, as does the
			// IllegalArgumentException above.
			throw ImageBuffer.<RuntimeException>sneakyThrow(input);
		}
	}

	public ImageBuffer(Object bitmap)
	{
		this.bitmap = (BufferedImage) bitmap;
	}

	private BufferedImage bitmap;

	@Override
	public final Object getHandle()
	{
		return this.bitmap;
	}

	@Override
	public final Canvas getCanvas()
	{
		Graphics2D g = this.bitmap.createGraphics();

		return g == null ? null : new Graphics2DCanvas(g);
	}

	@Override
	public final int getWidth()
	{
		return this.bitmap.getWidth();
	}

	@Override
	public final int getHeight()
	{
		return this.bitmap.getHeight();
	}

	@Override
	public final int getBitDepth()
	{
		// writeImage reads 0 as opaque and any other value as needing an alpha channel.
		switch (this.bitmap.getTransparency())
		{
			case BufferedImage.OPAQUE:
				return 0;
			case BufferedImage.BITMASK:
				return 1;
			case BufferedImage.TRANSLUCENT:
			default:
				return 256;
		}
	}

	@Override
	public final int getPixel(int x, int y)
	{
		return this.bitmap.getRGB(x, y);
	}

	@Override
  public final boolean sharesPixels()
	{
		// True only for int ARGB images backed by an int array, whose pixels can be handed out
		// directly; int RGB data lacks the alpha byte.
		if (this.bitmap.getType() != BufferedImage.TYPE_INT_ARGB)
		{
			return false;
		}
		else
		{
			return this.bitmap.getRaster().getDataBuffer() instanceof DataBufferInt;
		}
	}

	@Override
  public final int[] toPixels(int[] pixels, boolean grayscale)
	{
		if (pixels == null) 
		{
			// The returned array is the image's own storage, so writing into it changes the image.
			pixels = this.sharesPixels() ? ((DataBufferInt)this.bitmap.getRaster().getDataBuffer()).getData() : null;

			if (pixels != null) return pixels;
		}

		return super.toPixels(pixels, grayscale);
	}

	@Override
	public final int[] convert(int[] pixels, int left, int right, int top)
	{
		// left is the row stride and right the width read: left 10, right 8, top 4 allocates 40
		// ints and stores row r from index r*10.
		if (pixels == null) pixels = new int[left * top];

		return this.bitmap.getRGB(0, 0, right, top, pixels, 0, left);
	}
	private void writeImage(RenderedImage image, int quality, String mediaType, OutputStream output, boolean close) throws IOException
	{
		if (TextScanner.equalsIgnoreCaseNonNull("png", mediaType))
		{
			ImageBuffer imageBitmap = this;

			// Receives the compressed scanlines that become the IDAT data; the pixel count is only
			// a starting capacity.
			ByteArrayBuilder idatBytes = new ByteArrayBuilder(ImageMath.max(1024, imageBitmap.getWidth()*imageBitmap.getHeight()));
			ZlibOutputStream deflatedOutput = new ZlibOutputStream(idatBytes.asOutputStream());

			// Opaque images are written as 8-bit RGB (type 2), all others as 8-bit RGBA (type 6).
			int colorType = imageBitmap.getBitDepth() > 0 ? 6 : 2;
			PngImage pngImage;

			// starts with the 8-byte PNG signature
			pngImage = new PngImage((new ByteArraySource(DataUtils.putLong(-8552249625308161526L, new byte[8]))).asInputStream());

			ByteArrayBuilder ihdrData = new ByteArrayBuilder();
			DataEncoder ihdrEncoder;

			ihdrEncoder = new DataEncoder(ihdrData);

			ihdrEncoder.writeInt(imageBitmap.getWidth());
			ihdrEncoder.writeInt(imageBitmap.getHeight());
			// Bit depth 8 and the colour type, followed by zero compression, filter and interlace
			// methods.
			ihdrEncoder.write(8);
			ihdrEncoder.write(colorType);
			ihdrEncoder.write(0);
			ihdrEncoder.write(0);
			ihdrEncoder.write(0);

			ihdrEncoder.sink.flush();

			PngChunk ihdrChunk;
			ihdrChunk = new PngChunk("IHDR".getBytes());

			ihdrChunk.setData(ihdrData.toByteArray());
			// The CRC is computed after the data is set, so it reflects that data.
			ihdrChunk.updateCrc();
			pngImage.addChunk(ihdrChunk);
			// For int ARGB the array is the image's own data, read only here.
			int[] imgPixels = imageBitmap.toPixels(null, true);
			int imgWidth = imageBitmap.getWidth();
			int imgHeight = imageBitmap.getHeight();
			boolean isAlpha = colorType == 6;
			int bytesPerPixel = isAlpha ? 4 : 3;
			byte[] scanlineBuffer = new byte[imgWidth * bytesPerPixel];

			for (int row = 0; row < imgHeight; row++)
			{
				if (row == 0)
				{
					// first row uses the Sub filter: each pixel minus its left neighbour
					deflatedOutput.write(1);

					int pixelIndex = row * imgWidth;
					int firstPixel = imgPixels[pixelIndex];

					// Channels come from the ARGB int as red, green, low byte blue and top byte
					// alpha, in PNG's R, G, B, A order.
					scanlineBuffer[0] = (byte) ImageMath.red(firstPixel);
					scanlineBuffer[1] = (byte) ImageMath.green(firstPixel);
					scanlineBuffer[2] = (byte) firstPixel;

					if (isAlpha)
					{
						scanlineBuffer[3] = (byte) ((firstPixel & 0xFF000000) >>> 24);
					}

					int bufferIndex = bytesPerPixel;
					pixelIndex++;
					int rowEnd = pixelIndex + imgWidth - 1;

					for (; pixelIndex < rowEnd; pixelIndex++)
					{
						int currentPixel = imgPixels[pixelIndex];
						int previousPixel = imgPixels[pixelIndex - 1];

						// Differences are cut to a byte, wrapping modulo 256 as PNG filtering
						// expects: red 5 after red 10 is stored as 251.
						scanlineBuffer[bufferIndex] = (byte)(Pixels.red(currentPixel) - Pixels.red(previousPixel));
						++bufferIndex;
						scanlineBuffer[bufferIndex] = (byte)(Pixels.green(currentPixel) - Pixels.green(previousPixel));
						++bufferIndex;
						scanlineBuffer[bufferIndex] = (byte)((currentPixel & 255) - (previousPixel & 255));
						++bufferIndex;

						if (isAlpha)
						{
							scanlineBuffer[bufferIndex] = (byte)(((currentPixel & 0xFF000000) >>> 24) - ((previousPixel & 0xFF000000) >>> 24));
							++bufferIndex;
						}
					}

					deflatedOutput.write(scanlineBuffer);
				}
				else
				{
					// other rows use the Up filter: each pixel minus the one above
					deflatedOutput.write(2);

					int bufferIndex = 0;
					int pixelIndex = row * imgWidth;
					int rowEnd = pixelIndex + imgWidth;
					// The above index trails by one full row, so each byte is the change from the
					// same column in the previous row.
					int abovePixelIndex = pixelIndex - imgWidth;

					while (pixelIndex < rowEnd)
					{
						int currentPixel = imgPixels[pixelIndex];
						int pixelAbove = imgPixels[abovePixelIndex];

						scanlineBuffer[bufferIndex] = (byte) (Pixels.red(currentPixel) - Pixels.red(pixelAbove));
						++bufferIndex;
						scanlineBuffer[bufferIndex] = (byte) (Pixels.green(currentPixel) - Pixels.green(pixelAbove));
						++bufferIndex;
						scanlineBuffer[bufferIndex] = (byte) ((currentPixel & 255) - (pixelAbove & 255));
						++bufferIndex;

						if (isAlpha)
						{
							scanlineBuffer[bufferIndex] = (byte) (((currentPixel & 0xFF000000) >>> 24) - ((pixelAbove & 0xFF000000) >>> 24));
							++bufferIndex;
						}

						++pixelIndex;
						++abovePixelIndex;
					}

					deflatedOutput.write(scanlineBuffer);
				}
			}

			// Finishing the deflater ends the compressed stream before idatBytes is turned into
			// the single IDAT chunk.
			deflatedOutput.deflater.finish();
			deflatedOutput.deflater.close();

			PngChunk chunk1;
			chunk1 = new PngChunk("IDAT".getBytes());
			chunk1.setData(idatBytes.toByteArray());
			chunk1.updateCrc();
			pngImage.addChunk(chunk1);
			chunk1 = new PngChunk("IEND".getBytes());
			chunk1.setData(new byte[0]);
			chunk1.updateCrc();
			pngImage.addChunk(chunk1);
			pngImage.write(output);

			if (close) output.close();
		}
		else
		{
			// Writers are looked up by the image's layout and mediaType as the format name, and
			// only the first is used; none found throws IllegalArgumentException.
			Iterator writers = ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(image), mediaType);

			if (writers.hasNext())
			{
				ImageWriter writer = (ImageWriter) writers.next();

				ImageWriteParam param = writer.getDefaultWriteParam();

				if (param.canWriteCompressed())
				{
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// Quality is divided by 100 for ImageIO's 0.0 to 1.0 scale, e.g. 75 becomes
					// 0.75.
					if (quality == 0)
					{
						param.setCompressionQuality(0.0F);
					}
					else
					{
						param.setCompressionQuality((float) quality / 100.0F);
					}
				}

				param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);

				ImageOutputStream stream = ImageIO.createImageOutputStream(output);
				writer.setOutput(stream);
				writer.write(null, new IIOImage(image, null, null), param);
				writer.dispose();
				// Without close, flushing pushes buffered bytes into output and leaves it usable.
				if (close)
				{
					stream.close();
				}
				else
				{
					stream.flush();
				}
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
	}

	@Override
	public final void write(OutputStream output, boolean close, String mediaType, int quality) throws IOException
	{
		try
		{
			this.writeImage(this.bitmap, quality, mediaType, output, close);
		}
		catch (IOException | IllegalArgumentException ioex)
		{
			// retry with a plain BGR copy of the image
			if (this.bitmap.getType() != BufferedImage.TYPE_3BYTE_BGR && this.bitmap.getType() != BufferedImage.TYPE_INT_RGB)
			{
				// Images already 3-byte BGR or int RGB rethrow the first error; the copy drops
				// alpha, and a failed retry propagates.
				BufferedImage image = new BufferedImage(this.bitmap.getWidth(), this.bitmap.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = image.createGraphics();
				g.drawImage(this.bitmap, 0, 0, null);
				g.dispose();
				this.writeImage(image, quality, mediaType, output, close);
			}
			else
			{
				throw ioex;
			}
		}
	}

	@Override
	public final void close()
	{
		this.bitmap.flush();
	}

	@Override
	public final ImageCodec setPixels(int[] colors, int offset, int width, int height)
	{
		// offset serves as the row stride of colors read from index 0: stride 5 takes row r from
		// index r*5.
		this.bitmap.setRGB(0, 0, width, height, colors, 0, offset);

		return this;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so even a checked throwable leaves as-is; the
		// RuntimeException return type just lets callers write throw before the call.
		throw (T) thrown;
	}
}
