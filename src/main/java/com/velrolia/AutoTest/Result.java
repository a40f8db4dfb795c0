package com.velrolia.AutoTest;

/**
 * Outcome of the FPC sensor test tool's checkboard run, mapped from the int "result" it returns:
 * 0 is FPC_OK, any other code is FPC_FAIL.
 */
public enum Result {
    FPC_OK(0),
    FPC_FAIL(-1);

    private final int code;

    Result(int code) {
        this.code = code;
    }

    public static Result getResult(int code) {
        for (Result r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return FPC_FAIL;
    }
}
