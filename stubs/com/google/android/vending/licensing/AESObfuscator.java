// Stand-in for the Google Play licensing library's AESObfuscator: with no server answers to
// store, it only stands where Main hands it to ServerManagedPolicy.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Derives no key, unlike the library.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
