/*
 * Produces an AWT Font from a family name or a font file and exposes it as a TextFont. A name with
 * a slash or backslash is loaded as a TrueType file and derived to the given style and size; any
 * other name is a family name, and a null name uses defaultFontName.
 */
package lib;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FontHandle extends TextFont
{
	public FontHandle(String fontname, String defaultFontName, int style, int size)
	{
		if (fontname == null)
		{
			font = new Font(defaultFontName, style, size);
		}
		else
		{
			if (!fontname.contains("/") && !fontname.contains("\\"))
			{
				font = new Font(fontname, style, size);
			}
			else
			{
				// a relative path written with foreign separators is resolved first
				if (!fontname.contains(File.separator)) fontname = FileOps.toNativeSeparators(fontname);

				FileInputStream fontInput;

				try
				{
					fontInput = new FileInputStream(fontname);

					try
					{
						font = Font.createFont(Font.TRUETYPE_FONT, fontInput).deriveFont(style, size);
					}
					finally
					{
						try
						{
							fontInput.close();
						}
						catch (IOException ignored)
						{
						}
					}
				}
				catch (Exception ignored)
				{
					// Any failure to open or parse the file falls back to the default family,
					// unless none was given.
					if (defaultFontName == null) throw new IllegalArgumentException(fontname);
					font = new Font(defaultFontName, style, size);
				}
			}
		}
	}

	private Font font;

	/**
	 * Returns the font family, and getSize returns the point size.
	 */
	@Override
	public final String getFamily()
	{
		return this.font.getFamily();
	}

	@Override
	public final int getSize()
	{
		return this.font.getSize();
	}

	@Override
	public final Object getHandle()
	{
		return this.font;
	}
}
