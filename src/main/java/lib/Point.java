package lib;

public final class Point
{
  public int column;
  public int row;

  public Point()
  {
    this(0, 0);
  }

  public Point(int column, int row)
  {
    this.column = column;
    this.row = row;
  }

  /**
   * Equal when both column and row match; equal points have equal hash codes.
   */
  public final boolean equals(Object o)
  {
    return ((o instanceof Point)) && (((Point)o).column == this.column) && (((Point)o).row == this.row);
  }

  public final int hashCode()
  {
    return this.column * 31 + this.row;
  }

  public final String toString()
  {
    // Example: column 3, row 4 gives "Point:3,4".
    return getClass().getSimpleName() + ':' + this.column + "," + this.row;
  }
}
