/*
 * RowVisitor subtype implemented by the BoolGrid row workers and the pattern matchers.
 */
package lib;

public interface SpanVisitor extends RowVisitor {
    @Override
    void accept(int index, Object first, Object second);
}
