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

  // as CaptureLoop.matchTemplate: trim the template, then one MatchVisitor task per row
  private static Box find(ImageCodec frame, ImageCodec template)
  {
    int[] mask = template.toPixels(null, true);
    Bounds2 trimmed = (Bounds2) PatternMatcher.findBounds(mask, template.getWidth(), template.getWidth(), template.getHeight(), true, new Bounds2());
    Box out = new Box(-1, -1);
    TaskUtil.runParallel(0, frame.getHeight() - trimmed.height + 1, null, new MatchVisitor(frame.getWidth(), trimmed, out,
        frame.toPixels(null, true), frame.getWidth(), mask, template.getWidth(), 0));
    return out;
  }

  @Test
  void templateCutFromAnImageIsFoundAtItsPlaceAndNotInAnother()
  {
    ImageCodec frame = noise(1);
    ImageCodec template = ImageMath.crop(frame, 17, 9, 6, 5);
    assertEquals(new Box(17, 9), find(frame, template));
    assertEquals(-1, find(noise(2), template).x);
  }
}
