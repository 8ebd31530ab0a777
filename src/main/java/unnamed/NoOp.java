/*
 * Provides a static run method that does nothing.
 */
package unnamed;

public abstract class NoOp { public static void run() {} }
