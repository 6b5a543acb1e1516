// Stand-in for the Samsung device SDK (not served by any registry): gestures are never available here.
package com.samsung.android.sdk.gesture;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Sgesture {

    public Sgesture() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        // Throws on every call, whatever the device; the Samsung SDK throws this only where the
        // device or the SDK is unsupported.
        throw new SsdkUnsupportedException("Not a Samsung device");
    }
}
