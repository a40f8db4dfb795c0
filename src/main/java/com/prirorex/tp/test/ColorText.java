/*
 * Pairs a display string with an int color code in two public mutable fields.
 */
package com.prirorex.tp.test;

public class ColorText {
    public String strText;
    public int iColor;

    public ColorText(String strText_Arg, int iColor_Arg)
    {
        strText = strText_Arg;
        iColor = iColor_Arg;
    }
}
