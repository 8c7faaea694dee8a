package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ImagePathTest
{
  // walls from a mask: every set cell becomes a blocked region
  private static Region walls(int width, int height, int[][] cells)
  {
    boolean[][] grid = new boolean[height][width];
    for (int[] c : cells)
      grid[c[1]][c[0]] = true;
    return new Region(new BoolGrid(grid, null)).expandAll(true);
  }

  @Test
  void pathGoesAroundBlockedCellsAndThereIsNoneToAWalledInGoal()
  {
    // a vertical wall at x = 3 from y = 0 to 3; the way from (0,0) to (6,0) must pass below it
    Region wall = walls(7, 6, new int[][] { { 3, 0 }, { 3, 1 }, { 3, 2 }, { 3, 3 } });
    // Size goes in as 6 then 7, the reverse of walls(7, 6), for the grid 7 wide and 6 high.
    Sequence path = new PathFinder(6, 7, new PathNode(0, 0), new PathNode(6, 0), wall).findPath();
    PathNode last = (PathNode) path.get(path.size() - 1);
    assertEquals(6, last.x);
    assertEquals(0, last.y);
    int lowest = 0;
    for (Object step : path.iterate()) {
      PathNode node = (PathNode) step;
      assertEquals(false, wall.isBlocked(node.x, node.y));
      lowest = Math.max(lowest, node.y);
    }
    // The wall ends at y = 3, so the path must dip to y = 4, and no lower.
    assertEquals(4, lowest);

    // These cells enclose (5,2) on all sides; the goal itself is open, so the null result means it
    // cannot be reached.
    Region ring = walls(7, 6, new int[][] { { 4, 1 }, { 5, 1 }, { 6, 1 }, { 4, 2 }, { 6, 2 }, { 4, 3 }, { 5, 3 }, { 6, 3 } });
    assertNull(new PathFinder(6, 7, new PathNode(0, 0), new PathNode(5, 2), ring).findPath());
  }
}
