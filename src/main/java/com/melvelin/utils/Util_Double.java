/*
 * Rounds doubles to one decimal, or to seven for coordinates, by formatting with DecimalFormat and
 * parsing the text back.
 */
package com.melvelin.utils;

import java.text.DecimalFormat;

public class Util_Double {

    public static double util_double(double number) {

        DecimalFormat df = new DecimalFormat("#.0");
        return Double.parseDouble(df.format(number));

    }
    public static double util_double_for_location(double number) {

        DecimalFormat df = new DecimalFormat("#.0000000");
        return Double.parseDouble(df.format(number));

    }
}
