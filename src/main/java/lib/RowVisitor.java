/*
 * Visitor subtype implemented by the fill workers and extended by SpanVisitor.
 */
package lib;

public interface RowVisitor extends Visitor {
    @Override
    void accept(int index, Object first, Object second);
}
