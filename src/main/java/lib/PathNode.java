/*
 * Grid cell for PathFinder holding its coordinates, blocked flag, cost so far, heuristic and
 * parent. Nodes are ordered by cost plus heuristic and are equal by coordinates alone.
 */
package lib;

public final class PathNode implements Comparable {
    int heuristic;
    int cost;
    int x;
    int y;
    boolean blocked;
    PathNode parent;
    private int priority;

    public PathNode(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * heuristic must be set before this call, since priority reads it.
     */
    final void relaxFrom(PathNode parent, int stepCost) {
        this.parent = parent;
        this.cost = this.parent.cost + stepCost;
        this.priority = this.cost + this.heuristic;
    }

    @Override
    public final boolean equals(Object other) {
        PathNode node;
        return this.x == (node = (PathNode) other).x && this.y == node.y;
    }

    @Override
    public final int compareTo(Object other) {
        PathNode node = (PathNode) other;
        return Integer.compare(this.priority, node.priority);
    }
}
