/*
 * Provides one static method that takes no arguments and does nothing.
 */
package com.drarivio.ebookconverter;

public abstract class NoOpHelper {
    // Intentionally empty.
    public static void noOp() {
    }
}
