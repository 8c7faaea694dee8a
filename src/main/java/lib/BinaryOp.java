/*
 * Declares a function that combines two objects into one result object.
 */
package lib;

public interface BinaryOp {
    Object apply(Object first, Object second);
}
