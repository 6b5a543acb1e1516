// Stand-in for the Umeng share service (not served by any registry): shares through the system share chooser.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class UMSocialService {

    private String shareContent;
    private WeiXinShareContent shareMedia;

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareMedia(WeiXinShareContent shareMedia) {
        this.shareMedia = shareMedia;
    }

    // Not sent: the system share chooser takes text only.
    public void setShareMedia(UMImage shareImage) {
    }

    // Sends the title, the share text and the link to whichever app the user picks.
    public void openShare(Activity activity, boolean flag) {
        String title = null;
        String text = shareContent;
        if (shareMedia != null) {
            title = shareMedia.getTitle();
            if (shareMedia.getTargetUrl() != null) {
                text = (text == null ? "" : text + " ") + shareMedia.getTargetUrl();
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, title));
    }
}
