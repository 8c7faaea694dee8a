package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import org.junit.jupiter.api.Test;

class ImageMatchTest
{
  private static ImageCodec noise(long seed)
  {
    Random random = new Random(seed);
    int[] pixels = new int[30 * 20];
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
    return ImageCodec.createEmpty(30, 20, 256).withPixels(pixels);
  }

  @Test
  void templateCutFromAnImageIsFoundAtItsPlaceAndNotInAnother()
  {
    ImageCodec frame = noise(1);
    ImageCodec template = ImageMath.crop(frame, 17, 9, 6, 5);
    Box found = new Box();
    CaptureLoop.drawStep(DrawMode.MODE_PLAIN, frame, template, 100, found);
    assertEquals(17, found.x);
    assertEquals(9, found.y);
    CaptureLoop.drawStep(DrawMode.MODE_PLAIN, noise(2), template, 100, found);
    // The same Box is reused; -1 in x means no match was found.
    assertEquals(-1, found.x);
  }

  @Test
  void templateCutFromAnOpaqueImageIsFoundWhereItWasCut()
  {
    // Same pixels as noise(1), but created with bit depth 0 instead of 256.
    ImageCodec frame = ImageCodec.createEmpty(30, 20, 0).withPixels(noise(1).toPixels(null, true));
    Box found = new Box();
    CaptureLoop.drawStep(DrawMode.MODE_PLAIN, frame, ImageMath.crop(frame, 17, 9, 6, 5), 100, found);
    assertEquals("17,9", found.x + "," + found.y);
  }

  @Test
  void everyHitOfAParallelMatchIsKept()
  {
    // Repeated because hits lost by concurrent adding would show up on only some runs.
    for (int run = 0; run < 10; run++) {
      ListSequence hits = new ListSequence();
      PatternMatcher.matchAll(new int[600 * 600], 600, 600, 600, new int[] {0xFF000000}, false, 1, 1, 1, 1, hits);
      assertEquals(180000, hits.size());
    }
  }

  @Test
  void objectArraysDifferingOnlyInTheFirstElementDoNotCompareEqual()
  {
    // A difference at index 0 must not be taken as a match.
    assertEquals(1, ImageScaler.mismatchObjects(new Object[] {"a", "b"}, -1, new Object[] {"x", "b"}, -1));
  }
}
