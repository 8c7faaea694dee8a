/*
 * Narrows Visitor with the same accept signature over an index and two objects.
 */
package lib;

public interface IndexVisitor extends Visitor {
    @Override
    void accept(int index, Object first, Object second);
}
