/*
 * Finds a path on a grid with A*. The constructor builds one PathNode per cell, holding its
 * Manhattan distance to the goal and a blocked flag from the BlockChecker. findPath takes nodes
 * from a priority queue ordered by cost plus that distance, and relaxNeighbor updates cost and
 * parent for each of up to eight neighbors. The path is rebuilt by following parent links back
 * from the goal.
 */
package lib;

import java.util.HashSet;
import java.util.PriorityQueue;

public final class PathFinder {
    private final PathNode[][] grid;
    private final PriorityQueue openSet;
    private final HashSet closedSet;
    private final PathNode start;
    private final PathNode goal;

    private PathFinder(int maxX, int maxY, PathNode start, PathNode goal, BlockChecker checker, byte dummy) {
        this.start = start;
        this.goal = goal;
        this.grid = new PathNode[maxY][maxX];
        this.openSet = new PriorityQueue();

        for (int row = this.grid.length - 1; row >= 0; --row) {
            for (int col = this.grid[0].length - 1; col >= 0; --col) {
                PathNode node;
                (node = new PathNode(col, row)).heuristic = ImageMath.abs(this.goal.y - node.y) + ImageMath.abs(this.goal.x - node.x);
                node.blocked = checker.isBlocked(col, row);
                this.grid[row][col] = node;
            }
        }

        this.closedSet = new HashSet();
    }

    /**
     * The public constructor takes maxY before maxX and swaps them for the private one, so the
     * grid has maxY rows and maxX columns.
     */
    public PathFinder(int maxY, int maxX, PathNode start, PathNode goal, BlockChecker checker) {
        this(maxX, maxY, start, goal, checker, (byte) 0);
    }

    private void relaxNeighbor(PathNode from, int col, int row, int stepCost) {
        PathNode neighbor;
        if (!(neighbor = this.grid[row][col]).blocked && !this.closedSet.contains(neighbor)) {
            // PriorityQueue does not reorder an element whose priority changes, so an improved
            // node is removed and re-added. For example, a from cost of 20 plus a step of 14 gives
            // 34, which beats a stored 40, so the node is relaxed and requeued.
            if (this.openSet.contains(neighbor)) {
                boolean improved = false;
                if (from.cost + stepCost < neighbor.cost) {
                    neighbor.relaxFrom(from, stepCost);
                    improved = true;
                }

                if (improved) {
                    this.openSet.remove(neighbor);
                    this.openSet.add(neighbor);
                }
            } else {
                neighbor.relaxFrom(from, stepCost);
                this.openSet.add(neighbor);
            }
        }
    }

    public final Sequence findPath() {
        this.openSet.add(this.start);

        while (!this.openSet.isEmpty()) {
            PathNode node = (PathNode) this.openSet.poll();
            this.closedSet.add(node);
            // Matching is by coordinates, so the separate goal object need not be the grid node.
            if (node.equals(this.goal)) {
                Sequence path = (new ListSequence()).add(node);

                // Inserting each parent at the front yields a sequence with start first and goal
                // last.
                for (PathNode step = node.parent; step != null; step = step.parent) {
                    path.insert(0, step);
                }

                return path;
            }

            // Diagonal steps cost 14 and straight ones 10, so one diagonal is cheaper than the two
            // straight steps, totalling 20, that it replaces.
            int row = node.y - 1;
            if (node.y - 1 >= 0) {
                if (node.x - 1 >= 0) {
                    this.relaxNeighbor(node, node.x - 1, row, 14);
                }

                if (node.x + 1 < this.grid[0].length) {
                    this.relaxNeighbor(node, node.x + 1, row, 14);
                }

                this.relaxNeighbor(node, node.x, row, 10);
            }

            row = node.y;
            if (node.x - 1 >= 0) {
                this.relaxNeighbor(node, node.x - 1, row, 10);
            }

            if (node.x + 1 < this.grid[0].length) {
                this.relaxNeighbor(node, node.x + 1, row, 10);
            }

            row = node.y + 1;
            if (node.y + 1 < this.grid.length) {
                if (node.x - 1 >= 0) {
                    this.relaxNeighbor(node, node.x - 1, row, 14);
                }

                if (node.x + 1 < this.grid[0].length) {
                    this.relaxNeighbor(node, node.x + 1, row, 14);
                }

                this.relaxNeighbor(node, node.x, row, 10);
            }
        }

        // null means the open set ran empty without reaching the goal.
        return null;
    }
}
