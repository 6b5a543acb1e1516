// Stand-in for the Samsung device SDK (not served by any registry): the device lacks the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    /**
     * Takes only a message in this stub; the Samsung SDK's exception also takes an error type,
     * read back through getType().
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
