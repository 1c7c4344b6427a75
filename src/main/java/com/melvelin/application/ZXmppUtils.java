/*
 * Declares an empty class with no fields or methods.
 */
package com.melvelin.application;

public class ZXmppUtils {
}
