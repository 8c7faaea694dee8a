package lib;

public interface GridBuilder extends Bounds, SizedGrid {
    /**
     * Each operation returns a GridBuilder, so calls can be chained.
     */
    GridBuilder dilate(int strength);

    GridBuilder erode(int strength);

    GridBuilder translate(int dx, int dy);

    GridBuilder expand(int amount);

    GridBuilder contract(int amount);

    GridBuilder crop(int width, int height);

    GridBuilder union(SizedGrid other);
}
