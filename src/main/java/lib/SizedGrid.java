/*
 * Adds width, height and a SizedGrid-typed copy to Anchored.
 */
package lib;

public interface SizedGrid extends Anchored {
    SizedGrid copySized();

    @Override
    Bounds applyTo(Bounds bounds);

    int width();

    int height();
}
