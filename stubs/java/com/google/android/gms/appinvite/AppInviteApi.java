// Stand-in for Google Play services' AppInviteApi: app invites can't be had here, so every query answers that
// the app was not opened from an invitation (status not success, no invitation intent).
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi {

    // the status code Play services gives when there is no invitation to report
    private static final int NO_INVITATION = 13;

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean launchDeepLink) {
        return new PendingResult<>(new AppInviteInvitationResult(new Status(NO_INVITATION), null));
    }
}
