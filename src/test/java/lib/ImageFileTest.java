package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFileTest
{
  @TempDir
  Path dir;

  @Test
  void pngLoadsCropsScalesAndSavesAsPngWithTheSamePixels() throws Exception
  {
    BufferedImage made = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 6; y++)
      for (int x = 0; x < 8; x++)
        made.setRGB(x, y, 0xFF000000 | x * 30 << 16 | y * 40 << 8 | (x * y * 5 & 0xFF));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(made, "png", png);

    ImageCodec image = ImageCodec.readStream(new ByteArrayInputStream(png.toByteArray()));
    assertEquals(8, image.getWidth());

    // Takes a 5x4 block starting at (2,1), as the loop below checks.
    ImageCodec crop = ImageMath.crop(image, 2, 1, 5, 4);
    int[] cropped = crop.toPixels(null, true);
    for (int y = 0; y < 4; y++)
      for (int x = 0; x < 5; x++)
        assertEquals(made.getRGB(x + 2, y + 1), cropped[y * 5 + x]);

    // 5x4 to 2x2: scale 2 on x and 1.5 on y, so target (1,0) samples source (2,0) exactly.
    int[] scaled = new int[4];
    ImageScaler.scale(true, cropped, 5, 0, 5, 4, scaled, 2, 0, 2, 2);
    assertEquals(cropped[0], scaled[0]);
    assertEquals(cropped[2], scaled[1]);
    ImageCodec small = ImageCodec.createEmpty(2, 2, crop.getBitDepth()).withPixels(scaled);

    File file = dir.resolve("small.png").toFile();
    small.save(file.getPath());
    BufferedImage back = ImageIO.read(file);
    assertArrayEquals(scaled, back.getRGB(0, 0, 2, 2, null, 0, 2));
    // A PNG file starts with byte 0x89, so the .png name chose the PNG format.
    assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]);
  }

  @Test
  void imageWithAlphaSavesAsJpeg() throws Exception
  {
    // The image is saved as JPEG by file name; only the size is checked, since JPEG is lossy.
    ImageCodec image = ImageCodec.createEmpty(4, 3, 256);
    File file = dir.resolve("shot.jpg").toFile();
    image.save(file.getPath());
    BufferedImage back = ImageIO.read(file);
    assertEquals(4, back.getWidth());
    assertEquals(3, back.getHeight());
  }
}
