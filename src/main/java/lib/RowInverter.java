/*
 * Row worker for BoolGrid.invert that flips every cell of one row in place, taking the row length
 * from row 0.
 */
package lib;

final class RowInverter implements SpanVisitor {
    private BoolGrid grid;

    RowInverter(BoolGrid grid) {
        this.grid = grid;
    }

    @Override
    public final void accept(int index, Object ignored1, Object ignored2) {
        int col = grid.cells[0].length;

        while (--col >= 0) {
            grid.cells[index][col] = !grid.cells[index][col];
        }
    }
}
