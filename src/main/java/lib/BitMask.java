/*
 * Holds one long constant, the result of parsing TextScanner.repeat('1', 53) in base 2.
 */
package lib;

public interface BitMask {
    long bits = Long.parseLong(TextScanner.repeat('1', 53), 2);
}
