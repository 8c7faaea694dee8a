package lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import org.junit.jupiter.api.Test;

class ImageDrawTest
{
  @Test
  void textDrawnOnAnImageLightsPixelsWithinItsMeasuredWidth()
  {
    ImageCodec image = ImageCodec.createEmpty(40, 24, 0);
    TextFont font = new ImageFactory().createFont(null, "Dialog", Font.BOLD, 16);
    // Opaque white on the empty image, so any drawn pixel has non-zero colour bits.
    Canvas canvas = image.getCanvas().setFont(font).setColor(0xFFFFFFFF);
    int width = canvas.charsWidth("Hi".toCharArray(), 2);
    canvas.drawString("Hi", 2, 2).flush();

    int[] pixels = image.toPixels(null, false);
    int lit = 0, right = 0;
    for (int y = 0; y < 24; y++)
      for (int x = 0; x < 40; x++)
        if ((pixels[y * 40 + x] & 0xFFFFFF) != 0) {
          lit++;
          right = Math.max(right, x);
        }
    assertTrue(lit > 10, "lit pixels: " + lit);
    // Drawn from x = 2, so no lit pixel may lie past 2 plus the measured width.
    assertTrue(width > 0 && right <= 2 + width, "right edge " + right + ", width " + width);
  }
}
