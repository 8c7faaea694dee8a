/*
 * Image and region commands for a script engine. Each public method takes a runner, a cursor pair
 * (cx, cy) and true/false branch policies. It reads its inputs from named script variables through
 * ScriptVariables, computes a grey image, a geometric value, a filtered region or a measurement,
 * and stores the result under an output name. It then ends with ScriptCommands.dispatch, whose
 * boolean picks the branch. The class keeps no fields, so commands hand data to each other only
 * through the variable store, and the two commands marked @Disabled only throw.
 */
package lib;

import java.util.Iterator;

@Meta(id = 90020000)
public class ImageOps {
   /**
    * 合并图像为单通道图像.
    */
   @Meta(id = 90020010)
   public static void flatten(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 0) @Meta(id = 92021) String imageName, @Range(max = 1) @Meta(id = 92011) String targetName) {
      ImageCodec image = ScriptVariables.loadImage(imageName, null);
      // Without an image the failure branch is taken, and targetName is not written.
      if (image == null) {
         ScriptCommands.dispatch(scriptRunner, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
         return;
      }
      // The stored value is the new image built by toGray from createEmpty, not the object that
      // was loaded under imageName.
      ScriptVariables.setVariable(targetName, toGray(image));
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * An opaque copy whose pixels are the grey levels of the image's.
    */
   private static ImageCodec toGray(ImageCodec image) {
      // Pixels are read into an array sized width × height; the loop below overwrites each entry
      // in place, walking from the last index down to 0.
      int[] pixels = image.toPixels(new int[image.getWidth() * image.getHeight()], true);
      for (int i = pixels.length; --i >= 0; ) {
         int p = pixels[i];
         // The integer weights 299, 587 and 114 sum to 1000, so the division keeps grey within the
         // channel range and truncates. Red comes from ImageMath.red, green from ImageMath.green
         // and the third channel is the low byte. Example: channels 100, 200 and 50 give (29900 +
         // 117400 + 5700) / 1000 = 153.
         int grey = (ImageMath.red(p) * 299 + ImageMath.green(p) * 587 + (p & 255) * 114) / 1000;
         // All three channels get the same level, and packOpaque makes the pixel opaque whatever
         // alpha the source pixel had.
         pixels[i] = ImageMath.packOpaque(grey, grey, grey);
      }
      // A new image of the same size receives the grey array; the third createEmpty argument is 0
      // here, while renderToImage passes 256.
      return ImageCodec.createEmpty(image.getWidth(), image.getHeight(), 0).withPixels(pixels);
   }

   /**
    * 探测坐标点是否命中矩形区域.
    */
   @Meta(id = 90020020)
   public static void hitTest(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 0, fallback = 0) @Meta(id = 91031) int rectX, @Range(max = 0, fallback = 0) @Meta(id = 91032) int rectY, @Range(fallback = 1, max = 0) @Meta(id = 98064) int deltaX, @Range(fallback = 1, max = 0) @Meta(id = 98065) int deltaY, @Range(fallback = 1, max = 0) @Meta(id = 98066) int deltaWidth, @Range(fallback = 1, max = 0) @Meta(id = 98067) int deltaHeight, @Range(max = 0, fallback = 0) @Meta(id = 90020071) int magnitude, @Range(max = 0, fallback = 0) @Meta(id = 90020072) int angle) {
      // A hit needs magnitude and angle both non-negative, with magnitude inside [rectX -
      // deltaWidth, rectX + deltaHeight] and angle inside [rectY - deltaX, rectY + deltaY], all
      // bounds inclusive. Example: rectX 50, deltaWidth 5 and deltaHeight 10 accept magnitudes 45
      // through 60. Nothing is stored; the result only chooses the branch.
      boolean hit = magnitude >= 0 && angle >= 0
            && magnitude >= rectX - deltaWidth
            && magnitude <= rectX + deltaHeight
            && angle >= rectY - deltaX
            && angle <= rectY + deltaY;
      ScriptCommands.dispatch(scriptRunner, cx, cy, hit, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 求点绕坐标原点旋转后的新坐标.
    */
   @Meta(id = 90020030)
   public static void rotatePoint(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 0, fallback = 0) @Meta(id = 91031) int originX, @Range(max = 0, fallback = 0) @Meta(id = 91032) int originY, @Range(precision = 2, fallback = 0, max = -360, scale = 360) @Meta(id = 97012) double rotateDegrees, @Range(max = 1) @Meta(id = 900201304) String targetName) {
      // The point to rotate is built from originX and originY, and this same Box object is moved
      // and then stored under targetName.
      Box point = new Box(originX, originY);
      double degrees = rotateDegrees;
      Box p = point;
      // arr, pos, cart and temp all name one array, so the writes through cart below are what pos
      // hands to setPosition.
      double[] arr = new double[] {p.x, p.y};
      double[] pos = arr;
      double[] cart = arr;
      double[] temp = arr;
      // len is the point's distance from (0, 0); the rotation keeps this length and changes only
      // the direction.
      double len = Math.sqrt(arr[0] * temp[0] + temp[1] * temp[1]);
      // The polar angle from atan2 goes through ImageMath.radiansToDegrees, has rotateDegrees
      // subtracted, and is turned back into radians by π / 180, so a positive rotateDegrees lowers
      // the polar angle.
      double radians = (ImageMath.radiansToDegrees(Math.atan2(temp[1], temp[0])) - degrees) * Math.PI / 180D;
      // y is written before x; temp is not read after this point, so the order of the two writes
      // does not affect the result.
      cart[1] = len * Math.sin(radians);
      cart[0] = len * Math.cos(radians);
      // The int casts truncate toward zero, so a computed -9.99 becomes -9 and a rounding residue
      // such as 6e-16 becomes 0.
      p.setPosition((int) pos[0], (int) pos[1]);
      ScriptVariables.setVariable(targetName, point);
      // Once the point is stored, the success branch is always taken.
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 求两点之间的直线与y轴正方向的夹角(顺时针).
    */
   @Meta(id = 90020040)
   public static void angleBetween(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 0, fallback = 0) @Meta(id = 91031) int originX, @Range(max = 0, fallback = 0) @Meta(id = 91032) int originY, @Range(max = 0, fallback = 0) @Meta(id = 90020071) int targetX, @Range(max = 0, fallback = 0) @Meta(id = 90020072) int targetY, @Range(max = 1) @Meta(id = 98093) String targetName) {
      Box point = new Box(originX, originY);
      Box p = point;
      int x1 = p.x;
      int y1 = p.y;
      int x2 = targetX;
      int y2 = targetY;
      double angle;
      // Points that share a row or column are settled without trigonometry. With y1 == y2, a
      // target to the right gives 270 and one to the left gives 90; otherwise, with x1 == x2, a
      // larger target y gives 0 and a smaller one 180. Identical points give 360. Example: origin
      // (0, 0) with target (5, 0) gives 270, and with target (0, 5) gives 0.
      if (y1 == y2) {
         if (x1 < x2) {
            angle = 270D;
         } else if (x1 > x2) {
            angle = 90D;
         } else {
            angle = 360D;
         }
      } else if (x1 == x2) {
         if (y1 < y2) {
            angle = 0D;
         } else if (y1 > y2) {
            angle = 180D;
         } else {
            angle = 360D;
         }
      } else {
         // dy is never zero here because y1 == y2 was handled above. degrees comes from the atan
         // of |x1 - x2| / |y1 - y2|, passed through radiansToDegrees, so it measures the line's
         // lean away from the vertical.
         int dy = ImageMath.abs(y1 - y2);
         double degrees = ImageMath.radiansToDegrees(Math.atan((double) ImageMath.abs(x1 - x2) / dy));
         // The four quadrants map degrees into a full turn. A larger target y with a larger target
         // x gives 360 - degrees, and with a smaller x gives degrees. A smaller target y with a
         // larger x gives 180 + degrees, and with a smaller x gives 180 - degrees.
         if (y1 < y2) {
            if (x1 < x2) {
               angle = 270D + (90D - degrees);
            } else {
               angle = degrees;
            }
         } else {
            if (x1 < x2) {
               angle = degrees + 180D;
            } else {
               angle = 90D + (90D - degrees);
            }
         }
      }
      // The angle is stored boxed as a Double, and the success branch is always taken.
      ScriptVariables.setVariable(targetName, Double.valueOf(angle));
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 计算图像或者区域的某个属性.
    */
   @Meta(id = 90020060)
   public static void measure(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String rectName, @Choice(type = MeasureKind.class) @Range(fallback = 1) @Meta(id = 91033) int measureKind, @Range(max = 1) @Meta(id = 92011) String targetName) {
      // op is resolved without a type check. Each case below tests for the types it supports and
      // throws IllegalArgumentException naming rectName for any other type, except case 0, which
      // accepts any non-null object.
      Object op = ScriptVariables.resolveValue(rectName, null);
      switch (measureKind) {
         case 0:
            if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               // A BitGrid reports its id field; any other object falls back to its hashCode.
               ScriptVariables.setVariable(targetName, Integer.valueOf(grid.id));
            } else {
               ScriptVariables.setVariable(targetName, Integer.valueOf(op.hashCode()));
            }
            break;
         case 1:
            if (op instanceof ImageCodec) {
               ImageCodec image = (ImageCodec) op;
               // For an image, the centre is in the image's own coordinates: half its width and
               // height with integer division, so 101 × 50 gives (50, 25).
               ScriptVariables.setVariable(targetName, new Box(image.getWidth() / 2, image.getHeight() / 2));
            } else if (op instanceof Region) {
               Region region = (Region) op;
               // A Region is first merged through combine(1), and the centre is the merged grid's
               // anchor plus half its size.
               BitGrid mask = region.combine(1);
               ScriptVariables.setVariable(targetName, new Box(mask.getAnchorX() + mask.width() / 2, mask.getAnchorY() + mask.height() / 2));
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, new Box(grid.getAnchorX() + grid.width() / 2, grid.getAnchorY() + grid.height() / 2));
            } else {
               // Only a Rect is still accepted at this point; anything else fails with rectName as
               // the message.
               if (!(op instanceof Rect)) {
                  throw new IllegalArgumentException(rectName);
               }
               Rect bounds = (Rect) op;
               Box box = new Box();
               Rect r = bounds;
               int left = r.x;
               int top = r.y;
               int right = r.x + r.width;
               int bottom = r.y + r.height;
               // The centre is the midpoint of the edges, truncated, so x 10 with width 5 gives
               // (10 + 15) / 2 = 12. The value returned by setPosition is what gets stored.
               ScriptVariables.setVariable(targetName, box.setPosition((left + right) / 2, (top + bottom) / 2));
            }
            break;
         case 2:
            if (op instanceof Region) {
               Region region = (Region) op;
               // The start point is the centroid of the merged region, and each item's centroid is
               // then averaged with the running point, which halves the weight of everything
               // before it. With start A and items c1 and c2 the result is A/4 + c1/4 + c2/2,
               // truncated at each step, so the item order changes the answer.
               Box anchor = (Box) region.combine(1).centroid(new Box());
               Box counter = new Box();
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) region.iterate()) {
                  // One Box is reused as the target for every item's centroid, and its coordinates
                  // are read out at once, before the next item overwrites them.
                  Anchored itemAnchor = item.centroid(counter);
                  int x = itemAnchor.getAnchorX();
                  int y = itemAnchor.getAnchorY();
                  anchor.x = (anchor.getAnchorX() + x) / 2;
                  anchor.y = (anchor.getAnchorY() + y) / 2;
               }
               ScriptVariables.setVariable(targetName, anchor);
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, grid.centroid(new Box()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 3:
            if (op instanceof Region) {
               // Item areas are summed from 0, so an empty region stores 0.
               int area = 0;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  area += item.getArea();
               }
               ScriptVariables.setVariable(targetName, Integer.valueOf(area));
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(grid.getArea()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 4:
            if (op instanceof Region) {
               // Scores are folded into a running halved average that starts at 0, so the first
               // item counts at half weight. One item scoring 0.8 stores 0.4, and items 0.8 then
               // 0.4 give ((0 + 0.8) / 2 + 0.4) / 2 = 0.4.
               float suitability = 0;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  suitability = (suitability + item.getScore()) / 2F;
               }
               ScriptVariables.setVariable(targetName, Float.valueOf(suitability));
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, Float.valueOf(grid.getScore()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 5:
            if (op instanceof Region) {
               // Starting from Integer.MAX_VALUE, the loop keeps the smallest anchor x, so an
               // empty region stores Integer.MAX_VALUE.
               int left = Integer.MAX_VALUE;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  left = ImageMath.min(left, item.getAnchorX());
               }
               ScriptVariables.setVariable(targetName, Integer.valueOf(left));
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(grid.getAnchorX()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 6:
            if (op instanceof Region) {
               // The maximum starts at 0, so an empty region stores 0 and no result below 0 can
               // come out.
               int right = 0;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  right = ImageMath.max(right, item.getMaxX());
               }
               ScriptVariables.setVariable(targetName, Integer.valueOf(right));
            } else if (op instanceof SparseBitGrid) {
               SparseBitGrid item = (SparseBitGrid) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(item.getMaxX()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 7:
            if (op instanceof Region) {
               // This is the same minimum scan as case 5, applied to the anchor y, so an empty
               // region again stores Integer.MAX_VALUE.
               int top = Integer.MAX_VALUE;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  top = ImageMath.min(top, item.getAnchorY());
               }
               ScriptVariables.setVariable(targetName, Integer.valueOf(top));
            } else if (op instanceof BitGrid) {
               BitGrid grid = (BitGrid) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(grid.getAnchorY()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 8:
            if (op instanceof Region) {
               // As in case 6, the maximum starts at 0, so an empty region stores 0.
               int bottom = 0;
               for (SparseBitGrid item : (Iterable<SparseBitGrid>) ((Region) op).iterate()) {
                  bottom = ImageMath.max(bottom, item.getMaxY());
               }
               ScriptVariables.setVariable(targetName, Integer.valueOf(bottom));
            } else if (op instanceof SparseBitGrid) {
               SparseBitGrid item = (SparseBitGrid) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(item.getMaxY()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         case 9:
            // Only a Sequence can be measured here, and the stored value is its size.
            if (op instanceof Sequence) {
               Sequence list = (Sequence) op;
               ScriptVariables.setVariable(targetName, Integer.valueOf(list.size()));
            } else {
               throw new IllegalArgumentException(rectName);
            }
            break;
         default:
            // An unknown kind throws with the kind number as its message, before any variable is
            // written or any branch is taken.
            throw new IllegalArgumentException(String.valueOf(measureKind));
      }
      // Every case that reaches this point has stored a value, so the success branch is always
      // taken; failures surface as exceptions instead.
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   @Disabled
   @Meta(id = 90020070)
   public static void applyShadow(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 0, fallback = 0) @Meta(id = 91031) int originX, @Range(max = 0, fallback = 0) @Meta(id = 91032) int originY, @Range(max = 0, fallback = 0) @Meta(id = 90020071) int magnitude, @Range(max = 0, fallback = 0) @Meta(id = 90020072) int angle, @Range(max = 0, fallback = 0) @Meta(id = 98013) double angleVariance, @Range(max = 0, fallback = 0) @Meta(id = 90020073) int minimumWidth, @Range(max = 0, fallback = 0) @Meta(id = 90020074) int maximumWidth, @Range(max = 0) @Meta(id = 92011) String targetName, @Range(max = 0) @Meta(id = 98093) String angleName) {
      // This command is disabled and throws on every call, whatever arguments are given.
      throw new UnsupportedOperationException();
   }

   /**
    * 绘制边缘.
    */
   @Meta(id = 90020080)
   public static void drawBorders(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String rectName, @Fallback(value = "00000000") @Range(max = 1) @Meta(id = 90020081) String colorName, @Range(fallback = 1, max = 1) @Meta(id = 98064) int deltaX, @Range(fallback = 1, max = 1) @Meta(id = 98065) int deltaY, @Range(fallback = 1, max = 1) @Meta(id = 98066) int deltaWidth, @Range(fallback = 1, max = 1) @Meta(id = 98067) int deltaHeight, @Range(max = 1) @Meta(id = 92011) String targetName) {
      // The image named rectName supplies cells, and all four edge passes below write into that
      // one array.
      ImageCodec image = ScriptVariables.loadImage(rectName, null);
      int[] cells = image.toPixels(null, true);
      // width and initWidth both hold the image width, and the fill tasks receive them as separate
      // arguments.
      int width = image.getWidth();
      int initWidth = image.getWidth();
      int initHeight = image.getHeight();
      int color = ScriptCommands.parseColor(colorName);
      // Each pass runs only for a positive count. ForwardFill uses deltaWidth and BackwardFill
      // uses deltaHeight, both split over rows 0 to the height. DownFill uses deltaX and UpFill
      // uses deltaY, both split over columns 0 to the width. The splitting is done through
      // TaskUtil.runParallelDefault.
      if (deltaWidth > 0) {
         TaskUtil.runParallelDefault(0, initHeight, new ForwardFill(width, initWidth, cells, color, deltaWidth));
      }
      if (deltaHeight > 0) {
         TaskUtil.runParallelDefault(0, initHeight, new BackwardFill(width, initWidth, cells, color, deltaHeight));
      }
      if (deltaX > 0) {
         TaskUtil.runParallelDefault(0, initWidth, new DownFill(initHeight, width, cells, color, deltaX));
      }
      if (deltaY > 0) {
         TaskUtil.runParallelDefault(0, initWidth, new UpFill(initHeight, width, cells, color, deltaY));
      }
      // The edited array is pushed back with withPixels only when sharesPixels() is false.
      if (!image.sharesPixels()) {
         image.withPixels(cells);
      }
      // The same image object is stored under targetName.
      ScriptVariables.setVariable(targetName, image);
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   @Disabled
   @Meta(id = 90020090)
   public static void findBorder(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String imageName, @Range(max = 0, fallback = 0) @Meta(id = 91031) int x, @Range(max = 0, fallback = 0) @Meta(id = 91032) int y, @Range(max = 1) @Meta(id = 91071) String minName, @Range(max = 1) @Meta(id = 91072) String maxName) {
      // Like applyShadow, this command is disabled and throws on every call.
      throw new UnsupportedOperationException();
   }

   /**
    * 根据HSV色彩空间过滤图像.
    */
   @Meta(id = 90020100)
   public static void filterByHsv(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String imageName, @Range(max = 0, fallback = 0) @Meta(id = 91031) int hMin, @Range(max = 0, fallback = 0) @Meta(id = 91032) int sMin, @Range(max = 0, fallback = 0) @Meta(id = 98013) int hMax, @Range(max = 0, fallback = 0) @Meta(id = 98014) int sMax, @Range(precision = 2, max = 0, fallback = 80) @Meta(id = 91071) float vMin, @Range(precision = 2, max = 0, fallback = 100) @Meta(id = 91072) float vMax, @Range(precision = 2, max = -1, fallback = -1) @Meta(id = 90020101) float sThreshold, @Range(precision = 2, max = -1, fallback = -1) @Meta(id = 90020102) float hThreshold, @Fallback(value = "00000000") @Range(max = 1) @Meta(id = 90020081) String colorName, @Range(max = 1) @Meta(id = 92011) String targetName) {
      // hMin and sMin serve as the crop's left and top, and hMax and sMax as its width and height,
      // where 0 means up to the right or bottom edge. For example, a 100-pixel-wide image with
      // hMin 10 and hMax 0 gives width 90.
      ImageCodec image = ScriptVariables.loadImage(imageName, null);
      int width = hMax;
      int height = sMax;
      if (width == 0) {
         width = image.getWidth() - hMin;
      }
      if (height == 0) {
         height = image.getHeight() - sMin;
      }
      // The crop is skipped when the requested area is the whole image, so in that case the loaded
      // image itself is edited and stored.
      if (hMin != 0 || sMin != 0 || width != image.getWidth() || height != image.getHeight()) {
         image = ImageMath.crop(image, hMin, sMin, width, height);
      }
      // cells holds the pixels of the image as it stands after the optional crop; the loop below
      // walks the indices from the end down to 0.
      int[] cells = image.toPixels(null, true);
      // The colour is parsed once from colorName, and every pixel that fails the range tests below
      // is overwritten with it.
      int color = ScriptCommands.parseColor(colorName);
      int index = cells.length;
      // Percent inputs are divided by 100 to compare with the HSV channels. vMin 80 and vMax 100
      // keep hsv[1] in [0.8, 1.0]. hsv[1] is checked against vMin..vMax and hsv[2] against
      // sThreshold..hThreshold, where a negative threshold (the default -1) sets no limit.
      float channel2Max = hThreshold / 100;
      float channel2Min = sThreshold / 100;
      float channel1Max = vMax / 100;
      float channel1Min = vMin / 100;
      // A single hsv array is reused for every pixel, refilled by ColorHsv.toHsv each time.
      float[] hsv = new float[3];
      while (--index >= 0) {
         ColorHsv.toHsv(cells[index], hsv);
         // The bounds are inclusive, so a value equal to a limit keeps its pixel; any single
         // failed test replaces the pixel with color.
         if (hsv[1] < channel1Min || hsv[1] > channel1Max || sThreshold >= 0 && hsv[2] < channel2Min || hThreshold >= 0 && hsv[2] > channel2Max) {
            cells[index] = color;
         }
      }
      // As in drawBorders, the array goes back through withPixels only when the image does not
      // share it.
      if (!image.sharesPixels()) {
         image.withPixels(cells);
      }
      ScriptVariables.setVariable(targetName, image);
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * Counts the items that current.contains accepts, skipping current itself by reference;
    * filterRegions uses this count for maxNeighborCount.
    */
   private static int countOthersWithin(Iterable instances, SparseBitGrid current) {
      int count = 0;
      for (SparseBitGrid map : (Iterable<SparseBitGrid>) instances) {
         SparseBitGrid other;
         // The identity test skips only the very same object, so an item at another reference is
         // tested even when it has the same content.
         if ((other = map) == current || !current.contains(other)) {
            continue;
         }
         count++;
      }
      return count;
   }

   /**
    * The mirror of countOthersWithin: it counts the items whose contains accepts current, and
    * filterRegions uses it for minNeighborCount.
    */
   private static int countWithinOthers(Iterable instances, SparseBitGrid current) {
      int count = 0;
      for (SparseBitGrid map : (Iterable<SparseBitGrid>) instances) {
         SparseBitGrid other;
         if ((other = map) == current || !other.contains(current)) {
            continue;
         }
         count++;
      }
      return count;
   }

   /**
    * 根据条件过滤.
    * <p>
    * 包围盒只能有4个值，上下左右.
    */
   @Meta(id = 90020110)
   public static void filterRegions(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String inputRegionName, @Choice(type = FilterKind.class) @Range(fallback = 3) @Meta(id = 90020111) int filterKind, @Range(max = 0, fallback = 0) @Meta(id = 98013) int width, @Range(max = 0, fallback = 0) @Meta(id = 98014) int height, @Range(max = -1, fallback = -1) @Meta(id = 90020112) double minRatio, @Range(max = -1, fallback = -1) @Meta(id = 90020115) double maxRatio, @Range(max = -1, fallback = -1) @Meta(id = 90020113) int minNeighborCount, @Range(max = -1, fallback = -1) @Meta(id = 90020114) int maxNeighborCount, @Range(max = 0) @Meta(id = 92011) String outputRegionName) {
      // The input is cast to Region. A non-empty output name that differs from the input name gets
      // the result of copy() stored under it first, and every filter below then works on that
      // object; otherwise the input region is filtered in place.
      Region region = (Region) ScriptVariables.resolveValue(inputRegionName, null);
      if (!TextScanner.isEmpty(outputRegionName) && !inputRegionName.equals(outputRegionName)) {
         region = region.copy();
         ScriptVariables.setVariable(outputRegionName, region);
      }
      int subFilter = filterKind;
      Region subSet = region;
      // Filters 1 to 7 compare each item's width and height with the width and height arguments
      // and remove matching items through the iterator, which must therefore support remove.
      switch (subFilter) {
         case 0:
            break;
         // Removes items narrower than width or shorter than height, keeping those of at least
         // width × height; with 10 × 10, an item of 12 × 8 goes.
         case 1:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() < width || curt.height() < height) {
                  iterator.remove();
               }
            }
            break;
         // Removes items that are wider than width or taller than height.
         case 2:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() > width || curt.height() > height) {
                  iterator.remove();
               }
            }
            break;
         // Removes only items smaller in both directions: with 10 × 10, an item of 12 × 8 stays
         // while 8 × 8 goes.
         case 3:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() < width && curt.height() < height) {
                  iterator.remove();
               }
            }
            break;
         // Removes only items that are larger than the limits in both directions.
         case 4:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() > width && curt.height() > height) {
                  iterator.remove();
               }
            }
            break;
         // Removes items whose size is exactly width × height.
         case 5:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() == width && curt.height() == height) {
                  iterator.remove();
               }
            }
            break;
         // Removes items that differ in both width and height; matching either one keeps the item.
         case 6:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() != width && curt.height() != height) {
                  iterator.remove();
               }
            }
            break;
         // Both branches remove on the same test, so an item goes exactly when it is taller than
         // height, whatever its width.
         case 7:
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               if ((curt = (SparseBitGrid) iterator.next()).width() < width) {
                  if (curt.height() > height) {
                     iterator.remove();
                  }
               } else if (curt.height() > height) {
                  iterator.remove();
               }
            }
            break;
         case 8: {
            // 去掉与其他对象(按宽高扩展后)相交的对象
            SparseBitGrid[] others = subSet.toArray(new SparseBitGrid[subSet.size()]);
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               // getBounds is read as left, top, right, bottom. The current item's box is grown by
               // width on both sides horizontally and by height vertically, while the other item's
               // box is used as it is.
               int curtLeft = (curt = (SparseBitGrid) iterator.next()).getBounds()[0] - width;
               int curtRight = curt.getBounds()[2] + width;
               int curtTop = curt.getBounds()[1] - height;
               int curtBottom = curt.getBounds()[3] + height;
               int index = others.length;
               // others is walked from its end. The identity check skips the item itself, and the
               // first intersection removes the item and stops the scan.
               do {
                  if (--index < 0) {
                     break;
                  }
                  SparseBitGrid bound;
                  if ((bound = others[index]) == curt) {
                     continue;
                  }
                  int boundLeft = bound.getBounds()[0];
                  int boundRight = bound.getBounds()[2];
                  int boundTop = bound.getBounds()[1];
                  int boundBottom = bound.getBounds()[3];
                  if (Rect.intersects(curtLeft, curtTop, curtRight, curtBottom, boundLeft, boundTop, boundRight, boundBottom)) {
                     iterator.remove();
                     break;
                  }
               } while (true);
            }
            break;
         }
         case 9: {
            // 去掉与某个其他对象(按宽高扩展后)不相交的对象
            SparseBitGrid[] others = subSet.toArray(new SparseBitGrid[subSet.size()]);
            for (Iterator iterator = subSet.iterate().iterator(); iterator.hasNext(); ) {
               SparseBitGrid curt;
               int curtLeft = (curt = (SparseBitGrid) iterator.next()).getBounds()[0] - width;
               int curtRight = curt.getBounds()[2] + width;
               int curtTop = curt.getBounds()[1] - height;
               int curtBottom = curt.getBounds()[3] + height;
               int index = others.length;
               do {
                  if (--index < 0) {
                     break;
                  }
                  SparseBitGrid bound;
                  if ((bound = others[index]) == curt) {
                     continue;
                  }
                  int boundLeft = bound.getBounds()[0];
                  int boundRight = bound.getBounds()[2];
                  int boundTop = bound.getBounds()[1];
                  int boundBottom = bound.getBounds()[3];
                  // An item is removed as soon as one other box misses its grown box, so survivors
                  // intersect every other item. A region with a single item keeps it, because
                  // there is nothing to test against.
                  if (!Rect.intersects(curtLeft, curtTop, curtRight, curtBottom, boundLeft, boundTop, boundRight, boundBottom)) {
                     iterator.remove();
                     break;
                  }
               } while (true);
            }
            break;
         }
         default:
            // An unknown filter kind throws after any copy has already been stored under the
            // output name.
            throw new IllegalArgumentException(String.valueOf(subFilter));
      }
      // The ratio filter runs only when a bound is positive. ratio is width / height as a double,
      // with minRatio inclusive and maxRatio exclusive. Example: width 30 and height 10 give ratio
      // 3, which minRatio 2 with maxRatio 3 removes.
      if (minRatio > 0.0 || maxRatio > 0.0) {
         for (Iterator iterator = region.iterate().iterator(); iterator.hasNext(); ) {
            SparseBitGrid curt;
            double current = (double) (curt = (SparseBitGrid) iterator.next()).width() / (double) curt.height();
            double ratio = current < 0 ? -current : current;
            if (minRatio > 0.0 && ratio < minRatio || maxRatio > 0.0 && ratio >= maxRatio) {
               iterator.remove();
            }
         }
      }
      // clone fixes the item set before either neighbour pass, so both counts are taken against
      // the items left after the size and ratio filters, not against what the first pass leaves.
      if (minNeighborCount >= 0 || maxNeighborCount >= 0) {
         Region clone = region.copy();
         // Keeps only items for which countWithinOthers equals minNeighborCount exactly; the value
         // is compared for equality, not used as a bound.
         if (minNeighborCount >= 0) {
            Iterator iterator = region.iterate().iterator();
            while (iterator.hasNext()) {
               SparseBitGrid map = (SparseBitGrid) iterator.next();
               if (countWithinOthers(clone.iterate(), map) != minNeighborCount) {
                  iterator.remove();
               }
            }
         }
         // Keeps only items for which countOthersWithin equals maxNeighborCount exactly, again as
         // an equality test.
         if (maxNeighborCount >= 0) {
            Iterator iterator = region.iterate().iterator();
            while (iterator.hasNext()) {
               SparseBitGrid map = (SparseBitGrid) iterator.next();
               if (countOthersWithin(clone.iterate(), map) != maxNeighborCount) {
                  iterator.remove();
               }
            }
         }
      }
      // The success branch is taken when at least one item survives, and an empty result takes the
      // failure branch.
      ScriptCommands.dispatch(scriptRunner, cx, cy, !region.isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 遮罩匹配到图像.
    */
   @Meta(id = 90020120)
   public static void renderToImage(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String imageName, @Range(max = 0) @Meta(id = 98091) String regionName, @Range(max = 1) @Meta(id = 92011) String targetName) {
      // regionName may hold a single SparseBitGrid or a Region; any other value leaves the mask as
      // it was loaded or created.
      Object img = ScriptVariables.resolveValue(regionName, null);
      ImageCodec image = ScriptVariables.loadImage(imageName, null);
      ImageCodec mask;
      // An image already stored under targetName is reused and blended into. A new image of the
      // source's size, with 256 as the third createEmpty argument, is created only when none is
      // stored.
      if ((mask = ScriptVariables.loadImage(targetName, null)) == null) {
         mask = ImageCodec.createEmpty(image.getWidth(), image.getHeight(), 256);
      }
      if (img instanceof SparseBitGrid) {
         SparseBitGrid map = (SparseBitGrid) img;
         ExpressionParser.applyBlend(image, mask, map);
      } else if (img instanceof Region) {
         Region snap = (Region) img;
         // Each item is blended into the same mask, in iteration order.
         for (SparseBitGrid map : (Iterable<SparseBitGrid>) snap.iterate()) {
            ExpressionParser.applyBlend(image, mask, map);
         }
      }
      // The mask is stored back under targetName even when it was reused from there.
      ScriptVariables.setVariable(targetName, mask);
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   @Meta(id = 90020122)
   public static void matchBorder(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String regionName, @Range(max = 0) @Meta(id = 98091) String maskName, @Range(fallback = 1, max = 1) @Meta(id = 98064) int deltaX, @Range(fallback = 1, max = 1) @Meta(id = 98065) int deltaY, @Range(fallback = 1, max = 1) @Meta(id = 98066) int deltaWidth, @Range(fallback = 1, max = 1) @Meta(id = 98067) int deltaHeight, @Range(max = 0, fallback = 0) @Meta(id = 900201321) int gap, @Range(max = 0) @Meta(id = 92011) String targetName) {
      // As in filterRegions, a distinct non-empty targetName receives a copy that is then
      // filtered; otherwise the region named regionName is filtered in place.
      Region region = (Region) ScriptVariables.resolveValue(regionName, null);
      if (!TextScanner.isEmpty(targetName) && !regionName.equals(targetName)) {
         region = region.copy();
         ScriptVariables.setVariable(targetName, region);
      }
      // mask merges the Region named maskName. blocking merges the region being filtered and is
      // taken before the loop, so it still holds items removed later.
      BitGrid mask = ((Region) ScriptVariables.resolveValue(maskName, null)).combine(1);
      BitGrid blocking = region.combine(1);
      // An item survives only if every walk from every contour point (left, right, up and down)
      // stays inside the region and never meets a disqualifying pixel. Any failure removes the
      // item and moves on to the next one through this label.
      regionLoop:
      for (Iterator iterator = region.iterate().iterator(); iterator.hasNext(); ) {
         CachedBitGrid grid = (SparseBitGrid) iterator.next();
         // 第一次命中遮罩时的距离, 之后的命中不能比它更近
         int accept = -1;
         // accept is shared by every point and every direction of one item. The first mask hit
         // anywhere fixes a step count, and a later hit at a smaller count removes the item.
         for (Box point : (Iterable<Box>) grid.collectPoints(true, true, true, true, true, true, true).iterate()) {
            int px = point.x;
            int py = point.y;
            boolean reached = false;
            // brightness counts the steps taken in the current direction. The walk ends when it
            // reaches that direction's limit: deltaX to the left, deltaY to the right, deltaWidth
            // upward and deltaHeight downward. A limit of 0 or less skips the walk.
            int brightness = 0;
            // left
            while (brightness < deltaX) {
               // Stepping past column 0 removes the item, just as the right and down walks do on
               // reaching region.width() or region.height().
               if (--px < 0) {
                  iterator.remove();
                  continue regionLoop;
               }
               if (mask.getPixel(px, py)) {
                  if (accept < 0) {
                     accept = brightness;
                     reached = true;
                     brightness++;
                  } else if (brightness < accept) {
                     iterator.remove();
                     continue regionLoop;
                  } else {
                     reached = true;
                     brightness++;
                  }
               } else if (blocking.getPixel(px, py)) {
                  // Meeting region pixels before any mask ends this direction without removing the
                  // item, but meeting them after mask was reached removes it.
                  if (!reached) {
                     break;
                  }
                  iterator.remove();
                  continue regionLoop;
               } else if (gap <= 0 || brightness >= gap) {
                  iterator.remove();
                  continue regionLoop;
               } else {
                  brightness++;
               }
            }
            // right
            px = point.x;
            // Each direction restarts from the contour point with reached and brightness reset,
            // while accept carries over.
            reached = false;
            brightness = 0;
            while (brightness < deltaY) {
               if (++px == region.width()) {
                  iterator.remove();
                  continue regionLoop;
               }
               if (mask.getPixel(px, py)) {
                  if (accept < 0) {
                     accept = brightness;
                     reached = true;
                     brightness++;
                  } else if (brightness < accept) {
                     iterator.remove();
                     continue regionLoop;
                  } else {
                     reached = true;
                     brightness++;
                  }
               } else if (blocking.getPixel(px, py)) {
                  if (!reached) {
                     break;
                  }
                  iterator.remove();
                  continue regionLoop;
               } else if (gap <= 0 || brightness >= gap) {
                  iterator.remove();
                  continue regionLoop;
               } else {
                  brightness++;
               }
            }
            // up
            px = point.x;
            // The upward walk moves py while px stays on the contour point's column.
            py = point.y;
            reached = false;
            brightness = 0;
            while (brightness < deltaWidth) {
               if (--py < 0) {
                  iterator.remove();
                  continue regionLoop;
               }
               if (mask.getPixel(px, py)) {
                  if (accept < 0) {
                     accept = brightness;
                     reached = true;
                     brightness++;
                  } else if (brightness < accept) {
                     iterator.remove();
                     continue regionLoop;
                  } else {
                     reached = true;
                     brightness++;
                  }
               } else if (blocking.getPixel(px, py)) {
                  if (!reached) {
                     break;
                  }
                  iterator.remove();
                  continue regionLoop;
               } else if (gap <= 0 || brightness >= gap) {
                  iterator.remove();
                  continue regionLoop;
               } else {
                  brightness++;
               }

            }
            // down
            px = point.x;
            // The downward walk stops at region.height(), which removes the item just as the other
            // edges do.
            py = point.y;
            reached = false;
            brightness = 0;
            while (brightness < deltaHeight) {
               if (++py == region.height()) {
                  iterator.remove();
                  continue regionLoop;
               }
               if (mask.getPixel(px, py)) {
                  if (accept < 0) {
                     accept = brightness;
                     reached = true;
                     brightness++;
                  } else if (brightness < accept) {
                     iterator.remove();
                     continue regionLoop;
                  } else {
                     reached = true;
                     brightness++;
                  }
               } else if (blocking.getPixel(px, py)) {
                  if (!reached) {
                     break;
                  }
                  iterator.remove();
                  continue regionLoop;
               } else if (gap <= 0 || brightness >= gap) {
                  iterator.remove();
                  continue regionLoop;
               } else {
                  brightness++;
               }
            }
         }
      }
      // The branch depends on whether any item passed every walk.
      ScriptCommands.dispatch(scriptRunner, cx, cy, !region.isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 计算对象属性.
    */
   @Meta(id = 90020130)
   public static void computeProperty(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String bufferName, @Choice(type = ColorKind.class) @Range(fallback = 0) @Meta(id = 900201301) int colorKind, @Range(max = 0) @Meta(id = 900201302) String colorName, @Choice(type = ExtendedOptions.class) @Range(fallback = 0) @Meta(id = 900201303) int extOption, @Range(max = 0) @Meta(id = 900201304) String targetName) {
      // buffer must be a Region. Both outputs below are optional and are skipped when their names
      // are empty.
      Region buffer = (Region) ScriptVariables.resolveValue(bufferName, null);
      if (!TextScanner.isEmpty(colorName)) {
         switch (colorKind) {
            // COLOR_MASK_OF_COPIES stores combine(2), COLOR_MERGED_MASK stores combine(1), and
            // COLOR_CONTOUR stores the contour points of the merged grid with all seven flags set.
            case ColorKind.COLOR_MASK_OF_COPIES:
               ScriptVariables.setVariable(colorName, buffer.combine(2));
               break;
            case ColorKind.COLOR_MERGED_MASK:
               ScriptVariables.setVariable(colorName, buffer.combine(1));
               break;
            case ColorKind.COLOR_CONTOUR:
               ScriptVariables.setVariable(colorName, buffer.combine(1).collectPoints(true, true, true, true, true, true, true));
               break;
            default:
               // Any other colorKind value goes to ImageFactory.selectCell as its selector,
               // together with the grid's width and height.
               ScriptVariables.setVariable(colorName, ImageFactory.selectCell(buffer, buffer.grid.width(), buffer.grid.height(), colorKind));
               break;
         }
      }
      if (!TextScanner.isEmpty(targetName)) {
         int option = extOption;
         Region source = buffer;
         String outputName = targetName;
         if (!TextScanner.isEmpty(outputName)) {
            // Item bounds are gathered relative to the region. The chosen Rect is then shifted
            // by the origin's anchor before it is stored.
            Anchored range = source.offset;
            int rangeX = range.getAnchorX();
            int rangeY = range.getAnchorY();
            Sequence sequence = new ListSequence();
            // Each item becomes a Rect built from its anchor and size, and the Rects are added in
            // item order.
            for (SparseBitGrid map : (Iterable<SparseBitGrid>) source.iterate()) {
               sequence.add(new Rect(map.getAnchorX(), map.getAnchorY(), map.width(), map.height()));
            }
            int frameWidth = source.grid.width();
            int frameHeight = source.grid.height();
            // The first item's measure() is passed as the starting value for the query. A region
            // without items has no nearest one, and the output variable is removed.
            Rect nearest = (Rect) (sequence.isEmpty() ? null : ImageFactory.query(option, frameWidth, frameHeight, sequence, (Bounds) ((Bounds) sequence.get(0)).copy()));
            ScriptVariables.setVariable(outputName, nearest == null ? null : nearest.translate(rangeX, rangeY));
         }
      }
      // The success branch is taken whether or not either output was written.
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 求对象与参考区域中相近对象的中心连线角度.
    */
   @Meta(id = 90020133)
   public static void alignObject(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String targetName, @Range(max = 0) @Meta(id = 98091) String referenceName, @Range(fallback = 1, max = 1) @Meta(id = 98064) int deltaX, @Range(fallback = 1, max = 1) @Meta(id = 98065) int deltaY, @Range(fallback = 1, max = 1) @Meta(id = 98066) int deltaWidth, @Range(fallback = 1, max = 1) @Meta(id = 98067) int deltaHeight, @Choice(type = CaptureOptions.class) @Range(fallback = 5) @Meta(id = 98051) int alignMode, @Range(max = 1) @Meta(id = 92011) String outputName) {
      // target must be a SparseBitGrid and reference a Region. Items are dropped only from the
      // object returned by copy(), which is never stored.
      SparseBitGrid target = (SparseBitGrid) ScriptVariables.resolveValue(targetName, null);
      Region reference = (Region) ScriptVariables.resolveValue(referenceName, null);
      reference = reference.copy();
      // The tolerances pair with the box edges as follows: the left edge with deltaWidth, the top
      // with deltaX, the right with deltaHeight and the bottom with deltaY.
      int rightTolerance = deltaHeight;
      int bottomTolerance = deltaY;
      int topTolerance = deltaX;
      int leftTolerance = deltaWidth;
      Iterator it = reference.iterate().iterator();
      // A reference item is kept only when all four of its edges lie within tolerance of the
      // target's, since the nested tests reach continue only then. For example, target left 10
      // against item left 13 with deltaWidth 2 removes the item.
      while (it.hasNext()) {
         SparseBitGrid current = (SparseBitGrid) it.next();
         if (ImageMath.abs(target.getBounds()[0] - current.getBounds()[0]) <= leftTolerance) {
            if (ImageMath.abs(target.getBounds()[1] - current.getBounds()[1]) <= topTolerance) {
               if (ImageMath.abs(target.getBounds()[2] - current.getBounds()[2]) <= rightTolerance) {
                  if (ImageMath.abs(target.getBounds()[3] - current.getBounds()[3]) <= bottomTolerance) {
                     continue;
                  }
               }
            }
         }
         it.remove();
      }
      // With no matching item, the failure branch is taken and nothing is written under
      // outputName.
      if (reference.isEmpty()) {
         ScriptCommands.dispatch(scriptRunner, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
         return;
      }
      // The target centre is its left and top edge plus half its size, truncated, so left 10 with
      // width 7 gives x1 = 13.
      int x1 = target.getBounds()[0] + target.width() / 2;
      int y1 = target.getBounds()[1] + target.height() / 2;
      // The centre is passed doubled, as x1 << 1 and y1 << 1, to selectCell along with alignMode,
      // and the cell it returns supplies the other end of the line.
      SparseBitGrid nearest = (SparseBitGrid) ImageFactory.selectCell(reference, x1 << 1, y1 << 1, alignMode);
      int x2 = nearest.getBounds()[0] + nearest.width() / 2;
      int y2 = nearest.getBounds()[1] + nearest.height() / 2;
      // angleBetween stores the angle from (x1, y1) to (x2, y2) under outputName. It also makes
      // its own dispatch, with cx and cy 0 and policy 1 on both sides, before this method's
      // dispatch below.
      angleBetween(scriptRunner, 0, 0, 1, 0, 0, 1, 0, 0, x1, y1, x2, y2, outputName);
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 获取对象属性.
    */
   @Meta(id = 90020140)
   public static void getObjectProperty(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String regionName, @Choice(type = PropertyKind.class) @Range(fallback = 0) @Meta(id = 91033) int propertyKind, @Range(max = 1) @Meta(id = 92011) String outputName) {
      // regionName must hold a SparseBitGrid. The cases are not written in numeric order: 1 stores
      // the Rect and 2 the bounding-box centre.
      SparseBitGrid region = (SparseBitGrid) ScriptVariables.resolveValue(regionName, null);
      switch (propertyKind) {
         case 0:
            ScriptVariables.setVariable(outputName, region.copy());
            break;
         case 2:
            // This is the truncated centre of the box (anchor plus half the size), which differs
            // from case 3, where the centroid is stored.
            ScriptVariables.setVariable(outputName, new Box(region.getAnchorX() + region.width() / 2, region.getAnchorY() + region.height() / 2));
            break;
         case 1:
            ScriptVariables.setVariable(outputName, region.getRect());
            break;
         case 4:
            // Case 4 passes a reduced flag set to collectPoints, while case 5 sets all seven
            // flags.
            ScriptVariables.setVariable(outputName, region.collectPoints(true, true, false, true, false, false, false));
            break;
         case 5:
            ScriptVariables.setVariable(outputName, region.collectPoints(true, true, true, true, true, true, true));
            break;
         case 3:
            ScriptVariables.setVariable(outputName, region.centroid(new Box()));
            break;
         case 6:
            ScriptVariables.setVariable(outputName, Integer.valueOf(region.getArea()));
            break;
         case 7:
            ScriptVariables.setVariable(outputName, Float.valueOf(region.getScore()));
            break;
         default:
            // Any other kind throws before anything is stored.
            throw new IllegalArgumentException(String.valueOf(propertyKind));
      }
      ScriptCommands.dispatch(scriptRunner, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * Calls collectPoints on a SparseBitGrid with two fixed true flags followed by the five given
    * ones. The success branch is taken when the collected set is non-empty, and nothing is stored.
    */
   @Meta(id = 90020150)
   public static void applyFlags(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String regionName, @Range(fallback = 1) @Meta(id = 90020151) boolean enclosed, @Range(fallback = 1) @Meta(id = 90020152) boolean filterContours, @Range(fallback = 1) @Meta(id = 90020153) boolean ignoreEdge, @Range(fallback = 1) @Meta(id = 90020154) boolean minimumBounds, @Range(fallback = 1) @Meta(id = 90020155) boolean ignoreFilters) {
      SparseBitGrid region = (SparseBitGrid) ScriptVariables.resolveValue(regionName, null);
      ScriptCommands.dispatch(scriptRunner, cx, cy, !region.collectPoints(true, true, enclosed, filterContours, ignoreEdge, minimumBounds, ignoreFilters).isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }

   /**
    * 处理在左右上下四个方向都能碰到遮罩的点: negate 为 true 时删除这些点, 否则只保留这些点.
    */
   private static void removeCovered(Sequence list, BitGrid mask, boolean negate) {
      // Points are removed through this iterator, so list must allow removal.
      Iterator iterator = list.iterate().iterator();
      nextPoint:
      while (iterator.hasNext()) {
         Box box = (Box) iterator.next();
         // The left scan covers the point's row from the mask's anchor x up to, but not including,
         // box.x - 1. A hit there starts the right scan, which runs from box.x + 1 to the mask's
         // right end.
         int cs = mask.getAnchorX();
         int ce = box.x - 1;
         while (cs < ce) {
            if (mask.getPixel(cs, box.y)) {
               cs = box.x + 1;
               ce = mask.getAnchorX() + mask.width();
               // After a right hit, the vertical scans run the same way on the point's column:
               // from the mask's top up to, but not including, box.y - 1, then from box.y + 1 to
               // its bottom.
               while (cs < ce) {
                  if (mask.getPixel(cs, box.y)) {
                     int rs = mask.getAnchorY();
                     int re = box.y - 1;
                     while (rs < re) {
                        if (mask.getPixel(box.x, rs)) {
                           rs = box.y + 1;
                           re = mask.getAnchorY() + mask.height();
                           while (rs < re) {
                              if (mask.getPixel(box.x, rs)) {
                                 if (negate) {
                                    iterator.remove();
                                 }
                                 // A point with hits in all four scans counts as covered. It is
                                 // removed when negate is true and kept otherwise, and the next
                                 // point is taken.
                                 continue nextPoint;
                              }
                              rs++;
                           }
                        }
                        rs++;
                     }
                  }
                  cs++;
               }
            }
            // A point whose four scans do not all hit leaves these loops and reaches the check
            // below.
            cs++;
         }
         // Uncovered points are removed only when negate is false, which leaves just the covered
         // ones.
         if (!negate) {
            iterator.remove();
         }
      }
   }

   /**
    * 区域形态学操作.
    */
   @Meta(id = 90020160)
   public static void applyMorphology(ScriptRunner scriptRunner, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Range(max = 1) @Meta(id = 92021) String inputName, @Choice(type = MorphKind.class) @Range(fallback = 0) @Meta(id = 91033) int morphKind, @Range(max = 0) @Meta(id = 92011) String outputName) {
      // input must be a SparseBitGrid. It is copied when outputName is non-null and differs from
      // inputName; otherwise it is edited in place.
      SparseBitGrid input = (SparseBitGrid) ScriptVariables.resolveValue(inputName, null);
      boolean cloning = outputName != null && !outputName.equals(inputName);
      if (cloning) {
         input = input.copy();
      }
      switch (morphKind) {
         case 1:
         case 0: {
            // Cases 0 and 1 test each point against every other point in the list, so the cost
            // grows with the square of the point count. A point counts as connected when another
            // Box lies within one step on its row or its column; diagonals do not count. A
            // separate Box at the same position also counts, since only references are compared.
            Sequence points = ((CachedBitGrid) input).points;
            // Case 1 keeps the connected points and case 0 keeps the isolated ones.
            boolean keepConnected = morphKind == 1;
            Sequence kept = new ListSequence();
            for (Box point : (Iterable<Box>) points.iterate()) {
               boolean connected = false;
               for (Box other : (Iterable<Box>) points.iterate()) {
                  if (point != other
                        && (point.y == other.y && ImageMath.abs(other.x - point.x) <= 1 || point.x == other.x && ImageMath.abs(other.y - point.y) <= 1)) {
                     connected = true;
                     break;
                  }
               }
               if (connected) {
                  if (keepConnected) {
                     kept.add(point);
                  }
               } else if (!keepConnected) {
                  kept.add(point);
               }
            }
            ((CachedBitGrid) input).points = kept;
            // The points list has just been replaced by kept, and the grid is stored with its new
            // list.
            ScriptVariables.setVariable(outputName, input);
            break;
         }
         case 2:
            // Case 2 drops the covered points and case 3 keeps only them, with input itself
            // serving as the mask in both.
            removeCovered(((CachedBitGrid) input).points, input, true);
            ScriptVariables.setVariable(outputName, input);
            break;
         case 3:
            removeCovered(((CachedBitGrid) input).points, input, false);
            ScriptVariables.setVariable(outputName, input);
            break;
         case 4: {
            CachedBitGrid grid = input;
            // Points are grouped by row: rows maps each y to a map of the x values in that row,
            // each marked with FloodFill.marker.
            IntKeyMultiMap rows = new IntKeyMultiMap();
            for (Box b : (Iterable<Box>) grid.points.iterate()) {
               IntKeyMultiMap row;
               if ((row = (IntKeyMultiMap) rows.get(Integer.valueOf(b.y))) == null) {
                  row = new IntKeyMultiMap();
                  rows.put(b.y, row);
               }
               row.put(b.x, FloodFill.marker);
            }
            // A new grid is built from the rows with input's pool and its centroid is stored,
            // while input's points stay unchanged.
            SparseBitGrid op = SparseBitGrid.create(grid.getPool(), rows);
            ScriptVariables.setVariable(outputName, op.centroid(new Box()));
            break;
         }
         case 5: {
            Sequence list = ((CachedBitGrid) input).points;
            int cw = input.width();
            int ch = input.height();
            int boundsX = input.getBounds()[0];
            int boundsY = input.getBounds()[1];
            int lt = 0;
            int lb = 0;
            int rt = 0;
            int rb = 0;
            // Points on the centre lines count toward the right and bottom halves. With boundsX = 0 and
            // cw = 5, centerX = 2, so x = 2 is on the right.
            int centerX = boundsX + cw / 2;
            int centerY = boundsY + ch / 2;
            for (Box b : (Iterable<Box>) list.iterate()) {
               if (b.x < centerX) {
                  if (b.y < centerY) {
                     lt++;
                  } else {
                     lb++;
                  }
               } else {
                  if (b.y < centerY) {
                     rt++;
                  } else {
                     rb++;
                  }
               }
            }
            // Each half is the sum of its two quadrants, so every point counts toward one
            // horizontal half and one vertical half.
            int left = lt + lb;
            int right = rt + rb;
            int top = lt + rt;
            int bottom = lb + rb;
            // Ties favour left (270), then right (90), then bottom (180), with top (0) last.
            // Example: lt 3, lb 1, rt 0 and rb 0 give left 4, top 3, bottom 1 and right 0, so 270
            // is stored.
            int max = ImageMath.max(left, ImageMath.max3(right, top, bottom));
            ScriptVariables.setVariable(outputName, Integer.valueOf(left == max ? 270 : right == max ? 90 : bottom == max ? 180 : 0));
            break;
         }
         default:
            throw new IllegalArgumentException(String.valueOf(morphKind));
      }
      // The branch reflects whether the points list is non-empty after the operation; cases 4 and
      // 5 leave the list as it was.
      ScriptCommands.dispatch(scriptRunner, cx, cy, !((CachedBitGrid) input).points.isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
   }
}
