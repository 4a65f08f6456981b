// Stand-in for Samsung's Zirconia licensing library. Samsung's licence server cannot be reached
// from here, so every check is refused with error 11 (network access not allowed).
package com.samsung.zirconia;

import android.content.Context;
import android.util.Log;

public class Zirconia {
    private LicenseCheckListener m_Listener = null;
    private int m_nError = 0;

    public Zirconia(Context context) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        m_Listener = listener;
    }

    public void checkLicense(boolean bCheckCached, boolean bShowProgress) {
        m_nError = 11;
        if (m_Listener != null)
            m_Listener.licenseCheckedAsInvalid();
    }

    public int getError() {
        return m_nError;
    }

    /** Logs the state of the check. */
    public void doVariablesTest() {
        Log.d("Zirconia", "listener " + m_Listener + ", error " + m_nError);
    }
}
