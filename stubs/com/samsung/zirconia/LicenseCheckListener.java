// Stand-in for Samsung's Zirconia licensing library: the listener Zirconia answers.
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
