// Stand-in for the Umeng share service (not served by any registry): share content for a chat contact.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMImage;

public class WeiXinShareContent {

    private String title;
    private String targetUrl;

    // The chooser sends the service's own share text, and no image.
    public void setShareContent(String shareContent) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Discards the image in this stub, whereas Umeng's share content keeps it to send with the
     * share.
     */
    public void setShareImage(UMImage shareImage) {
    }
}
