/*
 * Row worker for BoolGrid.toPacked. It writes one grid row into a dense pixel array of the given
 * width, using 0xFFFFFFFF for true cells and 0xFF000000 for false cells.
 */
package lib;

final class MaskRowRenderer implements SpanVisitor {
    private BoolGrid grid;
    private final int width;
    private final int[] out;

    MaskRowRenderer(BoolGrid grid, int width, int[] out) {
        this.grid = grid;
        this.width = width;
        this.out = out;
    }

    @Override
    public final void accept(int row, Object ignored1, Object ignored2) {
        boolean[] rowData = grid.cells[row];
        int index = row * width;
        int col = width;

        while (--col >= 0) {
            out[index + col] = rowData[col] ? -1 : -16777216;
        }
    }
}
