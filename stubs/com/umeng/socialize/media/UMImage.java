// Stand-in for the Umeng share service (not served by any registry): an image to share, by URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    // Not sent: the system share chooser takes text only.
    public UMImage(Context context, String url) {
    }
}
