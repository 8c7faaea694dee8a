/*
 * Declares a final class that has no fields or methods.
 */
package lib;

public final class EmptyHolder
{
}
