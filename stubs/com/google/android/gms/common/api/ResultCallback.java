/* Stand-in for Play services' result callback (the service is not available here). */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
