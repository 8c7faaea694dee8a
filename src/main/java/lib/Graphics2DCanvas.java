/*
 * Adapts an AWT Graphics2D to the Canvas interface, each drawing call returning this for chaining.
 * Rendering hints are static and shared: while textAntialiasHint is null, construction fills them
 * from "melib" configuration keys, each naming a RenderingHints constant, with fixed defaults, and
 * every canvas then applies that same set. flush disposes the graphics context, so the canvas is
 * not usable afterwards.
 */
package lib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

final class Graphics2DCanvas extends Canvas
{
	/**
	 * Shared by every canvas; starts with nearest-neighbour interpolation and gains the configured
	 * hints on first construction.
	 */
	private static final RenderingHints defaultHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

	private static Object textAntialiasHint = null;

	// looks up the configured RenderingHints field by name, falling back to the default value
	private static boolean applyHint(RenderingHints hints, RenderingHints.Key key, String fieldName, Object defaultValue)
	{
		boolean configured = false;

		if (!TextScanner.isEmpty(fieldName))
		{
			try
			{
				Object value;
				// fieldName must name a static RenderingHints field such as VALUE_ANTIALIAS_ON,
				// hence the null target; a lookup error is logged and treated as unconfigured.
				if ((value = TaskUtil.getFieldValue(RenderingHints.class, null, fieldName)) != null)
				{
					hints.put(key, value);
					configured = true;
				}
			}
			catch (Exception exception)
			{
				Log.log((byte) 4, exception);
			}
		}

		// A null default leaves the key untouched when nothing is configured, as with dithering.
		if (!configured && defaultValue != null) hints.put(key, defaultValue);

		return configured;
	}

	private final Graphics2D graphics;

	Graphics2DCanvas(Graphics2D graphics)
	{
		this.graphics = graphics;

		if (textAntialiasHint == null)
		{
			Map desktopHints;

			String str;
			applyHint(defaultHints, RenderingHints.KEY_ALPHA_INTERPOLATION, (String) ConfigStore.getValue("melib", "KEY_ALPHA_INTERPOLATION", null), RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
			applyHint(defaultHints, RenderingHints.KEY_ANTIALIASING, (String) ConfigStore.getValue("melib", "KEY_ANTIALIASING", null), RenderingHints.VALUE_ANTIALIAS_OFF);
			applyHint(defaultHints, RenderingHints.KEY_RENDERING, (String) ConfigStore.getValue("melib", "KEY_RENDERING", null), RenderingHints.VALUE_RENDER_DEFAULT);
			applyHint(defaultHints, RenderingHints.KEY_COLOR_RENDERING, (String) ConfigStore.getValue("melib", "KEY_COLOR_RENDERING", null), RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
			applyHint(defaultHints, RenderingHints.KEY_STROKE_CONTROL, (String) ConfigStore.getValue("melib", "KEY_STROKE_CONTROL", null), RenderingHints.VALUE_STROKE_PURE);
			applyHint(defaultHints, RenderingHints.KEY_INTERPOLATION, (String) ConfigStore.getValue("melib", "KEY_INTERPOLATION", null), RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			applyHint(defaultHints, RenderingHints.KEY_DITHERING, (String) ConfigStore.getValue("melib", "KEY_DITHERING", null), null);

			// A configured value is applied and remembered for setHint(18); otherwise the desktop
			// font hint, or LCD horizontal RGB without one, is remembered while the shared hints
			// set text antialiasing plainly on.
			if (!TextScanner.isEmpty(str = (String) ConfigStore.getValue("melib", "KEY_TEXT_ANTIALIASING", null))
				&& applyHint(defaultHints, RenderingHints.KEY_TEXT_ANTIALIASING, str, null))
			{
				textAntialiasHint = defaultHints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
			}
			else
			{
				if ((desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints")) != null 
					&& desktopHints.containsKey(RenderingHints.KEY_TEXT_ANTIALIASING))
				{
					textAntialiasHint = desktopHints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
				}
				else
				{
					textAntialiasHint = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
				}

				defaultHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
		}

		// Replaces every hint on this context with the shared set.
		this.graphics.setRenderingHints(defaultHints);
	}

	@Override
	public final void flush()
	{
		this.graphics.dispose();
	}
	
	@Override
	 public final Canvas drawImage(Bitmap image)
	{
		if (image instanceof NullImage)
		{
			this.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight());
		}
		else
		{
			// The handle must be an AWT Image; it is drawn unscaled at the origin with no
			// observer.
			this.graphics.drawImage((Image) image.getHandle(), 0, 0, null);
		}

		return this;
	}

	private Graphics2DCanvas drawImageRegion(Bitmap image, int sx1, int sy1, int sx2, int sy2, int dx1, int dy1, int dx2, int dy2)
	{
		if (image instanceof NullImage)
		{
			throw null;
		}

		// Graphics.drawImage takes destination corners before source corners, so the arguments are
		// reordered; differing region sizes scale the image.
		this.graphics.drawImage((Image) image.getHandle(), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);

		return this;
	}

	@Override
  public final int charsWidth(char[] values, int length)
	{
		return this.graphics.getFontMetrics().charsWidth(values, 0, length);
	}

	@Override
  public final int getLineHeight()
	{
		return this.graphics.getFontMetrics().getHeight();
	}

	@Override
  public final Canvas drawImageScaled(Bitmap image, int sx1, int sy1, int sx2, int sy2, int dx1, int dy1, int dx2, int dy2)
	{
		return this.drawImageRegion(image, sx1, sy1, sx2, sy2, dx1, dy1, dx2, dy2);
	}

	@Override
  public final Canvas clear(int argb, int x, int y)
	{
		this.graphics.setBackground(new Color(argb, true));
		// x and y act as the width and height of the area cleared from the origin, keeping the
		// colour's alpha.
		this.graphics.clearRect(0, 0, x, y);
		return this;
	}

	@Override
  public final Canvas drawString(String s, int x, int y)
	{
		// Adding the ascent makes y the top of the line, not the baseline: y 10 with ascent 12
		// puts the baseline at 22.
		this.graphics.drawString(s, x, y + this.graphics.getFontMetrics().getAscent());
		return this;
	}

	@Override
  public final Canvas drawChars(char[] chars, int length)
	{
		// Draws at the left edge with the line's top at 0, by the same ascent shift.
		this.graphics.drawChars(chars, 0, length, 0, this.graphics.getFontMetrics().getAscent());
		return this;
	}

	@Override
  public final Canvas setColor(int argb)
	{
		this.graphics.setColor(new Color(argb, true));
		return this;
	}

	@Override
  public final Canvas setHint(int mode)
	{
		// Modes 1 to 3 choose interpolation and 17 to 19 text antialiasing, 18 using the
		// remembered hint; any unlisted mode throws with its number as the message.
		switch (mode)
		{
			case 0:
				break;
			case 1:
				this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				break;
			case 2:
				this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				break;
			case 3:
				this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				break;
			case 17:
				this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				break;
			case 18:
				this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasHint);
				break;
			case 19:
				this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				break;
			default:
				throw new IllegalArgumentException(Integer.toString(mode));
		}

		return this;
	}

	@Override
  public final Canvas setFont(TextFont font)
	{
		// The handle must be an AWT Font, as FontHandle supplies.
		this.graphics.setFont((Font) font.getHandle());
		return this;
	}

	@Override
  public final Canvas drawRect(int x, int y, int width, int height)
	{
		// Draws an outline with the width and height less one.
		this.graphics.drawRect(x, y, width - 1, height - 1);

		return this;
	}
}
