/*
 * Declares integer anchor coordinates, a self-copy, and applying the object to a Bounds.
 */
package lib;

public interface Anchored {
    int getAnchorX();

    int getAnchorY();

    Anchored copy();

    Bounds applyTo(Bounds bounds);
}
