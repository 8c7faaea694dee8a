/*
 * Column worker that takes a column x, finds the topmost nonzero pixel in it, and paints that
 * pixel and up to runLength-1 pixels below it with fillColor, one stride apart.
 */
package lib;

public final class DownFill implements RowVisitor {
  private final int height;
  private final int stride;
  private final int[] pixels;
  private final int fillColor;
  private final int runLength;

  public DownFill(int height, int stride, int[] pixels, int fillColor, int runLength) {
    this.height = height;
    this.stride = stride;
    this.pixels = pixels;
    this.fillColor = fillColor;
    this.runLength = runLength;
  }

  @Override
  public final void accept(int x, Object first, Object second) {
    int limit = this.height;

    for (int y = 0; y < limit; ++y) {
      int idx = y * stride + x;
      int current = this.pixels[idx];
      if (0 != current) {
        this.pixels[idx] = this.fillColor;
        int backwardLimit = this.runLength;
        for (int k = 1; k < backwardLimit; ++k) {
          if (y + k >= limit) {
            return;
          }
          // Each step down adds one stride; with stride 50, a hit at index 120 and runLength 3,
          // indices 120, 170 and 220 are painted.
          this.pixels[idx + k * stride] = this.fillColor;
        }
        return;
      }
    }

  }
}
