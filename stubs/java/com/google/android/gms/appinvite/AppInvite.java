// Stand-in for Google Play services' AppInvite entry point: the Api to add to a GoogleApiClient and the
// AppInviteApi that answers invitation queries.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite {

    public static final Api API = new Api("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}
