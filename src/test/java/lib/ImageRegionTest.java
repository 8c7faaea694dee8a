package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ImageRegionTest
{
  private static void assertRect(int x, int y, int width, int height, Rect rect)
  {
    assertEquals(x + "," + y + " " + width + "x" + height, rect.x + "," + rect.y + " " + rect.width + "x" + rect.height);
  }

  @Test
  void colourMaskAndFloodFillGiveTheRedBlobsAsRegions()
  {
    ImageCodec image = ImageCodec.createEmpty(12, 8, 0);
    int[] pixels = new int[12 * 8];
    java.util.Arrays.fill(pixels, 0xFF000000);
    for (int y = 1; y <= 3; y++)
      for (int x = 1; x <= 4; x++)
        pixels[y * 12 + x] = 0xFFE01010;        // red 4x3 blob
    for (int y = 4; y <= 6; y++)
      pixels[y * 12 + 9] = 0xFFF02020;          // red vertical bar
    // (10,6) sits right next to the bar's end at (9,6), which makes the bar region 2 wide with
    // area 4.
    pixels[6 * 12 + 10] = 0xFFF02020;           // joined below-right of the bar's end
    pixels[0 * 12 + 11] = 0xFF1010E0;           // blue pixel, outside the colour range
    image.withPixels(pixels);

    BoolGrid mask = BoolGrid.fromColors(image, 0xC00000, 0xFF4040, null);
    // 12 blob pixels plus 3 bar pixels plus the joined one gives 16.
    assertEquals(12 + 4, mask.getArea());
    assertEquals(false, mask.getPixel(11, 0));

    Region region = new Region(mask).expandAll(false);
    // The blob spans x 1..4 and the bar x 9..10, so they form separate regions.
    assertEquals(2, region.size());
    SparseBitGrid blob = region.getFirst();
    assertRect(1, 1, 4, 3, blob.getRect());
    assertEquals(12, blob.getArea());
    SparseBitGrid bar = (SparseBitGrid) region.last();
    assertRect(9, 4, 2, 3, bar.getRect());
    assertEquals(4, bar.getArea());
  }

  @Test
  void matchBorderKeepsASquareFramedByARingAwayFromTheImageEdge()
  {
    ImageCodec image = ImageCodec.createEmpty(20, 16, 0);
    int[] pixels = new int[20 * 16];
    for (int y = 3; y <= 12; y++)
      for (int x = 8; x <= 17; x++)
        pixels[y * 20 + x] = y == 3 || y == 12 || x == 8 || x == 17 ? 0xFF00FF00 : 0xFFFF0000;
    image.withPixels(pixels);
    Region square = new Region(BoolGrid.fromColors(image, 0xC00000, 0xFF3030, null)).expandAll(false);
    ScriptVariables.setVariable("$square", square);
    ScriptVariables.setVariable("$ring", new Region(BoolGrid.fromColors(image, 0x00C000, 0x30FF30, null)).expandAll(false));
    ImageOps.matchBorder(null, 0, 0, 1, 0, 0, 1, 0, 0, "$square", "$ring", 1, 1, 1, 1, 0, "");
    // matchBorder takes the regions by their variable names and filters $square in place.
    assertEquals(1, square.size());
  }

  @Test
  void equalPointsFindEachOtherInAHashSet()
  {
    // Needs equals and hashCode that agree for Point.
    assertEquals(true, new java.util.HashSet<>(java.util.Arrays.asList(new Point(3, 4))).contains(new Point(3, 4)));
  }
}
