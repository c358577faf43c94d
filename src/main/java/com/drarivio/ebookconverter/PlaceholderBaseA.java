package com.drarivio.ebookconverter;

/**
 * Abstract and memberless, so it adds no behavior and cannot be instantiated.
 */
public abstract class PlaceholderBaseA {
}
