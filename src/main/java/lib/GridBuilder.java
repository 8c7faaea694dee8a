/*
 * Extends Bounds and SizedGrid with chainable position and size setters and a union with another
 * SizedGrid, which BoolGrid.applyTo calls.
 */
package lib;

public interface GridBuilder extends Bounds, SizedGrid {
    GridBuilder setX(int x);

    GridBuilder setY(int y);

    GridBuilder translate(int dx, int dy);

    GridBuilder setWidth(int width);

    GridBuilder setHeight(int height);

    GridBuilder setSize(int width, int height);

    GridBuilder union(SizedGrid other);
}
