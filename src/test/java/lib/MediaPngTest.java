package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MediaPngTest {

	/** A PNG written by ImageIO with a tEXt chunk inserted after IHDR (8 + 25 bytes in). */
	private static byte[] pngWithText(final BufferedImage image) throws Exception {
		// 33 bytes is the 8-byte signature plus the 25-byte IHDR chunk (length, type, 13 data
		// bytes, CRC).
		final ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(image, "png", plain);
		final byte[] png = plain.toByteArray();
		final byte[] body = "tEXtComment\0made by a test".getBytes(StandardCharsets.ISO_8859_1);
		final CRC32 crc = new CRC32();
		// The CRC covers the chunk type and data, not the length, so body starts with "tEXt".
		crc.update(body);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(png, 0, 33);
		// The length counts only the data, so it leaves out the 4 type bytes.
		out.write(DataUtils.putInt(body.length - 4, new byte[4]));
		out.write(body);
		out.write(DataUtils.putInt((int) crc.getValue(), new byte[4]));
		out.write(png, 33, png.length - 33);
		return out.toByteArray();
	}

	@Test
	void stripKeepsPixelsDropsTextAndRefusesBadCrc() throws Exception {
		final BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) image.setRGB(x, y, x * 40 << 16 | y * 90 << 8 | 7);
		final byte[] png = pngWithText(image);

		final ByteArrayOutputStream stripped = new ByteArrayOutputStream();
		PngImage.stripToImageData(new ByteArrayInputStream(png), stripped);

		// The tEXt chunk must be gone from the output.
		assertFalse(new String(stripped.toByteArray(), StandardCharsets.ISO_8859_1).contains("tEXt"));
		final BufferedImage read = ImageIO.read(new ByteArrayInputStream(stripped.toByteArray()));
		for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) assertEquals(image.getRGB(x, y), read.getRGB(x, y));

		// Skips the chunk's length and type (8 bytes) and flips a bit 20 bytes into its data,
		// which breaks the CRC.
		png[33 + 8 + 20] ^= 1; // a byte of the tEXt chunk's data
		// A chunk with a wrong CRC is refused with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> PngImage.stripToImageData(new ByteArrayInputStream(png), new ByteArrayOutputStream()));
	}
}
