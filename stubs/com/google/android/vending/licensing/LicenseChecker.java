// Stand-in for the Google Play licensing library's LicenseChecker. The licence server cannot be
// reached from here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with a refusal: no licensed answer was had from the server. */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Always refuses; the library asks Google Play.
        callback.dontAllow(NOT_LICENSED);
    }

    /** Nothing is bound to a licensing service, so there is nothing to release. */
    public void onDestroy() {
    }
}
