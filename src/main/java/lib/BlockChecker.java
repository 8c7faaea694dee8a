/*
 * Declares a test of whether cell (x, y) is blocked; PathFinder marks its nodes with it.
 */
package lib;

public interface BlockChecker {
    boolean isBlocked(int x, int y);
}
