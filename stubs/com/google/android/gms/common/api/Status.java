/* Stand-in for Play services' status of a call (0 = OK). */
package com.google.android.gms.common.api;

public class Status {
    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public int getStatusCode() {
        return mCode;
    }
}
