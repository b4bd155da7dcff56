/* Stand-in for Play services' pending result: the in-memory service answers at once. */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    // setResultCallback
    public void a(k<R> callback) {
        callback.onResult(mResult);
    }
}
