/*
 * Declares a no-argument source of an Object result.
 */
package lib;

public interface Supplier {
    Object get();
}
