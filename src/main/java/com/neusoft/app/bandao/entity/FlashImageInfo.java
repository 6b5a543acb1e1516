/*
 * Row of the flashImage table holding one picture address, under the same field name as
 * Constant.KEY_FLASH_PIC_URL.
 */
package com.neusoft.app.bandao.entity;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "flashImage")
public class FlashImageInfo {
    private int id;
    private String picUrl;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
