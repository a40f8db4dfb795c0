/*
 * Mutable result pair whose code defaults to -1 and whose string defaults to empty.
 */
package com.velrolia.AutoTest;

public class FunctionReturn {
    public int mReturnCode;
    public String mReturnString;
    public FunctionReturn() {
        mReturnCode = -1;
        mReturnString = "";
    }
}
