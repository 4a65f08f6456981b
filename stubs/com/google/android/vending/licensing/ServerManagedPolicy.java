// Stand-in for the Google Play licensing library's ServerManagedPolicy: with no server answers to
// keep, it only stands where Main hands it to LicenseChecker.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
