package lib;

public interface SizedGrid extends Anchored {
    /**
     * Copy that keeps the sized type.
     */
    SizedGrid copy2();

    @Override
    Bounds applyTo(Bounds bounds);

    int width();

    int height();
}
