/*
 * Declares an empty class with no fields or methods.
 */
package com.melvelin.utils;

public class Util_Json {

}
