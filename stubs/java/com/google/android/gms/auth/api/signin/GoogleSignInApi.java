// Stand-in for Google Play services' GoogleSignInApi: Google sign-in can't be had here, so nobody is signed in
// through it: the sign-in intent comes back without an account, and signOut succeeds at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    // the status code Play services gives when sign-in did not happen
    private static final int SIGN_IN_FAILED = 12500;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(new Status(SIGN_IN_FAILED), null);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        Log.d("GoogleSignInApi", "signOut");
        return new PendingResult<>(new Status(0));
    }
}
