// Stand-in for the Umeng share service (not served by any registry): share content for the chat app's moments feed.
package com.umeng.socialize.weixin.media;

public class CircleShareContent extends WeiXinShareContent {
}
