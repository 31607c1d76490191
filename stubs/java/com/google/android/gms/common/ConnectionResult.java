// Stand-in for Google Play services' ConnectionResult: the reason a GoogleApiClient connection failed.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
